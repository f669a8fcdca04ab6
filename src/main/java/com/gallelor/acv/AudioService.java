package com.gallelor.acv;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Plays the current item of its Playlist with a MediaPlayer: an asset from the playlist's folder,
 * a track the shared cache holds from its file, anything else from its URL. The screens bind it,
 * drive it with started intents (PLAY with TRACK_INDEX, PAUSE, STOP, PREVIOUS, NEXT) and follow it
 * through local broadcasts. While it plays it is a foreground service whose notification opens the
 * playlist's owner screen.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State {
        Preparing, Playing, Paused, Stopped
    }

    private static final String ACTION = "com.gallelor.acv.audio.action.";
    private static final String BROADCAST = "com.gallelor.acv.broadcast.";
    private static final String EXTRA_TRACK_INDEX = "com.gallelor.acv.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.gallelor.acv.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.gallelor.acv.extra.PLAYLIST_LOAD_INTENT";
    static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    private static final String CHANNEL_ID = "audio_playback";

    // The service that is running, for the playlist managers' static calls.
    private static AudioService running;

    // Where the next track starts, in ms.
    public int startPosition;
    // Starts a track at the position the cache stores for it, instead of startPosition.
    private boolean autoResume;

    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private State state = State.Stopped;
    private boolean prepared;
    private boolean streaming;
    // A PLAY for a playlist that has not reached the service yet.
    private String pendingPlaylistId;
    private int pendingTrackIndex;

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        release();
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
            final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // The playlist is loaded by its manager, which hands it on through onPlaylistLoaded.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                try {
                    if (loadIntent != null) {
                        loadIntent.send();
                    }
                } catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                }
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.next(Playlist.Reason.MANUAL)) {
                start(playlist.getCurrentItem());
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null) {
                playlist.previous();
                if (playlist.getCurrentItem() != null) {
                    start(playlist.getCurrentItem());
                }
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * A manager has loaded a playlist: a PLAY that waits for it starts now, and a service that holds
     * the same list takes the new one, with the playing item current in it.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final AudioService service = running;
                if (service != null && loaded != null && loaded.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(loaded);
                    service.play(service.pendingTrackIndex);
                } else if (service != null && loaded != null && loaded.isSameAs(service.playlist)) {
                    loaded.setCurrentIndex(loaded.indexOf(service.currentItem));
                    loaded.playerState = service.state;
                    service.setPlaylist(loaded);
                }
            }
        });
    }

    // A manager has expanded a playlist; the service takes it as a loaded one.
    static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    // A track is prepared: it has a duration and a position.
    public boolean isPrepared() {
        return prepared;
    }

    // The track plays from its URL, not from a file.
    public boolean isStreaming() {
        return streaming;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        return TextUtils.isEmpty(currentItem.title) ? currentItem.uri : currentItem.title;
    }

    // In ms; -1 while no track is prepared.
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra("com.gallelor.acv.extra.SEEK_POSITION", position));
        }
    }

    // Plays the item at index; the paused current track resumes, the one being played goes on.
    private void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        playlist.setCurrentIndex(index);
        final AudioItem item = playlist.getItem(index);
        if (state == State.Paused && item.matches(currentItem)) {
            player.start();
            setState(State.Playing);
        } else if (!item.matches(currentItem)) {
            start(item);
        }
    }

    // Where an asset item is read from: folder/uri, or uri when the playlist has no folder.
    static String assetPath(AudioItem item, String folder) {
        return TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri;
    }

    // The cache's file of the item, or "" when the cache holds no file for it.
    static String cachedPath(AudioItem item) {
        final AudioCacheMap cache = AudioCacheService.getCache(AUDIO_CACHE_FILENAME);
        final String path = cache != null && cache.isFileCached(item.uri) ? cache.getFilePath(item.uri) : "";
        return !path.isEmpty() && new File(path).exists() ? path : "";
    }

    private void start(AudioItem item) {
        release();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                final AssetFileDescriptor fd = getAssets().openFd(assetPath(item, playlist.folder));
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                final String path = cachedPath(item);
                final boolean cached = !path.isEmpty();
                streaming = !cached && item.isUrl();
                player.setDataSource(cached ? path : item.uri);
            }
            send(new Intent(BROADCAST + "TRACK_CHANGED"));
            send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra("com.gallelor.acv.extra.NOW_PLAYING_TEXT", getNowPlayingText()));
            setState(State.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        final AudioCacheMap cache = AudioCacheService.getCache(AUDIO_CACHE_FILENAME);
        final int position = autoResume && cache != null ? cache.getItem(currentItem.uri).position : startPosition;
        if (position > 0) {
            player.seekTo(position);
        }
        player.start();
        setState(State.Playing);
    }

    // At a track's end the list moves on by its modes, and playback stops after its last track.
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.next(Playlist.Reason.TRACK_END)) {
            start(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    private void pause() {
        if (state == State.Playing) {
            player.pause();
            // The cache keeps the position of a track it holds.
            final AudioCacheMap cache = AudioCacheService.getCache(AUDIO_CACHE_FILENAME);
            if (cache != null && cache.contains(currentItem.uri)) {
                cache.setPosition(currentItem.uri, player.getCurrentPosition());
            }
            setState(State.Paused);
        }
    }

    private void stop() {
        release();
        currentItem = null;
        setState(State.Stopped);
        stopSelf();
    }

    // The track could not be played: playback stops, and the screens show the message.
    private void fail() {
        final String title = getNowPlayingText();
        stop();
        send(new Intent(BROADCAST + "ERROR").putExtra(AudioCacheService.ERROR_MESSAGE_ARG, getString(R.string.unable_to_play_track, title)));
    }

    private void release() {
        prepared = false;
        streaming = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        if (newState == State.Preparing || newState == State.Playing) {
            startForeground(R.id.audio_playback_notification, new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle(getNowPlayingText())
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentIntent(PendingIntent.getActivity(this, 0, new Intent().setClassName(this, playlist != null ? playlist.id : "")
                            .putExtra("fromNotification", true), PendingIntent.FLAG_UPDATE_CURRENT))
                    .setOngoing(true)
                    .build());
        } else {
            stopForeground(true);
        }
        send(new Intent(BROADCAST + "STATE_CHANGED").putExtra("com.gallelor.acv.extra.STATE", newState.name()));
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast.addCategory(Intent.CATEGORY_DEFAULT));
    }
}
