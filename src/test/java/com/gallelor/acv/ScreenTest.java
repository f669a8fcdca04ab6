/*
 * Runs every test once for each of the four screens Audio504844, Audio504852, Audio504853 and
 * Audio504856, launching the screen through StartScreen and acting on it through its views, menus
 * and dialogs. The expected rows come from the screen's _track_titles and _track_types arrays,
 * built in setUp with the M3U entry replaced by its two tracks, and open waits until the list
 * shows exactly those rows. Playback outcomes are read from the AudioService that ServiceHost
 * holds and from the STATE_CHANGED values collected in states. Each launched controller is kept in
 * launched so tearDown can end it, and both cache registrations are cleared after every test.
 */
package com.gallelor.acv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each job of a screen, through the screen as the launcher starts it, with ServiceHost playing the
 * system's part and the stub server serving the remote tracks, the live stream and the M3U list.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {

    /**
     * Each row holds the constructor's arguments, and only Audio504844 expects track 0 to start on
     * a plain launch; the name pattern labels each run by its screen.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][]{{"Audio504844", true}, {"Audio504852", false}, {"Audio504853", false}, {"Audio504856", false}});
    }

    /**
     * Screen class name, also the prefix of its resources, for example "Audio504852_track_titles".
     */
    private final String screen;
    // Whether the screen's code plays track 0 on a fresh launch without an AutoPlayTrack.
    private final boolean freshLaunchPlays;
    private final ServiceHost host = new ServiceHost();
    private final Context context = RuntimeEnvironment.getApplication();
    // The screen's tracks once its M3U entry is expanded: titles, and kinds from the _track_types array.
    private final List<String> titles = new ArrayList<>();
    private final List<String> kinds = new ArrayList<>();
    /**
     * The STATE extra of each STATE_CHANGED broadcast, such as "Preparing" then "Playing"; tests
     * clear it just before the step they check.
     */
    private final List<String> states = new ArrayList<>();
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            states.add(intent.getStringExtra("com.gallelor.acv.extra.STATE"));
        }
    };
    /**
     * Every controller that open created, so tearDown can end each one, including earlier screens
     * a test opened over.
     */
    private final List<ActivityController<? extends Activity>> launched = new ArrayList<>();
    /**
     * The screen most recently opened or recreated; the view helpers all look in it.
     */
    private Activity activity;

    public ScreenTest(String screen, boolean freshLaunchPlays) {
        this.screen = screen;
        this.freshLaunchPlays = freshLaunchPlays;
    }

    @Before
    public void setUp() throws Exception {
        host.start();
        // The two arrays line up: entry i of the titles goes with entry i of the types.
        String[] arrayTitles = context.getResources().getStringArray(res("array", "_track_titles"));
        String[] arrayTypes = context.getResources().getStringArray(res("array", "_track_types"));
        for (int i = 0; i < arrayTitles.length; i++) {
            // An M3U entry becomes two remote rows; for example titles [A, B, List] with types
            // [asset, stream, playlist] give rows [A, B, chime, tone] and kinds [asset, stream,
            // remote, remote].
            if (arrayTypes[i].equals("playlist")) {
                // The stub server's M3U lists its two tracks.
                titles.addAll(Arrays.asList("chime", "tone"));
                kinds.addAll(Arrays.asList("remote", "remote"));
            } else {
                titles.add(arrayTitles[i]);
                kinds.add(arrayTypes[i]);
            }
        }
        // Only state changes are collected here; the list test registers its own receiver for the
        // manager's broadcasts.
        IntentFilter filter = new IntentFilter("com.gallelor.acv.broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(stateReceiver, filter);
    }

    @After
    public void tearDown() {
        for (ActivityController<? extends Activity> screen : launched) {
            // Ends each launched screen's lifecycle before the host destroys the services.
            screen.pause().stop().destroy();
        }
        host.destroyAll();
        // Clears both the playback cache and the screen's own cache registration, so downloads
        // from one test stay out of the next.
        AudioCacheService.registerCache(AudioService.AUDIO_CACHE_FILENAME, null);
        AudioCacheService.registerCache(screen + "_cache.dat", null);
    }

    /**
     * Resource id from the screen name plus a suffix, for example ("string", "_activity_title")
     * gives Audio504844_activity_title for Audio504844; 0 if there is no such resource.
     */
    private int res(String type, String suffix) {
        return context.getResources().getIdentifier(screen + suffix, type, context.getPackageName());
    }

    private AudioService service() {
        return host.get(AudioService.class);
    }

    /** Launches the screen and waits for its whole list. */
    private void open(Intent intent) throws ClassNotFoundException {
        // Recording the controller lets tearDown end the screen, and waiting until the rows match
        // titles means the M3U entry has been expanded before the test acts.
        ActivityController<? extends Activity> controller = StartScreen.launch(intent);
        launched.add(controller);
        activity = controller.get();
        host.await("the list", () -> rowTitles().equals(titles));
    }

    private List<String> rowTitles() {
        // The adapter can still be unset while the list loads; the null check turns that into an
        // empty list, so open's wait keeps polling.
        RecyclerView.Adapter adapter = ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        List<String> shown = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            shown.add(((TextView) shownRow(i).findViewById(R.id.row_title)).getText().toString());
        }
        return shown;
    }

    /**
     * Position of the first row of a kind such as "remote", "stream" or "asset", or -1 if there is
     * none.
     */
    private int indexOfKind(String kind) {
        return kinds.indexOf(kind);
    }

    /**
     * The track is matched by title as well as state, because a playing state alone can still
     * belong to the previous track.
     */
    private void awaitPlaying(int index) {
        host.await("track " + index + " playing", () -> service().isPlaying()
                && titles.get(index).equals(service().getCurrentItem().title));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static boolean shown(int id, Dialog dialog) {
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The row as the list shows it, scrolled into view. */
    private View shownRow(int position) {
        // A RecyclerView has view holders only for rows it has laid out, so the list scrolls to
        // the row and is measured and laid out again at its current size; without this,
        // findViewHolderForAdapterPosition returns null for rows outside the viewport.
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        recycler.scrollToPosition(position);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(recycler.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(recycler.getHeight(), View.MeasureSpec.EXACTLY));
        recycler.layout(recycler.getLeft(), recycler.getTop(), recycler.getRight(), recycler.getBottom());
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Opens the row's context menu and picks the entry with that title. */
    private void pick(int position, int titleRes) {
        // The menu is built as a long press would build it, by the row's own createContextMenu,
        // and the first entry whose displayed string matches is passed to the activity's handler.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        shownRow(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(context.getString(titleRes))) {
                activity.onContextItemSelected(item);
                return;
            }
        }
        // A row whose menu lacks the entry fails, with the entry and row in the message.
        throw new AssertionError("no " + context.getString(titleRes) + " for row " + position);
    }

    private String sharedText() {
        // Each call takes the next started activity, which must be a send.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensFromItsLauncherIntentWithItsListAndControls() throws Exception {
        open(StartScreen.launcherIntent(screen));
        // The title comes from the screen's own _activity_title string.
        assertEquals(context.getString(res("string", "_activity_title")), activity.getTitle().toString());
        StringBuilder texts = new StringBuilder();
        // The collected window text must contain the title followed by a newline.
        StartScreen.collectTexts(activity.getWindow().getDecorView(), texts);
        assertTrue(texts.toString(), texts.toString().contains(activity.getTitle() + "\n"));
        // All player controls are visible before anything has played.
        for (int id : new int[]{R.id.track_title, R.id.time_current, R.id.seekbar, R.id.time_total,
                R.id.indicator_shuffle, R.id.prev, R.id.next, R.id.indicator_repeat}) {
            assertTrue(shown(id));
        }
    }

    @Test
    public void itsListIsExpandedSavedAndLoadedBackThroughItsManagerAndRefreshExpandsItAgain() throws Exception {
        // A list for this test only, filled by a receiver for the screen's manager broadcasts.
        List<String> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED")) {
            filter.addAction("com.gallelor.acv." + screen + ".PlaylistManager.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
        open(StartScreen.launcherIntent(screen));
        host.await("the save", () -> broadcasts.contains("PLAYLIST_SAVED"));
        // First launch: there is no saved file yet, so the manager reports not loaded, then
        // expands the list and saves it.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);

        broadcasts.clear();
        // Second launch: the saved file loads and no expansion runs.
        open(StartScreen.launcherIntent(screen));
        assertEquals("PLAYLIST_LOADED", broadcasts.get(0));
        assertFalse(broadcasts.contains("PLAYLIST_EXPANDED"));

        broadcasts.clear();
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        // Refresh expands the menu item's action view while the expansion runs and collapses it
        // once PLAYLIST_EXPANDED has arrived; the rows then still match.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.await("the expansion", () -> broadcasts.contains("PLAYLIST_EXPANDED"));
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(titles, rowTitles());
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollowPauseSkipsStopAndSeek() throws Exception {
        // AutoPlayTrack 0 makes the screen start track 0, so the later tap is a change of track,
        // not a first start.
        open(StartScreen.launcherIntent(screen).putExtra("AutoPlayTrack", 0));
        awaitPlaying(0);
        // Cleared so that states holds only what the tap causes: exactly Preparing, then Playing.
        states.clear();
        shownRow(1).performClick();
        awaitPlaying(1);
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals(titles.get(1), text(R.id.track_title));
        // The track's total time is shown as "0:02".
        assertEquals("0:02", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        // Row 1 carries the playing mark and row 0 none; shownMark returns 0 for a hidden mark.
        host.await("the playing mark", () -> shownMark(1) == R.drawable.ic_state_playing && shownMark(0) == 0);

        activity.findViewById(R.id.pause).performClick();
        host.await("the pause", () -> service().isPaused() && shown(R.id.play));
        host.await("the paused mark", () -> shownMark(1) == R.drawable.ic_state_paused);
        // While paused, the current time blinks: hidden after 500 ms, visible again after another
        // 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(shown(R.id.time_current));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(shown(R.id.time_current));
        // A stopped screen stops the blinking, and blinks again once started.
        launched.get(0).pause().stop();
        // With the screen stopped, the time is still visible 500 ms later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(shown(R.id.time_current));
        launched.get(0).restart().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(shown(R.id.time_current));
        // Play resumes row 1's track.
        activity.findViewById(R.id.play).performClick();
        awaitPlaying(1);
        assertTrue(shown(R.id.pause));

        // Next and prev move one row either way in the unshuffled list.
        activity.findViewById(R.id.next).performClick();
        awaitPlaying(2);
        assertEquals(titles.get(2), text(R.id.track_title));
        activity.findViewById(R.id.prev).performClick();
        awaitPlaying(1);

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // x is the middle of the seek track between its paddings; a press and release there seeks
        // to half of ServiceHost.TRACK_MILLIS, within 50 ms either way, and the time reads "0:01".
        int x = seekBar.getPaddingLeft() + (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) / 2;
        long now = SystemClock.uptimeMillis();
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, seekBar.getHeight() / 2f, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, seekBar.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ServiceHost.TRACK_MILLIS / 2, service().getCurrentPosition(), 50);
        assertEquals("0:01", text(R.id.time_current));

        // Stop from the options menu brings back the play button and resets the shown time to
        // "0:00".
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.await("the stop", () -> service().getState() == AudioService.State.Stopped);
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        assertEquals("0:00", text(R.id.time_current));
    }

    private int repeatIcon() {
        // The resource id that the repeat indicator's drawable was created from, so icons can be
        // compared as ids.
        return shadowOf(((ImageView) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void shuffleAndRepeatChangeByIndicatorAndSubmenuAndAreReadBack() throws Exception {
        open(StartScreen.launcherIntent(screen));
        // A tap on the shuffle indicator turns shuffle on, shows a toast and sets the service's
        // mode.
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(context.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        // The rows follow the reordered list, and a tapped row plays the track it names.
        List<String> rows = rowTitles();
        // The screen's private playlist field holds the reordered list that the rows must follow.
        Playlist shuffled = ReflectionHelpers.getField(activity, "playlist");
        for (int i = 0; i < rows.size(); i++) {
            assertEquals(shuffled.getItem(i).title, rows.get(i));
        }
        shownRow(1).performClick();
        // Tapping row 1 plays the title shown on that row in the shuffled order.
        host.await("the tapped row", () -> service().isPlaying() && rows.get(1).equals(service().getCurrentItem().title));
        // On this fresh launch, a tap on the repeat indicator gives ONE_TRACK with its toast and
        // icon.
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(context.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());

        // The options submenu sets the modes too: repeat all, with its icon, then shuffle off.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(R.drawable.ic_repeat_black_24dp, repeatIcon());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());
        // These last choices, repeat single and shuffle on, are what the next launch must read
        // back.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);

        // A new launch shows the saved repeat icon and checks the saved menu entries.
        open(StartScreen.launcherIntent(screen));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void shareSendsTheListeningToTextOfThePlayingTrackOrTheChosenRow() throws Exception {
        // While track 0 plays, the menu's share names it.
        open(StartScreen.launcherIntent(screen).putExtra("AutoPlayTrack", 0));
        awaitPlaying(0);
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals(context.getString(R.string.listening_to, titles.get(0)), sharedText());
        // A row's own share adds the item's URI after its title, read from the adapter.
        int remote = indexOfKind("remote");
        pick(remote, R.string.audio_context_menu_share);
        assertEquals(context.getString(R.string.listening_to, titles.get(remote) + " " + uri(remote)), sharedText());
    }

    @Test
    public void autoPlayTrackOfTheLaunchingIntentPlaysThatTrackAndAFreshLaunchAsTheScreenSays() throws Exception {
        // AutoPlayTrack 1 plays row 1, which is then stopped so that a replay would be seen.
        open(StartScreen.launcherIntent(screen).putExtra("AutoPlayTrack", 1));
        awaitPlaying(1);
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.await("the stop", () -> service().getState() == AudioService.State.Stopped);
        // The screen recreated (as on rotation) doesn't play its launching track again.
        activity = launched.get(0).recreate().get();
        host.await("the list", () -> rowTitles().equals(titles));
        // Half a second in which a replay would start; the state must stay Stopped.
        host.run(500);
        assertEquals(AudioService.State.Stopped, service().getState());

        open(StartScreen.launcherIntent(screen));
        // A launch with no AutoPlayTrack: Audio504844 plays track 0, the other screens stay
        // stopped after a second.
        if (freshLaunchPlays) {
            awaitPlaying(0);
        } else {
            host.run(1000);
            assertEquals(AudioService.State.Stopped, service().getState());
        }
    }

    @Test
    public void goToCurrentTrackShowsItsToast() throws Exception {
        // Just after launch nothing has played, so the entry shows the no-current-track toast.
        open(StartScreen.launcherIntent(screen));
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals(context.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    private TextView dialogText(int id) {
        // Finds a view in the latest dialog, which is the info dialog once it is showing.
        return (TextView) ShadowDialog.getLatestDialog().findViewById(id);
    }

    @Test
    public void trackInfoShowsTheStreamsFiguresAndAnAssetsTagsAndCancelStopsIt() throws Exception {
        open(StartScreen.launcherIntent(screen));
        int stream = indexOfKind("stream");
        // Track info on the stream row first shows a progress dialog, replaced by an alert once
        // the lookup ends.
        pick(stream, R.string.audio_context_menu_track_info);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        host.await("the info", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(titles.get(stream), dialogText(R.id.title_text).getText().toString());
        String figures = dialogText(R.id.shoutcast_text).getText().toString();
        // The figures text must contain the max-listeners line with 32 and the current-listeners
        // line with 0 and 0.
        assertTrue(figures, figures.contains(context.getString(R.string.metadata_max_listeners, 32)));
        assertTrue(figures, figures.contains(context.getString(R.string.metadata_current_listeners, 0, 0)));
        ShadowDialog.getLatestDialog().dismiss();

        // Robolectric's retriever knows a descriptor's tags by a name; every descriptor is "asset" here.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset");
        int asset = indexOfKind("asset");
        // Tags stored under that name: the title, artist, album and year that the dialog must
        // show.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_TITLE, titles.get(asset));
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // Robolectric's showDialog prepares a screen's dialog only when it creates it, so the asset's
        // info is asked for on a fresh screen, whose info dialog is yet to be made.
        open(StartScreen.launcherIntent(screen));
        pick(asset, R.string.audio_context_menu_track_info);
        host.await("the tags", () -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(titles.get(asset), dialogText(R.id.title_text).getText().toString());
        assertEquals(Arrays.asList("Band", "Tones", "1999"), Arrays.asList(dialogText(R.id.artist_text).getText().toString(),
                dialogText(R.id.album_text).getText().toString(), dialogText(R.id.year_text).getText().toString()));
        // An asset has no stream figures, so that field is hidden.
        assertFalse(shown(R.id.shoutcast_text, ShadowDialog.getLatestDialog()));
        ShadowDialog.getLatestDialog().dismiss();

        // The lookup waits until the dialog is cancelled.
        PausedExecutorService lookups = new PausedExecutorService();
        // AsyncTasks now queue on lookups and run only when runAll is called, so the progress
        // dialog is cancelled while the lookup is still pending.
        ShadowPausedAsyncTask.overrideExecutor(lookups);
        pick(stream, R.string.audio_context_menu_track_info);
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // The lookup finishes after the cancel, and no info dialog may follow: the latest dialog
        // is still the cancelled progress dialog, no longer showing.
        lookups.runAll();
        host.run(100);
        assertTrue(ShadowDialog.getLatestDialog() == progress && !progress.isShowing());
    }

    /**
     * Sets this app's WRITE_SETTINGS app-op: MODE_ERRORED refuses it and MODE_ALLOWED grants it,
     * as the system settings screen would.
     */
    private void allowWriteSettings(int mode) {
        context.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(),
                context.getPackageName(), mode);
    }

    /**
     * Clicks a button of the latest alert and runs the main looper so the click's work is done
     * before the next check.
     */
    private void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setAsSoundAsksForWriteSettingsThenStorageThenStartsTheServiceAndARefusalEndsIt() throws Exception {
        // Storage starts mounted and write settings refused.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        open(StartScreen.launcherIntent(screen));
        int asset = indexOfKind("asset");
        pick(asset, R.string.audio_context_menu_notification_sound);
        // Declining the write-settings explanation opens no settings screen.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        pick(asset, R.string.audio_context_menu_notification_sound);
        assertEquals(context.getString(R.string.write_settings_permission_request),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // Accepting opens the system's write-settings screen for a result.
        press(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        // With the app-op now allowed, the returned result leads to the storage permission
        // request, and denying it starts no ringtone service.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        answerPermission(PackageManager.PERMISSION_DENIED);
        assertNull(startedRingtoneService());

        // Write settings is allowed by now, so this pick goes straight to the storage request;
        // granting it starts SetRingtoneService with the row's item as a notification sound.
        pick(asset, R.string.audio_context_menu_notification_sound);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        answerPermission(PackageManager.PERMISSION_GRANTED);
        Intent started = startedRingtoneService();
        assertNotNull(started);
        assertEquals(titles.get(asset), ((AudioItem) started.getParcelableExtra("com.gallelor.acv.SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, started.getIntExtra("com.gallelor.acv.SetRingtoneService.RINGTONE_TYPE", -1));
    }

    /** Answers the storage permission prompt as the system does. */
    private void answerPermission(int result) {
        // Only WRITE_EXTERNAL_STORAGE may be asked for.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
        // The answer is delivered the way the system returns a permission result: the names and
        // results extras, dispatched under the requestPermissions tag with the request's code.
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result});
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                Activity.RESULT_OK, answer);
    }

    /**
     * Drains started services until it reaches SetRingtoneService; services passed on the way are
     * consumed, and null means none was started.
     */
    private Intent startedRingtoneService() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
                return intent;
            }
        }
        return null;
    }

    /**
     * The URI of the item that the adapter holds at that row.
     */
    private String uri(int position) {
        return ((AudioItem) ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter())
                .getItem(position)).uri;
    }

    /** The mark that the list shows on the row now. */
    private int shownMark(int position) {
        ImageView mark = shownRow(position).findViewById(R.id.row_state);
        // The drawable resource id behind the row's state mark, or 0 when the mark is hidden.
        return mark.getVisibility() == View.VISIBLE ? shadowOf(mark.getDrawable()).getCreatedFromResId() : 0;
    }

    @Test
    public void cacheEntriesDownloadPlayCancelDeleteAndRewindARemoteTrack() throws Exception {
        // On Wi-Fi, where every screen keeps a downloaded file's mark (53 keeps it only there).
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        open(StartScreen.launcherIntent(screen).putExtra("AutoPlayTrack", 0));
        awaitPlaying(0);
        // Cache state is read straight from the cache service.
        AudioCacheService cache = host.get(AudioCacheService.class);
        int remote = indexOfKind("remote");
        String track = uri(remote);

        // Pausing the downloader service's looper, reached by reflection, keeps the download and
        // its cancel waiting in its queue.
        Looper downloader = ReflectionHelpers.getField(host.get(FileDownloader.class), "mServiceLooper");
        shadowOf(downloader).pause();
        pick(remote, R.string.audio_context_menu_download);
        host.deliver();
        pick(remote, R.string.audio_context_menu_cancel_download);
        host.deliver();
        // Released, the looper runs both; the entry must end CANCELLED with nothing cached.
        shadowOf(downloader).unPause();
        host.await("the cancel", () -> cache.getItem(track).state == CacheItem.CacheState.CANCELLED);
        assertFalse(cache.isFileCached(track));

        pick(remote, R.string.audio_context_menu_download);
        host.await("the download", () -> cache.isFileCached(track));
        // A change of the playback state redraws the list with its cache marks.
        activity.findViewById(R.id.pause).performClick();
        host.await("the pause", () -> service().isPaused());
        // The remote row now shows the downloaded mark.
        assertEquals(R.drawable.ic_state_downloaded, shownMark(remote));

        // Delete removes the cache entry and the file at its recorded path.
        pick(remote, R.string.audio_context_menu_delete_download);
        host.await("the delete", () -> !cache.isFileCached(track));
        assertFalse(new File(cache.getFilePath(track)).exists());

        // Download-and-play on the chime row downloads that track and plays it.
        int other = titles.indexOf("chime");
        pick(other, R.string.audio_context_menu_download_and_play);
        awaitPlaying(other);
        assertTrue(cache.isFileCached(uri(other)));
        // Half a second of play moves the position to 500 ms or more, and rewind then takes it
        // back near zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(service().getCurrentPosition() >= 500);
        pick(other, R.string.audio_context_menu_rewind);
        shadowOf(Looper.getMainLooper()).idle();
        // Back at the start (the screen's frames move the clock on a little).
        assertTrue(service().getCurrentPosition() < 100);
    }
}
