package com.gallelor.acv;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.gallelor.acv.stubs.TrackServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part for the app's services under Robolectric: it creates each service once,
 * connects bindService to the bound services, hands each service the intents that startService,
 * startForegroundService and sent PendingIntents recorded, and runs the main looper while the
 * services' worker threads answer. It also runs the stub track server.
 */
final class ServiceHost {

    static final int TRACK_MILLIS = 2000;

    private final Map<Class<?>, Service> services = new HashMap<>();
    private int lastStartId;
    private TrackServer server;

    /** Starts the stub track server and lets the screens' bindService reach the real services. */
    void start() throws IOException {
        server = new TrackServer(new File("stubs/tracks"));
        // Robolectric's MediaPlayer stands in for the device's player: every source plays two seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        Application app = RuntimeEnvironment.getApplication();
        // The screens bind the cache with a plain intent; every other bind reaches AudioService.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), get(AudioCacheService.class).onBind(new Intent()));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                get(AudioService.class).onBind(new Intent()));
    }

    <T extends Service> T get(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return type.cast(service);
    }

    /** Hands every recorded start intent to its service, in the order they were started. */
    void deliver() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Robolectric records each bindService as a start too. The screens bind AudioService with
            // its START action and the cache with none; the system hands neither to onStartCommand.
            String action = intent.getAction();
            if (action == null ? intent.getComponent().getClassName().equals(AudioCacheService.class.getName())
                    : action.equals("com.gallelor.acv.audio.action.START")) {
                continue;
            }
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                get(type).onStartCommand(intent, 0, ++lastStartId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Delivers start intents and runs the main looper until the condition holds, or fails after ten seconds. */
    void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            deliver();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Delivers start intents and runs the main looper for the given time. */
    void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        await(millis + " ms", () -> System.currentTimeMillis() >= end);
    }

    /** Destroys every service, as the system does when the process ends, and stops the server. */
    void destroyAll() {
        if (server != null) {
            server.stop();
            server = null;
        }
        List<Service> running = new ArrayList<>(services.values());
        services.clear();
        for (Service service : running) {
            service.onDestroy();
        }
    }
}
