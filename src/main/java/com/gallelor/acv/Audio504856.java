/*
 * An Android screen that shows one playlist of audio tracks and drives playback through a bound
 * AudioService, with an AudioCacheService bound alongside for downloads and cached files. onStart
 * binds both services and registers local broadcast receivers, and onStop saves, unbinds and
 * unregisters them. Service state changes arrive as broadcasts and are mirrored onto a control bar
 * made of play/pause buttons, a seek bar, time labels and a title. The playlist is built from
 * resource arrays, or loaded and expanded by Audio504856_PlaylistManager, which hands results back
 * through a static field and a broadcast. Shuffle and repeat modes live in shared preferences and
 * are copied into both the local and the service playlist, and context menu actions cover
 * ringtones, sharing, track info and downloads.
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
import android.graphics.Color;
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
 * Control bar buttons are routed to onClick, row taps to onItemClick, and row long presses to
 * onCreateItemContextMenu, whose choices come back through onContextItemSelected.
 */
public class Audio504856
	extends AndromoActivity
	implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ItemLongClickListener
{
	private static boolean analyticsEnabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the current theme is the
	 * "material" one.
	 */
	private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

	/**
	 * -1 means the label resource has not been read yet; onCreate fills it once, and the share
	 * fallback text uses it to name the app.
	 */
	int appLabelRes = -1;

	/**
	 * The list this screen displays. When the service already holds the same playlist, this field
	 * is pointed at the service's instance, so the current index and player state are shared by
	 * both.
	 */
	private Playlist playlist;
	/**
	 * Track index requested by the launching intent's "AutoPlayTrack" extra, with -1 meaning none.
	 * It is consumed by onServiceConnected or refreshList, whichever finds the service and the
	 * playlist ready first.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * True when the track list must be loaded or expanded through the playlist manager rather than
	 * built in place. It is kept across recreation and controls saving in onStop and reloading in
	 * onRestart.
	 */
	private boolean playlistExpandable;

	/**
	 * When set, the first track is played once the service binds or the list refreshes. onCreate
	 * clears it, and each consumer clears it after use.
	 */
	private boolean autoPlayPending;

	private boolean retainedInstance;

	// Recycle view
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Reused by showToast, so a new message replaces the text of the one on screen instead of
	 * stacking a second toast.
	 */
	private Toast toast = null;
	private int toolbarColor;
	/**
	 * Tint for play, pause, prev and next, and the text colour for title and times;
	 * applyThemeColors replaces this default.
	 */
	private int normalColor = 0xDFFFFFFF;
	/**
	 * Tint for the shuffle and repeat indicators; applyThemeColors derives it from normalColor and
	 * the toolbar theme.
	 */
	private int accentColor = 0xDFFFFFFF;
	/**
	 * Gates the share entry in the row context menu and its handler; shareMenuVisible separately
	 * controls the toolbar share item.
	 */
	private boolean shareEnabled = true;

	private boolean shareMenuVisible = true;

	// Audio Service
	private AudioService audioService;
	/**
	 * True between onServiceConnected and onStop, or until the system reports a disconnect.
	 */
	private boolean serviceBound = false;
	/**
	 * Set before each bindService call so onStart and playTrack do not bind a second time while a
	 * connection is pending. It stays set until onStop clears it.
	 */
	private boolean serviceStarting = false;

	/*
	 * Binding this Client to the AudioService
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference back to the running service. Later code checks
			// audioService for null, which also covers a reference that yields nothing.
			audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
			serviceBound = true;

			// Controls are redrawn before the playlist handover, so the bar reflects whatever the
			// service already holds.
			updateControls();

			// If we were paused, then restart the time blinker
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.State.Paused) {
					startBlink();
				}
			}

			// If the player service is empty, copy our playlist to it;
			// if it has the same playlist, use the service's copy.
			if (playlist != null && audioService != null) {
				// There are three cases. An empty service adopts this list, the same list makes
				// this screen use the service's copy, and a different list is left playing
				// untouched.
				Playlist servicePlaylist = audioService.getPlaylist();

				// An empty service adopts this playlist without starting playback. auto-resume is
				// off and the start position is reset to 0.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					// From here on the adapter and this field share the service's object, so index
					// changes made by the service show in the list.
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoResume(false);

					PlaylistAdapter audioListAdapter = (PlaylistAdapter) recyclerView.getAdapter();

					if (audioListAdapter != null) {
						audioListAdapter.setPlaylist(servicePlaylist);
					}
				}

				// Is there a pending track index?
				if (pendingTrackIndex >= 0) {
					playTrack(pendingTrackIndex);
					pendingTrackIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Update the shuffle and repeat buttons
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared. The audioService reference stays until onDestroy, so code
			// that checks for null alone can still reach the old service object.
			serviceBound = false;
		}
	};

	/*
	 * Binding this Client to the AudioCacheService
	 */
	private AudioCacheService audioCacheService;
	/**
	 * True from connection until onStop or a disconnect. onStart binds only when it is false.
	 */
	private boolean cacheBound;
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
			cacheBound = true;
			// The cache service is pointed at the player's cache file, then asked to merge this
			// screen's own cache file, and only then is the list reconciled against it by
			// syncCache.
			audioCacheService.selectFile(AudioService.AUDIO_CACHE_FILENAME);
			audioCacheService.requestMerge("Audio504856_cache.dat");
			syncCache();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Nothing else in this file reads or writes cacheInfo.
			cacheInfo = null;
		}
	};

	// Broadcast Receivers
	private LocalBroadcastManager broadcastManager;
	/**
	 * Each receiver is non-null only while registered. onStart creates and registers it, and
	 * onStop unregisters it and sets it back to null.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	// Handler for main thread
	private final Handler handler = new Handler();

	// Broadcast receiver to update the UI when a broadcast is received
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Only update the UI if the broadcast came from the playlist
			// we are currently displaying.
			if (isPlayingThisPlaylist()) {
				if ("com.gallelor.acv.broadcast.STATE_CHANGED".equals(action)) {
					AudioService.State state;
					String stateName = intent.getStringExtra("com.gallelor.acv.extra.STATE");
					// The STATE extra must name a State constant; Enum.valueOf throws for a null
					// or unknown name.
					state = AudioService.State.valueOf(stateName);
					switch (state) {
					// A new track is being prepared. The title switches to it and the position
					// restarts at 0:00 with the blinker off.
					case Preparing:
						// Change title to current track
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						resetBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						resetBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						// Start paused time blinker
						startBlink();
						break;
					// onStop drops the cached seekBar, so it is looked up again before being
					// reset.
					case Stopped:
						// Reset the seekbar
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						// Update current time to 0
						setCurrentTime("0:00");

						updatePlayPauseButtons(false);
						resetBlink();

						// Clear the title unless it shows "no track"
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
					}

					// Refresh the list to update state of any item playing
					RecyclerView.Adapter listAdapter = recyclerView.getAdapter();

					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
					syncCache();
				} else if ("com.gallelor.acv.broadcast.POSITION_CHANGED".equals(action)) {
					// If there is a seekBar, update its progress and
					// the currentTimeView.
					if (seekBar != null) {
						int position;

						// The position uses the same units as the seek bar maximum, which
						// updateControls takes from getDuration. Missing extras count as 0.
						position = intent.getIntExtra("com.gallelor.acv.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				} else if ("com.gallelor.acv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// Update the now playing text on the screen.
					String text = intent.getStringExtra("com.gallelor.acv.extra.NOW_PLAYING_TEXT");

					// Empty text shows the "no track" string. Otherwise a stopped player blanks
					// the title, unless the title already reads "no track".
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else {
						// If the player is stopped, clear the text
						if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								text = "";
							}
						}
					}

					setTrackTitle(text);
				} else if ("com.gallelor.acv.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.gallelor.acv.broadcast.ERROR".equals(action)) {
					// An error message replaces the track title; a broadcast without a message
					// leaves the title as it was.
					String message = intent.getStringExtra("com.gallelor.acv.extra.ERROR_MESSAGE");

					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}

	/*
	 * Receiver for broadcasts from the AudioCacheService
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/*
	 * Broadcast receiver for ringtone set completion or error.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.gallelor.acv.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.gallelor.acv.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/*
	 * Broadcast receiver to update the UI when a broadcast is received about
	 * the status of loading or expanding the playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.gallelor.acv.Audio504856.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This is computed before the playlist field is replaced, because afterwards
				// isSameAs would compare against the newly loaded object. A service with no
				// playlist also counts as this screen's.
				boolean arePlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// The current modes are read first and stamped onto the loaded playlist, so
				// preferences win over whatever modes were stored with it.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// We loaded the playlist, so update the data set
				Playlist loadedPlaylist = Audio504856_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Sync up the loaded playlist with the player service
					syncServicePlaylist(playlist);

					refreshList();
					updateModeIndicators();
					savePlaylist();

					// syncServicePlaylist can return before handing anything over when the service
					// holds a different list. This step makes sure the service gets the new data
					// when the playlist was judged this screen's before loading.
					if (arePlaying) {
						// Since this playlist owns the player,
						// replace its data with the playlist data.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updateControls();

					// If we were paused, then restart the time blinker
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.State.Paused) {
							startBlink();
						}
					}
				}
			} else if ("com.gallelor.acv.Audio504856.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing was stored to load, so the list is rebuilt from the resource arrays
				// through an expansion, which also shows the refresh spinner.
				expandPlaylist();
			} else if ("com.gallelor.acv.Audio504856.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean arePlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// We expanded the playlist, so update the data set
				Playlist loadedPlaylist = Audio504856_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Sync up the expanded playlist with the player service
					syncServicePlaylist(playlist);

					refreshList();
					updateModeIndicators();

					if (arePlaying) {
						// Since this playlist owns the player,
						// replace its data with the playlist data.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshItem();
			} else if ("com.gallelor.acv.Audio504856.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.gallelor.acv.Audio504856.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra must name a PlaylistStatus constant. Only a failed expansion
				// needs a UI change here, which is ending the spinner.
				String name = intent.getStringExtra("com.gallelor.acv.PlaylistManager.extra.STATUS");
				if (name != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(name);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshItem();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	// Progress bar update
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position;

					position = audioService.getCurrentPosition();

					// A position of -1 means the player has none yet. The bar is set to -1 and the
					// label shows 0:00 while the next track loads.
					if (position != -1) {
						// update both the seekBar and current time
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						// get ready for next track
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	// Progress bar blinker
	private boolean blinkVisible = false;
	/**
	 * Each tick flips the current-time label between visible and invisible. startBlink runs it
	 * while paused, and resetBlink stops it and leaves the label showing.
	 */
	private BlinkHandler progressBlinker = new BlinkHandler(new Runnable() {
		@Override
		public final void run() {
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
	 * The blinker runs while playback is paused. resetBlink() ends it and leaves the label
	 * visible.
	 */
	private void startBlink() {
		if (progressBlinker != null) {
			progressBlinker.start();
		}
	}

	/**
	 * Exactly one of play and pause is shown. A playing flag counts only when this screen's
	 * playlist owns the player, so another screen's playback shows the play button here.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		playing = playing && isPlayingThisPlaylist();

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

	// ImageButtons for quickplay bar
	private ImageButton playButton;
	private ImageButton pauseButton;

	private CacheEventListener cacheInfo;
	private CacheSyncTask cacheTask;

	private String statusText;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;

	/**
	 * statusText keeps the last title even before the view exists. It is compared against the "no
	 * track" string elsewhere and saved across recreation.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * This acts only after currentTimeView has been looked up by setCurrentTime, since the label
	 * is what becomes visible again.
	 */
	private void resetBlink() {
		if (progressBlinker != null && currentTimeView != null) {
			progressBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private static String getEventName() {
		return "audio_event";
	}

	/*
	 * Public listeners Item click
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
		} else {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	// The item whose track info is being fetched.
	AudioItem pendingItem;

	/**
	 * Each menu item's id is the row position and its group id selects the action (6 info, 1
	 * ringtone, 2 notification, 3 alarm, 4 share). onContextItemSelected reads both back.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Fill the context menu based on what the user has clicked on
		if (playlist == null || !playlist.isValidIndex(position)) {
			// Invalid position; don't show any menu items
		} else {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Devices without telephony are offered no ringtone entry; hasTelephony treats a
			// missing TelephonyManager as having one.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Process the context menu click
		int itemIndex = item.getItemId();
		// Item id -1 carries no track index, so it goes to the base class.
		if (itemIndex != -1) {
			switch (item.getGroupId()) {
			// On Android M and later, changing system sounds needs the write-settings grant.
			// Without it, the request is remembered and retried from onActivityResult once the
			// settings screen returns.
			case 1: // ringtone
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						startRingtoneSet(1, itemIndex);
					} else {
						requestWriteSettings(1, itemIndex);
					}
				}
				break;
			case 3: // alarm sound
				if (alarmEnabled) {
					if (canWriteSettings()) {
						startRingtoneSet(3, itemIndex);
					} else {
						requestWriteSettings(3, itemIndex);
					}
				}
				break;
			case 2: // notification sound
				if (notificationEnabled) {
					if (canWriteSettings()) {
						startRingtoneSet(2, itemIndex);
					} else {
						requestWriteSettings(2, itemIndex);
					}
				}
				break;
			case 4: // share
				if (shareEnabled) {
					Intent shareIntent = null;

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);

						if (audioItem != null) {
							// The share text comes from buildNowPlayingText, and the app-name
							// fallback is used only if that result is empty.
							String nowPlayingText = buildNowPlayingText(audioItem);

							if (nowPlayingText.length() == 0) {
								nowPlayingText = getString(R.string.listening_to, AppLabel.getAppName(this, appLabelRes));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						} else {
							Toast.makeText(Audio504856.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Audio504856.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case 6: // track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						// Showing dialog 3 triggers onPrepareDialog, which starts the metadata
						// fetch for pendingItem.
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				break;
			case 14: // fall through
			case 15: // play now
				playTrack(itemIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			// A play intent for AudioService is wrapped in a PendingIntent and handed to the cache
			// service, which can fire it after the download finishes. Live sources and items that
			// cannot be downloaded are skipped.
			case 11: // download and play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);

					if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
						// Create a pending intent to play it after download
						int autoPlayRequestId = IdGenerator.nextId();
						final Playlist p = playlist;
						final String t = audioItem.title;

						Intent downloadIntent = new Intent("com.gallelor.acv.audio.action.PLAY", null, Audio504856.this, AudioService.class);
						downloadIntent.putExtra("com.gallelor.acv.extra.TRACK_INDEX", itemIndex);
						downloadIntent.putExtra("com.gallelor.acv.extra.PLAYER_TYPE", 0);
						if (p != null) {
							downloadIntent.putExtra("com.gallelor.acv.extra.PLAYLIST_ID", p.id);
						}
						downloadIntent.putExtra("com.gallelor.acv.extra.PLAYLIST_MANAGER_PREFIX", Audio504856_PlaylistManager.getActionPrefix());
						if (t != null && !t.isEmpty()) {
							downloadIntent.putExtra("com.gallelor.acv.extra.TITLE", t);
						}
						Intent loadIntent;
						loadIntent = Audio504856_PlaylistManager.buildLoadIntent(Audio504856.this, "Audio504856_playlist.json");
						// A pending reload of the saved playlist file travels with the play
						// intent, so the service can restore this list when it fires later.
						downloadIntent.putExtra("com.gallelor.acv.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio504856.this, IdGenerator.nextId(), loadIntent, 0));
						PendingIntent autoPlayIntent = PendingIntent.getService(Audio504856.this, autoPlayRequestId, downloadIntent, 0);

						if (autoPlayIntent != null) {
							// Start the download and make it play if it succeeds
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
							} else {
								Intent dlIntent = new Intent("com.gallelor.acv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								dlIntent.putExtra("com.gallelor.acv.extra.FROM_URI", audioItem.uri);
								dlIntent.putExtra("com.gallelor.acv.extra.AUTOPLAY", true);
								dlIntent.putExtra("com.gallelor.acv.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(dlIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(Audio504856.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case 12: // download to cache
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);

					if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.enqueueDownload(audioItem.uri);
						} else {
							Intent dlIntent = new Intent("com.gallelor.acv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							dlIntent.putExtra("com.gallelor.acv.extra.FROM_URI", audioItem.uri);
							dlIntent.putExtra("com.gallelor.acv.extra.AUTOPLAY", false);
							startService(dlIntent);
						}
					}
				}
				break;
			case 13: // stop download
				// Cancelling needs the bound cache service; without it the choice does nothing.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);

					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 19: // delete download
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);

					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCached(audioItem.uri);
						} else {
							Intent deleteIntent = new Intent("com.gallelor.acv.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.gallelor.acv.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			// This resets the saved playback position of the item to 0. If the item is the one
			// currently loaded in the player, playback is also sought back to the start.
			case 18: // clear download
				if (playlist != null && audioService != null) {
					boolean refreshView = false;
					// If this playlist owns the player, playback is rewound before the item's
					// cached position is reset to 0.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemPosition(playlist.uriAt(itemIndex), 0);
						}
						refreshView = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemPosition(playlist.uriAt(itemIndex), 0);
						refreshView = true;
					}
					if (refreshView) {
						RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 16: // pause
				if (audioService != null && playlist != null) {
					// Pause and stop apply only to the row that is the current track of the
					// playing list; choosing them on other rows does nothing.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio504856.this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
			case 17: // stop
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio504856.this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			// Every recognised group is reported as handled, even when a guard inside it skipped
			// the action.
			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio504856_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// A parent screen is reachable only under the theme named "material".
		return themeHelper.hasTheme(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// Activity lifecycle
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Initialize toolbar
		setToolbarTitle(R.string.Audio504856_activity_title);

		// Fill in music control toolbar buttons
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);

			View toolbarView = viewStub.inflate();
			if (toolbarView == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// Set up main button listeners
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

		// Set up button listeners for shuffle and repeat indicators
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Recycle view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means the app label resource has not been read yet.
		if (appLabelRes == -1) {
			appLabelRes = AppLabel.getLabelRes(this);
		}

		// True if track info was showing or being fetched before
		boolean trackInfoPending;

		// After a rotation or process restore, the track info fields, status title, spinner flags
		// and the expandable flag come back from the bundle. Missing keys give null, false or 0.
		if (savedInstanceState != null) {
			// Restore the track info saved in the bundle
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Now playing text
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// Are we waiting for expansion?
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		// Get intent for auto play
		Intent intent = getIntent();

		// Only a fresh launch reads the auto-play request. A recreated screen must not restart the
		// track the user launched it with.
		if (intent != null && savedInstanceState == null) {
			// -1 means no track was requested. A valid index is played once the service binds or
			// the list refreshes, on a fresh launch only.
			pendingTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
		}
		autoPlayPending = false;

		// Now get playlist: expanding, expandable, or fixed
		if (Audio504856_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio504856_track_types, R.array.Audio504856_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio504856_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio504856_track_types, R.array.Audio504856_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				long maxAge;

				// 1000 * 60 * 60 * 24 = 86,400,000 ms, one day. This is the same age onRestart
				// passes, while 0 is used when track info was open.
				if (showingTrackInfo || trackInfoPending) {
					maxAge = 0;
				} else {
					maxAge = 1000 * 60 * 60 * 24;
				}
				loadPlaylist(maxAge);
			} else {
				// A fixed list is built synchronously from the four resource arrays, with the
				// current modes and the class name as its id, and shown at once without the
				// manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio504856/playlist_3";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio504856_track_files, R.array.Audio504856_track_titles,
						R.array.Audio504856_track_descriptions, R.array.Audio504856_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.id = getClass().getName();

				playlist = resourceExpander.build();
				refreshList();
			}
		}

		// Use volume control on media stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// White stands for "no swatch colour", so the tints start from the toolbar theme until
		// onToolbarSwatchReady supplies a real colour.
		applyThemeColors(Color.WHITE);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();

		// The first fully visible row is stored so refreshList can scroll back to it after
		// reloads.
		saveListPosition();
		retainedInstance = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return, an expanded-but-unsaved result is expanded again and the method returns. A
		// SAVED status reloads the file with a one-day (86,400,000 ms) age limit.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio504856_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// it.
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view only while track info is showing;
		// otherwise the last stored offset is not written.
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
	public void onDestroy() {
		// A running metadata fetch is cancelled so its callback does not open dialogs on a
		// destroyed screen.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code used by requestWriteSettings. If the grant now exists, the
		// remembered action and track resume; otherwise they are dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingRequestTrack != -1) {
					startRingtoneSet(pendingRequestType, pendingRequestTrack);
				}
			} else {
				pendingRequestType = -1;
				pendingRequestTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
		// A white primary means the swatch gave no colour, so the control bar keeps its background
		// and only the tints are refreshed.
		if (primaryColor != Color.WHITE) {
			toolbarColor = primaryColor;
			LinearLayout toolbarLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (toolbarLayout != null) {
				toolbarLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(secondaryColor);
	}

	/**
	 * The test is whether the service's playlist counts as this one. It holds even while the
	 * service is stopped, if it still has this list.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null &&
				playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean cachedFileExists(String path) {
		// The cache service maps a cache file name to a full path. A null or empty name, or no
		// bound service, counts as missing.
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getFilePath(path)).exists();
	}

	/**
	 * Save the current data for this playlist.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.gallelor.acv.Audio504856.PlaylistManager.action.SAVE",
				null,
				this,
				Audio504856_PlaylistManager.class);
		// The manager receives the playlist through its static field, not the intent, so that
		// field is set before the service is started.
		intent.putExtra("com.gallelor.acv.PlaylistManager.extra.FILENAME", "Audio504856_playlist.json");

		// Put the current playlist in a static reference for
		// the playlist manager
		Audio504856_PlaylistManager.setCurrentPlaylist(playlist);

		// Save the playlist
		startService(intent);
	}

	/**
	 * Makes the player service's playlist match the given playlist,
	 * keeping the current track in sync with what the service plays.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index;

					index = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if it still points at the item being
					// played. Otherwise that item is searched in the new list, by item first and
					// then by uri. For example, if index 4 no longer holds the playing item and
					// the search finds it at 2, the new list's current index becomes 2.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index that was not found (-1) or is out of range leaves the new list's
					// current index as built.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				newPlaylist.playerState = audioService.getState();
			}

			// Replace the audio service playlist with ours
			audioService.setPlaylist(newPlaylist);
			// Every handover of a playlist to the service resets startPosition to 0.
			audioService.startPosition = 0;
		}
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode = null;
		if (prefs != null) {
			// A missing preference reads as SEQUENTIAL, and an unknown stored name makes
			// Enum.valueOf throw.
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return mode;
	}

	/**
	 * The stored preference wins. The playlist, then the service, then SEQUENTIAL are fallbacks
	 * used only when there are no preferences.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadShuffleMode();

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

	private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String message) {
		// Update the playlist to the new shuffle mode
		if (playlist != null) {
			playlist.shuffleMode = newShuffleMode;
			// Switching to SHUFFLE reorders the local list at once; switching back to SEQUENTIAL
			// does not call any reordering here.
			if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// Update the shuffle mode in the current service's playlist
		Playlist servicePlaylist = null;

		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = newShuffleMode;
			// The service list is shuffled only when its order differs from the local one. When
			// both are the same object, it was already shuffled just above, and a second shuffle
			// is avoided.
			if (servicePlaylist.shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
					(playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}

		RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
		if (listAdapter != null) {
			listAdapter.notifyDataSetChanged();
		}

		// Update indicator
		updateShuffleIndicator(newShuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newShuffleMode.name());
				// commit() writes synchronously, so the new mode is stored before the toast shows.
				editor.commit();
			}
		}

		// Show toast
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode = null;
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return mode;
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadRepeatMode();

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

	private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String message) {
		// The service is told through its setter, while the local playlist's field is written
		// directly. Both are updated so a later handover carries the same mode.
		if (audioService != null) {
			audioService.setRepeatMode(newRepeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newRepeatMode;
		}

		// Update the indicator
		updateRepeatIndicator(newRepeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", newRepeatMode.name());
				editor.commit();
			}
		}

		// Show toast
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private SharedPreferences getPrefs() {
		// The file name is fixed rather than per class, so these mode settings are shared by every
		// screen that uses the same name. The list position uses getPreferences, which is private
		// to this activity class.
		return getSharedPreferences("com.gallelor.acv.AudioActivity", Context.MODE_PRIVATE);
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

			// With no fully visible row, for example an empty list, position 0 is saved.
			if (listPosition == RecyclerView.NO_POSITION) {
				listPosition = 0;
			}

			// Persist the list position
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEdit = prefs.edit();
				if (prefsEdit != null) {
					prefsEdit.putInt("listIndex", listPosition);
					if (playlist != null) {
						// Also save current playlist state
						prefsEdit.putString("playerState", playlist.playerState.name());
						prefsEdit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEdit.commit();
				}
			}
		}
	}

	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent(
				"com.gallelor.acv.Audio504856.PlaylistManager.action.LOAD",
				null,
				this,
				Audio504856_PlaylistManager.class);

		intent.putExtra("com.gallelor.acv.PlaylistManager.extra.FILENAME", "Audio504856_playlist.json");
		// The manager decides from this age whether its saved file is fresh enough, and answers
		// with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		intent.putExtra("com.gallelor.acv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(intent);
	}

	private void restoreListPosition() {
		int listPosition = 0;

		// Restore the list position
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			listPosition = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				// This scrolls to the saved row, or to row 0 if none was saved.
				layoutManager.scrollToPosition(listPosition);
			}
		}
	}

	private void expandPlaylist() {
		Intent expandIntent = new Intent(
				"com.gallelor.acv.Audio504856.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio504856_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio504856/playlist_3";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();

		// The manager starts from a bare expander-built list, published through its static field,
		// and fills it from the resource arrays named in the extras.
		Audio504856_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.gallelor.acv.PlaylistManager.extra.FILES_RES_ID", R.array.Audio504856_track_files);
		expandIntent.putExtra("com.gallelor.acv.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio504856_track_titles);
		expandIntent.putExtra("com.gallelor.acv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio504856_track_descriptions);
		expandIntent.putExtra("com.gallelor.acv.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio504856_track_types);
		expandIntent.putExtra("com.gallelor.acv.PlaylistManager.extra.FILENAME", "Audio504856_playlist.json");
		expandIntent.putExtra("com.gallelor.acv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast calls
		// hideRefreshItem.
		showRefreshItem();
	}

	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		// Create or assign the adapter to the RecyclerView
		if (recyclerView.getAdapter() == null) {
			// The adapter is created once and then only given new playlists, so the RecyclerView
			// keeps its scroll state between refreshes.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio504856));
		} else {
			PlaylistAdapter audioListAdapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (audioListAdapter != null) {
				audioListAdapter.setPlaylist(playlist);
			}
		}

		// Restore the list position
		restoreListPosition();

		// Without a bound service, pending auto-play waits for onServiceConnected. With one, it
		// starts only if the player is stopped, or paused on a different list, so active playback
		// is not interrupted.
		if (playlist != null && audioService != null) {
			if (pendingTrackIndex >= 0) {
				// Play the pending track if the player is active, or paused
				// on a different playlist.
				boolean sameP = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !sameP)) {
					playTrack(pendingTrackIndex);
				}
				// The request is dropped even when playback was not started, so a reload does not
				// trigger it later.
				pendingTrackIndex = -1;
			} else {
				if (!autoPlayPending) {
					// Without a pending auto-play there is nothing to do; autoPlayPending is
					// already false.
					return;
				}
				boolean sameP = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !sameP)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter audioListAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item comes from the adapter, so nothing plays before the adapter exists or when the
		// index is outside it. The local current index is moved regardless.
		AudioItem item = audioListAdapter != null ? (AudioItem) audioListAdapter.getItem(trackIndex) : null;

		if (item != null && audioService != null) {

			// Put the current playlist in the Audio Service
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);

			// Now call Service to start playing this track
			Intent playQueuedIntent = new Intent(audioService.getPlayAction(), null, Audio504856.this, audioService.getClass());
			playQueuedIntent.putExtra("com.gallelor.acv.extra.TRACK_INDEX", trackIndex);
			startService(playQueuedIntent);
			// Dropping the cached title view makes the next setTrackTitle look it up again.
			titleView = null;
			// Starting the service delivers the play command, and binding here lets
			// onServiceConnected refresh the bar once connected.
			if (!serviceBound) {
				serviceStarting = true;
				bindService(playQueuedIntent, audioConnection, BIND_AUTO_CREATE);
			} else {
				updateControls();
			}
		}
	}

	private boolean isNewHtml(String uri) {
		// A live stream's status page is fetched again only if its uri differs from the last one
		// that was refused or could not be parsed.
		return uri != null && !uri.equals(lastBadHtml);
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();

			if (id == R.id.play) {
				// Play hands this screen's list to the service and resumes at the list's current
				// index, or at index 0 without a list.
				if (audioService != null) {
					// Identify the playlist
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					Intent playQueuedIntent = new Intent(audioService.getPlayAction(), null, Audio504856.this, audioService.getClass());
					playQueuedIntent.putExtra("com.gallelor.acv.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					playQueuedIntent.putExtra("com.gallelor.acv.extra.PLAYER_TYPE", 0);
					startService(playQueuedIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio504856.this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio504856.this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				// If this list is not the one playing, prev and next only move the list's own
				// current index and redraw the rows; no playback starts.
				if (isPlayingThisPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Audio504856.this, audioService.getClass());
					startService(prevIntent);
				} else {
					if (playlist != null) {
						playlist.previous();

						RecyclerView.Adapter audioListAdapter = recyclerView.getAdapter();

						if (audioListAdapter != null) {
							audioListAdapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio504856.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio504856.this, audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.Reason.MANUAL);

						RecyclerView.Adapter audioListAdapter = recyclerView.getAdapter();

						if (audioListAdapter != null) {
							audioListAdapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio504856.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode newMode;
				String message;

				// Shuffle toggles between two states; any mode other than SEQUENTIAL switches to
				// SEQUENTIAL.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					newMode = Playlist.ShuffleMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
				} else {
					newMode = Playlist.ShuffleMode.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
				}

				setShuffleMode(newMode, message);
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode newMode;
				String message;

				// Repeat cycles OFF to ONE_TRACK, to ALL_TRACKS, and back to OFF, with a toast
				// naming the new mode.
				switch (getRepeatMode()) {
				case ONE_TRACK:
					newMode = Playlist.RepeatMode.ALL_TRACKS;
					message = getString(R.string.repeating_all_songs);
					break;
				case ALL_TRACKS:
					newMode = Playlist.RepeatMode.OFF;
					message = getString(R.string.repeat_is_off);
					break;
				case OFF:
					newMode = Playlist.RepeatMode.ONE_TRACK;
					message = getString(R.string.repeating_current_song);
					break;
				default:
					return;
				}
				setRepeatMode(newMode, message);
			}
		}
	}

	/**
	 * Shuffle and repeat mode
	 */

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator != null) {
			int indicatorColor = normalColor;

			// SHUFFLE keeps the current drawable and normalColor. Every other mode sets the
			// shuffle drawable and the accent tint.
			switch (shuffleMode) {
			case SHUFFLE:
				break;
			case SEQUENTIAL:
				// Change to shuffle off image
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicatorColor = accentColor;
				break;
			default:
				// Change to shuffle off image
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicatorColor = accentColor;
				break;
			}
			shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatIndicator != null) {
			int indicatorColor = normalColor;

			// Each mode picks the repeat or repeat-one drawable. The tint applied after the switch
			// is normalColor for ONE_TRACK and ALL_TRACKS, and accentColor for OFF and anything
			// else.
			switch (repeatMode) {
			case ONE_TRACK:
				// Change to repeat one image
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				break;
			case ALL_TRACKS:
				// Change to repeat image
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				int color = ThemeUtils.getThemeColor(this, R.attr.colorPrimary);
				repeatIndicator.setColorFilter(color);
				break;
			case OFF:
				// Change to repeat image
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicatorColor = accentColor;
				break;
			default:
				// Change to repeat image
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicatorColor = accentColor;
				break;
			}
			repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pending actions
	 */

	private MenuItem refreshItem;
	/**
	 * Records that the spinner was requested before the menu existed, so onCreateOptionsMenu can
	 * start it once the item appears.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True when the playlist can be expanded; only then does the menu keep the refresh item.
	 */
	private boolean needRefresh;

	private void showRefreshItem() {
		// Start the refresh animation when the menu item becomes available
		startProgressWhenReady = (refreshItem == null);

		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	private void hideRefreshItem() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	private void updateControls() {
		// Update seekbar if it's not null
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// When this list is not the one playing, the bar is disabled and the times read 0:00.
			// The title shows "no track" and the rows are redrawn to drop any highlight.
			if (audioService == null || !isPlayingThisPlaylist()) {
				// Blank out the seekBar, title text, current time and total time
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetBlink();

				// Update the highlighted track
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				// Set up the seekBar, title text, current time and total time
				seekBar.setEnabled(true);
				// Duration and position are asked for only once the player is prepared; before
				// that the bar is left at 0.
				if (audioService.isPrepared()) {
					int position;

					// Init seek bar
					seekBar.setMax(audioService.getDuration());

					// Only if title has never been set
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					String timeText;

					position = audioService.getCurrentPosition();
					// -1 from getCurrentPosition or getDuration is shown as "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						timeText = TimeFormatter.format(position);
					} else {
						position = 0;
						seekBar.setProgress(position);
						timeText = "0:00";
					}
					setCurrentTime(timeText);

					int duration = audioService.getDuration();
					if (duration != -1) {
						timeText = TimeFormatter.format(duration);
					} else {
						timeText = "0:00";
					}
					setTotalTime(timeText);

					// This restarts the one-second progress loop, which ends by itself once
					// playback stops.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Init seek bar listener
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only drags by the user seek. The service is told only when this list is
						// the one playing, but the time label follows the thumb either way.
						if (fromUser) {
							if (audioService != null) {
								// Only seek if this playlist is playing
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				// Update the play/pause buttons
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Intent intent;

		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(Audio504856.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.share:
			String nowPlayingText = "";
			intent = null;
			// A prepared player supplies the now-playing text wrapped in "listening to", plus the
			// stream uri for URL items. Without one, the list's current item is described through
			// buildNowPlayingText.
			if (audioService != null && audioService.isPrepared()) {
				String nowPlaying = audioService.getNowPlayingText();

				if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
					nowPlayingText = nowPlaying;
					nowPlayingText = getString(R.string.listening_to, nowPlayingText);
				}
				AudioItem audioItem = audioService.getCurrentItem();

				if (audioItem != null && audioItem.isUrl()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem audioItem = playlist.getCurrentItem();

				nowPlayingText = buildNowPlayingText(audioItem);
			}

			// With nothing to describe, the text names the app through the listening_to format.
			if (nowPlayingText.length() == 0) {
				nowPlayingText = getString(R.string.listening_to, AppLabel.getAppName(this, appLabelRes));
			}
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
			startActivity(intent);
			handled = true;
			break;

		// The shuffle and repeat choices leave handled false where no playlist exists, so the base
		// class also sees the item.
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.repeat_mode_single:
			handled = false;
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			handled = false;
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_off:
			handled = false;
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.stop:
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, Audio504856.this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;

		case R.id.refresh:
			// save list position
			saveListPosition();

			// refresh the list
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * The title is followed by the artist, album and year that are non-empty, in brackets, and the
	 * uri for URL items. For example, title "Song", artist "A", no album and year "1999" give
	 * "Song (A, 1999)", which is then passed through listening_to. Without a title, the uri alone
	 * is used.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String text = "";

		if (audioItem != null) {
			if (audioItem.title != null && audioItem.title.length() > 0) {
				text = audioItem.title;
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					text += " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum) {
							text += ", " + album;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasAlbum) {
						text += album;
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasYear) {
						text += year;
					}
					text += ")";
				}
				if (audioItem.isUrl()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += audioItem.uri;
				}
			} else if (audioItem.uri != null && audioItem.uri.length() > 0) {
				text = audioItem.uri;
			}
		}
		return getString(R.string.listening_to, text);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu from xml.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Remove share if it should not show
		if (shareMenuVisible) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);

			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Remove the refresh item unless it is needed
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshItem();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check the current shuffle mode
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
			if (shuffleMenu != null) {
				// The shuffle submenu checks "off" for SEQUENTIAL and "on" for any other mode.
				MenuItem itemChecked = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (itemChecked != null) {
					itemChecked.setChecked(true);
				}
			}
		}

		// Check the current repeat mode
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatMenu = repeatMenuItem.getSubMenu();
			if (repeatMenu != null) {
				// The repeat submenu defaults to "off", which also covers OFF.
				int id = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				case OFF:
				default:
					break;
				}
				MenuItem itemChecked = repeatMenu.findItem(id);

				if (itemChecked != null) {
					itemChecked.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The player type is read from the podcast preferences on each start, but the intents
		// below pass type 0.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;

			Intent startServiceIntent = new Intent("com.gallelor.acv.audio.action.START", null, Audio504856.this, AudioService.class);
			startServiceIntent.putExtra("com.gallelor.acv.extra.PLAYER_TYPE", 0);
			bindService(startServiceIntent, audioConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Start listening for audio service broadcasts
		if (audioReceiver == null) {
			// These five actions are the ones AudioServiceReceiver tells apart; the default
			// category matches the broadcasts the service sends.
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

		// Start listening for set ringtone broadcasts
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.gallelor.acv.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.gallelor.acv.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Start listening for playlist manager broadcasts
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.gallelor.acv.Audio504856.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.gallelor.acv.Audio504856.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.gallelor.acv.Audio504856.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.gallelor.acv.Audio504856.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.gallelor.acv.Audio504856.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// This draws an idle bar until onServiceConnected supplies the real player state.
		updateControls();
	}

	/**
	 * These fields are filled by the metadata callbacks and read by onPrepareDialog for dialog 2.
	 * They are saved in the bundle so the dialog can be redrawn after recreation.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	/**
	 * Written from MetadataTask's error callback and read by isNewHtml; volatile keeps reads
	 * across threads current.
	 */
	volatile String lastBadHtml;

	/**
	 * The running metadata fetch; cancelling the progress dialog or destroying the screen cancels
	 * it.
	 */
	TrackInfoTask pendingTask;
	int trackInfoScrollY;

	@Override
	public void onStop() {
		super.onStop();

		// The playlist is saved unless the manager is already saving or expanding, since an
		// expansion saves its own result.
		if (playlistExpandable && !Audio504856_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			// A reconciliation still running is cancelled so it stops reading this screen's fields
			// once the services are unbound.
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding resets serviceStarting so the next onStart binds again. A bind still pending,
		// or one whose service disconnected, is undone too.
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
		resetBlink();
		// The cached views are dropped so the next lookups find them again after the screen
		// restarts.
		titleView = null;
		seekBar = null;

		hideRefreshItem();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	private void applyThemeColors(int swatchSecondaryColor) {
		// Without a swatch color, use the toolbar theme's primary color
		if (swatchSecondaryColor == Color.WHITE) {
			int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);

			if (toolbarTheme != 0) {
				normalColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			normalColor = swatchSecondaryColor;
		}
		// accentColor starts equal to normalColor and becomes the toolbar theme's secondary colour
		// when a toolbar theme is set.
		accentColor = normalColor;

		int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);

		if (toolbarTheme != 0) {
			accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), normalColor);
		}

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(normalColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(normalColor);
		}

		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(normalColor);
		}
	}

	@Override
	protected Dialog onCreateDialog(int whichDialog) {
		Dialog dialog = null;

		switch (whichDialog) {
		// Dialog 2 shows the fields in the trackInfo* fields. Both OK and cancel end
		// showingTrackInfo, so a recreated screen does not reopen it.
		case 2: // track info
			LayoutInflater inflater;

			inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(Audio504856.this)
				.setTitle(R.string.audio_context_menu_track_info)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int whichButton) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
			// Kept so updateTrackInfoViews can refill the dialog later without showing it again.
			trackInfoDialog = dialog;
			break;

		case 3: // getting track info
			dialog = new ProgressDialog(Audio504856.this);
			ProgressDialog progressDialog = ((ProgressDialog) dialog);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog stops the fetch and forgets the item, and it removes
			// the dialog so the next showDialog(3) creates a fresh one.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			break;

		default:
			dialog = super.onCreateDialog(whichDialog);
		}
		return dialog;
	}

	/**
	 * Preparing dialog 3 is what starts the metadata fetch. Each time it is shown, the fetch runs
	 * again for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int whichDialog, Dialog dialog) {
		super.onPrepareDialog(whichDialog, dialog);

		// Dialog 2 is filled only while track info is showing. Each of artist, album, year, status
		// and description is hidden with its heading and line when empty.
		if (whichDialog == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				// Hide blank info
				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}
				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}
				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}
				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionView = trackInfoView.findViewById(R.id.description_line);
				TextView itemHtmlView = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.VISIBLE);
					}
					if (itemHtmlView != null) {
						itemHtmlView.setText(trackInfoDescription);
						itemHtmlView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the new text has been laid
							// out; the saved offset comes from the bundle or is 0 for fresh info.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}

							});
						}
					}
				} else {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
					if (itemHtmlView != null) {
						itemHtmlView.setVisibility(View.GONE);
					}
				}
			}
		} else if (whichDialog == 3) {
			final AudioItem audioItem = pendingItem;

			// With no item to describe, the dialog stays up and a toast is posted.
			if (audioItem == null) {
				// Nothing to get track info for
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							Toast.makeText(Audio504856.this, R.string.could_not_get_track_info, Toast.LENGTH_LONG).show();
						}
					});
				}
			} else {
				// Live sources get a status page fetch through MetadataTask unless that uri failed
				// before, in which case an empty Track is shown at once.
				if (audioItem.source.isLive()) {
					if (isNewHtml(audioItem.uri)) {
						pendingItem = audioItem;
						MetadataTask.TrackCallback trackMetadataListener = new MetadataTask.TrackCallback() {

							@Override
							public void onTrackLoaded(Track result) {
								showTrackInfo(audioItem, result);
							}
							@Override
							public void onError(String url, int error) {
								// A refused or unreadable status page isn't asked for again.
								if (error == MetadataTask.ERROR_REFUSED || error == MetadataTask.ERROR_UNPARSEABLE) {
									lastBadHtml = url;
								}
							}
							@Override
							public void onTaskCancelled() {
								removeDialog(3);
							}
						};
						MetadataTask metadataTask = new MetadataTask(trackMetadataListener);
						pendingTask = metadataTask;
						metadataTask.execute(new String[]{audioItem.uri});
					} else {
						showTrackInfo(audioItem, Track.empty());
					}
				} else {
					pendingItem = audioItem;
					// For local items, any title from the file's metadata wins and the playlist
					// title is the fallback. Artist, album and year come only from metadata, and
					// the description comes from the playlist item.
					TrackInfoCallback localMetadataListener = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(TrackInfo metadata) {
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);

							String title = "";
							String artist = "";
							String album = "";
							String year = "";

							if (metadata != null) {
								title = metadata.title;
								artist = metadata.artist;
								album = metadata.album;
								year = metadata.year;
							}
							if (title == null || title.length() == 0) {
								title = audioItem.title;
							}
							trackInfoTitle = title;
							trackInfoArtist = artist;
							trackInfoAlbum = album;
							trackInfoYear = year;
							trackInfoShoutcast = "";
							trackInfoDescription = audioItem.description;

							// Show it
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
						}
						@Override
						public void onTaskCancelled() {
							removeDialog(3);
						}
					};
					// An asset's path is prefixed with the playlist folder when one is set. For
					// example, folder "music" and uri "a.mp3" open "music/a.mp3". An open failure
					// drops the fetch and shows a toast.
					if (audioItem.isAsset()) {
						AssetMetadataTask audioTask = new AssetMetadataTask(localMetadataListener);
						pendingTask = audioTask;
						try {
							String fname = audioItem.uri;
							String basePath = playlist.folder;

							if (basePath != null && !"".equals(basePath)) {
								fname = basePath + "/" + fname;
							}
							audioTask.execute(getAssets().openFd(fname));
						} catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
										Toast.makeText(Audio504856.this, R.string.could_not_get_track_info, Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					} else {
						LocalMetadataTask localTask = new LocalMetadataTask(localMetadataListener);
						pendingTask = localTask;
						localTask.execute(new String[]{audioItem.uri});
					}
				}
			}
		}
	}

	/**
	 * The task state is cleared at once, and the dialog work is posted to the handler. For a
	 * station titled "Station" with song "Tune", the title becomes "Station", two line separators,
	 * then "Tune".
	 */
	void showTrackInfo(final AudioItem item, final Track metadata) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);

					// A null or empty Track shows just the item title with no status block.
					if (metadata == null || metadata == Track.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String delim = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + delim + delim + metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// The status block lists online or offline (status not 0 means online),
						// listeners, peak, maximum and bitrate, one per line.
						trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + delim +
											 getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + delim +
											 getString(R.string.metadata_peak_listeners, metadata.peakListeners) + delim +
											 getString(R.string.metadata_max_listeners, metadata.maxListeners) + delim +
											 getString(R.string.metadata_bitrate, metadata.bitrate);
					}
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
		pendingItem = null;
		trackInfoTitle = "";
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoShoutcast = "";
		trackInfoDescription = "";
	}

	/**
	 * Pushes the track-info fields into dialog 2's view, as onPrepareDialog does before the
	 * dialog shows. Nothing happens before the dialog exists.
	 */
	void updateTrackInfoViews() {
		if (trackInfoView != null) {
			onPrepareDialog(2, trackInfoDialog);
		}
	}

	/**
	 * Dialog 2 opens scrolled to the top.
	 */
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	/**
	 * Brings the cache records of this list in line with its files and the playback state. The
	 * task redraws the list when a record changed.
	 */
	private void syncCache() {
		// Each call starts a new task and replaces the field, so onStop cancels only the latest
		// one.
		cacheTask = new CacheSyncTask();
		cacheTask.activity = this;
		cacheTask.execute();
	}

	/**
	 * Runs on a background thread and reads the activity's fields directly. It returns whether any
	 * cache record changed, so onPostExecute knows whether to redraw the rows.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio504856 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean modified = false;

			// Nothing is reconciled without a playlist and a bound cache service; the result is
			// then false.
			if (playlist != null && activity.audioCacheService != null) {
				boolean onWifi = ConnectionChecker.isOnWifi();
				boolean onNetwork = ConnectionChecker.isConnected();

				if (activity.audioService != null) {
					boolean playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem playerItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int n = activity.playlist.size();
					modified = false;

					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);

						if (item == null) {
							continue;
						}

						String itemUri = item.uri;
						boolean isPlayerItem = item.matches(playerItem);

						if (activity.audioCacheService.hasItem(itemUri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);

							if (cacheItem.downloaded) {
								// Unpin if the cached file is gone
								if (!(onWifi && activity.cachedFileExists(cacheItem.fileName))) {
									activity.audioCacheService.setItemCached(itemUri, false);
									modified = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (onWifi && activity.cachedFileExists(cacheItem.fileName)) {
									activity.audioCacheService.setItemCached(itemUri, true);
								} else {
									activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
								}
								modified = true;
							}

							CacheItem.CacheState state = cacheItem.state;

							// Queued downloads are requeued when a network is available. Rows
							// showing playing or streaming that are not the player's current item
							// are set to STOPPED.
							if (onNetwork && state == CacheItem.CacheState.QUEUED) {
								// Restart a queued download
								if (item.isDownloadable() && !item.source.isLive()) {
									activity.audioCacheService.enqueueDownload(item.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playing || !isPlayerItem)) {
								activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.STOPPED);
								modified = true;
							}
						}

						// Mark the item the player is on with the player's state
						if (playing && isPlayerItem) {
							CacheItem.CacheState playState;

							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									playState = CacheItem.CacheState.STREAMING;
								} else {
									playState = CacheItem.CacheState.PLAYING;
								}
							} else {
								if (!activity.audioService.isPaused()) {
									continue;
								}
								playState = CacheItem.CacheState.PAUSED;
							}
							activity.audioCacheService.setItemState(itemUri, playState);
							modified = true;
						}
					}
				} else {
					int n = activity.playlist.size();
					modified = false;

					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);

						if (item == null) {
							continue;
						}

						String itemUri = item.uri;

						if (!activity.audioCacheService.hasItem(itemUri)) {
							continue;
						}

						CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);

						if (cacheItem.downloaded) {
							if (onWifi && activity.cachedFileExists(cacheItem.fileName)) {
								continue;
							}
							activity.audioCacheService.setItemCached(itemUri, false);
						} else {
							if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
								continue;
							}
							if (onWifi && activity.cachedFileExists(cacheItem.fileName)) {
								activity.audioCacheService.setItemCached(itemUri, true);
							} else {
								activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
							}
						}
						modified = true;
					}
				}
			}
			return modified;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean modified = (Boolean) result;
			// The rows are redrawn only when a record changed and the task was not cancelled.
			if (!isCancelled() && modified && activity.recyclerView != null) {
				RecyclerView.Adapter listAdapter = activity.recyclerView.getAdapter();

				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private View trackInfoView;
	private Dialog trackInfoDialog;
	/**
	 * Set from the display in onCreate.
	 */
	private int displayRotation = -1;

	private boolean canWriteSettings() {
		boolean canWrite;

		// Before Android M there is no runtime check for writing system settings, so it counts as
		// granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		} else {
			canWrite = true;
		}
		return canWrite;
	}

	private void requestWriteSettings(final int requestId, int itemIndex) {
		pendingRequestType = requestId;
		pendingRequestTrack = itemIndex;

		// The pending action is remembered first. OK opens the system write-settings screen for
		// this package with request code 50, and cancel or dismissal forgets the action.
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.gallelor.acv"));
					startActivityForResult(intent, 50);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestType = -1;
					pendingRequestTrack = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingRequestTrack = -1;
			}
		});
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener dialogListener, final DialogInterface.OnCancelListener cancelListener) {
		// Show the confirmation dialog with the requested listener
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, dialogListener)
			.setNegativeButton(android.R.string.cancel, dialogListener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	/**
	 * -1 in either field means no ringtone action is waiting for a permission.
	 */
	private int pendingRequestType = -1;
	private int pendingRequestTrack = -1;

	private void startRingtoneSet(int requestType, int itemIndex) {
		pendingRequestType = requestType;
		pendingRequestTrack = itemIndex;

		// Writing the sound file needs the external storage permission
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio504856.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestType);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestType = -1;
							pendingRequestTrack = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingRequestTrack = -1;
					}
				});
			} else {
				// The request type doubles as the permission request code
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestType);
			}
		} else {
			// With permission already held, the sound is set now and the pending action is
			// cleared.
			switch (requestType) {
			case 1: // ringtone
				setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2: // notification sound
				setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3: // alarm sound
				setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestType = -1;
			pendingRequestTrack = -1;
		}
	}

	/**
	 * Callback received when a permissions request has been completed.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// Only a grant in the first result slot acts, using the remembered track. The pending
		// fields are cleared whatever the outcome.
		switch (requestCode) {
		case 1: // ringtone
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2: // notification sound
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3: // alarm sound
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestType = -1;
		pendingRequestTrack = -1;
	}

	private void setRingtoneFromItem(int itemIndex, int ringtoneType) {
		// Checks run in order: storage mounted, playlist present, valid index, source not live,
		// and telephony when a ringtone is asked for. The first failure becomes the toast text.
		if (isExternalStorageMounted()) {
			// Check the playlist
			String errorMessage = null;
			boolean hasPlaylist = playlist != null;

			if (!hasPlaylist) {
				errorMessage = getString(R.string.error_no_playlist);
			} else {
				AudioItem item = null;
				boolean hasItem = playlist.isValidIndex(itemIndex);

				if (hasItem) {
					item = playlist.getItem(itemIndex);
				}
				if (item == null) {
					errorMessage = getString(R.string.error_could_not_get_selected_item);
				} else {
					if (item.source.isLive()) {
						errorMessage = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
					} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						errorMessage = getString(R.string.unable_to_set_ringtone_on_wifi);
					}
				}

				if (errorMessage == null) {
					// Save as ringtone, notification sound, or alarm
					Intent intent;

					// The item and its playlist folder go to SetRingtoneService, which reports
					// back through the RINGTONE_SET or ERROR broadcasts.
					intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.gallelor.acv.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.gallelor.acv.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.gallelor.acv.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
			}
			if (errorMessage != null) {
				Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int ringtoneType) {
		int questionResource;

		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			questionResource = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			questionResource = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			questionResource = R.string.alarm_sound;
			break;
		default:
			// Only the three RingtoneManager types have names; any other type throws.
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(questionResource);
	}

	private static boolean isExternalStorageMounted() {
		final String status = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(status);
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One toast is created lazily and reused; empty messages show nothing.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony present; otherwise any phone type but
		// PHONE_TYPE_NONE counts.
		return telephonyManager == null
			   || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
}
