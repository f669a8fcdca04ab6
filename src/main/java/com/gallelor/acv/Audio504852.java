/*
 * Shows a playlist screen with a control bar for a bound audio playback service, and keeps the
 * list rows, the controls and the cached-download states in step with that service. onCreate
 * either builds the playlist straight from resource arrays or, when the arrays describe an
 * expandable list, asks a playlist manager service to load a saved JSON copy or expand a fresh
 * one; the manager answers with local broadcasts that PlaylistManagerReceiver turns into a new
 * playlist. onStart binds the playback and cache services and registers three local receivers, and
 * onStop unbinds and unregisters them, so those two callbacks must stay paired. When the player
 * connects, the screen either hands it the local playlist or adopts the player's copy of the same
 * list, then runs any requested auto-play. Shuffle and repeat choices live in shared preferences
 * and are copied to both playlists, while a long-press menu drives track info, ringtone, share and
 * download actions.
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

public class Audio504852 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemLongClickListener {
    /**
     * Display rotation read at the end of onCreate; -1 until then.
     */
    private int lastRotation = -1;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in the next onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh animation was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts the animation then. It is saved and restored with the instance
     * state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; it is set for expandable playlists and
     * survives recreation through the saved state.
     */
    private boolean needRefresh;
    /**
     * True when the resource arrays describe a playlist the manager service must expand; this also
     * makes onStop save the list and onRestart reload or re-expand it.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first moment both a playlist and a bound service exist plays track 0; onCreate
     * always starts it as false.
     */
    private boolean autoPlayOnStart;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means no track was asked
     * for. onServiceConnected or refreshPlaylistView consumes it once and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * showShareAction decides whether the options menu shows a share item; canShare gates the
     * share entry and action in the long-press menu.
     */
    private boolean showShareAction = true;
    private boolean canShare = true;

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Created while the activity object is built, so runnables posted to it run on the main
     * thread; the track-info code posts its UI work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Last text put in the title line by setTrackTitle; it is saved across recreation and compared
     * with the no_track string to decide whether a new title may replace it.
     */
    private String statusText;
    /**
     * Playlist shown in the list; it may be replaced by the service's own instance or by a list
     * the manager delivers.
     */
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Looked up lazily; updatePlayPauseButtons keeps exactly one of the two visible.
     */
    private ImageButton playButton, pauseButton;
    /**
     * A single toast is reused so quick mode changes replace its text instead of queuing several
     * toasts.
     */
    private Toast toast = null;
    /**
     * String resource of the app label, used for the share text fallback; -1 means it has not been
     * read yet.
     */
    int appLabelRes = -1;
    /**
     * Tints for the controls; applyToolbarTheme replaces both, primary for the main controls and
     * secondary for inactive indicators.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    private int toolbarColor;

    private AudioService audioService;
    /**
     * serviceBound becomes true in onServiceConnected and false on disconnect or in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared only in onStop, so onStart does not issue a
     * second bind while one is still outstanding.
     */
    private boolean serviceBinding = false;
    /**
     * Receives the playback service once bound and reconciles it with this screen's playlist.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service; the checks below allow audioService
            // to come back null.
            audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
            serviceBound = true;
            // Controls are refreshed first so the seek bar and title reflect the service before
            // any playlist or auto-play change.
            refreshPlaybackUi();
            // A service already paused on this playlist makes the time label blink, the same as a
            // Paused broadcast would.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused)
                if (blinkHelper != null)
                    blinkHelper.start();
            // Three cases: the service has no list, so it gets this one; it holds the same list,
            // so this screen adopts its instance; it holds a different list, which is left
            // untouched until the user plays from here.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                // startPosition is reset to 0 and auto-resume switched off whenever this screen
                // hands over or adopts a list.
                if (p == null || p.size() == 0){
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else{
                    // Adopting the service's instance keeps the current index, order and player
                    // state shown here identical to what plays; the adapter is pointed at the same
                    // object.
                    if (playlist.isSameAs(p)){
                        playlist = p;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(p);
                    }
                }
                // An explicit AutoPlayTrack index wins over autoPlayOnStart. Both are cleared so a
                // later rebind does not start playback again; for example AutoPlayTrack=2 plays
                // index 2 and then autoPlayTrack becomes -1.
                if (autoPlayTrack >= 0){
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart){
                    playTrack(0);
                    autoPlayOnStart = false;
                }
            }
            // Indicators are redrawn from the stored modes, falling back to the playlist or
            // service only when no stored mode is available.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; the audioService reference stays set until onDestroy clears
            // it.
            serviceBound = false;
        }
    };
    /**
     * Cache service state: cacheBound becomes true only once the connection completes; cacheTask
     * is the running CacheSyncTask, cancelled in onStop.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheSyncTask cacheTask;
    private CacheEventListener pendingRequest;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            cacheBound = true;
            // The service is pointed at the shared cache file and asked to merge this screen's own
            // cache file into it before the first sync.
            cacheService.selectFile(AudioService.AUDIO_CACHE_FILENAME);
            cacheService.requestMerge("Audio504852_cache.dat");
            // The first sync after binding brings every row's cache state in line with the files
            // on disk and the player.
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // pendingRequest is dropped with the connection.
            cacheBound = false;
            pendingRequest = null;
        }
    };
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, trackTitleView;
    private static boolean featureEnabled = true;
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * These flags gate both the long-press menu entries and the actions that handle them.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotificationSound = true;
    private boolean canSetAlarmSound = true;
    /**
     * Which sound action (1 ringtone, 2 notification, 3 alarm) and which track are waiting for a
     * permission answer; both are -1 when nothing is waiting and are reset after every answer.
     */
    private int pendingTrackIndex = -1;
    private int permissionRequestCode = -1;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Static, so every instance of this screen shares one helper.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
    /**
     * Visibility the next blink step applies to the current time label.
     */
    private boolean blinkVisible = false;
    /**
     * Content view of the track-info dialog (id 2), kept so onPrepareDialog and
     * onSaveInstanceState can reach its text and scroll views.
     */
    private View trackInfoView;
    private Dialog trackInfoDialog;
    /**
     * The track-info fields below are saved in the instance state so the dialog can be refilled
     * after recreation; trackInfoScrollY is the description's scroll offset.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; it is saved so a fetch in progress is known after
     * recreation, and its presence makes onCreate pass a max age of 0.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata fetch, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * URL that isNewMetadata compares against; when an item's URL equals it, no stream stats fetch
     * starts. volatile makes a write from any thread visible to the main thread.
     */
    volatile String lastBadHtml;
    // toggles the current time label while playback is paused
    private BlinkHandler blinkHelper = new BlinkHandler(new Runnable() {
        @Override
        public void run() {
            // Each run applies blinkVisible and then flips it, so successive runs alternate
            // between visible and invisible.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Moves the seek bar and time label once per second while the service plays; it stops
     * rescheduling once playback stops or onStop has cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                // -1 means the service has no position; the label then shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                // The next tick is scheduled only while playing, so a pause or stop ends the cycle
                // after at most one more run.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio504852_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int titlebarColor, int textColor) {
        // -1 means no toolbar color was found, so the control panel keeps its background; the text
        // color is still applied, where -1 selects the theme's color.
        if (titlebarColor != -1) {
            toolbarColor = titlebarColor;
            LinearLayout panel = (LinearLayout) findViewById(R.id.music_controls);
            if (panel != null)
                panel.setBackgroundColor(toolbarColor);
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of parent screens, read from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // A parent screen is reachable only when the current theme is the material one.
        return themeHelper.hasTheme(this, "material");
    }

    /**
     * Builds the control bar and list, restores track-info and menu state, then obtains the
     * playlist either directly or through the manager service, whose answer arrives later as a
     * broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained first because onStart registers all receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(Audio504852.this);
        setToolbarTitle(R.string.Audio504852_activity_title);
        // The control bar is a stub inflated here; when inflation yields nothing the stub is
        // hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the inflated layout's own root id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each control is wired only if its view exists in the inflated layout; onClick dispatches
        // on the view id.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton button;
        button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);
        // A fixed size lets row changes skip re-measuring the RecyclerView itself; rows are laid
        // out vertically.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // -1 marks an app label resource that has not been read yet.
        if (appLabelRes == -1)
            appLabelRes = AppLabel.getLabelRes(this);
        // Becomes true when a track-info fetch was in progress before recreation.
        boolean retaining = false;
        if (savedInstanceState != null) {
            // The keys read here must match those written in onSaveInstanceState, including the
            // LastBad7Html spelling.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            retaining |= pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            // Restored so that onCreateOptionsMenu restarts a refresh animation that was running
            // before recreation.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Only a fresh launch reads the auto-play extra; a recreated screen has already handled
        // it.
        if (intent != null && savedInstanceState == null) {
            // -1 means the intent asks for no particular track. A recreated screen has had its
            // track already.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayOnStart = false;
        // When the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist.
        boolean retrieving = Audio504852_PlaylistManager.isLoadingOrExpanding(this);
        if (!retrieving) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio504852_track_types, R.array.Audio504852_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // A max age of 0 is passed when track info was showing or a fetch was pending;
                // otherwise 86400000 ms, which is 24 hours, is passed to the manager with the load
                // request.
                long maxAgeMillis = showingTrackInfo || retaining ? 0 : 86400000;
                loadPlaylist(maxAgeMillis);
            } else {
                // A list that needs no expansion is built at once from the four resource arrays
                // and shown without a round trip through the manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio504852/playlist_1";
                builder = builder.withResources(this, R.array.Audio504852_track_files, R.array.Audio504852_track_titles, R.array.Audio504852_track_descriptions, R.array.Audio504852_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                // Name and id are the same values expandPlaylist uses, so lists built either way
                // carry identical identifiers.
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh launch the expandable flags are computed here; after recreation they came
            // from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio504852_track_types, R.array.Audio504852_track_files);
                needRefresh = playlistExpandable;
            }
            // Only an expand shows the refresh animation; a load in progress does not.
            if (Audio504852_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 takes the text color from the toolbar theme until onToolbarSwatchReady supplies one.
        applyToolbarTheme(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored only while a fetch is pending; onCreate reads its presence to choose a max age of
        // 0.
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The description's scroll offset is captured only while the track-info dialog is showing.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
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
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The ad is loaded again into the same content layout once the delayed load fires.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Player type is re-read from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding happens once per start/stop cycle; the START action with player type 0 creates
        // the service if it is not running.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.gallelor.acv.audio.action.START", null, Audio504852.this, AudioService.class);
            startIntent.putExtra("com.gallelor.acv.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound turns true only in onServiceConnected.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered only when onStop has cleared them, so a start never registers
        // one twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gallelor.acv.broadcast.STATE_CHANGED");
            filter.addAction("com.gallelor.acv.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.gallelor.acv.broadcast.POSITION_CHANGED");
            filter.addAction("com.gallelor.acv.broadcast.TRACK_CHANGED");
            filter.addAction("com.gallelor.acv.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        // Receives the outcome of SetRingtoneService after a sound was set from the long-press
        // menu.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gallelor.acv.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.gallelor.acv.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        // Receives loaded, missing, saved, expanded and error results from the playlist manager;
        // loaded and expanded results replace the playlist.
        if (playlistReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.gallelor.acv.Audio504852.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.gallelor.acv.Audio504852.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.gallelor.acv.Audio504852.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.gallelor.acv.Audio504852.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.gallelor.acv.Audio504852.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // With a service reference kept from an earlier bind, the controls reflect it at once;
        // with none, they show the no-track state until onServiceConnected.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists reload: an EXPANDED status expands again, a SAVED status loads
        // with a 24-hour max age, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio504852_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The first fully visible row is written on each pause, so restoreListPosition can scroll
        // back to it.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // The list is saved unless the manager is still saving or expanding.
        if (playlistExpandable) {
            if (!Audio504852_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // Cancelling the sync keeps it from redrawing the list once the screen is stopped.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding resets both flags, so the next onStart binds again. A bind still pending, or
        // one whose service disconnected, is undone too.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached views are dropped so they are looked up afresh after a restart. A null
        // seekBar also makes progressUpdater and POSITION_CHANGED updates do nothing while
        // stopped. The blinking stops too; onServiceConnected starts it again while paused.
        resetBlink();
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // A running track-info fetch is cancelled so its result is never delivered to a destroyed
        // screen.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the system write-settings page; on return the
        // storage-permission step continues if both a sound type and a track are still waiting.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both values are -1 when the confirmation was dismissed, so nothing further
                // happens then.
                if (permissionRequestCode != -1 && pendingTrackIndex != -1)
                    setSoundWithPermission(permissionRequestCode, pendingTrackIndex);
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound types that setSoundWithPermission passed as the
        // request code. For example, granting for code 2 sets track pendingTrackIndex as the
        // notification sound.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The waiting action is cleared after every answer, including a denial and codes handed to
        // the superclass.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        int id = view.getId();
        // Play hands this screen's playlist to the service each time, taking over from any other
        // list, and resumes at the playlist's current index, or 0 without a playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio504852.this, audioService.getClass());
                intent.putExtra("com.gallelor.acv.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.gallelor.acv.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, Audio504852.this, audioService.getClass()));
        } else if (id == R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, Audio504852.this, audioService.getClass()));
        } else if (id == R.id.prev) {
            // While the service plays this list it moves to the previous track itself; otherwise
            // only the local cursor moves and the rows are redrawn, with nothing starting to play.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, Audio504852.this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Same rule as previous: the service advances when it plays this list, otherwise only
            // the local cursor advances with a MANUAL reason.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, Audio504852.this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.Reason.MANUAL);
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast naming
            // the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for each
            // step.
            switch (getRepeatMode()) {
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // A shown share item is forced into the toolbar with its own icon.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists; it is remembered so the animation
        // can expand and collapse its action view.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Starts an animation that was requested before this menu existed, as recorded by
            // startRefreshAnimation.
            if (startProgressWhenReady)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the radio items are checked to match the current shuffle and
        // repeat modes.
        MenuItem shuffleGroup = menu.findItem(R.id.shuffle_mode);
        if (shuffleGroup != null) {
            SubMenu subMenu = shuffleGroup.getSubMenu();
            if (subMenu != null) {
                MenuItem item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                if (item != null)
                    item.setChecked(true);
            }
        }
        // ONE_TRACK maps to the single item and ALL_TRACKS to the all item; any other mode leaves
        // the off item checked.
        MenuItem repeatGroup = menu.findItem(R.id.repeat_mode);
        if (repeatGroup != null) {
            SubMenu subMenu = repeatGroup.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean result;
        switch (item.getItemId()) {
            // The list position is saved before the expand so the rebuilt list can scroll back to
            // it.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, Audio504852.this, audioService.getClass()));
                result = true;
                break;
            // The shuffle submenu items return false, so the superclass also receives the
            // selection.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                result = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                result = false;
                break;
            // Repeat items change the mode only when a playlist exists; without one they return
            // false and leave the mode unchanged.
            case R.id.repeat_mode_off:
                repeatMode = Playlist.RepeatMode.OFF;
                result = false;
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                result = false;
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                result = false;
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            // This item always just reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            // Share text prefers what the service is playing, then the local current item, then
            // the app name.
            case R.id.share:
                String extraText = "";
                // Service text equal to no_track is not shared; a current item with a URL adds its
                // uri, separated by a space when text precedes it.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        extraText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (extraText.length() > 0)
                            extraText += ' ';
                        extraText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    extraText = buildNowPlayingText(playlist.getCurrentItem());
                }
                // Empty text falls back to listening_to with the app name.
                if (extraText.length() == 0)
                    extraText = getString(R.string.listening_to, AppLabel.getAppName(this, appLabelRes));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, extraText);
                startActivity(intent);
                result = true;
                break;
            default:
                result = false;
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * A blank playlist with the same name and id is handed to the manager before it starts. The
     * resource array ids tell it what to expand.
     */
    private void expandPlaylist() {
        Intent intent =
                new Intent("com.gallelor.acv.Audio504852.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(), Audio504852_PlaylistManager.class);
        // The blank list carries the same name, id and modes that onCreate uses for directly built
        // lists.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio504852/playlist_1";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Playlist pl = builder.build();
        // The manager picks up this object; the EXPANDED broadcast handler later reads the filled
        // list back through getCurrentPlaylist.
        Audio504852_PlaylistManager.setCurrentPlaylist(pl);
        // The manager receives resource array ids, not their contents, and reads the arrays
        // itself.
        intent.putExtra("com.gallelor.acv.PlaylistManager.extra.FILES_RES_ID", R.array.Audio504852_track_files);
        intent.putExtra("com.gallelor.acv.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio504852_track_titles);
        intent.putExtra("com.gallelor.acv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio504852_track_descriptions);
        intent.putExtra("com.gallelor.acv.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio504852_track_types);
        intent.putExtra("com.gallelor.acv.PlaylistManager.extra.FILENAME", "Audio504852_playlist.json");
        // The expanded list is saved to the same JSON file that loadPlaylist reads.
        intent.putExtra("com.gallelor.acv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Binds the playlist to the list view, restores the scroll position and runs a pending
     * auto-play when a service is bound.
     */
    private void refreshPlaylistView() {
        PlaylistAdapter adapter;
        if (trackList == null)
            return;
        // The first call creates the adapter with this screen as the click and long-click
        // listener; later calls only swap the playlist.
        if (trackList.getAdapter() == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio504852);
            trackList.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // Scrolls to the row stored by saveListPosition.
        restoreListPosition();
        // Auto-play waits for both a playlist and a service; until then nothing is consumed and
        // onServiceConnected can run it instead.
        if (playlist != null && audioService != null) {
            // A track plays only when the service is stopped, or paused on a different list; a
            // service busy with this list is left alone. autoPlayTrack is cleared either way, so
            // it is tried once.
            if (autoPlayTrack >= 0) {
                boolean sameAsCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameAsCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean sameAsCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameAsCurrentPlaylist)) {
                    playTrack(0);
                }
            } else return;
            // Reached after either auto-play branch, so autoPlayOnStart is cleared once it has
            // been considered.
            autoPlayOnStart = false;
        }

    }

    /**
     * Syncs seek bar, time labels, title and play/pause buttons with the service, or resets them
     * when the service is not playing this playlist.
     */
    private void refreshPlaybackUi() {
        // The seek bar is looked up afresh on each call because onStop clears the cached
        // reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Controls are live only while the service holds this same playlist.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is overwritten only when no title view is cached or the current
                    // text is empty or no_track; playTrack clears the cached view so a new track's
                    // title gets through.
                    if (trackTitleView == null ||
                            (statusText == null || statusText.equals(getString(R.string.no_track))))
                        setTrackTitle(audioService.getNowPlayingText());
                    String str;
                    // -1 means no position; the bar and label then show 0.
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        str = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        str = "0:00";
                    }
                    setCurrentTimeText(str);
                    int duration = audioService.getDuration();
                    str = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(str);
                    // Starts the once-per-second progress updates while the service plays.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is reinstalled on every refresh.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags matter: they seek the service when it plays this list
                        // and always update the time label.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // With no service or another list playing, the bar is disabled and zeroed, the
                // title shows no_track, blinking stops and rows are redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Shows either play or pause; pause appears only while the service is playing this playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // For example, a service playing another screen's list keeps play visible here, because
        // tapping play hands this list over.
        boolean canPlay = !isPlaying || !isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (canPlay)
                playButton.setVisibility(View.VISIBLE);
            else
                playButton.setVisibility(View.GONE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (canPlay)
                pauseButton.setVisibility(View.GONE);
            else
                pauseButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id carries the track index and the group id selects the action, as added
        // in onCreateItemContextMenu. NO_POSITION is left to the superclass.
        int index = item.getItemId();
        if (index != RecyclerView.NO_POSITION) {
            int group = item.getGroupId();
            switch (group) {
                case 6: // info
                    AudioItem info = null;
                    if (playlist != null) {
                        info = playlist.getItem(index);
                        if (info != null) {
                            // The item is remembered and the progress dialog (id 3) is shown; its
                            // onPrepareDialog starts the info fetch.
                            pendingTrackItem = info;
                            showDialog(3);
                        }
                    }
                    break;
                case 1: // set as ringtone
                    // Sound actions first need write-settings access on API 23 and later, then
                    // storage permission in setSoundWithPermission.
                    if (canSetRingtone) {
                        if (canWriteSettings())
                            setSoundWithPermission(1, index);
                        else
                            requestWriteSettingsPermission(1, index);
                    }
                    break;
                case 2: // set as notification sound
                    if (canSetNotificationSound) {
                        if (canWriteSettings())
                            setSoundWithPermission(2, index);
                        else
                            requestWriteSettingsPermission(2, index);
                    }
                    break;
                case 3: // set as alarm
                    if (canSetAlarmSound) {
                        if (canWriteSettings())
                            setSoundWithPermission(3, index);
                        else
                            requestWriteSettingsPermission(3, index);
                    }
                    break;
                case 4: // share
                    // Sharing builds the same listening_to text as the share menu item, but for
                    // the long-pressed track.
                    if (canShare) {
                        Intent targetIntent = null;
                        AudioItem audioItem = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String extraText = buildNowPlayingText(audioItem);
                                if (extraText.length() == 0) {
                                    extraText =  getString(R.string.listening_to, AppLabel.getAppName(this, appLabelRes));
                                }
                                targetIntent = new Intent(Intent.ACTION_SEND);
                                targetIntent.setType("text/plain");
                                targetIntent.putExtra(Intent.EXTRA_TEXT, extraText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (targetIntent != null) {
                            startActivity(targetIntent);
                        }
                    }
                    break;
                // Plays the long-pressed track, as a tap does.
                case 14: // play
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: // pause
                    // Pause and stop act only on this playlist's current track while the service
                    // holds this same list.
                    if (audioService != null && playlist != null) {
                        // make sure we're referring to the same playlist
                        boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (isSamePlaylist && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getPauseAction(), null,
                                    Audio504852.this, audioService.getClass()));
                        }
                    }
                    break;
                case 17: // stop
                    if (audioService != null && playlist != null) {
                        // make sure we're referring to the same playlist
                        boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (isSamePlaylist && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getStopAction(), null,
                                    Audio504852.this, audioService.getClass()));
                        }
                    }
                    break;
                case 13: // cancel download
                    // Cancelling a download requires the bound cache service.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                            cacheService.cancelDownload(audioItem.uri);
                    }
                    break;
                // Only downloadable, non-live items are fetched; without a bound cache service the
                // request goes out as a DOWNLOAD command with autoplay off.
                case 12: // download
                    Intent msg = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() &&
                                !audioItem.source.isLive()) {
                            // The service may not be bound yet, so the command is sent through
                            // startService instead.
                            if (cacheService == null) {
                                msg = new Intent("com.gallelor.acv.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                msg.putExtra("com.gallelor.acv.extra.FROM_URI", audioItem.uri);
                                msg.putExtra("com.gallelor.acv.extra.AUTOPLAY", false);
                                startService(msg);
                            } else {
                                cacheService.enqueueDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                case 15:
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Downloads the track, then plays it through a pending PLAY intent that carries
                // the index, playlist id, manager prefix, title and an intent to reload the saved
                // playlist.
                case 11: // play after downloading
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() &&
                                !audioItem.source.isLive()) {
                            // Fresh request codes keep each PendingIntent distinct, so later
                            // requests do not overwrite earlier ones.
                            int requestCode = IdGenerator.nextId();
                            String trackTitle = audioItem.title;
                            Intent intent = new Intent("com.gallelor.acv.audio.action.PLAY",
                                    null, this, AudioService.class);
                            intent.putExtra("com.gallelor.acv.extra.TRACK_INDEX", index);
                            intent.putExtra("com.gallelor.acv.extra.PLAYER_TYPE", 0);
                            if (playlist != null)
                                intent.putExtra("com.gallelor.acv.extra.PLAYLIST_ID", playlist.id);
                            intent.putExtra("com.gallelor.acv.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio504852_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty())
                                intent.putExtra("com.gallelor.acv.extra.TITLE", trackTitle);
                            // The reload intent lets the player rebuild the saved playlist from
                            // the same JSON file this screen uses.
                            Intent loadIntent = Audio504852_PlaylistManager.createLoadIntent(this,
                                    "Audio504852_playlist.json");
                            PendingIntent pendingLoadIntent = PendingIntent.getService(this,
                                    IdGenerator.nextId(), loadIntent, 0);
                            intent.putExtra("com.gallelor.acv.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service receives the play intent directly;
                                // otherwise it travels as the AUTOPLAY_INTENT extra of a DOWNLOAD
                                // command with autoplay on.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri,
                                            false, true, pendingIntent);
                                } else {
                                    Intent startIntent = new Intent("com.gallelor.acv.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    startIntent.putExtra("com.gallelor.acv.extra.FROM_URI",
                                            audioItem.uri);
                                    startIntent.putExtra("com.gallelor.acv.extra.AUTOPLAY", true);
                                    startIntent.putExtra("com.gallelor.acv.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(startIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 18:
                    // Resets the stored position of the item to 0. When this playlist is the one
                    // playing, the service also seeks to the start.
                    boolean changed = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemPosition(playlist.uriAt(index), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setItemPosition(playlist.uriAt(index), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Deleting from the cache also works without a bound service, through a DELETE
                // command.
                case 19: // delete from cache
                    msg = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService == null) {
                                msg = new Intent("com.gallelor.acv.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                msg.putExtra("com.gallelor.acv.extra.FROM_URI", audioItem.uri);
                                startService(msg);
                            } else {
                                cacheService.deleteCached(audioItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Remembers the sound type and track, then asks the user to open the system page that grants
     * write-settings access; the answer returns in onActivityResult with request code 50.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        permissionRequestCode = type;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(
                message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The settings page is opened for this app's own package.
                                intent.setData(Uri.parse("package:com.gallelor.acv"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or dismissing clears the waiting action, so a later
                                // result for request code 50 does nothing.
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Second step of setting a sound: it ensures storage permission, using the sound type (1 to 3)
     * as the request code so onRequestPermissionsResult can map the answer back.
     */
    private void setSoundWithPermission(int type, int trackIndex) {
        permissionRequestCode = type;
        pendingTrackIndex = trackIndex;
        // Without the permission, a rationale dialog comes first when the system advises one;
        // otherwise the request goes out directly.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(
                        message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read when the button is pressed and
                                        // is still the sound type stored above.
                                        ActivityCompat.requestPermissions(Audio504852.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // request permission directly
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // have the permissions already; go
            switch (type) {
                // 1 maps to the ringtone, 2 to the notification sound and 3 to the alarm sound.
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Applied at once, so nothing is left waiting.
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes, such as a row with no adapter position, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the track index and its group id is the action, which
     * onContextItemSelected decodes; the ringtone entry is added only on devices with a phone.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // context menu for info
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (canSetRingtone && hasPhoneService())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            if (canSetNotificationSound)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if (canSetAlarmSound)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if (canShare)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Holds the shuffle and repeat modes, in a file separate from the getPreferences file that
     * saveListPosition uses.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.gallelor.acv.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored preference comes first; the playlist, then the service, then OFF serve as
     * fallbacks when no stored mode is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatPref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShufflePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * A missing key yields OFF; Enum.valueOf throws IllegalArgumentException for a stored name
     * that is not a constant.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode loadShufflePref() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Makes the track current locally and tells the service to play it from this playlist.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // The local cursor moves even when nothing can play yet.
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        // The item is looked up through the adapter, so without an adapter or item nothing starts.
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        if (adapter != null)
            item = (AudioItem) adapter.getItem(index);
        // The service takes this list with startPosition 0 and auto-resume off before the play
        // intent carrying the index is sent.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio504852.this, audioService.getClass());
            intent.putExtra("com.gallelor.acv.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view lets refreshPlaybackUi show the new track's
            // now-playing text.
            trackTitleView = null;
            // When the binding was lost, the same intent rebinds and onServiceConnected refreshes
            // the controls; otherwise they refresh now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void setTrackTitle(String status) {
        // The text is recorded even when the view is missing, so it is saved and restored with the
        // instance state.
        statusText = status;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(status);
    }

    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The cache service maps the stored name to a path, whose file must exist; a null or empty
     * name gives false.
     */
    private boolean isCacheFilePresent(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Stops blinking and leaves the time label visible; it does nothing until the label has been
     * looked up.
     */
    private void resetBlink() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The label is looked up once and cached; onStop does not clear this reference.
     */
    private void setCurrentTimeText(String status) {
        TextView textView;
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        textView = currentTimeView;
        if (textView != null)
            textView.setText(status);
    }

    private void setTotalTimeText(String status) {
        TextView textView;
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        textView = totalTimeView;
        if (textView != null)
            textView.setText(status);
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise it records the
     * request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        // For example, when an expand is under way at onCreate the menu does not exist yet, so the
        // flag is set and the animation starts once the item is created.
        boolean start = refreshMenuItem == null;
        if (!start)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        startProgressWhenReady = start;
    }

    /**
     * Also clears a pending request, so a later menu creation does not start the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter leads to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.gallelor.acv.Audio504852.PlaylistManager.action.LOAD", null, this, Audio504852_PlaylistManager.class);
        intent.putExtra("com.gallelor.acv.PlaylistManager.extra.FILENAME", "Audio504852_playlist.json");
        // maxAge is passed on unchanged: 0 or 86400000 ms depending on the caller.
        intent.putExtra("com.gallelor.acv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Hands the current list to the manager through its static holder, then asks it to write the
     * same JSON file loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.gallelor.acv.Audio504852.PlaylistManager.action.SAVE", null, this, Audio504852_PlaylistManager.class);
        intent.putExtra("com.gallelor.acv.PlaylistManager.extra.FILENAME", "Audio504852_playlist.json");
        Audio504852_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private static String getAnalyticsEventName() {
        return "audio_event";
    }

    /**
     * Scrolls to the stored index, or row 0 when none was stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row and, with a playlist, its player state name and current
     * index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION (no row fully visible) is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    edit.commit();
                }
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * A missing telephony manager counts as having a phone; a device with PHONE_TYPE_NONE does
     * not.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so the answer is true there.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Checks storage, playlist, item, live source and phone support in turn, then hands the item,
     * the playlist folder and the sound type to SetRingtoneService.
     */
    private void setAsSound(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    // Live streams cannot become sounds; any type other than ringtone is allowed
                    // on devices without a phone.
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                        // The result comes back as a broadcast to SetRingtoneReceiver.
                        Intent outIntent = new Intent(this, SetRingtoneService.class);
                        outIntent.putExtra("com.gallelor.acv.SetRingtoneService.AUDIO_ITEM", item);
                        outIntent.putExtra("com.gallelor.acv.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        outIntent.putExtra("com.gallelor.acv.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(outIntent);
                    } else {
                        Toast.makeText(this,
                                        R.string.unable_to_set_ringtone_on_wifi,
                                        Toast.LENGTH_LONG)
                                .show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        Toast.makeText(this,
                        getString(R.string.unable_to_set_no_external_storage,
                                getSoundTypeName(type)),
                        Toast.LENGTH_LONG)
                .show();
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts.
     */
    private String getSoundTypeName(int type) {
        int resId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager constants reach this method from setAsSound.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Sets primary and secondary tints and applies them to every control in the bar.
     */
    private void applyToolbarTheme(int textColor) {
        // -1 takes the text color of the toolbar theme; a theme lookup that finds nothing keeps
        // the previous primary color.
        if (textColor == -1) {
            int themeResId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, themeResId);
                primaryColor = ThemeUtils.getTextColor(themedContext);
            }
        } else {
            primaryColor = textColor;
        }
        // Secondary is derived from primary through the toolbar theme, and equals primary when
        // there is no theme.
        secondaryColor = primaryColor;
        int themeResId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, themeResId);
            secondaryColor = ThemeUtils.getSecondaryColor(themedContext, primaryColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(primaryColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(primaryColor);
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        // Indicators get the secondary tint here; updateShuffleIndicator and updateRepeatIndicator
        // switch an active mode to primary.
        if (shuffle != null)
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(primaryColor);
    }

    /**
     * Builds listening_to text for a track; the result is always wrapped in listening_to, even for
     * a null item.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                // if we have any extra info, info goes in parentheses
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Extra fields go in parentheses in album, artist, year order. For example, title
                // Song, album LP and artist Band give Song (LP, Band); artist alone gives Song
                // (Band).
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying = item.title + " (";
                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlaying += artist;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                } else {
                    nowPlaying = item.title;
                }
                // if our URL is remote, include it
                if (item.isUrl()) {
                    if (nowPlaying.length() > 0)
                        nowPlaying += ' ';
                    nowPlaying += item.uri;
                }
            } else {
                // Without a title the uri alone is used, and it stays empty when the uri is empty
                // too.
                if (item.uri != null && item.uri.length() > 0)
                    nowPlaying = item.uri;
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Applies a shuffle mode to the local and service playlists, redraws, stores it in preferences
     * and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            // Choosing SHUFFLE reshuffles the local list right away.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist thePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (thePlaylist != null) {
            thePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when its order differs from the local one;
                // when both are the same instance, as after onServiceConnected adopts it, this
                // avoids shuffling it twice.
                boolean isSameAsLocal = playlist != null && thePlaylist.hasSameOrder(playlist);
                if (!isSameAsLocal)
                    thePlaylist.shuffle();
            }
        }
        RecyclerView.Adapter adapter = trackList.getAdapter();
        if (adapter != null)
            adapter.notifyDataSetChanged();
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        // Menu selections pass null, so only the bar's button shows a toast.
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * SHUFFLE keeps the current drawable with the primary tint; every other mode uses the shuffle
     * icon with the secondary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SHUFFLE:
                    color = primaryColor;
                    button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The toast is created once with empty text and reused for every later message.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Sets the mode on the service and the local playlist, redraws the indicator, stores the mode
     * and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            // message sent to the user
            showToast(toastMessage);
    }

    /**
     * OFF uses the repeat icon with the secondary tint; ONE_TRACK uses the repeat-one icon and
     * ALL_TRACKS the repeat icon, both with the primary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int id;
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    id = secondaryColor;
                    indicator.setColorFilter(id, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    id = primaryColor;
                    indicator.setColorFilter(id, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    id = primaryColor;
                    indicator.setColorFilter(id, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Dialog 3 is the progress shown while track info is fetched; dialog 2 shows the fetched track
     * info.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog, so the next showDialog(3)
                // builds a new one and starts a fresh fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            case 2:
                // The inflated view is kept so onPrepareDialog, updateTrackInfoViews and
                // onSaveInstanceState can reach its parts.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Both closing the dialog and cancelling it clear
                                // showingTrackInfo, so onPrepareDialog and onSaveInstanceState
                                // treat it as closed.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                trackInfoDialog = dialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Fills the dialog only while it is meant to be showing.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    View view;
                    // Heading
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    // Artist
                    View pane = trackInfoView.findViewById(R.id.artist_heading);
                    view = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section's heading, divider line and text are visible only when its
                    // value is non-empty; the album, year, stream-stats and description sections
                    // below follow the same rule.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (pane != null)
                            pane.setVisibility(View.VISIBLE);
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (pane != null)
                            pane.setVisibility(View.GONE);
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    // Album
                    pane = trackInfoView.findViewById(R.id.album_heading);
                    view = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (pane != null)
                            pane.setVisibility(View.VISIBLE);
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (pane != null)
                            pane.setVisibility(View.GONE);
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    // Year
                    pane = trackInfoView.findViewById(R.id.year_heading);
                    view = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (pane != null)
                            pane.setVisibility(View.VISIBLE);
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (pane != null)
                            pane.setVisibility(View.GONE);
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    // Shoutcast info
                    pane = trackInfoView.findViewById(R.id.shoutcast_heading);
                    view = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (pane != null)
                            pane.setVisibility(View.VISIBLE);
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (pane != null)
                            pane.setVisibility(View.GONE);
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    // Description
                    pane = trackInfoView.findViewById(R.id.description_heading);
                    view = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (pane != null)
                            pane.setVisibility(View.VISIBLE);
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the dialog lays out the text;
                                // the offset was saved from this same scroll view.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (pane != null)
                            pane.setVisibility(View.GONE);
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                // Preparing the progress dialog starts the fetch for pendingTrackItem; every path
                // ends in showTrackInfo or a posted runnable that closes the progress.
                if (pendingTrackItem != null) {
                    final AudioItem audioItem = pendingTrackItem;
                    // Live sources get stream stats, unless their URL equals lastBadHtml, in which
                    // case the dialog shows without stats.
                    if (audioItem.source.isLive()) {
                        // Shoutcast info
                        if (isNewMetadata(audioItem.uri)) {
                            pendingTrackItem = audioItem;
                            final Audio504852$16 callback = new Audio504852$16(
                                    this, audioItem);
                            MetadataTask task = new MetadataTask(callback);
                            pendingTask = task;
                            task.execute(audioItem.uri);
                        } else {
                            // Track.empty() tells showTrackInfo that no stats were fetched.
                            showTrackInfo(audioItem, Track.empty());
                        }
                    } else {
                        // Load metadata
                        pendingTrackItem = audioItem;
                        final Audio504852$17 callback = new Audio504852$17(
                                this, audioItem);
                        // Assets are opened by file descriptor; other items are read through their
                        // uri.
                        if (audioItem.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(callback);
                            pendingTask = task;
                            try {
                                // The playlist folder is joined to the item's uri, so folder audio
                                // and uri a.mp3 open audio/a.mp3 inside the assets.
                                String url = audioItem.uri;
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder))
                                    url = folder + "/" + url;
                                AssetFileDescriptor fd = getAssets().openFd(url);
                                task.execute(fd);
                            } catch (IOException e) {
                                // When the asset cannot be opened, the pending state is cleared
                                // and a runnable is posted for this item.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingTrackItem = null;
                                if (handler != null)
                                    handler.post(new Audio504852$18(this, audioItem));
                            }
                        } else {
                            LocalMetadataTask task = new LocalMetadataTask(callback);
                            pendingTask = task;
                            task.execute(audioItem.uri);
                        }
                    }
                } else {
                    // Without a pending item, a runnable is posted to the main thread.
                    if (handler != null)
                        handler.post(new Audio504852$19(this));
                }
                break;
            default:
                break;
        }
    }

    /**
     * True for any non-null URL other than lastBadHtml; null gives false.
     */
    private boolean isNewMetadata(String url) {
        boolean result = false;
        if (url != null && !url.equals(lastBadHtml))
            result = true;
        return result;
    }

    /**
     * Clears the pending fetch, then on the main thread closes the progress dialog, fills the
     * track-info fields from the item and optional stream stats, and opens dialog 2.
     */
    void showTrackInfo(final AudioItem item, final Track track) {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing dialog 3 ensures the next request builds a new progress dialog and
                    // starts a new fetch.
                    removeDialog(3);
                    String status;
                    // Track.empty() is compared by identity, marking the case where no
                    // stats were fetched.
                    if (track != null && track != Track.empty()) {
                        // Platform line separators join the parts, so a song title sits two lines
                        // below the item title.
                        String newLine = System.getProperty("line.separator");
                        if (track.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + track.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Status reads online for a non-zero track.status, followed by lines for
                        // current and unique listeners, peak, maximum and bitrate.
                        status = getString(track.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        status += newLine +
                                getString(R.string.metadata_current_listeners,
                                        track.currentListeners, track.uniqueListeners) +
                                newLine +
                                getString(R.string.metadata_peak_listeners, track.peakListeners) +
                                newLine +
                                getString(R.string.metadata_max_listeners, track.maxListeners) +
                                newLine +
                                getString(R.string.metadata_bitrate, track.bitrate);
                    } else {
                        status = "";
                        trackInfoTitle = item.title;
                    }

                    // Artist, album and year are blanked, so only the stats and description
                    // sections can appear, and the description opens scrolled to the top.
                    trackInfoShoutcast = status;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Forgets the finished fetch and blanks the track-info fields before new ones are filled.
     */
    void clearTrackInfoState() {
        pendingTask = null;
        pendingTrackItem = null;
        trackInfoTitle = "";
        trackInfoAlbum = "";
        trackInfoArtist = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    /**
     * Pushes the track-info fields into the track-info dialog's view, as onPrepareDialog does before the
     * dialog shows. Nothing happens before the dialog exists.
     */
    void updateTrackInfoViews() {
        if (trackInfoView != null)
            onPrepareDialog(2, trackInfoDialog);
    }

    /**
     * The track-info dialog opens scrolled to the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Updates the controls from the player's broadcasts, but only while the service plays this
     * screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another screen's playlist are ignored, so they never touch these
            // controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.gallelor.acv.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.gallelor.acv.extra.STATE");
                // Enum.valueOf throws when the state extra is missing or is not a constant name.
                AudioService.State playerState = AudioService.State.valueOf(state);
                switch (playerState) {
                    // Preparing shows the new title and the pause button and zeroes the seek bar
                    // and time.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // Playing does a full refresh, which also restarts the once-per-second
                    // progress updates.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    // Paused shows the play button and starts the time label blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null)
                            blinkHelper.start();
                        break;
                    case Stopped:
                        // The seek bar may have been cleared by onStop, so it is looked up again.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();
                        // A real title is blanked on stop, while a no_track title stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Each state change redraws the rows and resyncs the cache states, since the
                // current row's state changes.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                syncCache();
            } else if ("com.gallelor.acv.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only while the seek bar is cached.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.gallelor.acv.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.gallelor.acv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.gallelor.acv.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a real text arriving after a stop, while a real
                // title shows, blanks the title.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.State.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }

                setTrackTitle(nowPlaying);
            } else if ("com.gallelor.acv.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.gallelor.acv.broadcast.ERROR".equals(action)) {
                // Error messages appear in the title line.
                String message = intent.getStringExtra("com.gallelor.acv.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns the manager's results into this screen's playlist and updates the list, indicators and
     * player to match.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.gallelor.acv.Audio504852.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // New playlist is loaded
                boolean isSamePlaylist;
                // Decided against the old local list before it is replaced: no service gives
                // false, a service with another list gives false, and a service with no list or
                // the same list gives true.
                if (audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    isSamePlaylist = false;
                } else {
                    isSamePlaylist = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager's static holder supplies the loaded list; a null list changes
                // nothing.
                Playlist newPlaylist = Audio504852_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Stored modes override those saved with the list.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // applyPlaylist runs before the list view refreshes so the current index it
                    // carries over is visible in the rows.
                    applyPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back through the manager.
                    savePlaylist();
                    // A true result implies a non-null service, so the player switches to the new
                    // instance.
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Controls are refreshed, and blinking restarts when the service is paused on
                    // this list.
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.State.Paused)
                        if (blinkHelper != null)
                            blinkHelper.start();
                }
            } else if ("com.gallelor.acv.Audio504852.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist; expand it from the resources
                expandPlaylist();
            } else if ("com.gallelor.acv.Audio504852.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same decision as for a loaded list, made before the local list is replaced.
                boolean isSamePlaylist;
                if (audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    isSamePlaylist = false;
                } else {
                    isSamePlaylist = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // No savePlaylist call here; expandPlaylist asked the manager to save after
                // expanding.
                Playlist newPlaylist = Audio504852_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The animation stops whether or not an expanded list arrived.
                stopRefreshAnimation();
            } else if ("com.gallelor.acv.Audio504852.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.gallelor.acv.Audio504852.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stateText = intent.getStringExtra("com.gallelor.acv.PlaylistManager.extra.STATUS");
                if (stateText != null) {
                    // Only ERROR_EXPANDING stops the animation; Enum.valueOf throws for a status
                    // that is not a constant name.
                    PlaylistStatus state = PlaylistStatus.valueOf(stateText);
                    switch (state) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands p to the service, first carrying its current index over when the service's list is the
     * same list; a different list in the service is left alone.
     */
    private void applyPlaylist(Playlist p){
        if (audioService != null && p != null) {
            // A service without a list simply receives p.
            Playlist outgoing = audioService.getPlaylist();
            if (outgoing != null) {
                Playlist.prepare();
                // If the outgoing playlist is not the current playlist, sync them up
                if (!outgoing.matches(playlist)) {
                    // For example, when the outgoing list has index -1 and the service is on item
                    // X, which p holds at index 5, p's current index becomes 5.
                    if (outgoing.isSameAs(p)) {
                        int currentIndex = outgoing.getCurrentIndex();
                        // The outgoing index is kept only when it names the item the service is
                        // on; otherwise X is looked up in p, first as an item and then by uri.
                        if (currentIndex == -1 || !AudioItem.areSame(outgoing.getItem(currentIndex), audioService.getCurrentItem())) {
                            AudioItem curTrackItem = audioService.getCurrentItem();
                            if (curTrackItem != null) {
                                int index = p.indexOf(curTrackItem);
                                if (index == -1) {
                                    index = p.indexOfUri(curTrackItem.uri);
                                }
                                currentIndex = index;
                            } else {
                                currentIndex = -1;
                            }
                        }
                        // An index not found in p, which is -1, is not applied.
                        if (p.isValidIndex(currentIndex)) {
                            p.setCurrentIndex(currentIndex);
                        }
                    } else {
                        // A different list playing in the service is not replaced.
                        return;
                    }
                }
                // p takes the service's state before the service switches to it.
                p.playerState = audioService.getState();
            }
            audioService.setPlaylist(p);
            audioService.startPosition = 0;
        }
    }

    /**
     * Brings the cache records of this list in line with its files and the playback state. The
     * task redraws the list when a record changed.
     */
    private void syncCache() {
        // A new task is started for each call; the field keeps the latest so onStop can cancel it.
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    // brings the cache states of the playlist items in line with the player and the cached files
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Screen whose playlist and services the task reads from its background thread.
         */
        Audio504852 activity;

        /**
         * Walks every item and corrects its cache record, returning whether any record changed.
         */
        @Override
        protected Object doInBackground(Object... params) {
            Playlist pl = activity.playlist;
            boolean changed = false;
            // Without a playlist or a bound cache service nothing is checked and the result is
            // false.
            if (pl != null && activity.cacheService != null) {
                boolean cachingEnabled = CachePreferences.isCachingEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in as the
                    // current item.
                    AudioItem current = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // Cancellation is checked before each item, so onStop ends the walk early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String url = item.uri;
                        boolean isCurrent = item.matches(current);
                        if (activity.cacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            // A record marked downloaded loses that mark when caching is off or
                            // its file is gone; for example, a deleted file clears it and the list
                            // is redrawn.
                            if (cacheItem.downloaded) {
                                if (!(cachingEnabled && activity.isCacheFilePresent(cacheItem.fileName))) {
                                    activity.cacheService.setItemCached(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A DOWNLOADED state without the mark gains the mark when the file
                                // exists, otherwise it resets to NONE.
                                if (cachingEnabled && activity.isCacheFilePresent(cacheItem.fileName)) {
                                    activity.cacheService.setItemCached(url, true);
                                } else {
                                    activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, queued downloadable non-live items are
                            // enqueued again; a PLAYING or STREAMING record that is not the
                            // current track becomes STOPPED.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.source.isLive()) {
                                    activity.cacheService.enqueueDownload(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!samePlaylist || !isCurrent)) {
                                activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track of this list is marked STREAMING or PLAYING while the
                        // service plays, or PAUSED while paused; in any other state its record is
                        // left as it is.
                        if (samePlaylist && isCurrent) {
                            CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            activity.cacheService.setItemState(url, newState);
                            changed = true;
                        }
                    }
                } else {
                    // Without a player only the downloaded marks are reconciled with the files;
                    // playback states are not touched.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String url = item.uri;
                        if (activity.cacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            // A valid downloaded file is skipped; otherwise the mark is cleared.
                            if (cacheItem.downloaded) {
                                if (cachingEnabled && activity.isCacheFilePresent(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setItemCached(url, false);
                            } else {
                                // Records neither marked downloaded nor in the DOWNLOADED state
                                // are skipped.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cachingEnabled && activity.isCacheFilePresent(cacheItem.fileName)) {
                                    activity.cacheService.setItemCached(url, true);
                                } else {
                                    activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            // Returned as a Boolean for onPostExecute.
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The rows are redrawn only after an uncancelled run that changed at least one record.
            if (!isCancelled() && changed && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
