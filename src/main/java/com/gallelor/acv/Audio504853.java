/*
 * Shows one fixed audio playlist in a RecyclerView above a transport bar (play, pause, previous,
 * next, shuffle, repeat, seek bar) and drives playback through a bound AudioService. The list is
 * either built at once from array resources or, when Playlist.isExpandable says so, loaded or
 * expanded by Audio504853_PlaylistManager as a started service whose outcome comes back as local
 * broadcasts to PlaylistManagerReceiver. onStart binds the audio and cache services and registers
 * three receivers, and onStop saves, cancels the cache sync, unbinds and unregisters again, so
 * every update path must cope with a null audioService or cacheService. Shuffle and repeat modes
 * persist in a named SharedPreferences file, while scroll position and current track go to the
 * activity's own preferences. A per-row context menu offers track info fetched by background tasks
 * into dialogs, ringtone, notification and alarm assignment behind permission prompts, sharing,
 * and cache download, delete and position reset.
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

/**
 * Receives transport button clicks through onClick, row taps through onItemClick and row
 * long-presses through onCreateItemContextMenu, all wired up in onCreate and refreshList.
 */
public class Audio504853 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemLongClickListener {
    /**
     * Each MENU_ value is used as the group id of a context-menu entry, and onContextItemSelected
     * switches on that group. The three set-as values also serve as permission request codes, so
     * they must stay distinct from REQUEST_WRITE_SETTINGS and from any request code the superclass
     * handles.
     */
    private static final int MENU_SET_AS_RINGTONE                  = 1;
    private static final int MENU_SET_AS_NOTIFICATION              = 2;
    private static final int MENU_SET_AS_ALARM                     = 3;
    private static final int MENU_SHARE                            = 4;
    private static final int MENU_SHOW_TRACK_INFO                  = 6;
    private static final int MENU_DOWNLOAD_AND_PLAY                = 11;
    private static final int MENU_DOWNLOAD                         = 12;
    private static final int MENU_CANCEL_DOWNLOAD                  = 13;
    private static final int MENU_PLAY                             = 14;
    private static final int MENU_RESUME                           = 15;
    private static final int MENU_PLAYER_PAUSE                     = 16;
    private static final int MENU_PLAYER_STOP                      = 17;
    private static final int MENU_RESET_POSITION                   = 18;
    private static final int MENU_DELETE_FILE                      = 19;

    /**
     * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms, sent as the max-age extra of a LOAD request;
     * onCreate sends 0 instead when a track-info dialog is being restored.
     */
    private static final long MAX_AGE_MILLISECS = 86400000L;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone assignment.
     */
    private static final int REQUEST_WRITE_SETTINGS                = 50;

    /**
     * Keys in the activity's own getPreferences store, written together by saveListPosition; they
     * are kept apart from the shuffle and repeat keys in the PREFS_NAME file.
     */
    private static final String PREF_CURRENT_TRACK                 = "currentTrack";
    private static final String PREF_PLAYER_STATE                  = "playerState";
    private static final String PREF_FIRST_ITEM_INDEX              = "listIndex";

    /**
     * Ids for the legacy showDialog mechanism: the first is the track-info dialog, the second the
     * progress dialog whose onPrepareDialog starts the metadata fetch.
     */
    static final int DIALOG_TRACK_INFO                     = 2;
    static final int DIALOG_GETTING_TRACK_INFO             = 3;

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE, read through getPrefs.
     */
    private static final String         PREFS_NAME = "com.gallelor.acv.AudioActivity";
    /**
     * File name sent with every LOAD, SAVE and EXPAND request, so all three act on the same stored
     * playlist.
     */
    private static final String                PLAYLIST_FILENAME         = "Audio504853_playlist.json";
    /**
     * Cache file the cache service is pointed at with selectFile as soon as it connects.
     */
    private static final String                AUDIO_CACHE_FILENAME      = "audio_cache.dat";

    private static boolean                      sEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the current theme is the
     * material one.
     */
    private static AndromoActivity.ThemeHelper  sThemeHelper           = new AndromoActivity.ThemeHelper();

    /**
     * The activity's copy of the list. It is null until built in onCreate or delivered by the
     * manager, and onServiceConnected swaps in the service's own instance when both describe the
     * same list, so that both then share one index and player state.
     */
    private Playlist playlist;

    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver     ringtoneReceiver;
    private AudioServiceReceiver    audioServiceReceiver;

    /**
     * Set when the activity is about to be recreated for a configuration change and cleared in
     * every onPause.
     */
    private boolean                     retainingConfig;
    /**
     * True when the list comes through the playlist manager. It gates the refresh action, the save
     * in onStop and the reload in onRestart, and it survives recreation through instance state.
     */
    private boolean                     playlistExpandable;
    /**
     * When true, refreshList or onServiceConnected play track 0 and then clear it; onCreate resets
     * it to false.
     */
    private boolean                     autoPlayPending;
    /**
     * Created while the activity is constructed on the main thread, so Runnables posted from
     * metadata callbacks run their dialog calls on that thread's looper.
     */
    private final Handler               uiHandler = new Handler();

    /**
     * Display rotation as read at the end of onCreate; -1 until then.
     */
    private int                         lastRotationIndex = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Feature switches, all true: they decide which context-menu entries onCreateItemContextMenu
     * adds, whether onContextItemSelected acts, and whether share appears in the options menu.
     */
    private boolean                     shareEnabled              = true;
    private boolean                     shareActionEnabled        = true;
    private boolean                     ringtoneEnabled           = true;
    private boolean                     notificationEnabled       = true;
    private boolean                     alarmEnabled              = true;

    /**
     * View references looked up lazily by findViewById. onStop clears seekBar and trackTitleView
     * so that the next use finds them again.
     */
    private SeekBar         seekBar;
    private TextView        timeCurrentView;
    private TextView        timeTotalView;
    private TextView        trackTitleView;
    /**
     * Last text passed to setTrackTitle. It is kept in instance state, and several paths compare
     * it with the no_track string before they overwrite the title.
     */
    private String          statusText;
    private ImageButton     playButton;
    private ImageButton     pauseButton;

    /**
     * Records a refresh-spinner request made before the options menu existed; onCreateOptionsMenu
     * honours it once the refresh item is found.
     */
    private boolean         progressRequested;
    private boolean         blinkVisible = false;
    /**
     * The refresh item, or null when the menu has not been built or the item was removed because
     * refreshNeeded is false.
     */
    private MenuItem        refreshMenuItem;
    /**
     * Whether the options menu keeps its refresh entry. It is set for expandable playlists and
     * restored from instance state.
     */
    private boolean         refreshNeeded;

    /**
     * Toolbar swatch colour last applied as the music-controls background.
     */
    private int             toolbarColor;

    /**
     * Content of the track-info dialog. It is filled by showTrackInfo or a metadata callback, read
     * by onPrepareDialog, and saved in onSaveInstanceState so that a recreated activity shows the
     * same dialog. showingTrackInfo marks that the dialog should be filled and restored.
     */
    boolean                     showingTrackInfo;
    String                      trackInfoTitle;
    String                      trackInfoAlbum;
    String                      trackInfoArtist;
    String                      trackInfoYear;
    String                      trackInfoShoutcast;
    String                      trackInfoDescription;

    /**
     * Inflated once in onCreateDialog and searched by onPrepareDialog for each section;
     * trackInfoDialog keeps the dialog built around it for updateTrackInfoViews.
     */
    private View                trackInfoView;
    private Dialog              trackInfoDialog;
    /**
     * Scroll offset of the description pane. It is captured in onSaveInstanceState and re-applied
     * after layout in onPrepareDialog, and it is zeroed whenever new content arrives.
     */
    int                         trackInfoScrollY;

    /**
     * Metadata fetch in flight; the progress dialog's cancel listener and onDestroy cancel it.
     * pendingItem is the row being described and is stored as a parcelable, so a recreated
     * activity reopens the progress dialog and starts the fetch again.
     */
    TrackInfoTask               pendingTask;
    AudioItem                   pendingItem;
    /**
     * URI whose live metadata fetch last reported an error, compared by isNewTrackUri; volatile
     * makes a write from any thread visible to the UI thread.
     */
    volatile String             lastBadHtml;

    private int                 autoPlayTrack = -1;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean             serviceBound = false;

    /**
     * Taken from the binder in onServiceConnected and dropped in onDestroy; every use checks it
     * for null.
     */
    private AudioService    audioService;

    /**
     * -1 until onCreate reads the app's label resource from AppLabel.
     */
    int                         appLabelRes = -1;

    /**
     * Bound cache service, or null. Download, delete and position-reset actions fall back to
     * starting AudioCacheService with an intent when it is null, while cancel-download needs it
     * bound.
     */
    private AudioCacheService   cacheService;

    /**
     * The running cache reconciliation. Each syncCache call replaces it, and onStop cancels the
     * latest one.
     */
    private CacheSyncTask             cacheSyncTask;
    private CacheEventListener        loadingListener;

    /**
     * Set on cache service connection and cleared on disconnect or unbind in onStop; onStart binds
     * again only while it is false.
     */
    private boolean             cacheBound;

    /**
     * Ringtone request held across the rationale dialog, the system permission prompt and the
     * write-settings screen; -1 means none. Every outcome path resets both fields to -1.
     */
    private int                 pendingPermissionType = -1;
    private int                 pendingPermissionTrack = -1;

    /**
     * True from the moment bindService is called until onStop, even before the connection arrives;
     * it keeps onStart and playTrackAt from issuing a second bind for the same connection.
     */
    private boolean             serviceStarted = false;

    /**
     * LocalBroadcastManager, so the three receivers only see broadcasts sent inside this process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType          playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so rapid mode changes replace the visible text instead of
     * queueing new toasts.
     */
    private Toast                toast         = null;

    // theme colors stay at this value until applyThemeColors() resolves them
    private int defaultColor        = 0xDFFFFFFF;
    private int accentColor         = 0xDFFFFFFF;

    // Blinks the current time while playback is paused.
    private BlinkHandler blinkHelper = new BlinkHandler(new Runnable() {
        @Override
        public void run() {
            // Each run flips the current-time label between visible and invisible.
            // resetBlink stops the cycle and leaves the label visible.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays: it moves the seek bar and the current-time
     * label, then posts itself again only if isPlaying still holds. A position of -1 shows "0:00".
     * After onStop clears seekBar, a pending run returns without rescheduling, which ends the
     * loop.
     */
    private Runnable            progressUpdater = new Runnable() {
        @Override
        public void run() {
            int position = 0;
            if (audioService != null) {
                if (seekBar == null) {
                    return;
                }
                position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setTimeCurrent("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Builds share text of the form "title (artist, album, year)", leaving out missing parts and
     * the parentheses when all three are missing. URL items get their URI appended after a space,
     * and an untitled item falls back to its URI alone. Example: title "Song", no artist, album
     * "LP", year "1999" gives "Song (LP, 1999)". The result is always wrapped in the listening_to
     * string, even when the description is empty.
     */
    private String describeItem(final AudioItem item) {
        String itemDescription = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String itemArtist = item.artist;
                String itemAlbum = item.album;
                String itemYear = item.year;
                boolean itemHasArtist = itemArtist != null && itemArtist.length() > 0;
                boolean itemHasAlbum = itemAlbum != null && itemAlbum.length() > 0;
                boolean itemHasYear = itemYear != null && itemYear.length() > 0;
                itemDescription = itemTitle;
                // The comma layout depends on which part comes first: with an artist, album and
                // year follow after ", "; without one, the album leads; the year alone stands
                // bare.
                if (itemHasArtist || itemHasAlbum || itemHasYear) {
                    itemDescription = itemDescription + " (";
                    if (itemHasArtist) {
                        itemDescription = itemDescription + itemArtist;
                        if (itemHasAlbum) {
                            itemDescription = itemDescription + ", " + itemAlbum;
                        }
                        if (itemHasYear) {
                            itemDescription = itemDescription + ", " + itemYear;
                        }
                    } else if (itemHasAlbum) {
                        itemDescription = itemDescription + itemAlbum;
                        if (itemHasYear) {
                            itemDescription = itemDescription + ", " + itemYear;
                        }
                    } else {
                        if (itemHasYear) {
                            itemDescription = itemDescription + itemYear;
                        }
                    }
                    itemDescription = itemDescription + ")";
                }
                // Only URL items get the URI; a titled local or asset item is described by its
                // metadata alone.
                if (item.isUrl()) {
                    if (itemDescription.length() > 0) {
                        itemDescription = itemDescription + " ";
                    }
                    itemDescription = itemDescription + item.uri;
                }
            } else {
                final String itemUri = item.uri;
                if (itemUri != null && itemUri.length() > 0) {
                    itemDescription = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, itemDescription);
    }

    /**
     * Asks the playlist manager to load PLAYLIST_FILENAME with the given max age. The outcome is
     * handled by PlaylistManagerReceiver: PLAYLIST_LOADED installs the list, and
     * PLAYLIST_NOT_LOADED falls back to loadPlaylistFromResources.
     */
    private void startPlaylistLoad(final long max_age) {
        final Intent intent = new Intent("com.gallelor.acv.Audio504853.PlaylistManager.action.LOAD", null, this, Audio504853_PlaylistManager.class);
        intent.putExtra("com.gallelor.acv.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.gallelor.acv.PlaylistManager.extra.MAX_AGE_MILLISECS", max_age);
        startService(intent);
    }

    /**
     * Second permission step for a ringtone assignment, after write-settings access. It records
     * the request, and with storage permission already granted it assigns at once and clears the
     * record. Otherwise it prompts, through a rationale dialog when Android asks for one, using
     * ringtoneType as the request code so that onRequestPermissionsResult can tell which type was
     * meant; the track index is read back from pendingPermissionTrack.
     */
    private void requestRingtonePermission(final int ringtoneType, final int trackIndex) {
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the stored type, equal to one of the
                                        // three MENU_SET_AS_ constants.
                                        ActivityCompat.requestPermissions(Audio504853.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Any button other than OK abandons the request, so a
                                        // later result cannot act on a stale track.
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Maps a menu constant to its RingtoneManager type, so 1 becomes TYPE_RINGTONE, 2
            // TYPE_NOTIFICATION and 3 TYPE_ALARM. Any other value assigns nothing, but the record
            // is still cleared.
            switch (ringtoneType) {
                case MENU_SET_AS_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_SET_AS_NOTIFICATION:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_SET_AS_ALARM:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * The request code identifies the ringtone type and pendingPermissionTrack the row. An empty
     * grantResults array, which Android delivers when the prompt is interrupted, counts as a
     * denial. The pending record is cleared after every result, including codes handed to super.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
        switch (requestCode) {
            case MENU_SET_AS_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENU_SET_AS_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_SET_AS_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Delivers a live-stream result: it forgets the finished task at once, then posts to uiHandler
     * so the progress dialog is removed and the info dialog shown on the UI thread. Live items get
     * a title, the shoutcast status summary and the item description, and their artist, album and
     * year stay blank, so onPrepareDialog hides those sections.
     */
    void showTrackInfo(final AudioItem item, final Track track) {
        pendingTask = null;
        pendingItem = null;
        final Handler handler = uiHandler;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcastInfo = "";
                    String line_separator = System.getProperty("line.separator");
                    // Track.empty() is matched by identity; it is passed when the URI is known to
                    // have failed before, and then only the item title is shown.
                    if (track != null && track != Track.empty()) {
                        String title = track.getSongTitle();
                        if (title.length() > 0) {
                            // The song title goes in its own paragraph under the station title.
                            // Example: item "Radio X" and song "Band - Tune" give "Radio X", a
                            // blank line, then "Band - Tune".
                            trackInfoTitle = item.title + line_separator + line_separator + track.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines: online or offline from status (non-zero means online),
                        // current and unique listeners, peak, max listeners and bitrate.
                        shoutcastInfo = getString(track.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + line_separator +
                                getString(R.string.metadata_current_listeners, track.currentListeners, track.uniqueListeners) + line_separator +
                                getString(R.string.metadata_peak_listeners, track.peakListeners) + line_separator +
                                getString(R.string.metadata_max_listeners, track.maxListeners) + line_separator +
                                getString(R.string.metadata_bitrate, track.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Hands a freshly loaded or expanded list to the bound service while keeping its place. If the
     * service holds a list that is neither the activity's current one nor the same identity as the
     * new one, the method returns and the service is left untouched. Otherwise the service's
     * current track is carried over, the player state is copied, the list is installed and the
     * start position is reset to 0. Nothing happens without a service or a new list.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // carry the track the service is on over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service index is trusted only when it still points at the service's
                    // current item. Example: the service is on index 3 but the stored order
                    // changed; the current item is then looked up with indexOf and, failing that,
                    // by its URI.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's own current index
                    // in place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied even when the lists already matched, so the row icons
                // reflect the service.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Applies the mode to the activity's list and to the service's list, shuffling each when the
     * mode is SHUFFLE. The service list is reshuffled only when its order differs from the
     * activity's; when both fields hold the same instance, the first shuffle already makes
     * hasSameOrder true, so it is not shuffled twice. The mode name is then committed under
     * PLAYLIST_MODE, and a toast appears only for a non-empty message, which menu paths leave
     * null.
     */
    private void setShuffleMode(final Playlist.ShuffleMode sm, final String msg) {
        if (playlist != null) {
            playlist.shuffleMode = sm;
            if (sm == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist aPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (aPlaylist != null) {
            aPlaylist.shuffleMode = sm;
            if (sm == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ? !aPlaylist.hasSameOrder(playlist) : true) {
                    aPlaylist.shuffle();
                }
            }
        }
        // recyclerView is assigned in onCreate, so this runs only after creation.
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        updateShuffleIndicator(sm);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", sm.name());
                // commit writes synchronously, so getShuffleModePref reads the new value at once.
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Pushes the repeat mode to the service and the local list, redraws the indicator and commits
     * the mode name under REPEAT_MODE; a toast appears only for a non-empty message.
     */
    private void setRepeatMode(final Playlist.RepeatMode rm, final String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(rm);
        }
        if (playlist != null) {
            playlist.repeatMode = rm;
        }
        updateRepeatIndicator(rm);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", rm.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Returning from the write-settings screen continues a pending ringtone assignment with the
     * storage-permission step; if access is still missing, the request is dropped. Every result is
     * also passed to super.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                        requestRingtonePermission(pendingPermissionType, pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument; back
     * or an outside touch reaches only the cancel listener.
     */
    private void showPermissionDialog(final String message,
                                       final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Stores the scroll position and current track on every pause, so they survive the process
     * being killed afterwards.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainingConfig = false;
    }

    /**
     * Shows exactly one of play and pause. A true status counts as playing only when the service
     * holds this activity's list, so another list playing leaves the play button visible.
     */
    private void updatePlayPauseButtons(final boolean status) {
        final boolean playing = status && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * -1 means no toolbar colour was found, and the background is then left alone. textColor is
     * passed on, and a -1 there makes applyThemeColors fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio504853_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Empty or null messages are ignored. Because the single toast is reused, a new message
     * replaces the text of one already showing.
     */
    private void showToast(final String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * False for null and for the URI whose live fetch last failed; onPrepareDialog then shows just
     * the title instead of fetching again.
     */
    private boolean isNewTrackUri(final String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Resolves the default colour from textColor, or from the toolbar theme when textColor is -1,
     * and the accent from the same theme's secondary colour, which falls back to the default.
     * Transport icons and time and title labels get the default colour; the shuffle and repeat
     * indicators get the accent. It runs with -1 in onCreate and again once the toolbar swatch is
     * known.
     */
    private void applyThemeColors(final int textColor) {
        if (textColor == -1) {
            final int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                defaultColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            defaultColor = textColor;
        }
        accentColor  = defaultColor;
        final int accentTheme  = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (accentTheme != 0) {
            accentColor  = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, accentTheme), defaultColor);
        }

        final ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(defaultColor);
        }
        final TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(defaultColor);
        }
        final ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(defaultColor);
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime write-settings grant, so access counts as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * First step for a ringtone assignment on API 23 and up: it explains the need, then opens the
     * system write-settings page for this package. onActivityResult picks up the stored request
     * when the user returns.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex) {
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.gallelor.acv"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, as on a device
     * without a cellular radio, returns false, which hides the ringtone entry and refuses ringtone
     * assignment.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private static String getEventName() {
        return "audio_event";
    }

    /**
     * Share becomes an always-visible action or is removed. The refresh entry is kept only when
     * refreshNeeded is true, and a spinner requested before the menu existed is shown now that the
     * item is found.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            final MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRequested) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Before the menu exists, the request is remembered in progressRequested for
     * onCreateOptionsMenu; once the item exists, its action view is expanded and the flag is
     * cleared.
     */
    private void showRefreshAction() {
        progressRequested = refreshMenuItem == null;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * Collapses the spinner and drops any remembered request, so a later menu rebuild will not
     * show it.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRequested = false;
    }

    /**
     * Dispatches the transport bar by view id. Play hands the activity's list to the service and
     * starts the track at the current index (0 without a list). Pause and stop go to the service.
     * Previous and next move the service only when it holds this list; otherwise they move the
     * local current index and redraw, without starting playback. Shuffle toggles and repeat
     * cycles.
     */
    @Override
    public void onClick(final View v) {
        if (v != null) {
            final int vId = v.getId();
            if (vId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    // Action and target class both come from the service instance, so the intent
                    // reaches the bound service's own class.
                    final Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    startIntent.putExtra("com.gallelor.acv.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    // The player type extra is always 0 on this path.
                    startIntent.putExtra("com.gallelor.acv.extra.PLAYER_TYPE", 0);
                    startService(startIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                return;
            }
            if (vId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return;
            }
            if (vId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return;
            }
            if (vId == R.id.prev) {
                // When the service holds this list it moves the track; otherwise only the
                // highlighted row changes.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            }
            if (vId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.next(Playlist.Reason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            }
            if (vId == R.id.indicator_shuffle) {
                // The toggle reads the stored preference, which defaults to SEQUENTIAL, rather
                // than the playlist field, so the first tap after a fresh install turns shuffle
                // on.
                if (getShuffleModePref() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                return;
            }
            if (vId == R.id.indicator_repeat) {
                Playlist.RepeatMode rm = getRepeatModePref();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with its own toast.
                switch (rm) {
                    case OFF: {
                        rm = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(rm, getString(R.string.repeating_current_song));
                        return;
                    }
                    case ONE_TRACK: {
                        rm = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(rm, getString(R.string.repeating_all_songs));
                        return;
                    }
                    case ALL_TRACKS: {
                        rm = Playlist.RepeatMode.OFF;
                        setRepeatMode(rm, getString(R.string.repeat_is_off));
                        return;
                    }
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Share prefers the service's now-playing text when the service is prepared, skipping the
     * no_track placeholder and appending the URI for URL items. Without a prepared service it
     * describes the local current item, and with nothing else it names the app. Repeat entries act
     * only with a playlist. The shuffle entries leave handled false, so
     * super.onOptionsItemSelected also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle item selection
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String itemTitle = audioService.getNowPlayingText();
                    if (itemTitle != null && itemTitle.length() > 0 && !itemTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, itemTitle);
                    }
                    final AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isUrl()) {
                            if (shareText.length() > 0) {
                                shareText = shareText + " ";
                            }
                            shareText = shareText + audioItem.uri;
                        }
                    }
                } else {
                    // -1 from a missing playlist or one with no current track skips describeItem.
                    final int playingIndex = playlist != null ? playlist.getCurrentIndex() : -1;
                    if (playingIndex != -1) {
                        shareText = describeItem(playlist.getCurrentItem());
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppLabel.getAppName(this, appLabelRes));
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(intent);
                handled = true;
                break;

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode rm = Playlist.RepeatMode.OFF;
                    setRepeatMode(rm, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode rm = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(rm, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode rm = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(rm, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode sm = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(sm, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode sm = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(sm, null);
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                // Saves the scroll position first, because the expanded list replaces the
                // adapter's data.
                saveListPosition();
                loadPlaylistFromResources();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Scrolls to the stored first row, or to 0 when nothing was stored.
     */
    private void restoreListPosition() {
        final int listIndex;
        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            listIndex = preferences.getInt(PREF_FIRST_ITEM_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Writes the first fully visible row and, when a playlist exists, the player-state name and
     * the current index; commit makes the write synchronous.
     */
    private void saveListPosition() {
        final int listIndex;
        final int firstVisibleItem;
        if (layoutManager != null) {
            firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is completely visible, and 0 is stored instead. Nothing is saved
            // before the layout manager exists.
            listIndex = firstVisibleItem != RecyclerView.NO_POSITION ? firstVisibleItem : 0;
            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(PREF_FIRST_ITEM_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        return sThemeHelper.hasTheme(this, "material");
    }

    /**
     * loadRepeatMode returns null only when getPrefs does, and otherwise the stored mode or OFF,
     * so the playlist and service fallbacks apply only in that case.
     */
    private Playlist.RepeatMode getRepeatModePref() {
        Playlist.RepeatMode rm = loadRepeatMode();
        if (rm == null) {
            if (playlist != null) {
                rm = playlist.repeatMode;
            } else if (audioService != null) {
                rm = audioService.getRepeatMode();
            } else {
                rm = Playlist.RepeatMode.OFF;
            }
        }
        return rm;
    }

    private Playlist.ShuffleMode getShuffleModePref() {
        Playlist.ShuffleMode sm = loadShuffleMode();
        if (sm == null) {
            if (playlist != null) {
                sm = playlist.shuffleMode;
            } else if (audioService != null) {
                sm = audioService.getShuffleMode();
            } else {
                sm = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return sm;
    }

    /**
     * valueOf throws IllegalArgumentException for a stored name that is no longer a constant, so
     * renaming RepeatMode or ShuffleMode constants breaks preferences already saved.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode rm = null;
        final SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            rm = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return rm;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode sm = null;
        final SharedPreferences preferences = getPrefs();
        if(preferences != null) {
            sm = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return sm;
    }

    /**
     * Sequential mode shows the shuffle icon in the accent colour; shuffle keeps the current
     * drawable and tints it with the default colour.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode sm) {
        final ImageButton iview = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (iview != null) {
            switch (sm) {
                case SEQUENTIAL: {
                    iview.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iview.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    iview.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    iview.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iview.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * OFF and ONE_TRACK choose their icons; OFF ends with the accent tint and ONE_TRACK with the
     * default. ALL_TRACKS sets a colorPrimary filter, which the final call after the switch then
     * replaces with the default colour. The default branch tints with the accent and returns
     * before that call.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode rm) {
        final ImageView iview = (ImageView) findViewById(R.id.indicator_repeat);
        if (iview != null) {
            int colorValue = defaultColor;
            switch (rm) {
                case OFF: {
                    iview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorValue = accentColor;
                    break;
                }
                case ONE_TRACK: {
                    iview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                }
                case ALL_TRACKS: {
                    iview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iview.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    break;
                }
                default: {
                    iview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iview.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            iview.setColorFilter(colorValue, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The view is found on first use and cached; when it is missing the text is dropped.
     */
    private void setTimeTotal(final String timeTotal) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(timeTotal);
        }
    }

    private void setTimeCurrent(final String timeCurrent) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeCurrent);
        }
    }

    /**
     * Stops the blink only when the label exists, and leaves it visible so a stopped or playing
     * track never shows a hidden time.
     */
    private void resetBlink() {
        final BlinkHandler h = blinkHelper;
        if (h != null) {
            final TextView current = timeCurrentView;
            if (current != null) {
                h.stop();
                current.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * statusText is recorded even when the view is missing, so the title can still be saved and
     * compared.
     */
    private void setTrackTitle(final String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Inflates the music controls, wires the buttons and sets up the list, then restores dialog,
     * title and refresh state from a saved bundle. On a fresh launch it reads the auto-play extra.
     * The playlist then comes from one of three paths: a manager load for expandable lists, a
     * direct build from resources otherwise, or, while the manager is still busy, only the refresh
     * state. It ends with ads, display rotation and theme colours.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio504853_activity_title);

        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id from the inflated layout instead of replacing it. The stub is
            // inflated before the button lookups below, because the buttons live in the inflated
            // layout.
            stub.setInflatedId(View.NO_ID);
            final View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        final ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        final ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        final ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        final ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Row content changes never change the RecyclerView's own size.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelRes == -1) {
            appLabelRes = AppLabel.getLabelRes(this);
        }

        boolean dialogPending;
        // dialogPending is true when either dialog was up, so the load below uses a max age of 0
        // to reload at once.
        if (savedInstanceState != null) {
            dialogPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = dialogPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                dialogPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressRequested = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            dialogPending = false;
        }

        final Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // -1 means no track was requested; refreshList or onServiceConnected plays a value of
            // 0 or more once, on a fresh launch only.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayPending = false;

        // Starts no second job while the manager is still loading or expanding, for example after
        // a rotation; its broadcast will deliver the list.
        if (!Audio504853_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio504853_track_types,
                    R.array.Audio504853_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;

                // reload immediately when a track info dialog is being restored
                startPlaylistLoad(!showingTrackInfo && !dialogPending ? MAX_AGE_MILLISECS : 0L);
            } else {
                // Non-expandable lists are built here from the four resource arrays and shown at
                // once; no manager round trip is needed.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.name = "Audio504853/playlist_2";
                final Playlist.PlaylistExpander trackExpander = expander.withResources(this,
                        R.array.Audio504853_track_files,
                        R.array.Audio504853_track_titles,
                        R.array.Audio504853_track_descriptions,
                        R.array.Audio504853_track_types);
                // The expander returned by withResources is the one configured and built; the stored
                // shuffle and repeat modes take precedence over defaults.
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;

                trackExpander.shuffleMode = getShuffleModePref();
                trackExpander.repeatMode = getRepeatModePref();
                trackExpander.id = getClass().getName();

                playlist = trackExpander.build();

                // audioService is normally still null at this point, so refreshList installs the
                // adapter and any auto-play waits for onServiceConnected.
                refreshList();
            }
        } else {
            // On a fresh launch expandability is computed again; after recreation the restored
            // values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio504853_track_types,
                        R.array.Audio504853_track_files);

                refreshNeeded = playlistExpandable;
            }
            // An expansion still in progress shows the spinner; PLAYLIST_EXPANDED or
            // ERROR_EXPANDING hides it.
            if (Audio504853_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotationIndex = display.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * After the checks pass, starts SetRingtoneService with the item, the playlist folder and the
     * RingtoneManager type; the results arrive at the receiver registered in onStart.
     */
    private void setRingtone(final int trackIndex, final int ringtoneType) {
        // Checks run in order: storage mounted, playlist present, valid index, not a live stream,
        // and, for ringtones only, hasTelephony. Any failure shows a toast and starts no service.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                final AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.source.isLive()) {
                        final String ringtoneTypeName = ringtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        final Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.gallelor.acv.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.gallelor.acv.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.gallelor.acv.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            final String ringtoneTypeName = ringtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are accepted, and any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(final int ringtoneType) {
        final int ringtoneTypeNameId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeNameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeNameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeNameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(ringtoneTypeNameId);
    }

    /**
     * Looks the seek bar up again on each call, since onStop clears it. When the service holds
     * this list and is prepared, it sets the bar's max to the duration, fills the title if none is
     * shown, sets both time labels and starts the progress poll while playing. Otherwise it
     * disables and zeroes the bar, shows no_track, stops the blink and redraws the list.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        int progressVal = 0;
        if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The service's text replaces the title only when none is shown or the placeholder
                // is.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                progressVal = audioService.getCurrentPosition();
                String positionText = "0:00";
                if (progressVal != -1) {
                    seekBar.setProgress(progressVal);
                    positionText = TimeFormatter.format(progressVal);
                } else {
                    progressVal = 0;
                    seekBar.setProgress(progressVal);
                }
                setTimeCurrent(positionText);

                int total = audioService.getDuration();
                setTimeTotal(total != -1 ? TimeFormatter.format(total) : "0:00");

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(progressVal);
            }

            // Only user drags seek, and only while the service holds this list; the label follows
            // the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar aSeekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setTimeCurrent(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(final SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(final SeekBar seekBar) {
                }
            });
            boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(progressVal);
            updatePlayPauseButtons(false);
            setTimeCurrent("0:00");
            setTimeTotal("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlink();
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, then restores the scroll
     * position. With a service bound, a requested track plays once when the service is stopped, or
     * paused on a different list; because && binds tighter, that reads stopped OR (paused AND
     * different). autoPlayTrack is cleared even when nothing was played.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio504853);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            } else {
                // With no request at all, the method returns and autoPlayPending is left as it
                // was.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Installs the list with setCurrentPlaylist before sending SAVE, so the list is in place when
     * the request reaches the manager.
     */
    private void savePlaylist() {
        final Intent saveIntent = new Intent("com.gallelor.acv.Audio504853.PlaylistManager.action.SAVE", null, this, Audio504853_PlaylistManager.class);
        saveIntent.putExtra("com.gallelor.acv.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio504853_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Builds a list with the stored modes but without resources, installs it with the manager, and
     * sends the four resource-array ids in an EXPAND intent with SAVE_AFTER_EXPANDING set. The
     * application context keeps the intent from holding this activity. The spinner stays until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void loadPlaylistFromResources() {
        final Intent intent = new Intent("com.gallelor.acv.Audio504853.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio504853_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.name = "Audio504853/playlist_2";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;

        expander.shuffleMode = getShuffleModePref();
        expander.repeatMode = getRepeatModePref();
        expander.id = getClass().getName();

        Audio504853_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.gallelor.acv.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio504853_track_files);
        intent.putExtra("com.gallelor.acv.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio504853_track_titles);
        intent.putExtra("com.gallelor.acv.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio504853_track_descriptions);
        intent.putExtra("com.gallelor.acv.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio504853_track_types);
        intent.putExtra("com.gallelor.acv.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.gallelor.acv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * The item id carries the row position and the group id carries the action, both set in
     * onCreateItemContextMenu. An id of -1 belongs to other menus and goes to super.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();
        // Only records the item and shows the progress dialog; onPrepareDialog starts the fetch.
        if (groupId == MENU_SHOW_TRACK_INFO) {
            if (playlist != null) {
                final AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        Intent sendIntent = null;
        switch (groupId) {
            // Write-settings access is checked first and storage permission second; either step
            // may leave the request pending until the user returns.
            case MENU_SET_AS_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(MENU_SET_AS_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(MENU_SET_AS_RINGTONE, index);
                    }
                }
                break;
            case MENU_SET_AS_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(MENU_SET_AS_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsPermission(MENU_SET_AS_NOTIFICATION, index);
                    }
                }
                break;
            case MENU_SET_AS_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(MENU_SET_AS_ALARM, index);
                    } else {
                        requestWriteSettingsPermission(MENU_SET_AS_ALARM, index);
                    }
                }
                break;
            case MENU_SHARE:
                if (shareEnabled) {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String shareText = describeItem(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppLabel.getAppName(this, appLabelRes));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            // Builds a PendingIntent that plays this row in AudioService, carrying the playlist
            // id, the manager prefix, the title and a second PendingIntent that reloads the stored
            // playlist, and gives it to the cache download to fire when the file is ready. Each
            // PendingIntent gets its own IdGenerator request code, so the system does not treat
            // two of them as the same intent. Live and non-downloadable items are ignored.
            case MENU_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        final int id = IdGenerator.nextId();
                        final String itemTitle = audioItem.title;
                        final Intent autoPlay = new Intent("com.gallelor.acv.audio.action.PLAY", null, this, AudioService.class);
                        autoPlay.putExtra("com.gallelor.acv.extra.TRACK_INDEX", index);
                        autoPlay.putExtra("com.gallelor.acv.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            autoPlay.putExtra("com.gallelor.acv.extra.PLAYLIST_ID", playlist.id);
                        }
                        autoPlay.putExtra("com.gallelor.acv.extra.PLAYLIST_MANAGER_PREFIX", Audio504853_PlaylistManager.getPrefsPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            autoPlay.putExtra("com.gallelor.acv.extra.TITLE", itemTitle);
                        }
                        final Intent loadIntent = Audio504853_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        autoPlay.putExtra("com.gallelor.acv.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        final PendingIntent playIntent = PendingIntent.getService(this, id, autoPlay, 0);
                        if (playIntent != null) {
                            // The bound service takes the request directly; otherwise
                            // AudioCacheService is started with the same URI and play intent in
                            // extras.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, playIntent);
                            } else {
                                final Intent downloadIntent = new Intent("com.gallelor.acv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.gallelor.acv.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.gallelor.acv.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.gallelor.acv.extra.AUTOPLAY_INTENT", playIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case MENU_DOWNLOAD: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        if (cacheService == null) {
                            final Intent intent = new Intent("com.gallelor.acv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.gallelor.acv.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.gallelor.acv.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.enqueueDownload(audioItem.uri);
                        }
                    }
                }
                break;
            }
            case MENU_CANCEL_DOWNLOAD: {
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && cacheService != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case MENU_PLAY:
            case MENU_RESUME: {
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only when the row is the service's current track of this same
            // list; other rows are ignored.
            case MENU_PLAYER_PAUSE: {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case MENU_PLAYER_STOP: {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            // For the service's current track it seeks to 0 and zeroes the cached position; for
            // any other row it zeroes only the cached position, which needs the cache service. The
            // list redraws only when something was reset.
            case MENU_RESET_POSITION: {
                boolean reset = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemPosition(playlist.uriAt(index), 0);
                        }
                        reset = true;
                    } else if (cacheService != null) {
                        cacheService.setItemPosition(playlist.uriAt(index), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case MENU_DELETE_FILE: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            final Intent deleteIntent = new Intent("com.gallelor.acv.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.gallelor.acv.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteCached(audioItem.uri);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the local current index first, even when nothing is played. Playback starts only when
     * the adapter has an item at the index and a service is bound: the list goes to the service, a
     * play intent is sent, and the title view is dropped so it is found again. Without a live
     * connection the same intent is used to bind; otherwise the seek bar updates at once.
     */
    private void playTrackAt(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.gallelor.acv.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarted = true;
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Rows outside the playlist get no menu; the track-info entry appears only when the row has an
     * item.
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_SHOW_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry is offered only when hasTelephony returns true. The item id of every
        // entry is the row position, which onContextItemSelected reads back.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(MENU_SET_AS_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(MENU_SET_AS_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(MENU_SET_AS_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds each dialog once; the Activity then reuses it until removeDialog. Dismissing the
     * track-info dialog by OK or cancel clears showingTrackInfo, so it is not restored. Cancelling
     * the progress dialog cancels the fetch with interruption and removes the dialog, so the next
     * request builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                trackInfoDialog = dialog;
                break;

            case DIALOG_GETTING_TRACK_INFO:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    /**
     * Runs on every showDialog, including the automatic re-show after recreation. For track info
     * it fills each section and hides the empty ones. For the progress dialog it starts the fetch
     * by item kind: live streams use MetadataTask unless the URI failed before, assets use
     * AssetMetadataTask on an opened descriptor, and anything else uses LocalMetadataTask on the
     * URI.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO && showingTrackInfo) {
            if (trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title text.
                    final boolean trackHasTitle = trackInfoTitle != null && trackInfoTitle.length() > 0;
                    final String titleString = trackHasTitle ?  trackInfoTitle : getString(R.string.track_has_no_title);
                    titleText.setText(titleString);
                }

                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the pane is laid out; before
                            // layout the offset would have nothing to scroll.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });

                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams return here whether a fetch started or the known-bad URI was shown
                // directly.
                if (item.source.isLive()) {
                    final boolean newTrackUrl = isNewTrackUri(item.uri);
                    if (newTrackUrl) {
                        pendingItem = item;
                        final MetadataTask.TrackCallback metadataListener = new MetadataTask.TrackCallback() {
                            @Override
                            public void onTrackLoaded(final Track track) {
                                showTrackInfo(item, track);
                            }

                            @Override
                            public void onError(String url, int error) {
                                // Records the refused uri so the next track-info request for it
                                // skips the network. The value survives
                                // recreation under the "LastBad7Html" key.
                                lastBadHtml = item.uri;
                            }
                        };
                        final MetadataTask metadataTask = new MetadataTask(metadataListener);
                        pendingTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, Track.empty());
                    }
                    return;
                }
                pendingItem = item;
                final TrackInfoCallback metadataListener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        // A null info falls back to the item title with artist, album and year
                        // blank.
                        final String title = info != null ? info.title : item.title, artist = info != null ? info.artist : "",
                                album = info != null ? info.album : "", year = info != null ? info.year : "";
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        trackInfoTitle = title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                };
                if (item.isAsset()) {
                    final AssetFileDescriptor afd;
                    final AssetMetadataTask assetMetadataTask = new AssetMetadataTask(metadataListener);
                    pendingTask = assetMetadataTask;
                    try {
                        final String uri = item.uri;
                        final String folder = playlist.folder;
                        // Assets are opened under the playlist folder when one is set. Example:
                        // folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or empty
                        // folder uses the uri alone.
                        final String fname = (folder == null || "".equals(folder)) ? uri : (folder + "/" + uri);
                        afd = getAssets().openFd(fname);
                        assetMetadataTask.execute(new AssetFileDescriptor[]{afd});
                    } catch (final IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        final Handler handler = uiHandler;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    trackInfoTitle = item.title;
                                    trackInfoAlbum = "";
                                    trackInfoArtist = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = "";
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                    return;
                }
                final LocalMetadataTask localMetadataTask = new LocalMetadataTask(metadataListener);
                pendingTask = localMetadataTask;
                localMetadataTask.execute(new String[]{item.uri});
            } else {
                // Without an item nothing can be fetched, and posting defers the removal until
                // onPrepareDialog and the show call have returned.
                final Handler handler = uiHandler;
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Ticks the shuffle and repeat submenu entries that match the stored preferences each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            final SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                final int shuffleMenuItemId = getShuffleModePref() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                final MenuItem shuffleModeItem = shuffleSubMenu.findItem(shuffleMenuItemId);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        final MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            final SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                final Playlist.RepeatMode rm = getRepeatModePref();
                int id = R.id.repeat_mode_off;
                switch (rm) {
                    case OFF: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                }
                MenuItem item = repeatSubMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Binds the audio service with a START intent unless a bind is already pending or live, binds
     * the cache service unless bound, and registers each receiver once; onStop nulls them, so each
     * start registers them again. updateSeekBar at the end draws the idle state until the service
     * connects.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            final Intent serviceIntent = new Intent("com.gallelor.acv.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.gallelor.acv.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.gallelor.acv.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.gallelor.acv.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.gallelor.acv.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.gallelor.acv.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.gallelor.acv.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.gallelor.acv.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.gallelor.acv.SetRingtoneService.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.gallelor.acv.Audio504853.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.gallelor.acv.Audio504853.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.gallelor.acv.Audio504853.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.gallelor.acv.Audio504853.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.gallelor.acv.Audio504853.PlaylistManager.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updateSeekBar();
    }

    /**
     * Expandable lists reload after the activity comes back: EXPANDED status expands again from
     * resources, SAVED status loads with the one-day max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            final PlaylistStatus status = Audio504853_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                loadPlaylistFromResources();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves everything onCreate restores; the dialog's scroll offset is captured only while the
     * dialog is showing.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        final AudioItem item = pendingItem;
        if (item != null) {
            outState.putParcelable("GettingTrackInfo", item);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);

        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);

        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressRequested);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
        // do nothing
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, so a running
     * job is not doubled.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio504853_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding without clearing serviceStarted would stop onStart from ever binding again. A
        // bind still pending, or one whose service disconnected, is undone too.
        if (serviceBound || serviceStarted) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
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
        // seekBar becomes null, so a pending progressUpdater returns without rescheduling. Both
        // views are looked up again on the next use. The blinking stops with the screen;
        // onServiceConnected starts it again while paused.
        resetBlink();
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Cancels any metadata fetch and drops the service reference before super, so late callbacks
     * find no task or service.
     */
    @Override
    public void onDestroy() {

        final TrackInfoTask task = pendingTask;
        if (task != null) {
            task.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * True whenever the bound service holds the same list as the activity, whether or not it is
     * playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.gallelor.acv.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.gallelor.acv.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playlist-manager results. LOADED installs the manager's list with the stored modes,
     * syncs the service, redraws, saves the list back and restarts the blink when paused. EXPANDED
     * does the same without saving and hides the spinner. NOT_LOADED falls back to expanding from
     * resources, and ERROR with ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.gallelor.acv.Audio504853.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // only hand the loaded playlist to the service when it is not playing a different one
                final boolean updateService = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                // updateService was computed against the list in place before this broadcast,
                // which the next lines replace.
                final Playlist.RepeatMode rm = getRepeatModePref();
                final Playlist.ShuffleMode sm = getShuffleModePref();
                final Playlist loadedPlaylist = Audio504853_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleModePref());
                    updateRepeatIndicator(getRepeatModePref());
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // A paused service resumes blinking the time, since the views were just
                    // redrawn.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
                return;
            }
            if ("com.gallelor.acv.Audio504853.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                loadPlaylistFromResources();
                return;
            }
            if ("com.gallelor.acv.Audio504853.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean updateService = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode rm = getRepeatModePref();
                final Playlist.ShuffleMode sm = getShuffleModePref();
                final Playlist expandedPlaylist = Audio504853_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleModePref());
                    updateRepeatIndicator(getRepeatModePref());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
                return;
            }
            // PLAYLIST_SAVED needs no handling; only ERROR carries a status extra.
            if (!"com.gallelor.acv.Audio504853.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.gallelor.acv.Audio504853.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.gallelor.acv.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status name PlaylistStatus does not define.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Forgets the finished fetch and blanks the track-info fields before new ones are filled.
     */
    void clearTrackInfoState() {
        pendingTask = null;
        pendingItem = null;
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
            onPrepareDialog(DIALOG_TRACK_INFO, trackInfoDialog);
    }

    /**
     * The track-info dialog opens scrolled to the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Brings the cache records of this list in line with its files and the playback state. The
     * task redraws the list when a record changed.
     */
    private void syncCache() {
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {

        }
    }

    /**
     * Ignores every broadcast while the service holds a different list. STATE_CHANGED updates the
     * controls per state, redraws the list and starts a fresh cache sync. POSITION_CHANGED moves
     * the bar, NOW_PLAYING_TEXT_CHANGED updates the title, and ERROR shows the message as the
     * title.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.gallelor.acv.broadcast.STATE_CHANGED".equals(action)) {
                final String stateDescription = intent.getStringExtra("com.gallelor.acv.extra.STATE");
                // The STATE extra must hold a State constant name; valueOf throws for anything
                // else, including null.
                switch (AudioService.State.valueOf(stateDescription)) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;
                    }
                    case Playing: {
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();
                        // A stop blanks the title unless the placeholder is already showing.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    }
                }
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                syncCache();
            } else {
                if ("com.gallelor.acv.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        final int positionMillis = intent.getIntExtra("com.gallelor.acv.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(positionMillis);
                        setTimeCurrent(TimeFormatter.format(positionMillis));
                    }
                } else {
                    if ("com.gallelor.acv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        String nowPlayingText = intent.getStringExtra("com.gallelor.acv.extra.NOW_PLAYING_TEXT");
                        // Empty text shows the placeholder; text arriving after a stop, while a
                        // real title still shows, is blanked instead, so the stopped track's title
                        // does not come back.
                        if (nowPlayingText == null || nowPlayingText.length() == 0) {
                            nowPlayingText = getString(R.string.no_track);
                        } else if (audioService != null && audioService.getState() == AudioService.State.Stopped &&
                                statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                        setTrackTitle(nowPlayingText);
                    } else {
                        if ("com.gallelor.acv.broadcast.TRACK_CHANGED".equals(action)) {
                        } else {
                            if ("com.gallelor.acv.broadcast.ERROR".equals(action)) {
                                final String message = intent.getStringExtra("com.gallelor.acv.extra.ERROR_MESSAGE");
                                if (message != null) {
                                    setTrackTitle(message);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * On connection it adopts the service's list when both describe the same non-empty list, so
     * the two share one instance, or hands the activity's list over when the service has none. Any
     * pending auto-play runs here, for the case where refreshList ran before the service was
     * bound. On disconnect only serviceBound drops, so onStop still unbinds.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }
            if (playlist != null && audioService != null) {
                final Playlist aPlaylist = audioService.getPlaylist();
                if (aPlaylist != null && aPlaylist.size() != 0) {
                    if (playlist.isSameAs(aPlaylist)) {
                        playlist = aPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(aPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIndicator(getShuffleModePref());
            updateRepeatIndicator(getRepeatModePref());
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        // Selects the cache file and merges the other file before the first syncCache reads any
        // records.
        @Override
        public void onServiceConnected(final ComponentName className,
                                       final IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // The cache file is selected before requestMerge is called with the other file name.
            cacheService.selectFile(AUDIO_CACHE_FILENAME);
            cacheService.requestMerge("Audio504853_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            cacheBound = false;
            loadingListener = null;
        }
    };

    /**
     * Reconciles the cache service's records with the files on disk and the service's playback
     * state, then redraws the list if anything changed. activity must be set before execute.
     * Cancellation from onStop is checked between rows and again in onPostExecute.
     */
    final class CacheSyncTask
            extends AsyncTask {
        Audio504853 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(final Object[] params) {
            boolean dataChanged = false;
            // The returned expression needs both to be non-null, so it is always false on this
            // path.
            if (activity.playlist == null || activity.cacheService == null) {
                return activity.playlist != null &&
                        activity.cacheService != null;
            }
            final boolean allowDownloads = ConnectionChecker.isDownloadingAllowed();
            final boolean allowStreaming = ConnectionChecker.isStreamingAllowed();
            if (activity.audioService != null) {
                final boolean isPlayingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                // With another list playing, AudioItem.empty() stands in, so no row counts as
                // current.
                final AudioItem currentItem = isPlayingCurrentPlaylist ?
                        activity.audioService.getCurrentItem() :
                        AudioItem.empty();
                final int size = activity.playlist.size();
                for (int i = 0; i < size && !isCancelled(); ++i) {
                    final AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    final String uri = item.uri;
                    final boolean isCurrentItem = item.matches(currentItem);
                    if (activity.cacheService.hasItem(uri)) {
                        final CacheItem cacheItem = activity.cacheService.getItem(uri);
                        // Downloaded records whose file cannot be confirmed lose their cached
                        // flag. With downloads not allowed the file is not checked, so the record
                        // is marked not cached.
                        if (cacheItem.downloaded) {
                            boolean exists = false;
                            if (allowDownloads && activity.cacheService != null &&
                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                final File dataFile = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                                if (dataFile.exists()) {
                                    exists = true;
                                }
                            }
                            if (!exists) {
                                activity.cacheService.setItemCached(uri, false);
                                dataChanged = true;
                            }
                        } else {
                            final CacheItem.CacheState state = cacheItem.state;
                            // A record in the DOWNLOADED state but not flagged becomes cached when
                            // its file exists, and NONE otherwise.
                            if (state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = false;
                                if (allowDownloads && activity.cacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    final File dataFile = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                                    if (dataFile.exists()) {
                                        exists = true;
                                    }
                                }
                                if (exists) {
                                    activity.cacheService.setItemCached(uri, true);
                                } else {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                dataChanged = true;
                            }
                        }
                        CacheItem.CacheState state = cacheItem.state;
                        // Queued downloads are queued again when streaming is allowed, except live
                        // and non-downloadable items.
                        if (allowStreaming && state == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable()) {
                                if (!item.source.isLive()) {
                                    activity.cacheService.enqueueDownload(item.uri);
                                }
                            }
                        } else if (state == CacheItem.CacheState.PLAYING ||
                                state == CacheItem.CacheState.STREAMING) {
                            if (!isPlayingCurrentPlaylist || !isCurrentItem) {
                                activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                dataChanged = true;
                            }
                        }
                    }
                    if (!isPlayingCurrentPlaylist || !isCurrentItem) {
                        continue;
                    }
                    // The current track's record follows the service: STREAMING or PLAYING while
                    // playing, PAUSED while paused, and left alone in any other state.
                    if (activity.audioService.isPlaying()) {
                        if (activity.audioService.isStreaming()) {
                            activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                        } else {
                            activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                        }
                        dataChanged = true;
                    } else {
                        if (!activity.audioService.isPaused()) {
                            continue;
                        }
                        activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                        dataChanged = true;
                    }
                }
            } else {
                // Without a bound audio service only the file checks run; play-state marks stay as
                // they are.
                final int size = activity.playlist.size();
                for (int i = 0; i < size && !isCancelled(); ++i) {
                    final AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    final String uri = item.uri;
                    if (!activity.cacheService.hasItem(uri)) {
                        continue;
                    }
                    final CacheItem cacheItem = activity.cacheService.getItem(uri);
                    if (cacheItem.downloaded) {
                        boolean exists = false;
                        if (allowDownloads && activity.cacheService != null &&
                                cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                            final File dataFile = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                            if (dataFile.exists()) {
                                exists = true;
                            }
                        }
                        if (!exists) {
                            activity.cacheService.setItemCached(uri, false);
                            dataChanged = true;
                        }
                    } else {
                        final CacheItem.CacheState state = cacheItem.state;
                        if (state == CacheItem.CacheState.DOWNLOADED) {
                            boolean exists = false;
                            if (allowDownloads && activity.cacheService != null &&
                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                final File dataFile = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                                if (dataFile.exists()) {
                                    exists = true;
                                }
                            }
                            if (exists) {
                                activity.cacheService.setItemCached(uri, true);
                            } else {
                                activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                            }
                            dataChanged = true;
                        }
                    }
                }
            }
            return dataChanged;
        }

        /**
         * The Boolean is read before the cancel check, and a cancelled task never redraws.
         */
        @Override
        protected void onPostExecute(final Object result) {
            final boolean needResync = (Boolean)result;
            if (isCancelled()) {
                return;
            }
            if (needResync) {
                if (activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

}
