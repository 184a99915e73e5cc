/*
 * Drives a track list screen with a player control strip, keeping its playlist in step with a
 * bound playback service and a bound cache service. The playlist is either built directly from
 * resource arrays or loaded and expanded by a playlist manager service, which answers with local
 * broadcasts; each new list is handed to the player and redrawn. Playback state reaches the screen
 * through state broadcasts and a one-second position poller, while user actions go back to the
 * services as intents. onStart binds the services and registers the receivers, and onStop saves,
 * unbinds and unregisters them. Shuffle and repeat modes live in shared preferences.
 */
package com.bradator.sajjansinghrangrootnewsongs;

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

/**
 * Serves as the list adapter's item click and context menu listener, and as the click listener for
 * every control strip button wired up in onCreate. Context menu item ids carry the track index and
 * group ids carry the action.
 */
public class Audio284613 extends AndromoActivity
	implements View.OnClickListener,
		AudioListAdapter.ItemClickListener,
		AudioListAdapter.ContextMenuListener
{

	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing.
	 * updatePlaybackUi compares it with the no_track string to decide whether the service's
	 * now-playing text may replace it, and it is saved in the instance state.
	 */
	private String statusText;
	/**
	 * Set in onServiceConnected and cleared on disconnect or in onStop; playTrackAt binds again
	 * only while it is false.
	 */
	private boolean serviceBound = false;
	/**
	 * Set whenever bindService is called for the playback service and cleared only in onStop.
	 * Together with serviceBound it keeps onStart from binding twice, and it tells onStop to
	 * unbind both connections even if no connection callback has arrived yet.
	 */
	private boolean serviceStarting = false;
	/**
	 * Taken from the binder in onServiceConnected, so it stays null until then and is dropped in
	 * onDestroy; its uses check for null first.
	 */
	private AudioService audioService;

	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private Audio284613.SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Created on first use and then reused, so a new message replaces the text of the toast
	 * already showing instead of queuing another one.
	 */
	private Toast toast = null;

	protected RecyclerView listView;
	protected LinearLayoutManager listLayoutManager;
	private Playlist playlist;
	private CacheLoader cacheObserver;
	/**
	 * True when the track resources have to go through the playlist manager. It selects load or
	 * expand in onCreate, a reload or re-expand in onRestart and a save in onStop, and it survives
	 * recreation in the saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * True while the track info dialog is meant to be open: set by showTrackInfoDialog, cleared by
	 * the dialog's OK button and cancel, saved and restored with the instance state, and checked
	 * by onPrepareDialog before it fills the view.
	 */
	boolean showingTrackInfo;

	private static boolean initialVisible = true;
	private TextView titleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private CacheSyncTask cacheSyncTask;

	/**
	 * The metadata fetch behind the progress dialog and the item it is for. Both are cleared when
	 * the result is shown or the fetch is cancelled; the item is saved in the instance state, so a
	 * recreated screen starts the fetch again.
	 */
	DelayedTask pendingMetadataTask;
	AudioItem pendingAudioItem;

	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Stored by onToolbarSwatchReady when a swatch arrives and used as the control strip
	 * background.
	 */
	private int toolbarSwatchColor;
	/**
	 * Defaults that applyThemeColors overwrites when it finds a color. primaryColor tints the
	 * play, pause, prev and next icons and the time and title texts; accentColor tints the
	 * inactive shuffle and repeat indicators.
	 */
	private int primaryColor = 0xdfffffff;
	private int accentColor = 0xdfffffff;

	/**
	 * String resource id of the app name used in share messages; onCreate fills it from
	 * AppNameHelper while it is still -1.
	 */
	int listeningSourceId = -1;
	private PlayerType playbackMode = PlayerType.STREAM;

	/**
	 * Requests to start a track once both the playlist and the service exist. autoPlayTrack comes
	 * from the launching intent's AutoPlayTrack extra, with -1 meaning none. Whichever of
	 * onServiceConnected and refreshList first runs with both in place consumes the request and
	 * resets it.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Action bar refresh item, null while no menu exists or when the item was removed because no
	 * refresh is needed. refreshInProgress remembers a spinner requested before the item existed,
	 * so onCreateOptionsMenu can apply it; needRefreshAction decides whether the item stays in the
	 * menu.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshInProgress;
	private boolean needRefreshAction;

	private boolean pausedForConfigChange;

	/**
	 * Next visibility the blinker applies to the current time label.
	 */
	private boolean progressVisible = false;
	// Blinks the current time while playback is paused.
	private BlinkController progressBlinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			// Applies the stored visibility and then flips it, so successive runs alternate
			// between visible and invisible; resetTimeBlink stops the blinker and forces the label
			// back to VISIBLE.
			if (currentTimeView != null) {
				currentTimeView.setVisibility((progressVisible)
					? View.VISIBLE : View.INVISIBLE);
				progressVisible = !progressVisible;
			}
		}
	});
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it
	 * update views on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Reposts itself on the seek bar every 1000 ms as long as the service reports playing, so it
	 * stops by itself on pause or stop; updatePlaybackUi posts it again when playback resumes.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int sliderPos = audioService.getPosition();
					// A position of -1 means the service has none. The bar still receives -1,
					// which ProgressBar clamps to its minimum, and the label reads 0:00.
					if (sliderPos != -1) {
						seekBar.setProgress(sliderPos);
						setCurrentTimeText(TimeFormat.format(sliderPos));
					}
					else {
						seekBar.setProgress(sliderPos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	private int lastRotation = -1;

	/**
	 * Connection to the playback service. On connect it refreshes the controls, reconciles the
	 * screen's playlist with the one the service already holds, and carries out any pending
	 * autoplay.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null) {
				// When a track of this playlist is paused, the time label starts blinking as soon
				// as the screen reconnects.
				if (isPlayingThisPlaylist()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (progressBlinker != null) {
							progressBlinker.start();
						}
					}
				}
			}
			if (playlist != null && audioService != null) {
				Playlist playlist = audioService.getPlaylist();
				// A service that already holds a non-empty playlist keeps it. If it is the same
				// playlist, the screen adopts the service's instance, so both share one current
				// index and order. If it is a different one, nothing changes here and the other
				// playback goes on.
				if (playlist != null && playlist.size() != 0) {
					// The service already has this playlist: adopt its instance.
					if (Audio284613.this.playlist.isSamePlaylist(playlist)) {
						Audio284613.this.playlist = playlist;
						audioService.startIndex = 0;
						audioService.setStartOnLoad(false);
						AudioListAdapter adapter = (AudioListAdapter) listView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playlist);
						}
					}
				}
				else {
					// When the service has no playlist or an empty one, this screen's list is
					// handed over without starting playback.
					audioService.setPlaylist(Audio284613.this.playlist);
					audioService.startIndex = 0;
					audioService.setStartOnLoad(false);
				}
				// An explicit track from the launching intent wins over a plain autoplay request,
				// which starts at index 0. Both flags are reset so refreshList won't start the
				// track again.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			// The icons follow the stored modes, which getShuffleMode and getRepeatMode read from
			// preferences.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	/**
	 * Connection to the cache service. The metadata file is selected and the screen's cache file
	 * merged before syncCacheState runs, so the sync task works on the merged records.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile(CACHE_METADATA_FILE_NAME);
			audioCacheService.loadAndMerge(CACHE_PLAYLIST_FILE_NAME);
			syncCacheState();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheObserver = null;
		}
	};

	/**
	 * Null or empty messages show nothing.
	 */
	private void showToast(String msg) {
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
	 * Brings the seek bar, times, title and buttons in line with the service. The seek bar is
	 * looked up again on every call because onStop drops it. The controls are live only when the
	 * service holds this screen's playlist; otherwise everything is reset to its idle state.
	 */
	private void updatePlaybackUi() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service text replaces the title only when the cached title view was
					// dropped (by playTrackAt or onStop), or when the title is missing or still
					// no_track. A title set from a broadcast, such as an error, stays otherwise.
					if (titleView == null || statusText == null
						|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					String text;
					int sliderPos = audioService.getPosition();
					// A position of -1 means there is none yet, so the bar goes to 0 and the label
					// to 0:00. The bar's maximum is the track duration, so position and duration
					// have to be in the same unit.
					if (sliderPos != -1) {
						seekBar.setProgress(sliderPos);
						text = TimeFormat.format(sliderPos);
					}
					else {
						seekBar.setProgress(0);
						text = "0:00";
					}
					setCurrentTimeText(text);
					int duration = audioService.getDuration();
					text = (duration != -1) ? TimeFormat.format(duration) : "0:00";
					setTotalTimeText(text);
					// The poller is posted only while playing; when paused, the last position
					// stays on screen.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// Only drags by the user seek, and only while the service holds this playlist; the
				// label follows the thumb in either case. A new listener replaces the old one on
				// each call.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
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
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetTimeBlink();
				RecyclerView.Adapter adapter = listView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Shows exactly one of play and pause. The flag is combined with isPlayingThisPlaylist, so
	 * while the service plays another screen's playlist this screen offers play. Each button is
	 * looked up once and then cached.
	 */
	private void updatePlayPauseButtons(boolean played) {
		boolean playing = played && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Compares playlists only and does not check whether audio is running, so a paused or stopped
	 * service still counts when it holds this playlist. Returns false without a service or a
	 * playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null && playlist != null
			&& playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Stops the blinker and makes sure the label isn't left invisible in the middle of a blink.
	 */
	private void resetTimeBlink() {
		if (progressBlinker != null && currentTimeView != null) {
			progressBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Sets a track as ringtone, notification or alarm sound once WRITE_EXTERNAL_STORAGE is
	 * granted. Type and index are stored first because the permission result arrives later
	 * carrying only the request code, and the type is that code. Without the permission it asks
	 * for it, after a rationale dialog if one is needed, and returns; onRequestPermissionsResult
	 * handles the grant.
	 */
	private void setAsSoundWithPermission(int type, int index) {
		pendingRequestType = type;
		pendingRequestIndex = index;
		int permissionCheck = ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int btn) {
						// Only OK requests the permission; Not now, any other button and cancel
						// drop the pending request.
						switch (btn) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio284613.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestType = -1;
								pendingRequestIndex = -1;
								break;
							default:
								pendingRequestType = -1;
								pendingRequestIndex = -1;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingRequestIndex = -1;
					}
				});
				return;
			}
			else {
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type);
				return;
			}
		}
		// With the permission already granted, the request is dispatched at once.
		// REQUEST_RINGTONE, REQUEST_NOTIFICATION and REQUEST_ALARM map to the RingtoneManager
		// types; any other type falls through and only clears the pending request.
		switch (type) {
			case REQUEST_RINGTONE: {
				startSetSoundService(index, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case REQUEST_NOTIFICATION: {
				startSetSoundService(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case REQUEST_ALARM: {
				startSetSoundService(index, RingtoneManager.TYPE_ALARM);
				break;
			}
		}
		pendingRequestType = -1;
		pendingRequestIndex = -1;
	}

	/**
	 * Checks in turn that external storage is mounted, that a playlist exists, that the index is
	 * valid, that the item isn't a live stream and, for a ringtone, that the device has a phone.
	 * The first check that fails shows a long toast and stops. Otherwise the item, the playlist
	 * folder and the type go to SetRingtoneService as extras.
	 */
	private void startSetSoundService(int index, int type) {

		AudioItem audioItem;
		// "mounted" is the value of Environment.MEDIA_MOUNTED; any other storage state ends in the
		// no-storage toast.
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				audioItem = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getSoundLabel(type)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.bradator.sajjansinghrangrootnewsongs.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.bradator.sajjansinghrangrootnewsongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.bradator.sajjansinghrangrootnewsongs.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
				else {
					Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getSoundLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Label used in the toast texts. It throws for anything but the three RingtoneManager types,
	 * which are the only ones startSetSoundService receives from this class.
	 */
	private String getSoundLabel(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * Shows the fetched stream status for the item, as showTrackInfoDialog does.
	 */
	static void showTrackInfoFor(Audio284613 owner, AudioItem audioItem, StreamMetadata streamMetadata) {
		owner.showTrackInfoDialog(audioItem, streamMetadata);
	}

	/**
	 * Empties the info dialog's fields before new values are set.
	 */
	void clearTrackInfo() {
		trackInfoTitle = trackInfoAlbum = trackInfoArtist = trackInfoShoutcast = trackInfoYear = trackInfoDescription = "";
	}

	/**
	 * New info is shown from its top.
	 */
	void refreshTrackInfoView() {
		trackInfoScrollY = 0;
	}

	/**
	 * The fetch is over: its progress dialog goes, with the pending fetch state.
	 */
	void dismissProgressDialog() {
		pendingMetadataTask = null;
		pendingAudioItem = null;
		removeDialog(DIALOG_PROGRESS);
	}

	/**
	 * Fills the track info fields from a fetch result and opens the info dialog. The pending fetch
	 * is cleared at once; the rest is posted to the main handler, so the dialog work runs on the
	 * main thread whatever thread calls this.
	 */
	private void showTrackInfoDialog(final AudioItem audioItem, final StreamMetadata streamMetadata) {
		pendingMetadataTask = null;
		pendingAudioItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_PROGRESS);
					String shoutcastMetadata;
					// The check compares by reference with what StreamMetadata.empty() returns.
					// With metadata, a description is appended after a blank line: title "News"
					// with description "Live" gives News, two line separators, then Live.
					if (streamMetadata != null && streamMetadata != StreamMetadata.empty()) {
						String newline = System.getProperty("line.separator");
						trackInfoTitle = (streamMetadata.getDescription().length() > 0)
								? audioItem.title + newline + newline + streamMetadata.getDescription()
								: audioItem.title;
						// A non-zero online value picks the online string. The current and total
						// listener, peak, maximum and bitrate lines follow, joined by the platform
						// line separator.
						shoutcastMetadata = getString((streamMetadata.online != 0)
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)
							+ newline
							+ getString(R.string.metadata_current_listeners,
									streamMetadata.currentListeners, streamMetadata.totalListeners) + newline
							+ getString(R.string.metadata_peak_listeners,
									streamMetadata.peakListeners) + newline
							+ getString(R.string.metadata_max_listeners,
									streamMetadata.maxListeners) + newline
							+ getString(R.string.metadata_bitrate,
									streamMetadata.bitrate);
					}
					else {
						// Without metadata there is only the title, and the stream section stays
						// hidden because its text is empty.
						trackInfoTitle = audioItem.title;
						shoutcastMetadata = "";
					}
					trackInfoShoutcast = shoutcastMetadata;
					// Artist, album and year are blanked so values from an earlier dialog don't
					// show; onPrepareDialog hides empty sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// onPrepareDialog runs on every showDialog and fills the view from the fields
					// set above.
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL resets the icon and uses the accent tint. SHUFFLE keeps the drawable and uses the
	 * primary tint, so the active mode stands out from the inactive one. Other values get the
	 * sequential look.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = accentColor;
					break;
				case SHUFFLE:
					color = primaryColor;
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the screen's playlist and to the service's, shuffling each one on
	 * SHUFFLE, then updates the icon and stores the mode under PLAYLIST_MODE. A message is shown
	 * only when one is given: the buttons pass one, the menu passes null.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null)
			? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					// The service list is reshuffled only when hasSameOrder reports an order
					// different from the screen's just-shuffled list, so a list already in that
					// order isn't shuffled twice.
					if (!servicePlaylist.hasSameOrder(playlist)) {
						servicePlaylist.shuffle();
					}
				}
				else {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getAppPreferences();
		SharedPreferences.Editor prefsEditor;
		if (prefs != null) {
			prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", mode.name());
				// commit writes to storage before it returns.
				prefsEditor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF uses the plain repeat icon with the accent tint. ONE_TRACK uses the repeat-one icon and
	 * ALL_TRACKS the plain icon, both with the primary tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int color;
			switch (mode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = accentColor;
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the mode on the service and on the screen's playlist, redraws the icon and stores the
	 * mode under REPEAT_MODE, which getRepeatMode reads back.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getAppPreferences();
		SharedPreferences.Editor prefsEditor;
		if (prefs != null) {
			prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", mode.name());
				prefsEditor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Setting a sound writes system settings. From API 23 this needs a grant the user gives on a
	 * system screen; on earlier versions the check passes.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Asks for the write-settings grant through a dialog. OK opens the system screen for this
	 * package with request code 50, which onActivityResult picks up together with the stored type
	 * and index. Not now or cancel drops the request.
	 */
	private void requestWriteSettingsPermission(int type, int index) {
		pendingRequestType = type;
		pendingRequestIndex = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int btn) {
					switch (btn) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.bradator.sajjansinghrangrootnewsongs"));
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestType = -1;
							pendingRequestIndex = -1;
							break;
						default:
							pendingRequestType = -1;
							pendingRequestIndex = -1;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestType = -1;
					pendingRequestIndex = -1;
				}
			});
	}

	/**
	 * Both buttons share one listener, which tells them apart by the button constant.
	 */
	private void showPermissionDialog(String message,
		DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(R.string.not_now, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Code 50 is the return from the write-settings screen. If the grant was given and a request
	 * is pending, it moves on to the storage permission step; otherwise the pending request is
	 * dropped. Every code also goes to super.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingRequestType != -1 && pendingRequestIndex != -1) {
						setAsSoundWithPermission(pendingRequestType, pendingRequestIndex);
					}
				}
				else {
					pendingRequestType = -1;
					pendingRequestIndex = -1;
				}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The request codes equal the REQUEST_ types. A grant starts the sound service for the stored
	 * index. A denial, or an empty result such as an interrupted request, does nothing. The
	 * pending request is cleared after every code, including the codes passed on to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetSoundService(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetSoundService(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetSoundService(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestType = -1;
		pendingRequestIndex = -1;
	}

	/**
	 * Each value serves both as the type for setAsSoundWithPermission and as the permission
	 * request code, so the result can be mapped back to the action.
	 */
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION = 2;
	private static final int REQUEST_ALARM = 3;

	/**
	 * Ids of the managed dialogs, which are built in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;

	/**
	 * Texts for the track info dialog, set by showTrackInfoDialog or clearTrackInfo and read in
	 * onPrepareDialog. They and the scroll offset are saved and restored, so an open dialog
	 * survives recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoShoutcast;
	String trackInfoYear;
	String trackInfoDescription;
	int trackInfoScrollY;
	private View trackInfoView;
	/**
	 * The URL whose stream page last failed to parse; isNewHtml compares against it to skip
	 * fetching that URL again. It is volatile, so a value written on one thread is seen on
	 * another, and it is kept in the saved state.
	 */
	volatile String lastBadHtml;

	/**
	 * The set-sound request waiting for a permission result; -1 in either field means there is
	 * none.
	 */
	private int pendingRequestType = -1;
	private int pendingRequestIndex = -1;

	/**
	 * Context menu group ids. onContextItemSelected picks the action by group, and every item's id
	 * is the track index.
	 */
	private static final int CTX_MENU_GROUP_RINGTONE = 1;
	private static final int CTX_MENU_GROUP_NOTIFICATION = 2;
	private static final int CTX_MENU_GROUP_ALARM = 3;
	private static final int CTX_MENU_GROUP_SHARE = 4;
	private static final int CTX_MENU_GROUP_INFO = 6;

	private static final int CTX_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int CTX_MENU_GROUP_DOWNLOAD = 12;
	private static final int CTX_MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int CTX_MENU_GROUP_PLAY = 14;

	private static final int CTX_MENU_GROUP_PLAYER_PLAY = 15;
	private static final int CTX_MENU_GROUP_PLAYER_PAUSE = 16;
	private static final int CTX_MENU_GROUP_PLAYER_STOP = 17;
	private static final int CTX_MENU_GROUP_PLAYER_RESET = 18;
	private static final int CTX_MENU_GROUP_DELETE_FILE = 19;
	/**
	 * File the playlist manager loads the playlist from and saves it to; the two cache files are
	 * handed to the cache service when it connects.
	 */
	private static final String PLAYLIST_FILE_NAME = "Audio284613_playlist.json";
	private static final String CACHE_METADATA_FILE_NAME = "audio_cache.dat";
	private static final String CACHE_PLAYLIST_FILE_NAME = "Audio284613_cache.dat";

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this,
			(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Share is pinned to the action bar with its icon, or removed when it is disabled. The refresh
	 * item stays only when a refresh is needed, and its reference is kept so showRefreshAction can
	 * put a spinner on it; a refresh that started before the menu existed gets its spinner here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				showRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Each time the menu opens, checks the submenu items that match the stored modes; an unknown
	 * repeat mode checks Off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				MenuItem subItem = subMenu.findItem((getShuffleMode()
					== Playlist.ShuffleMode.SEQUENTIAL)
					? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode rptMode = getRepeatMode();
				int itemId;
				switch (rptMode) {
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						itemId = R.id.repeat_mode_off;
				}
				MenuItem subItem = subMenu.findItem(itemId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Refresh saves the list position and expands the playlist again from the resources. Shuffle
	 * items return false after they are handled, and so do repeat items without a playlist, which
	 * passes them on to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rv = true;
		switch (item.getItemId()) {
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.share:
				// Share builds its text from the service's track when there is one: listening_to
				// around the now-playing text, followed by a space and the URI for a remote item.
				// Without a track, the playlist's current item is used. An empty result falls back
				// to the app name.
				String message = "";
				if (audioService != null && audioService.hasTrack()) {
					String track = audioService.getNowPlayingText();
					if (track != null && track.length() > 0
						&& !track.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, track);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					message = buildNowPlayingText(audioItem);
				}
				if (message.length() == 0) {
					message = getString(R.string.listening_to,
							AppNameHelper.getName(this, listeningSourceId));
				}
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
				startActivity(intent);
				break;
			case R.id.goto_current_track:
				Toast.makeText(this,
					R.string.no_current_track,
					Toast.LENGTH_LONG).show();
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				rv = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				rv = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else {
					rv = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else {
					rv = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else {
					rv = false;
				}
				break;
			// Stop is sent as an intent with the service's stop action, not as a direct call.
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			default:
				rv = false;
		}
		return (rv) ? rv : super.onOptionsItemSelected(item);
	}

	/**
	 * Handles the control strip. Play hands the screen's playlist to the service and sends a play
	 * intent for the current index, or for 0 without a playlist. Pause and stop are forwarded as
	 * intents.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.bradator.sajjansinghrangrootnewsongs.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.bradator.sajjansinghrangrootnewsongs.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// While the service isn't on this playlist, prev and next only move the screen's
				// selection and redraw the rows, and no audio starts. Otherwise the service
				// receives the prev or next action.
				if (!isPlayingThisPlaylist()) {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = listView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Intent intent = new Intent(audioService.getPrevAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.next) {
				if (!isPlayingThisPlaylist()) {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = listView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles shuffle and shows a toast naming the new state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. From OFF, one tap
				// repeats the current song, a second repeats all songs and a third turns repeat
				// off.
				Playlist.RepeatMode rptMode = getRepeatMode();
				switch (rptMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
						break;
				}
			}
		}
	}

	/**
	 * The item id is the track index and the group is the action. Unknown groups and an id of -1
	 * go to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		boolean handled = true;
		int index = item.getItemId();

		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			// The three set-sound actions need the write-settings grant first and then the storage
			// permission. A disabled action does nothing but still counts as handled.
			case CTX_MENU_GROUP_RINGTONE:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setAsSoundWithPermission(REQUEST_RINGTONE, index);
					}
					else {
						requestWriteSettingsPermission(REQUEST_RINGTONE, index);
					}
				}
				break;
			case CTX_MENU_GROUP_NOTIFICATION:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setAsSoundWithPermission(REQUEST_NOTIFICATION, index);
					}
					else {
						requestWriteSettingsPermission(REQUEST_NOTIFICATION, index);
					}
				}
				break;
			case CTX_MENU_GROUP_ALARM:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setAsSoundWithPermission(REQUEST_ALARM, index);
					}
					else {
						requestWriteSettingsPermission(REQUEST_ALARM, index);
					}
				}
				break;
			case CTX_MENU_GROUP_SHARE:
				// Shares the text that buildNowPlayingText makes for the item; a missing item or
				// playlist shows a toast instead.
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String message = buildNowPlayingText(audioItem);
							if (message.length() == 0) {
								message = getString(R.string.listening_to,
									AppNameHelper.getName(this, listeningSourceId));
							}
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
						}
						else {
							Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case CTX_MENU_GROUP_INFO:
				// Only records the item and opens the progress dialog; the fetch itself starts in
				// onPrepareDialog.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingAudioItem = audioItem;
						showDialog(DIALOG_PROGRESS);
					}
				}
				break;
			// Download then play applies only to cacheable items that aren't live streams. The
			// play intent is wrapped in a PendingIntent that goes to the cache service with the
			// download request.
			case CTX_MENU_GROUP_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isCacheable()
						&& !audioItem.type.isLiveStream()) {
						// A fresh request code for each use is needed because Android doesn't
						// count extras when it compares PendingIntents, so intents that differ
						// only in track index would otherwise resolve to the same PendingIntent.
						int requestCode = IdGenerator.next();
						Playlist pl = playlist;
						String title = audioItem.title;
						Intent intent = new Intent("com.bradator.sajjansinghrangrootnewsongs.audio.action.PLAY",
							null, this, AudioService.class);
						intent.putExtra("com.bradator.sajjansinghrangrootnewsongs.extra.TRACK_INDEX", index);
						intent.putExtra("com.bradator.sajjansinghrangrootnewsongs.extra.PLAYER_TYPE", 0);
						if (pl != null) {
							intent.putExtra("com.bradator.sajjansinghrangrootnewsongs.extra.PLAYLIST_ID", pl.id);
						}
						intent.putExtra("com.bradator.sajjansinghrangrootnewsongs.extra.PLAYLIST_MANAGER_PREFIX",
							Audio284613_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							intent.putExtra("com.bradator.sajjansinghrangrootnewsongs.extra.TITLE",
								title);
						}
						// A second PendingIntent, with its own request code, carries the manager's
						// load intent for the playlist file.
						Intent loadIntent = Audio284613_PlaylistManager.createLoadIntent(this,
							PLAYLIST_FILE_NAME);
						intent.putExtra("com.bradator.sajjansinghrangrootnewsongs.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this,
								IdGenerator.next(), loadIntent, 0));
						PendingIntent operation = PendingIntent.getService(this,
							requestCode, intent, 0);
						if (operation != null) {
							// A bound cache service takes the request directly; otherwise a
							// DOWNLOAD intent carrying the same URI and PendingIntent starts it.
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri,
									false, true, operation);
							}
							else {
								Intent cacheIntent = new Intent("com.bradator.sajjansinghrangrootnewsongs.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.bradator.sajjansinghrangrootnewsongs.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.bradator.sajjansinghrangrootnewsongs.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.bradator.sajjansinghrangrootnewsongs.extra.AUTOPLAY_INTENT",
									operation);
								startService(cacheIntent);
							}
						}
						else {
							// Without a PendingIntent nothing is downloaded; the toast reports it
							// and the item counts as handled.
							Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
							return true;
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			// A plain download uses the same eligibility test and has no autoplay.
			case CTX_MENU_GROUP_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isCacheable()
						&& !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri);
						}
						else {
							Intent intent = new Intent("com.bradator.sajjansinghrangrootnewsongs.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.bradator.sajjansinghrangrootnewsongs.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.bradator.sajjansinghrangrootnewsongs.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			// Cancelling needs the bound service; while it is unbound this item does nothing.
			case CTX_MENU_GROUP_CANCEL_DOWNLOAD:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case CTX_MENU_GROUP_DELETE_FILE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteFromCache(audioItem.uri);
						}
						else {
							Intent intent = new Intent("com.bradator.sajjansinghrangrootnewsongs.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.bradator.sajjansinghrangrootnewsongs.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			// Both play groups start the track the same way a row tap does.
			case CTX_MENU_GROUP_PLAY:
			case CTX_MENU_GROUP_PLAYER_PLAY:
				playTrackAt(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when the row is the service's current track of this
			// playlist; startIndex and startOnLoad are reset before the intent goes out.
			case CTX_MENU_GROUP_PLAYER_PAUSE:
			{
				boolean currentTrack = (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(index));
				if (currentTrack) {
					audioService.startIndex = 0;
					audioService.setStartOnLoad(false);
					Intent intent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case CTX_MENU_GROUP_PLAYER_STOP:
			{
				boolean currentTrack = (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(index));
				if (currentTrack) {
					audioService.startIndex = 0;
					audioService.setStartOnLoad(false);
					Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			// Reset seeks the current track to 0 and zeroes its stored progress. Any other track
			// only has its stored progress zeroed, which needs the cache service. The rows are
			// redrawn only when something changed.
			case CTX_MENU_GROUP_PLAYER_RESET:
				if (audioService != null && playlist != null) {
					boolean changed = false;
					boolean currentTrack = (playlist.isSamePlaylist(audioService.getPlaylist())
										&& playlist.isCurrentIndex(index));
					if (currentTrack) {
						audioService.startIndex = 0;
						audioService.setStartOnLoad(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.updateProgress(playlist.trackIdAt(index), 0);
						}
						changed = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.updateProgress(playlist.trackIdAt(index), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = listView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			default:
				handled = false;
		}
		return (handled) ? handled : super.onContextItemSelected(item);
	}

	/**
	 * Builds the share text. Title "Song", artist "A", no album and year "1999" give "Song (A,
	 * 1999)", and a remote item adds a space and its URI. Without a title, the URI is used alone.
	 * The result is always the listening_to string formatted with that text, even when the text is
	 * empty.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String playStatusText = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// The details in parentheses list artist, album and year in that order, separated
				// by commas and skipping empty ones.
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details += artist;
						if (hasAlbum) {
							details += ", " + album;
						}
						if (hasYear) {
							details += ", " + year;
						}
					}
					else if (hasAlbum) {
						details += album;
						if (hasYear) {
							details += ", " + year;
						}
					}
					else if (hasYear) {
						details += year;
					}
					title = details + ")";
				}
				if (audioItem.isRemote()) {
					playStatusText = ((title.length() > 0) ? title + " " : title) + audioItem.uri;
				}
				else {
					playStatusText = title;
				}
			}
			else {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					playStatusText = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, playStatusText);
	}

	/**
	 * Rebuilds the playlist from the resource arrays in the background. A playlist holding the
	 * path, modes and owner is parked with the manager first, then the EXPAND intent names the
	 * four arrays and asks for a save afterwards. The result comes back as a PLAYLIST_EXPANDED
	 * broadcast, and the refresh spinner shows in the meantime.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.bradator.sajjansinghrangrootnewsongs.Audio284613.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio284613_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.playlistPath = "Audio284613/playlist_771104_679314_284613";
		builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerId = getClass().getName();
		Audio284613_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.bradator.sajjansinghrangrootnewsongs.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio284613_track_files);
		intent.putExtra("com.bradator.sajjansinghrangrootnewsongs.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio284613_track_titles);
		intent.putExtra("com.bradator.sajjansinghrangrootnewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio284613_track_descriptions);
		intent.putExtra("com.bradator.sajjansinghrangrootnewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio284613_track_types);
		intent.putExtra("com.bradator.sajjansinghrangrootnewsongs.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		intent.putExtra("com.bradator.sajjansinghrangrootnewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Builds the two managed dialogs. The info dialog's OK button and cancel clear
	 * showingTrackInfo, so the dialog isn't restored after recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this)
					.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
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
				break;
			case DIALOG_PROGRESS:
				ProgressDialog getTrackInfoProgress = new ProgressDialog(this);
				getTrackInfoProgress.setMessage(getString(R.string.getting_track_info));
				getTrackInfoProgress.setIndeterminate(true);
				// Cancelling while a fetch runs cancels it and removes the dialog, so the next
				// showDialog builds the dialog again and onPrepareDialog starts a new fetch. With
				// no fetch pending, the dialog only closes.
				getTrackInfoProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (pendingMetadataTask != null) {
							pendingMetadataTask.cancel(true);
							pendingMetadataTask = null;
							pendingAudioItem = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
				dialog = getTrackInfoProgress;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Fills a dialog each time it is shown, including when it is restored after recreation.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
				// Artist, album, year, stream and description each have a heading, a line and a
				// text. All three show when the value is non-empty and are hidden otherwise. The
				// title falls back to a no-title string.
				if (showingTrackInfo && trackInfoView != null) {
					TextView tv = trackInfoView.findViewById(R.id.title_text);
					if (tv != null) {
						tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
							? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = trackInfoView.findViewById(R.id.artist_text);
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
					}
					else {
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
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = trackInfoView.findViewById(R.id.album_text);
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
					}
					else {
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
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = trackInfoView.findViewById(R.id.year_text);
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
					}
					else {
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
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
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
					}
					else {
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
					View trackDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View trackDescriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView trackDescriptionText = trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (trackDescriptionHeading != null) {
							trackDescriptionHeading.setVisibility(View.VISIBLE);
						}
						if (trackDescriptionLine != null) {
							trackDescriptionLine.setVisibility(View.VISIBLE);
						}
						if (trackDescriptionText != null) {
							trackDescriptionText.setText(trackInfoDescription);
							trackDescriptionText.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after the new text is laid out.
							// trackInfoScrollY holds the offset saved with the instance state, or
							// 0 for a new dialog.
							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (trackDescriptionHeading != null) {
							trackDescriptionHeading.setVisibility(View.GONE);
						}
						if (trackDescriptionLine != null) {
							trackDescriptionLine.setVisibility(View.GONE);
						}
						if (trackDescriptionText != null) {
							trackDescriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			// Because the fetch starts here, a progress dialog restored with a saved
			// pendingAudioItem runs a new fetch. Live streams go to ItemMetadataFetcher unless
			// their URL is the last one that failed; that case shows the dialog at once with empty
			// metadata. Other items go to the asset loader or a stream info task, each with a
			// TrackInfoFailed runnable as its failure action.
			case DIALOG_PROGRESS:
			{
				final AudioItem audioItem = pendingAudioItem;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						if (isNewHtml(audioItem.uri)) {
							pendingAudioItem = audioItem;
							Audio284613MetadataCallback callback = new Audio284613MetadataCallback(this, audioItem);
							ItemMetadataFetcher itemMetadataFetcher = new ItemMetadataFetcher(callback);
							itemMetadataFetcher.setFailureAction(new Audio284613TrackInfoFailedRunnable(this));
							pendingMetadataTask = itemMetadataFetcher;
							itemMetadataFetcher.execute(new String[]{audioItem.uri});
						}
						else {
							showTrackInfoDialog(audioItem, StreamMetadata.empty());
						}
					}
					else {
						pendingAudioItem = audioItem;
						Audio284613TrackInfoCallback fetchCallback = new Audio284613TrackInfoCallback(this, audioItem);
						if (audioItem.isAsset()) {
							AssetMetadataLoader assetMetadataLoader =
									new AssetMetadataLoader(fetchCallback);
							assetMetadataLoader.setFailureAction(new Audio284613TrackInfoFailedRunnable(this));
							pendingMetadataTask = assetMetadataLoader;
							try {
								String assetPath = audioItem.uri;
								String folder = playlist != null ? playlist.folder : "Audio284613";
								// Asset paths are relative to the playlist folder: folder "music"
								// and URL "a.mp3" give "music/a.mp3". A null or empty folder
								// leaves the URL as is. A dialog restored before the playlist has
								// loaded takes the folder of this screen's playlist.
								if (folder != null && !"".equals(folder)) {
									assetPath = folder + "/" + audioItem.uri;
								}
								AssetFileDescriptor descriptor =
										getAssets().openFd(assetPath);
								assetMetadataLoader.execute(new AssetFileDescriptor[]{descriptor});
							}
							catch (IOException ex) {
								// An asset that can't be opened clears the pending fetch and still
								// shows its info, without metadata, through a posted runnable.
								ex.printStackTrace();
								pendingMetadataTask = null;
								pendingAudioItem = null;
								if (handler != null) {
									handler.post(new Audio284613ShowTrackInfoRunnable(this, audioItem));
								}
							}
						}
						else {
							StreamInfoTask streamInfoTask = new StreamInfoTask(fetchCallback);
							streamInfoTask.setFailureAction(new Audio284613TrackInfoFailedRunnable(this));
							pendingMetadataTask = streamInfoTask;
							streamInfoTask.execute(new String[]{audioItem.uri});
						}
					}
				}
				else {
					// With nothing to fetch, the dialog is removed from a posted runnable, after
					// this prepare step has finished.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_PROGRESS);
							}
						});
					}
				}
				break;
			}
		}
	}

	// True when the URL differs from the last one whose stream page could not be parsed.
	private boolean isNewHtml(String url) {
		// A null URL counts as not new, so a live item without a URL opens the dialog with empty
		// metadata.
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * A named preferences file for the shuffle and repeat modes, unlike getPreferences in
	 * savePlaybackState, which is keyed to this activity's class.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.bradator.sajjansinghrangrootnewsongs.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored preference comes first, with OFF as the default; the playlist and service are
	 * consulted only if no preferences object is returned. A stored name that isn't a RepeatMode
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
		boolean modeLoaded = false;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			String playMode = prefs.getString("REPEAT_MODE", mode.name());
			mode = Playlist.RepeatMode.valueOf(playMode);
			modeLoaded = true;
		}
		if (!modeLoaded) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
		}
		return mode;
	}

	/**
	 * Works in the same order as getRepeatMode, with SEQUENTIAL as the default and PLAYLIST_MODE
	 * as the key.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
		boolean modeLoaded = false;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			String playMode = prefs.getString("PLAYLIST_MODE", mode.name());
			mode = Playlist.ShuffleMode.valueOf(playMode);
			modeLoaded = true;
		}

		if (!modeLoaded) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
		}
		return mode;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, plus the playlist's player state and
	 * current index; refreshList scrolls back to listIndex. Nothing is saved before the layout
	 * manager exists.
	 */
	private void savePlaybackState() {
		if (listLayoutManager != null) {
			int index = listLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", index);
					if (playlist != null) {
						prefsEditor.putString("playerState", playlist.playerState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * A swatch of -1 leaves the strip background unchanged; the colors are applied again either
	 * way.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int primary) {
		if (swatch != -1) {
			toolbarSwatchColor = swatch;
			LinearLayout controlsLayout = findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyThemeColors(primary);
	}

	/**
	 * Picks the primary color from the swatch or, given -1, from the toolbar theme's title color;
	 * with no toolbar theme the previous primaryColor stays. The accent is the theme's contrast
	 * color against it, or primary itself without a theme. Play, pause, prev, next and the texts
	 * get the primary tint, shuffle and repeat the accent.
	 */
	private void applyThemeColors(int primary) {
		if (primary == -1) {
			int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (theme != 0) {
				primary = ThemeUtils.getTitleTextColor(this, theme);
				primaryColor = primary;
			}
		} else {
			primaryColor = primary;
		}
		accentColor = primaryColor;
		int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (theme != 0) {
			accentColor = ThemeUtils.getContrastColor(ThemeUtils.getToolbarTheme(this, theme), primaryColor);
		}

		ImageView playIcon = findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleTextView = findViewById(R.id.track_title);
		if (titleTextView != null) {
			titleTextView.setTextColor(primaryColor);
		}

		TextView currentTimeTextView = findViewById(R.id.time_current);
		if (currentTimeTextView != null) {
			currentTimeTextView.setTextColor(primaryColor);
		}

		ImageView prevIcon = findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextIcon = findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIcon = findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIcon = findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeTextView = findViewById(R.id.time_total);
		if (totalTimeTextView != null) {
			totalTimeTextView.setTextColor(primaryColor);
		}
	}

	/**
	 * View lookups are cached, and these setters do nothing while the view is missing.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * statusText is updated even without a view, so the title still reaches the saved state.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) return;
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Starts the track at a position. The selection moves first, so it changes even when playback
	 * can't start. The item comes from the adapter, and without an item or without a service
	 * nothing plays. The service receives the screen's playlist and a play intent with the index.
	 */
	private void playTrackAt(int position) {

		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		AudioItem audioItem = null;
		AudioListAdapter adapter = (AudioListAdapter) listView.getAdapter();
		if (adapter != null) {
			audioItem = adapter.getItem(position);
		}
		if (audioItem == null) return;

		AudioService audioService = this.audioService;
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setStartOnLoad(false);
		} else return;

		Intent intent = new Intent(audioService.getPlayAction(),
			null, this, audioService.getClass());
		intent.putExtra("com.bradator.sajjansinghrangrootnewsongs.extra.TRACK_INDEX", position);
		startService(intent);

		// Dropping the cached title view makes updatePlaybackUi take the service's now-playing
		// text as the title.
		titleView = null;

		// If the service isn't bound yet, binding with the same intent leads to
		// onServiceConnected, which refreshes the controls; otherwise they are refreshed now.
		if (!serviceBound) {
			serviceStarting = true;
			bindService(intent,
				serviceConnection,
				Context.BIND_AUTO_CREATE);
		} else {
			updatePlaybackUi();
		}
	}

	/**
	 * Builds the row menu for a valid index: a header from the title, then info, ringtone (only on
	 * a phone), notification, alarm and share as enabled. Every item uses the index as its id.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(CTX_MENU_GROUP_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(CTX_MENU_GROUP_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(CTX_MENU_GROUP_NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(CTX_MENU_GROUP_ALARM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(CTX_MENU_GROUP_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
			}
			// the cache and player actions that apply to this track
			TrackMenu.addCacheAndPlayerActions(menu, index, audioItem, audioCacheService,
					isPlayingThisPlaylist() && playlist.isCurrentIndex(index) ? audioService : null);
		}
	}

	/**
	 * A missing telephony manager counts as having a phone; PHONE_TYPE_NONE does not.
	 */
	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this,
			"material");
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
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio284613_activity_title);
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
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Sets up the screen. The control strip is inflated from its stub before the buttons are
	 * looked up, since they live in that layout. Saved state restores the info dialog fields, the
	 * title and the refresh flags. The playlist is then loaded by the manager, built directly, or
	 * awaited from a manager already at work.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio284613_activity_title);

		ViewStub musicControlsViewStub = findViewById(R.id.music_controls);
		if (musicControlsViewStub != null) {
			musicControlsViewStub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated root keeps the id from its own layout.
			musicControlsViewStub.setInflatedId(-1);
			View musicControlsView = musicControlsViewStub.inflate();
			if (musicControlsView == null) {
				musicControlsViewStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		listView = findViewById(R.id.recycler);
		listView.setHasFixedSize(true);

		listLayoutManager = new LinearLayoutManager(this);
		listView.setLayoutManager(listLayoutManager);

		if (listeningSourceId == -1) {
			listeningSourceId = AppNameHelper.getNameRes(this);
		}

		boolean restoringTrackInfo;
		// A dialog that was open, or a fetch that was pending, counts as restoring track info.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingAudioItem != null) {
				restoringTrackInfo = true;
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
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			restoringTrackInfo = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// When the manager is idle, an expandable playlist is loaded from its file and anything
		// else is built directly from the arrays and shown.
		if (!Audio284613_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio284613_track_types,
				R.array.Audio284613_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// One day in milliseconds: 24*60*60*1000 = 86,400,000. While track info is being
				// restored, the load passes a max age of 0 instead.
				long maxAge = 24*60*60*1000;
				loadPlaylistFile((!showingTrackInfo && !restoringTrackInfo) ? maxAge : 0);
			}
			else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.playlistPath = "Audio284613/playlist_771104_679314_284613";
				Playlist.PlaylistExpander trackBuilder = builder.addTracks(this,
					R.array.Audio284613_track_files,
					R.array.Audio284613_track_titles,
					R.array.Audio284613_track_descriptions,
					R.array.Audio284613_track_types);
				trackBuilder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.ownerId = getClass().getName();
				playlist = trackBuilder.build();
				refreshList();
			}
		}
		else {
			// When the manager is busy, its result arrives by broadcast. On a fresh start the
			// expandable flag is computed here because there is no saved value, and a running
			// expansion gets the spinner.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio284613_track_types,
					R.array.Audio284613_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio284613_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		// The volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this,
			(LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
			.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Colors come from the theme until onToolbarSwatchReady supplies a swatch.
		applyThemeColors(-1);
	}

	/**
	 * Asks the manager to load the playlist file with the given max age; the answer arrives as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistFile(long maxAgeMilliSecs) {
		Intent intent = new Intent("com.bradator.sajjansinghrangrootnewsongs.Audio284613.PlaylistManager.action.LOAD",
			null, this, Audio284613_PlaylistManager.class);
		intent.putExtra("com.bradator.sajjansinghrangrootnewsongs.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		intent.putExtra("com.bradator.sajjansinghrangrootnewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(intent);
	}

	/**
	 * Hands the rows the cache records and runs the task that reconciles them with the files and
	 * the player.
	 */
	private void syncCacheState() {
		AudioListAdapter adapter = (AudioListAdapter) listView.getAdapter();
		if (adapter != null)
			adapter.setCache(audioCacheService);
		// Any earlier sync is cancelled and a new task is made, since an AsyncTask runs only once.
		// The activity is set before execute because doInBackground reads it.
		if (cacheSyncTask != null)
			cacheSyncTask.cancel(true);
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/**
	 * Shows the current playlist. The adapter is created the first time and given the new list
	 * later, the cache state is synced again and the saved scroll position restored.
	 */
	private void refreshList() {
		if (listView == null) return;
		if (listView.getAdapter() == null) {
			listView.setAdapter(new AudioListAdapter(this, this, this,
				playlist, R.layout.audio_list_row_audio284613));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) listView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		syncCacheState();
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int firstVisibleIndex = prefs.getInt("listIndex", 0);
			if (listLayoutManager != null) {
				listLayoutManager.scrollToPosition(firstVisibleIndex);
			}
		}

		// Autoplay starts only when the service is stopped, or paused on another playlist; a
		// service already playing keeps going. With autoPlayTrack 3 and the service stopped, track
		// 3 plays; with the service paused on this playlist, nothing starts. autoPlayTrack is
		// reset either way.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
					|| (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				if (!autoPlayPending) return;
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
					|| (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Parks the playlist with the manager and asks it to save it to the playlist file; completion
	 * comes back as PLAYLIST_SAVED.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.bradator.sajjansinghrangrootnewsongs.Audio284613.PlaylistManager.action.SAVE",
			null, this, Audio284613_PlaylistManager.class);
		intent.putExtra("com.bradator.sajjansinghrangrootnewsongs.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		Audio284613_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Hands a freshly loaded playlist to the service, keeping the playing track selected.
	private void loadPlaylistInto(Playlist newPlaylist) {
		// Clears Playlist's caches, then carries the current track over. If the service's list
		// doesn't match the screen's old one and is a different playlist altogether, it is left
		// untouched. Otherwise the service's current index is kept if it still points at the
		// playing item; if not, the item is looked up in the new list, first by item and then by
		// URI, so a track that moved from 2 to 5 is selected at 5.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.clearCaches();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1
						|| !AudioItem.areEqual(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The new list takes over the service's playback state before it replaces the
				// service's list.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * False when the cache service isn't bound or the name is empty; otherwise it checks for the
	 * file under the cache path. The sync task calls it from its worker thread.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
			&& new File(audioCacheService.getCachePath(fileName)).exists();
	}

	/**
	 * When a stopped screen comes back, an expandable playlist is expanded again if the manager
	 * last expanded it, or reloaded with a one-day max age if it last saved it; any other status
	 * does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.reset();
			ManagerStatus status = Audio284613_PlaylistManager.getStatus(this);
			if (status == ManagerStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == ManagerStatus.SAVED) {
				long maxAge = 24*60*60*1000;
				loadPlaylistFile(maxAge);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

	/**
	 * Puts the spinner on the refresh item, or remembers the request until onCreateOptionsMenu
	 * supplies the item.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshInProgress = false;
		}
		else {
			refreshInProgress = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}

		refreshInProgress = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		pausedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * pendingAudioItem is written only when present, so its absence restores as null. The scroll
	 * offset is read from the live dialog only while it shows; otherwise the key is left out and
	 * onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingAudioItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingAudioItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the playback service, and starts and binds the cache service, once per start. It then
	 * registers the three local receivers and refreshes the controls at once; onServiceConnected
	 * refreshes them again. Starting the cache service keeps it running beyond this screen's
	 * binding.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playbackMode = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent intent = new Intent("com.bradator.sajjansinghrangrootnewsongs.audio.action.START",
				null, this, AudioService.class);
			intent.putExtra("com.bradator.sajjansinghrangrootnewsongs.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			startService(new Intent("com.bradator.sajjansinghrangrootnewsongs.AudioCache.action.START", null, this, AudioCacheService.class));
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Receivers are registered only while their field is null, and onStop unregisters them and
		// sets the field to null, so each is registered once per start.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.bradator.sajjansinghrangrootnewsongs.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.bradator.sajjansinghrangrootnewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.bradator.sajjansinghrangrootnewsongs.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.bradator.sajjansinghrangrootnewsongs.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.bradator.sajjansinghrangrootnewsongs.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.bradator.sajjansinghrangrootnewsongs.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.bradator.sajjansinghrangrootnewsongs.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.bradator.sajjansinghrangrootnewsongs.Audio284613.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.bradator.sajjansinghrangrootnewsongs.Audio284613.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.bradator.sajjansinghrangrootnewsongs.Audio284613.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.bradator.sajjansinghrangrootnewsongs.Audio284613.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.bradator.sajjansinghrangrootnewsongs.Audio284613.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(
					playlistManagerReceiver, intentFilter);
			}
		}
		updatePlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds both services, unregisters the receivers and drops cached views.
	 * Dropping seekBar and titleView makes the next onStart look them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio284613_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Both services were bound in onStart, so both are unbound even if not connected yet.
		if (cacheBound || serviceStarting) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		if (serviceBound || serviceStarting) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * Cancels a fetch that is still running and drops the service reference before the activity
	 * goes.
	 */
	@Override
	protected void onDestroy() {
		if (pendingMetadataTask != null) {
			pendingMetadataTask.cancel(true);
			pendingMetadataTask = null;
		}
		pendingAudioItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Saves the list position each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		pausedForConfigChange = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Applies the playlists the manager loaded or expanded and reacts to its errors.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context c, Intent i) {
			String action = i.getAction();
			if ("com.bradator.sajjansinghrangrootnewsongs.Audio284613.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the swap, against the old list: true when the service has no
				// playlist or the same one, in which case the new list is handed to the service
				// below.
				boolean playing = (audioService != null
					&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(Audio284613.this.playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist tempList = Audio284613_PlaylistManager.getCurrentPlaylist();
				if (tempList != null) {
					playlist = tempList;
					// The stored modes override whatever the loaded list holds.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					loadPlaylistInto(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// A loaded list is written back at once. An expanded one is not, since the
					// expand request already asked for a save.
					savePlaylist();
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlaybackUi();
					if (audioService != null) {
						if (isPlayingThisPlaylist()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								if (progressBlinker != null) {
									progressBlinker.start();
								}
							}
						}
					}
				}
			}
			else if ("com.bradator.sajjansinghrangrootnewsongs.Audio284613.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no usable file, the playlist is rebuilt from the resources.
				expandPlaylist();
			}
			else if ("com.bradator.sajjansinghrangrootnewsongs.Audio284613.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playing = (audioService != null
					&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(Audio284613.this.playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist tempList = Audio284613_PlaylistManager.getCurrentPlaylist();
				if (tempList != null) {
					playlist = tempList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					loadPlaylistInto(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshAction();
			}
			else if (!"com.bradator.sajjansinghrangrootnewsongs.Audio284613.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.bradator.sajjansinghrangrootnewsongs.Audio284613.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR broadcasts reach this branch. The status extra names a ManagerStatus
				// constant, and only an expansion error hides the spinner; load and save errors
				// change nothing on screen.
				String statusMsg = i.getStringExtra("com.bradator.sajjansinghrangrootnewsongs.PlaylistManager.extra.STATUS");
				if (statusMsg != null) {
					ManagerStatus status = ManagerStatus.valueOf(statusMsg);
					switch (status) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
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
	 * Mirrors the playback service on the controls. Every broadcast is ignored unless the service
	 * holds this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context c, Intent i) {
			String action = i.getAction();

			if (!isPlayingThisPlaylist()) return;

			if ("com.bradator.sajjansinghrangrootnewsongs.broadcast.STATE_CHANGED".equals(action)) {
				String statusMsg = i.getStringExtra("com.bradator.sajjansinghrangrootnewsongs.extra.STATE");
				i.getIntExtra("com.bradator.sajjansinghrangrootnewsongs.extra.PLAYER_TYPE", 0);
				// The state extra must name a PlaybackState constant for valueOf to succeed.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(statusMsg);
				switch (state) {
					// Preparing shows the new title and the pause button at once, before audio
					// begins, and resets the time to 0:00.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						resetTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						resetTimeBlink();
						break;
					// Paused starts the time label blinking.
					case Paused:
						updatePlayPauseButtons(false);
						if (progressBlinker != null) {
							progressBlinker.start();
						}
						break;
					// Stopped resets the time and clears the title, unless the title already reads
					// no_track.
					case Stopped:
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						resetTimeBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				// The rows are redrawn after every state change.
				RecyclerView.Adapter adapter = listView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.bradator.sajjansinghrangrootnewsongs.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int pos = i.getIntExtra("com.bradator.sajjansinghrangrootnewsongs.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormat.format(pos));
				}
			}
			else if ("com.bradator.sajjansinghrangrootnewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text reads as no_track. While the service is stopped, a real title is
				// blanked instead of being replaced.
				String trackTitle = i.getStringExtra("com.bradator.sajjansinghrangrootnewsongs.extra.NOW_PLAYING_TEXT");
				if (trackTitle == null || trackTitle.length() == 0) {
					trackTitle = getString(R.string.no_track);
				}
				else {
					if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
						trackTitle = "";
					}
				}
				setTrackTitle(trackTitle);
			}
			else if (!"com.bradator.sajjansinghrangrootnewsongs.broadcast.TRACK_CHANGED".equals(action)
				&& "com.bradator.sajjansinghrangrootnewsongs.broadcast.ERROR".equals(action)) {
				// Errors show in place of the track title.
				String error = i.getStringExtra("com.bradator.sajjansinghrangrootnewsongs.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context c, Intent i) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context c, Intent i) {
			String action = i.getAction();
			if (!"com.bradator.sajjansinghrangrootnewsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.bradator.sajjansinghrangrootnewsongs.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	// Brings the cache state of every track in line with the files on disk and the player state.
	final class CacheSyncTask extends AsyncTask {

		Audio284613 activity;

		@Override
		protected void onCancelled() {

		}

		@Override
		protected Object doInBackground(Object[] parameters) {
			Playlist playList = activity.playlist;
			boolean changed = false;
			if (playList != null && activity.audioCacheService != null) {
				boolean cacheEnabled = CachePrefs.isEnabled();
				boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
				// With the player bound, the records are also aligned with what is playing.
				// playingItem is the service's current item only when the service holds this
				// playlist.
				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem playingItem = (samePlaylist)
						? activity.audioService.getCurrentItem()
						: AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) break;
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean matches = audioItem.matches(playingItem);
							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A kept record loses its flag when its file is gone or caching is
								// disabled. A downloaded record that isn't kept gets the flag if
								// its file exists and otherwise goes back to NONE.
								if (cacheItem.keep) {
									if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.audioCacheService.setFlag(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setFlag(uri, true);
									}
									else {
										activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
									}
									changed = true;
								}
								CacheItem.Status cacheState = cacheItem.status;
								// Queued records start downloading when auto download is on and
								// the item is cacheable and not live. A record still marked
								// playing or streaming that isn't the current item is set to
								// STOPPED.
								if (autoDownload && cacheState == CacheItem.Status.QUEUED) {
									if (audioItem.isCacheable()
										&& !audioItem.type.isLiveStream()) {
										activity.audioCacheService.download(audioItem.uri);
									}
								}
								else if ((cacheState == CacheItem.Status.PLAYING
										|| cacheState == CacheItem.Status.STREAMING)
										&& (!samePlaylist || !matches)) {
									activity.audioCacheService.setStatus(uri,
											CacheItem.Status.STOPPED);
									changed = true;
								}
							}
							// The current item's record gets STREAMING or PLAYING while audio runs
							// and PAUSED when paused; it is left as it is when the service is
							// stopped.
							if (samePlaylist && matches) {
								CacheItem.Status playState;
								if (activity.audioService.isPlaying()) {
									playState = (activity.audioService.isStreaming())
										? CacheItem.Status.STREAMING
										: CacheItem.Status.PLAYING;
								}
								else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									playState = CacheItem.Status.PAUSED;
								}
								activity.audioCacheService.setStatus(uri, playState);
								changed = true;
							}
						}
					}
				}
				else {
					// Without the player, only the flag and the downloaded status are reconciled,
					// by the same rules. A kept record whose file is present, and any record that
					// isn't kept and isn't downloaded, stay as they are.
					int count = activity.playlist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) break;
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.keep) {
									if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setFlag(uri, false);
								}
								else {
									if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setFlag(uri, true);
									}
									else {
										activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return Boolean.valueOf(changed);
		}

		/**
		 * Runs on the main thread; the rows are redrawn only when something changed and the task
		 * wasn't cancelled.
		 */
		@Override
		protected final void onPostExecute(Object out) {

			Boolean changed = (Boolean) out;
			if (!isCancelled() && changed) {
				if (activity.listView != null) {
					RecyclerView.Adapter adapter = activity.listView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
