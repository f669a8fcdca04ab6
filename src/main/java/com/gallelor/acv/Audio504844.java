/*
 * Runs one audio playlist screen. It builds or loads the playlist, binds to the audio playback
 * service and the cache service, and keeps the play controls, seek bar, title and list in step
 * with their state. A plain list is built straight from resource arrays. An expandable list comes
 * from a background playlist manager, whose LOADED and EXPANDED broadcasts hand the result back
 * through a static slot that the receiver reads. Playback commands are intents started on the
 * audio service, while position, state and playlist are read from the bound service object, and
 * local broadcasts keep the controls current. Services are bound and receivers registered in
 * onStart and undone in onStop, so the service fields may be null whenever a callback runs.
 */
package com.gallelor.acv;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio504844 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemLongClickListener {
    /**
     * Ids for the managed-dialog calls showDialog, onCreateDialog and onPrepareDialog.
     * DIALOG_GET_INFO is the progress dialog whose preparation starts a metadata lookup, and
     * DIALOG_TRACK_INFO shows the lookup's result.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GET_INFO = 3;
    /**
     * Request codes that travel through the permission flow in pendingRequestCode. The storage
     * permission request reuses them as its own request code, so onRequestPermissionsResult can
     * tell which sound type to set once access is granted.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Kept apart from codes 1 to 3 because it marks the return from the system write-settings
     * screen in onActivityResult, not a runtime permission result.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Context menu group ids. onContextItemSelected switches on the group, while the item id
     * carries the track position. onCreateItemContextMenu adds groups 1 to 4 and 6; the remaining
     * groups are still handled when menu items with those ids are selected.
     */
    private static final int GROUP_ringtone = 1;
    private static final int GROUP_notification = 2;
    private static final int GROUP_alarm = 3;
    private static final int GROUP_share = 4;
    private static final int GROUP_track_info = 6;
    private static final int GROUP_download_and_play = 11;
    private static final int GROUP_download = 12;
    private static final int GROUP_cancel_download = 13;
    private static final int GROUP_play = 14;
    private static final int GROUP_resume = 15;
    private static final int GROUP_pause = 16;
    private static final int GROUP_stop = 17;
    private static final int GROUP_rewind = 18;
    private static final int GROUP_delete_cache = 19;
    /**
     * Keys in getModePreferences. PLAYLIST_MODE stores the shuffle mode name.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Key for the repeat mode name, kept in the same preferences file as the shuffle mode.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";

    private static boolean enabled = true;
    /**
     * One static instance shared by every screen of this class; isParentReachable asks it whether
     * the material theme is in use.
     */
    private static AndromoActivity.ThemeHelper themeChecker = new AndromoActivity.ThemeHelper();
    protected RecyclerView recyclerView;
    /**
     * Resource id of the app label, resolved once in onCreate, with -1 meaning not yet resolved.
     * The share actions use it for their fallback text when no track label can be built.
     */
    int appLabelRes = -1;
    protected LinearLayoutManager layoutManager;
    /**
     * Background colour taken from the toolbar swatch, also painted behind the music controls so
     * the two match.
     */
    private int toolbarColor;
    private SeekBar seekBar;
    /**
     * Last text passed to setTrackTitle. It is saved across recreation, and it is compared with
     * the no-track string to decide whether the title may be replaced or blanked.
     */
    private String statusText;
    /**
     * Sound request and track index kept across the permission dialogs and the system settings
     * screen. A value of -1 in both means nothing is pending, and every decline, cancel or
     * finished result resets them to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Playlist playlist;
    /**
     * Read from the podcast preferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Reused by showToast, so a new message replaces the text of the same toast instead of
     * stacking a new one.
     */
    private Toast toast = null;
    /**
     * Text colour for the playback controls and the colour of active mode indicators;
     * applyThemeColors replaces the default from the toolbar theme or the swatch.
     */
    private int primaryColor = 0xDFFFFFFF;
    /**
     * Colour of the shuffle and repeat indicators while their mode is off; it starts equal to
     * primaryColor and is replaced by the theme's secondary colour when that exists.
     */
    private int tintColor = 0xDFFFFFFF;
    /**
     * serviceBound becomes true when onServiceConnected runs. serviceStarting marks a bind call
     * that has not been undone yet, so onStart does not bind twice and onStop also unbinds a bind
     * whose connection never arrived.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Each flag gates both the context menu entry and the matching handler in
     * onContextItemSelected, so turning one off removes the action in both places.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Decides whether the share action is pinned to the toolbar with its icon or removed from the
     * options menu.
     */
    private boolean shareActionEnabled = true;
    /**
     * Service object taken from the binder in onServiceConnected and cleared only in onDestroy. It
     * is null until the first connection arrives.
     */
    private AudioService audioService;
    /**
     * Flipped by the blinker, so the current-time text alternates between visible and invisible
     * while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity. Dialog switches after a metadata lookup are posted through it
     * instead of running inside the lookup callbacks.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Cached title view. onStop and playTrackAt set it to null, and updatePlayerUi treats null as
     * the cue to take the title from the service again.
     */
    private TextView titleView;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1. Whichever of
     * onServiceConnected or refreshList first sees both a playlist and a service uses it and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Receives the audio service once bound, redraws the controls, and reconciles the service's
     * playlist with this screen's before running any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The cast expects the service's binder to be a LocalBinder.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;
            // Draws the controls before any playlist swap below, so the seek bar, title and
            // buttons match the service as it stands right now.
            updatePlayerUi();
            // A paused service that holds this playlist is shown by a blinking current time.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }
            // When the service already holds a non-empty playlist that is the same as this one,
            // the screen adopts the service's instance so both share one current index and order.
            // A non-empty playlist that is different is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Resets the service's start position to 0 and turns auto-resume off, as
                        // playTrackAt does before it plays.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        // The adapter exists only once refreshList has run, so it may still be
                        // null here.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An absent or empty service playlist is replaced by this screen's, so the
                    // play controls have a list to work on.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // An explicit track from the launch intent wins over the default autoplay of track
                // 0. Unlike in refreshList, this explicit track plays without checking whether the
                // service is stopped or paused.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    // Both requests are cleared here so that refreshList does not start a second
                    // track for the same launch.
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // As in refreshList, track 0 starts only if the service is stopped, or paused
                    // on another playlist.
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
            // Shuffle and repeat icons are redrawn from getShuffleMode and getRepeatMode.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * True when the track resources describe a list the playlist manager must expand. It chooses
     * between a background load and a direct build in onCreate, and it decides whether onStop
     * saves and onRestart refreshes the list.
     */
    private boolean playlistExpandable;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheBound = true;
            // Points the cache service at the shared cache file and passes this screen's cache
            // file name to requestMerge, then syncCache walks the records with the service now
            // bound.
            cacheService.selectFile(AudioService.AUDIO_CACHE_FILENAME);
            cacheService.requestMerge("Audio504844_cache.dat");
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The pending cache info is dropped together with the connection.
            pendingCacheInfo = null;
        }
    };
    /**
     * True on a fresh launch that did not come from the notification. It asks for track 0 to play
     * once playlist and service are both present, unless the service is busy with this playlist.
     */
    private boolean autoPlayPending;
    private CacheEventListener pendingCacheInfo;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Refresh menu item, or null when the menu has not been created or has no refresh entry;
     * showRefreshProgress and hideRefreshProgress act through it.
     */
    private MenuItem refreshItem;
    /**
     * Records a progress request made before the menu existed; it is saved across recreation and
     * replayed by onCreateOptionsMenu.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; it is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefresh;
    /**
     * The runnable flips the current-time view each time the blink handler runs it; startBlinking
     * and stopBlinking drive it from the paused state.
     */
    private BlinkHandler blinker = new BlinkHandler(new Runnable() {
        @Override
        public final void run() {
            // Nothing can blink until setCurrentTime has looked up the time view.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Moves the seek bar and current time from the service's position, then reposts itself a
     * second later only while the service plays, so a pause or stop ends the loop until
     * updatePlayerUi posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // The service reports -1 when it has no position; the bar then receives -1 and
                    // the text shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // Reposting only while playing keeps the loop from running after playback has
                    // stopped.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * True while the track info dialog should be open. Its OK button or a cancel clears it, and it
     * is saved so the recreated screen keeps the same state.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the dialog's description. It is saved on recreation and reset to 0 for each
     * new info lookup.
     */
    int trackInfoScrollY;
    /**
     * Values shown in the track info dialog. A null or empty one hides its heading, separator line
     * and text together.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched. It is set before showDialog(DIALOG_GET_INFO) and
     * cleared when the lookup ends or is cancelled; a saved non-null value marks an interrupted
     * lookup.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task. It is cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * Written by the stream metadata callback. It holds the URL of the last live item whose lookup
     * came back empty, so a repeated request for that URL shows empty info without a new lookup.
     */
    volatile String lastBadHtml;
    /**
     * The inflated info view and its dialog, kept so updateTrackInfoViews can refill them in
     * place.
     */
    private View trackInfoView;
    private Dialog trackInfoDialog;
    private CacheSyncTask cacheTask;

    /**
     * Only a read-write mount counts; a read-only external storage state is treated as not
     * mounted.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Returns the same event name on every call.
     */
    private static String getEventName() {
        return "audio_event";
    }

    /**
     * Maps a RingtoneManager type to its label. Any other type throws IllegalArgumentException, so
     * callers must pass one of the three types handled here.
     */
    private String getSoundTypeLabel(int type) {
        int stringId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A background of -1 means the swatch has no colour, so the controls keep their background.
     * The text colour is still applied, and a textColor of -1 makes applyThemeColors fall back to
     * the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout content = (LinearLayout) findViewById(R.id.music_controls);
            if (content != null) {
                content.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.hasTheme(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Does not call super, so anything the parent class does when the user leaves the screen is
     * skipped here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio504844_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Supplies the screen layout, which holds the music controls stub that onCreate inflates.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up views and listeners, restores the dialog and menu state, and then chooses between
     * starting a playlist load, building the playlist from resources, or waiting for a load
     * already running. Services are not bound here; onStart binds them, and autoplay runs in
     * whichever of refreshList or onServiceConnected first finds both a playlist and a service.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Local broadcasts only; the receivers that onStart registers go through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio504844_activity_title);
        // Inflate the music controls into their stub
        ViewStub content = (ViewStub) findViewById(R.id.music_controls);
        if (content != null) {
            content.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout instead of taking the
            // stub's id.
            content.setInflatedId(View.NO_ID);
            if (content.inflate() == null) {
                content.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only when not already cached; updatePlayPauseButtons uses the same
        // lazy lookup.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The result is used without a null check, so the layout must contain the recycler view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved once per instance; a value other than -1 means it is already known.
        if (appLabelRes == -1) {
            appLabelRes = AppLabel.getLabelRes(this);
        }
        // Becomes true when a metadata lookup was running at save time, and the playlist load then
        // asks for a maximum age of 0.
        boolean restored = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The keys match those written in onSaveInstanceState, including the spelling
            // LastBad7Html.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restored = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A saved title is redrawn at once, before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        // Only a fresh launch reads the intent: a recreated screen has had its track already.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // For example, a recreated screen or a launch with fromNotification true leaves
        // autoPlayPending false, while a plain first launch sets it true.
        autoPlayPending = savedInstanceState == null && !fromNotification;
        // When the playlist manager is idle, this screen decides how to get the playlist.
        // Otherwise it only notes expandability and shows progress if an expansion is running, and
        // the manager's broadcast later delivers the list.
        if (!Audio504844_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio504844_track_types, R.array.Audio504844_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // A pending info dialog or an interrupted lookup asks for maximum age 0; otherwise
                // 86400000 ms is passed to the manager as the maximum age of the saved playlist.
                long maxAge = showingTrackInfo || restored ? 0 : 86400000; // 24 hours
                startPlaylistLoad(maxAge);
            } else {
                // A non-expandable list is built at once from the four resource arrays, with the
                // saved modes and the class name as its id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio504844/playlist_0";
                expander = expander.withResources(this, R.array.Audio504844_track_files, R.array.Audio504844_track_titles,
                        R.array.Audio504844_track_descriptions,
                        R.array.Audio504844_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();
                // refreshList attaches the adapter. If the service is not bound yet, autoplay
                // waits for onServiceConnected.
                refreshList();
            }
        } else {
            // Only a fresh start recomputes these values; on recreation the saved ones stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist
                        .isExpandable(this, R.array.Audio504844_track_types, R.array.Audio504844_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio504844_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // The volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The rotation is recorded only when a default display exists.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Passing -1 makes applyThemeColors read the text colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * primaryColor comes from textColor, or from the toolbar theme when textColor is -1; if the
     * theme attribute is missing, the previous primaryColor stays. tintColor is the theme's
     * secondary colour derived from primaryColor, and falls back to primaryColor without a theme.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            primaryColor = textColor;
        }
        tintColor = primaryColor;
        // The theme attribute is read a second time for the indicator tint, independent of the
        // branch above.
        int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            // tint for the shuffle and repeat indicators
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }
        // Controls and texts use primaryColor, while the two mode indicators use tintColor; the
        // icon updaters recolour the indicators later when a mode is on.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(primaryColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(primaryColor);
        }
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleStatusImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleStatusImage != null) {
            shuffleStatusImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatStatusImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatStatusImage != null) {
            repeatStatusImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(primaryColor);
        }
    }

    /**
     * Runs before each display of a managed dialog. For track info it copies the stored values
     * into the view. For get-info it starts the metadata lookup for pendingItem, so showing
     * DIALOG_GET_INFO is what launches the task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Both checks are needed: the view exists only after onCreateDialog, and a false
                // flag means the stored values no longer describe an open dialog.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // A null or empty title falls back to the no-title string rather than
                        // leaving the heading blank.
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }
                    // Each field below shows or hides its heading, separator line and text
                    // together, so a blank artist leaves no empty heading behind.
                    View artistHead = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHead != null) {
                            artistHead.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHead != null) {
                            artistHead.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHead = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTitle = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHead != null) {
                            albumHead.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTitle != null) {
                            albumTitle.setText(trackInfoAlbum);
                            albumTitle.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHead != null) {
                            albumHead.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTitle != null) {
                            albumTitle.setVisibility(View.GONE);
                        }
                    }
                    View yearHead = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHead != null) {
                            yearHead.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHead != null) {
                            yearHead.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHead = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHead != null) {
                            shoutcastHead.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHead != null) {
                            shoutcastHead.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHead = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHead != null) {
                            descriptionHead.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new description text is
                            // laid out; a scroll made before layout could be limited by the old
                            // content height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHead != null) {
                            descriptionHead.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GET_INFO:
                // Copied into a final local so the callbacks created below can use it after
                // pendingItem changes.
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams use the stream metadata task, except for the URL whose last
                    // lookup came back empty, which shows empty info at once.
                    if (item.source.isLive()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;
                            MetadataTask.TrackCallback shoutcastListener = new MetadataTask.TrackCallback() {
                                @Override
                                public final void onTrackLoaded(Track track) {
                                    // A null or empty track marks this URL as bad, and any real
                                    // result clears the mark, so only the most recent failure is
                                    // remembered.
                                    if (track == null || track == Track.empty()) {
                                        lastBadHtml = item.uri;
                                    } else {
                                        lastBadHtml = null;
                                    }
                                    showTrackInfo(item, track);
                                }
                            };
                            MetadataTask metadataTask = new MetadataTask(shoutcastListener);
                            infoTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                            // Returns with the progress dialog still showing; showTrackInfo later
                            // posts its removal.
                            return;
                        }
                        showTrackInfo(item, Track.empty());
                        return;
                    }
                    // Non-live items go to the asset task when they are assets and to the local
                    // metadata task otherwise; both report through the same callback object.
                    pendingItem = item;
                    TrackInfoCallback trackListener = new Audio504844$17(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(trackListener);
                        infoTask = assetTask;
                        try {
                            String audioItemFilename = item.uri;
                            // Assets sit under the playlist folder when one is set. For example,
                            // folder sounds and uri a.mp3 open sounds/a.mp3, while an empty folder
                            // opens a.mp3.
                            String path = playlist.folder;
                            String assetPath = path != null && !"".equals(path)
                                    ? path + "/" + audioItemFilename : audioItemFilename;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GET_INFO);
                                        fillTrackInfo(item, Track.empty());
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    LocalMetadataTask localTask = new LocalMetadataTask(trackListener);
                    infoTask = localTask;
                    localTask.execute(new String[]{item.uri});
                    return;
                }
                // With no item, the progress dialog is removed right after it appears.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GET_INFO);
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    /**
     * Each dialog is built when first shown. The get-info dialog is removed after every use, so
     * the next request builds a fresh one with fresh listeners.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog and updateTrackInfoViews can fill
                // it later.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Closing by OK or by cancel clears the flag, so onPrepareDialog stops
                        // refilling the view and the saved state no longer marks the dialog as
                        // open.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                trackInfoDialog = dialog;
                break;
            case DIALOG_GET_INFO:
                ProgressDialog result = new ProgressDialog(this);
                dialog = result;
                result.setMessage(getString(R.string.getting_track_info));
                result.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and drops the dialog;
                // with no task running, the cancel leaves all state alone.
                result.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    // True unless the URL is the one that last returned a bad 7.html page
    private boolean isNewBadHtml(String url) {
        // A null URL returns false, so a live item without a URL skips the network lookup and
        // shows empty info.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * With real stream data, the title gets the song title after a blank line, and the stream
     * block lists status, listeners, peak, maximum and bitrate on separate lines. Without it, only
     * the item title and description remain. Artist, album and year are set to empty on every
     * call, so they are hidden in the dialog.
     */
    private void fillTrackInfo(AudioItem item, Track track) {
        String shoutcastInfo;
        if (track != null && track != Track.empty()) {
            final String newLine = System.getProperty("line.separator");
            // For example, item title Radio and song title Song give Radio, then a blank line,
            // then Song; an empty song title leaves just Radio.
            if (track.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newLine + newLine + track.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            StringBuilder builder = new StringBuilder();
            // A status of 0 reads as offline, and any other value as online.
            builder.append(getString(track.status != 0 ? R.string.metadata_status_online :
                    R.string.metadata_status_offline)).append(newLine);
            builder.append(getString(R.string.metadata_current_listeners, track.currentListeners,
                    track.uniqueListeners)).append(newLine);
            builder.append(getString(R.string.metadata_peak_listeners, track.peakListeners)).append(newLine);
            builder.append(getString(R.string.metadata_max_listeners, track.maxListeners)).append(newLine);
            builder.append(getString(R.string.metadata_bitrate, track.bitrate));
            shoutcastInfo = builder.toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the lookup state at once, then posts the dialog switch through the handler, so the
     * dialog work runs on the handler's thread whichever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final Track track) {
        infoTask = null; // the info task is done
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GET_INFO);
                    fillTrackInfo(item, track);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Forgets the finished lookup and blanks the track-info fields before new ones are filled.
     */
    void clearTrackInfoState() {
        infoTask = null;
        pendingItem = null;
        // Empty strings rather than null, so the dialog hides these fields and the saved state
        // holds blanks.
        trackInfoTitle = "";
        trackInfoAlbum = "";
        trackInfoArtist = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    /**
     * Pushes the track-info fields into the dialog's view, as onPrepareDialog does before the
     * dialog shows. Nothing happens before the dialog exists.
     */
    void updateTrackInfoViews() {
        if (trackInfoView != null) {
            onPrepareDialog(DIALOG_TRACK_INFO, trackInfoDialog);
        }
    }

    /**
     * The dialog opens scrolled to the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Every pause saves the list scroll position and the track state.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Writes the index of the first fully visible row into the activity's own preferences,
     * together with the player state name and current index when a playlist exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // NO_POSITION, returned when no row is fully visible, is stored as 0. commit
            // writes synchronously before onPause returns.
            int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemIndex == RecyclerView.NO_POSITION) {
                itemIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", itemIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Marks the instance as retained, then returns the parent's object unchanged.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog values, the pending lookup item and the menu flags under the keys onCreate
     * reads. pendingItem is written only while a lookup runs, so its presence tells onCreate to
     * load the playlist with maximum age 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read from the open dialog so the description reopens at the
        // same place.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Returning to a stopped screen refreshes an expandable playlist. An EXPANDED status starts a
     * new expansion, a SAVED status reloads with a one-day maximum age, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio504844_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Binds both services and registers the three local receivers, each only if not already bound
     * or registered, and then draws the controls from whatever service state is known.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarting) {
            // Set before bindService, so a second onStart before the connection arrives does not
            // bind again.
            serviceStarting = true;
            // Bind to the audio service
            Intent serviceIntent = new Intent("com.gallelor.acv.audio.action.START", null, this, AudioService.class);
            // Player type 0, the same value the play intents send.
            serviceIntent.putExtra("com.gallelor.acv.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null; onStop unregisters it and sets
        // the field to null so the next onStart registers a new one.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gallelor.acv.broadcast.STATE_CHANGED");
            filter.addAction("com.gallelor.acv.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.gallelor.acv.broadcast.POSITION_CHANGED");
            filter.addAction("com.gallelor.acv.broadcast.TRACK_CHANGED");
            filter.addAction("com.gallelor.acv.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.gallelor.acv.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.gallelor.acv.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.gallelor.acv.Audio504844.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.gallelor.acv.Audio504844.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.gallelor.acv.Audio504844.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.gallelor.acv.Audio504844.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.gallelor.acv.Audio504844.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        // If the service is not bound yet, this shows the no-track defaults, and
        // onServiceConnected redraws once the connection arrives.
        updatePlayerUi();
    }

    /**
     * Passes the playlist through the manager's static current-playlist slot, then starts the SAVE
     * action naming the JSON file; the slot is filled before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.gallelor.acv.Audio504844.PlaylistManager.action.SAVE", null, this,
                Audio504844_PlaylistManager.class);
        intent.putExtra("com.gallelor.acv.PlaylistManager.extra.FILENAME", "Audio504844_playlist.json");
        Audio504844_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds the services, unregisters the receivers and drops the view references.
     * Each step is guarded, so it undoes only what onStart actually set up.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio504844_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // A cancelled sync stops its loop at the next track, and AsyncTask then skips
        // onPostExecute, so the list is not redrawn.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A bind still pending, or one whose service disconnected, is undone too.
        if (serviceBound || serviceStarting) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The blinking stops with the screen; onServiceConnected starts it again while paused.
        stopBlinking();
        // These views are looked up again by updatePlayerUi and the setters after the screen comes
        // back.
        titleView = null;
        seekBar = null;
        // This also clears startProgressWhenReady, so progress is not replayed on the next menu
        // creation.
        hideRefreshProgress();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running metadata lookup and drops the service reference before the parent tears
     * the activity down.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Routes the control buttons. Play, pause and stop are intents to the service. Previous and
     * next go to the service only when it holds this playlist; otherwise they move the local
     * selection and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();

        if (viewId == R.id.play) {
            if (audioService != null) {
                // The service gets this screen's playlist first, so play starts this list at its
                // current index, or at 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent serviceIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                serviceIntent.putExtra("com.gallelor.acv.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.gallelor.acv.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (viewId == R.id.prev) {
            // When the service holds another playlist, only the local selection moves and the list
            // redraws; nothing starts playing.
            if (isCurrentPlaylistPlaying()) {
                Intent previousIntent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(previousIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent nextIntent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.Reason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // The indicator toggles between sequential and shuffle, and any mode other than
            // sequential is treated as on and turned off.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; for example, a tap while
            // on ONE_TRACK switches to ALL_TRACKS and shows the repeat-all toast.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Negative positions, such as NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a valid row. Track info appears only when the item exists,
     * and the sound and share entries follow their flags. The row position is stored as each
     * entry's item id for onContextItemSelected.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem selectedAudioItem = playlist.getItem(position);
            if (selectedAudioItem != null) {
                menu.setHeaderTitle(selectedAudioItem.title);
                menu.add(GROUP_track_info, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone; isTelephonyAvailable reports false only for a
            // phone type of none.
            if (ringtoneMenuEnabled && isTelephonyAvailable()) {
                menu.add(GROUP_ringtone, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(GROUP_notification, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(GROUP_alarm, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(GROUP_share, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds the listening-to text from the title, with album, artist and year in parentheses as
     * far as present, and the URI for URL items; without a title the URI stands alone. For
     * example, title Song, album Live and artist Band give Song (Live, Band).
     */
    private String buildTrackLabel(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            boolean hasTitle = title != null && title.length() > 0;
            if (hasTitle) {
                result = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    result += " (";
                    if (hasAlbum) {
                        result += album;
                        if (hasArtist) {
                            result += ", " + artist;
                        }
                        if (hasYear) {
                            result += (", " + year);
                        }
                    } else if (hasArtist) {
                        result += artist;
                        if (hasYear) {
                            result += (", " + year);
                        }
                    } else if (hasYear) {
                        result += year;
                    }
                    result += ")";
                }
                // URL items append their URI after a space, even when no parentheses were added.
                if (item.isUrl()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            } else {
                // Without a title the URI is the whole label, and an empty URI leaves the label
                // empty.
                title = item.uri;
                if (title != null && title.length() > 0) {
                    result = item.uri;
                }
            }
        }
        // The label, even an empty one, is wrapped in the listening-to string.
        return getString(R.string.listening_to, result);
    }

    /**
     * The item id is the track position and the group picks the action. An id of NO_POSITION or an
     * unknown group goes to the parent, and every handled group returns true even when its checks
     * stopped it from acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
                case GROUP_ringtone:
                    if (ringtoneMenuEnabled) {
                        // On Android M and later, writing system settings needs a separate grant.
                        // Without it the settings screen is requested first, and the storage step
                        // follows from onActivityResult.
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_SET_RINGTONE, trackIndex);
                        } else {
                            requestSettingsPermission(REQUEST_SET_RINGTONE, trackIndex);
                        }
                    }
                    break;
                case GROUP_notification:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
                        } else {
                            requestSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
                        }
                    }
                    break;
                case GROUP_alarm:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_SET_ALARM_SOUND, trackIndex);
                        } else {
                            requestSettingsPermission(REQUEST_SET_ALARM_SOUND, trackIndex);
                        }
                    }
                    break;
                case GROUP_share:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem selectedAudioItem = playlist.getItem(trackIndex);
                            if (selectedAudioItem != null) {
                                String shareMessage = buildTrackLabel(selectedAudioItem);

                                // With a selected item, the fallback names the app when the track
                                // label is empty.
                                if (shareMessage.length() == 0) {
                                    shareMessage = getString(R.string.listening_to,
                                            AppLabel.getAppName(this, appLabelRes));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                            } else {
                                Toast.makeText(Audio504844.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio504844.this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case GROUP_track_info:
                    if (playlist != null) {
                        AudioItem infoItem = playlist.getItem(trackIndex);
                        if (infoItem != null) {
                            // pendingItem must be set before showDialog, because onPrepareDialog
                            // reads it to start the lookup.
                            pendingItem = infoItem;
                            showDialog(DIALOG_GET_INFO);
                        }
                    }
                    break;
                case GROUP_download_and_play:
                    if (playlist != null) {
                        AudioItem autoplayItem = playlist.getItem(trackIndex);
                        // Downloads apply only to items that are downloadable and not live.
                        if (autoplayItem != null && autoplayItem.isDownloadable() && !autoplayItem.source.isLive()) {
                            // Fresh request codes keep each PendingIntent distinct, so a later
                            // download does not reuse an earlier intent with its old extras.
                            int playRequestCode = IdGenerator.nextId();
                            String titleText = autoplayItem.title;
                            Intent playIntent = new Intent("com.gallelor.acv.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.gallelor.acv.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.gallelor.acv.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.gallelor.acv.extra.PLAYLIST_ID",
                                        playlist.id);
                            }
                            playIntent.putExtra("com.gallelor.acv.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio504844_PlaylistManager.getActionPrefix());
                            if (titleText != null && !titleText.isEmpty()) {
                                playIntent.putExtra("com.gallelor.acv.extra.TITLE", titleText);
                            }
                            // The play intent also carries a pending load intent for the saved
                            // playlist file and the manager's action prefix, alongside the track
                            // index and playlist id.
                            Intent loadPlaylistIntent = Audio504844_PlaylistManager.createLoadIntent(this,
                                    "Audio504844_playlist.json");
                            playIntent.putExtra("com.gallelor.acv.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.nextId(), loadPlaylistIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this,
                                    playRequestCode, playIntent, 0);
                            // With a bound cache service the download is queued directly;
                            // otherwise a DOWNLOAD intent carrying the autoplay extras starts the
                            // service.
                            if (playPendingIntent != null) {
                                if (cacheService != null) {
                                    // queue up the track
                                    cacheService.download(autoplayItem.uri, false, true, playPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.gallelor.acv.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra(
                                            "com.gallelor.acv.extra.FROM_URI", autoplayItem.uri);
                                    downloadIntent.putExtra(
                                            "com.gallelor.acv.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra(
                                            "com.gallelor.acv.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case GROUP_download:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            // Without a bound cache service, the download is requested by intent
                            // with autoplay off.
                            if (cacheService == null) {
                                Intent downloadIntent = new Intent(
                                        "com.gallelor.acv.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.gallelor.acv.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra(
                                        "com.gallelor.acv.extra.AUTOPLAY",
                                        false);
                                startService(downloadIntent);
                            } else {
                                cacheService.enqueueDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                case GROUP_cancel_download:
                    // Cancelling a download needs the bound cache service; without it nothing
                    // happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem queueItem = playlist.getItem(trackIndex);
                        if (queueItem != null) {
                            cacheService.cancelDownload(queueItem.uri);
                        }
                    }
                    break;
                // Play and resume take the same path through playTrackAt.
                case GROUP_play:
                case GROUP_resume:
                    playTrackAt(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case GROUP_pause:
                    // Pause acts only when the service holds this playlist and the chosen row is
                    // its current track; other rows are ignored.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case GROUP_stop:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                // For the current track of the active playlist, rewind seeks the service to 0 and
                // resets the cached position. For any other row it only resets the cached
                // position, which needs the cache service.
                case GROUP_rewind:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemPosition(playlist.uriAt(trackIndex), 0);
                            }
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else if (cacheService != null) {
                            cacheService.setItemPosition(playlist.uriAt(trackIndex), 0);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case GROUP_delete_cache:
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(trackIndex);
                        if (cacheItem != null) {
                            // Without a bound cache service the deletion is requested by intent;
                            // otherwise the service deletes the cached file directly.
                            if (cacheService == null) {
                                Intent cacheIntent = new Intent(
                                        "com.gallelor.acv.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra(
                                        "com.gallelor.acv.extra.FROM_URI",
                                        cacheItem.uri);
                                startService(cacheIntent);
                            } else {
                                cacheService.deleteCached(cacheItem.uri);
                            }
                        }
                    }
                    break;
                // Unknown groups go to the parent so other context menus still work.
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Before Android M, writing settings needs no runtime grant, so this returns true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing telephony manager counts as available; only a phone type of none returns false.
     */
    private boolean isTelephonyAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index gives an
     * item, the item is not live, and a phone exists for the ringtone type. Each failure shows a
     * toast and stops. On success the item, its folder and the type go to the ringtone service.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedAudioItem = null;
                if (playlist.isValidIndex(index)) {
                    selectedAudioItem = playlist.getItem(index);
                }
                if (selectedAudioItem != null) {
                    if (selectedAudioItem.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Notification and alarm sounds may still be set without a phone; only the
                    // ringtone type is refused.
                    if (!isTelephonyAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent serviceIntent = new Intent(this,
                            SetRingtoneService.class);
                    serviceIntent.putExtra(
                            "com.gallelor.acv.SetRingtoneService.AUDIO_ITEM",
                            selectedAudioItem);
                    serviceIntent.putExtra(
                            "com.gallelor.acv.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    serviceIntent.putExtra(
                            "com.gallelor.acv.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(serviceIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Off uses tintColor and on uses primaryColor. The SHUFFLE case changes only the colour and
     * keeps whichever drawable is already set.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicatorImage = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorImage != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicatorImage.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicatorImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicatorImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicatorImage.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicatorImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the single-repeat drawable. ALL_TRACKS keeps the plain repeat drawable
     * in primaryColor, so colour alone tells it apart from OFF.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicatorImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorImage != null) {
            switch (mode) {
                case OFF:
                    repeatIndicatorImage.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicatorImage.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicatorImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicatorImage.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorImage.setColorFilter(
                            ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeatIndicatorImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicatorImage.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Redraws both indicators from the current saved modes.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, saves it, and
     * optionally shows a toast. Turning shuffle on reshuffles the local list, and reshuffles the
     * service list only when its order differs from the local one, so a shared instance is
     * shuffled once.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist listPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (listPlaylist != null) {
            listPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ? !listPlaylist.hasSameOrder(playlist) : true) {
                    listPlaylist.shuffle();
                }
            }
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        updateShuffleIcon(mode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // commit writes to storage before returning.
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets repeat through the service's own setter and on the local playlist, then redraws the
     * icon, saves the mode, and optionally shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text and reused for every later message.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the button value; closing the
     * dialog with back goes to cancelListener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        AlertDialog alertDialog = alertBuilder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        alertDialog.show();
    }

    /**
     * Stores the request, then explains and opens the system write-settings screen for this
     * package. Declining or cancelling clears the pending values, and the outcome returns through
     * onActivityResult.
     */
    private void requestSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int selection) {
                        switch (selection) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent permissionRequest =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings page for this app directly.
                                permissionRequest.setData(Uri.parse("package:com.gallelor.acv"));
                                startActivityForResult(permissionRequest,
                                        REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * When storage access is already granted, it sets the sound at once and clears the pending
     * values. Otherwise it asks for the permission, showing the explanation first when the
     * platform suggests it, and the grant arrives in onRequestPermissionsResult.
     */
    private void requestStoragePermission(final int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat
                .checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int selection) {
                                switch (selection) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode equals requestCode here, since it was
                                        // stored at the top, and onRequestPermissionsResult maps
                                        // it back to a sound type.
                                        ActivityCompat.requestPermissions(Audio504844.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case REQUEST_SET_RINGTONE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_SOUND:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Sets the sound for the pending track when the first permission was granted. Pending values
     * are cleared after any result, including codes passed on to the parent.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE: {
                // An empty result array, as after an interrupted request, counts as denied.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case REQUEST_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case REQUEST_SET_ALARM_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only the return from the write-settings screen is handled here. Whatever the result code,
     * canWriteSettings is checked again, and a grant with a request still pending continues to the
     * storage step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks the menu entries that match the current shuffle and repeat modes each time the menu
     * opens; a repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu shuffleSub = shuffle.getSubMenu();
            if (shuffleSub != null) {
                MenuItem shuffleActive = shuffleSub
                        .findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleActive != null) {
                    shuffleActive.setChecked(true);
                }
            }
        }
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu repeatSub = repeat.getSubMenu();
            if (repeatSub != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatActive = repeatSub.findItem(itemId);
                if (repeatActive != null) {
                    repeatActive.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Pins or removes the share action, and keeps the refresh item only when needRefresh is set. A
     * progress request made earlier is replayed now that refreshItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Without needRefresh the item is removed and refreshItem cleared, so later progress calls
        // only record the request.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Handles toolbar and overflow actions; an item left unhandled, with result still false, goes
     * to the parent.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            // The scroll position is saved first, because refreshList restores it when the
            // expanded list arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            // Repeat entries need a loaded playlist; without one they fall through to the parent.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            // With a prepared service, the message uses its now-playing text, skipped when it is
            // the no-track string, plus the URI of a URL item. Otherwise it uses the current
            // item's label, and an empty result falls back to the app name.
            case R.id.share:
                String shareMessage = "";

                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.isUrl()) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }
                        shareMessage += playingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareMessage = buildTrackLabel(playlist.getCurrentItem());
                }

                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, AppLabel.getAppName(this, appLabelRes));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(shareIntent);
                result = true;
                break;
            // Shuffle entries leave result false, so the parent also sees them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                result = true;
                break;
            default:
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Places a playlist built with the current modes and class id, but without the resource
     * arrays, in the manager's slot. It then asks the manager to expand the four arrays and save
     * the result to the JSON file, and shows progress until the expanded or error broadcast
     * arrives.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent(
                "com.gallelor.acv.Audio504844.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio504844_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio504844/playlist_0";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio504844_PlaylistManager.setCurrentPlaylist(expander
                .build());
        serviceIntent.putExtra("com.gallelor.acv.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio504844_track_files);
        serviceIntent.putExtra("com.gallelor.acv.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio504844_track_titles);
        serviceIntent.putExtra("com.gallelor.acv.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio504844_track_descriptions);
        serviceIntent.putExtra("com.gallelor.acv.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio504844_track_types);
        serviceIntent.putExtra("com.gallelor.acv.PlaylistManager.extra.FILENAME", "Audio504844_playlist.json");
        serviceIntent.putExtra("com.gallelor.acv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        showRefreshProgress();
    }

    /**
     * Asks the manager to load the saved JSON playlist with the given maximum age. The answer is a
     * LOADED or NOT_LOADED broadcast, and NOT_LOADED starts an expansion.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent serviceIntent = new Intent(
                "com.gallelor.acv.Audio504844.PlaylistManager.action.LOAD", null, this,
                Audio504844_PlaylistManager.class);
        serviceIntent.putExtra("com.gallelor.acv.PlaylistManager.extra.FILENAME", "Audio504844_playlist.json");
        serviceIntent.putExtra("com.gallelor.acv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(serviceIntent);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A preferences file with a fixed name, kept apart from the activity's own preferences that
     * hold the scroll index.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.gallelor.acv.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved value wins. The playlist, the service and OFF are fallbacks used only when the
     * preferences are unavailable, since the saved read itself defaults to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = readSavedRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = readSavedShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * A stored name that is not a RepeatMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences preferences = getModePreferences();
        return preferences != null ? Playlist.RepeatMode.valueOf(
                preferences.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Same read for shuffle, defaulting to SEQUENTIAL; an unknown stored name makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode readSavedShuffleMode() {
        SharedPreferences preferences = getModePreferences();
        return preferences != null ? Playlist.ShuffleMode.valueOf(
                preferences.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * True when the service holds this playlist, whether or not it is playing at the moment.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Collapses the progress view if the item exists and always clears the replay request.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private void showRefreshProgress() {
        // If the menu item does not exist yet, startProgressWhenReady records the request and
        // onCreateOptionsMenu replays it.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Guards the blinker field before starting it.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Looks the bar up again if onStop cleared it, then sets both the bar and the time text to
     * zero.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    // Hands a newly loaded playlist to the audio service, keeping the playing track selected
    private void adoptPlaylist(Playlist newPlaylist) {
        // When the service's queue is not this screen's current list but is the same as the new
        // one, the new list takes over the playing track: the queue's index if it still points at
        // the playing item, else that item's position in the new list, by item and then by URI. A
        // queue unrelated to both leaves the service alone.
        if (audioService != null && newPlaylist != null) {
            Playlist queue = audioService.getPlaylist();
            if (queue != null) {
                Playlist.prepare();
                if (!queue.matches(playlist)) {
                    if (!queue.isSameAs(newPlaylist)) {
                        return;
                    }
                    int queueIndex = queue.getCurrentIndex();
                    if (queueIndex == -1 || !AudioItem.areSame(queue.getItem(queueIndex),
                            audioService.getCurrentItem())) {
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if (nowPlaying != null) {
                            queueIndex = newPlaylist.indexOf(nowPlaying);
                            if (queueIndex == -1) {
                                queueIndex = newPlaylist.indexOfUri(nowPlaying.uri);
                            }
                        } else {
                            queueIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(queueIndex)) {
                        newPlaylist.setCurrentIndex(queueIndex);
                    }
                }
                // The new list records the service's current state before the service receives it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Attaches or updates the adapter with the current playlist, restores the scroll, and, with
     * the service bound, runs the single autoplay request. The launch track or track 0 plays only
     * if the service is stopped, or is paused on another playlist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio504844));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist != null && audioService != null) {
            boolean restarted = false;

            if (autoPlayTrack >= 0) {
                restarted = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !restarted)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                restarted = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !restarted)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Scrolls to the saved first row, or to row 0 when nothing was saved.
     */
    private void restoreListScroll() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // The index lives in the activity's own preferences, separate from the mode
            // preferences in getModePreferences.
            int itemIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(itemIndex);
            }
        }
    }

    /**
     * Selects the index locally, then, when the adapter has an item there and the service object
     * exists, hands the service this playlist and starts the play action for that index. If the
     * connection is not marked bound, the same intent is bound too; otherwise the controls redraw
     * at once.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // The adapter is null before refreshList runs, and then nothing plays.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null
                ? ((AudioItem) adapter.getItem(trackIndex)) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            serviceIntent.putExtra("com.gallelor.acv.extra.TRACK_INDEX",
                    trackIndex);
            startService(serviceIntent);
            // Clearing titleView makes updatePlayerUi take the new now-playing text from the
            // service.
            titleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Redraws the controls from the service when it holds this playlist; otherwise it resets them
     * to the no-track defaults. The seek bar is looked up on every call because onStop clears it.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                // Duration and position are read only from a prepared player; before that the bar
                // stays at 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view was reset or the text is null or
                    // the no-track string, so an error message or newer broadcast text stays
                    // visible.
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    String currentTime;
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentTime = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                    int duration = audioService.getDuration();
                    String totalTime = duration != -1 ?
                            TimeFormatter.format(duration) : "0:00";
                    setTotalTime(totalTime);
                    // Starts the once-a-second progress loop, which stops itself when playback
                    // ends.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each redraw. A user drag seeks only when the service
                // holds this playlist, while the time text follows the thumb in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // display default settings
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Brings the cache records of this list in line with its files and the playback state. The
     * task redraws the list when a record changed.
     */
    private void syncCache() {
        // Each call replaces the field with a new task, so onStop cancels only the latest one.
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Leaves the time text visible, and does nothing until the time view has been looked up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Exactly one of play and pause is shown; pause shows only when the flag says playing and the
     * service holds this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is stored even when no title view exists, so the text is saved and compared
     * later.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    /**
     * The time views are looked up once and cached; the setters do nothing while the layout lacks
     * them.
     */
    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Walks the activity's playlist on a background thread, correcting cache records against files
     * on disk and the service's current item. It returns true when it wrote any record, so
     * onPostExecute redraws the list. It reads the activity's fields directly, so activity must be
     * set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio504844 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Both connection rules are read once for the whole pass.
                final boolean streamingAllowed = ConnectionChecker.isStreamingAllowed();
                final boolean downloadingAllowed = ConnectionChecker.isDownloadingAllowed();
                if (activity.audioService != null) {
                    // queueActive means the service holds this playlist; currentItem is then the
                    // service's item, and otherwise the empty item.
                    boolean queueActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    AudioItem currentItem = queueActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String cacheKey = item.uri;
                            boolean trackItem = item.matches(currentItem);
                            if (activity.cacheService.hasItem(cacheKey)) {
                                final CacheItem cacheInfo = activity.cacheService.getItem(cacheKey);
                                // A record marked downloaded stays so only while streaming is
                                // allowed and its file exists; for example, a deleted file flips
                                // the record to not cached and counts as a change.
                                if (cacheInfo.downloaded) {
                                    boolean found = streamingAllowed && activity.cacheService != null &&
                                            cacheInfo.fileName != null && cacheInfo.fileName.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(cacheInfo.fileName)).exists();
                                    if (!found) {
                                        activity.cacheService.setItemCached(cacheKey, false);
                                        result = true;
                                    }
                                } else {
                                    // A record not marked downloaded but in DOWNLOADED state is
                                    // marked cached when its file exists, or reset to NONE when it
                                    // does not.
                                    if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean found = streamingAllowed && activity.cacheService != null &&
                                                cacheInfo.fileName != null && cacheInfo.fileName.length() > 0 &&
                                                new File(activity.cacheService.getFilePath(cacheInfo.fileName)).exists();
                                        if (found) {
                                            activity.cacheService.setItemCached(cacheKey, true);
                                        } else {
                                            // downloaded file is missing
                                            activity.cacheService.setItemState(cacheKey,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheInfo.state;
                                // Queued records are handed to the download queue again when
                                // downloading is allowed and the item is downloadable and not
                                // live. A leftover PLAYING or STREAMING state on any track other
                                // than the active current one becomes STOPPED.
                                if (downloadingAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.source.isLive()) {
                                            activity.cacheService.enqueueDownload(item.uri);
                                        }
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING)
                                        && (!queueActive || !trackItem)) {
                                    activity.cacheService.setItemState(cacheKey,
                                            CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // The current track of the active queue gets STREAMING, PLAYING or
                            // PAUSED from the service; any other service state skips the track
                            // without counting a change.
                            if (queueActive && trackItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemState(cacheKey,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemState(cacheKey,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemState(cacheKey,
                                            CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run, and each record that
                    // reaches the end of the loop body counts as changed.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String cacheKey = item.uri;
                            if (activity.cacheService.hasItem(cacheKey)) {
                                final CacheItem cacheInfo = activity.cacheService.getItem(cacheKey);
                                if (cacheInfo.downloaded) {
                                    boolean found = streamingAllowed && activity.cacheService != null
                                            && cacheInfo.fileName != null && cacheInfo.fileName.length() > 0
                                            && new File(activity.cacheService.getFilePath(cacheInfo.fileName)).exists();
                                    if (!found) {
                                        activity.cacheService.setItemCached(cacheKey, false);
                                    } else {
                                        continue;
                                    }
                                } else {
                                    if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean found = streamingAllowed && activity.cacheService != null
                                                && cacheInfo.fileName != null && cacheInfo.fileName.length() > 0
                                                && new File(activity.cacheService.getFilePath(cacheInfo.fileName)).exists();
                                        if (found) {
                                            activity.cacheService.setItemCached(cacheKey, true);
                                        } else {
                                            // downloaded file is missing
                                            activity.cacheService.setItemState(cacheKey, CacheItem.CacheState.NONE);
                                        }
                                    } else {
                                        continue;
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // A cancelled task does not redraw the list.
            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Applies service broadcasts to the controls, but only while the service holds this playlist;
     * broadcasts about another list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.gallelor.acv.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.gallelor.acv.extra.STATE");
                // A null or unknown state name makes valueOf throw.
                AudioService.State state = AudioService.State.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets the seek bar and buttons, and blanks the title unless it
                    // already reads no track.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused swaps the buttons and starts blinking the time instead of updating
                    // it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // Each state change also resyncs the cache records, so their states follow
                // playback.
                syncCache();
            } else if ("com.gallelor.acv.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.gallelor.acv.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                }
            } else if ("com.gallelor.acv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                        intent.getStringExtra("com.gallelor.acv.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track string. While the service is stopped, new text is
                // blanked unless the title already reads no track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.State.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.gallelor.acv.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.gallelor.acv.broadcast.ERROR".equals(action)) {
                // Error text replaces the title; a missing message leaves the title as it is.
                String errorMessage =
                        intent.getStringExtra("com.gallelor.acv.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.gallelor.acv.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.gallelor.acv.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's results: a loaded or expanded list replaces this screen's
     * playlist, NOT_LOADED starts an expansion, and an expansion error hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.gallelor.acv.Audio504844.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // wasActive is true when the service had no playlist or held this screen's old
                // one; the service then receives the new list below.
                boolean wasActive = false;
                if (audioService != null) {
                    Playlist queue = audioService.getPlaylist();
                    if (queue == null || queue.isSameAs(playlist)) {
                        wasActive = true;
                    }
                }
                // Modes are read before the swap, so the saved choices override whatever the
                // loaded list carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio504844_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptPlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    // The loaded list is saved again right away through the manager.
                    savePlaylist();
                    if (wasActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Only the load path redraws the controls and restores blinking; the expand
                    // path does not.
                    updatePlayerUi();
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.gallelor.acv.Audio504844.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.gallelor.acv.Audio504844.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasActive = false;
                if (audioService != null) {
                    Playlist queue = audioService.getPlaylist();
                    if (queue == null || queue.isSameAs(playlist)) {
                        wasActive = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio504844_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptPlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    if (wasActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Progress hides even when no playlist came back.
                hideRefreshProgress();
            } else if ("com.gallelor.acv.Audio504844.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.gallelor.acv.Audio504844.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status =
                        intent.getStringExtra("com.gallelor.acv.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only ERROR_EXPANDING changes anything; an unknown status name makes valueOf
                    // throw.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
