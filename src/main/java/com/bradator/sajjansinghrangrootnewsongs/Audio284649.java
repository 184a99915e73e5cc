/*
 * A music player screen for one bundled playlist. It builds or loads the playlist, lists it in a
 * RecyclerView and drives a bound AudioService through intents for play, pause, stop, previous and
 * next. onStart() binds the audio and cache services and registers three local receivers, and
 * onStop() undoes all of that. Service broadcasts change the controls only while the service holds
 * this screen's playlist, as isPlayingThisPlaylist() decides. Loads and expansions run in
 * Audio284649_PlaylistManager, handed over through its static setters and getters, and come back
 * to PlaylistManagerReceiver. Long-pressing a track offers track info (progress dialog 3, then
 * dialog 2), tones behind two permission steps, sharing and cache actions.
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
 * Acts as the OnClickListener for every control button and as the row click and context-menu
 * listener of AudioListAdapter, so all user input lands in this class.
 */
public class Audio284649 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	
	private static boolean uiRefreshEnabled = true;

	/* UI Elements */
	protected RecyclerView recyclerView;
	/**
	 * Also read by savePlayerState() and refreshList(), which store and restore the first fully
	 * visible row under "listIndex".
	 */
	protected LinearLayoutManager layoutManager;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private View trackInfoView;
	/**
	 * Last toolbar colour other than -1 from onToolbarSwatchReady(); it is painted behind the
	 * music controls.
	 */
	private int toolbarColor;
	/**
	 * Set only while the menu has a refresh entry. It is null before the menu exists and after the
	 * entry is removed, which is how showRefreshItem() knows to defer its progress view.
	 */
	private MenuItem refreshItem;
	
	
	/* UI animation */
	private boolean blinkState = false;
	/**
	 * While paused, each tick toggles the current-time label between visible and invisible.
	 * stopBlinking() leaves it visible.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});
	/**
	 * Created while the activity is constructed on the main thread, so runnables that background
	 * callbacks post here run where dialogs may be created and removed.
	 */
	private final Handler handler = new Handler();
	
	
	/* Theme colors */
	private int defaultColor = 0xdfffffff;
	/**
	 * Both colours are recomputed by applyThemeColors(), first from onCreate() with -1 and again
	 * from onToolbarSwatchReady(). Until then the indicators use this starting value.
	 */
	private int activeColor = 0xdfffffff;
	
	
	/* Data */
	private Playlist playlist;
	private String statusText; // "No track", etc. set by either app or the service
	/**
	 * At most one reconciliation runs at a time. syncCacheState() cancels the previous task before
	 * starting a new one, and onStop() cancels it too.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Nothing in this class reassigns these flags, so all five stay true. They still gate both the
	 * context menu entries and the matching actions in onContextItemSelected().
	 */
	private boolean ringtoneAllowed = true, notificationAllowed = true,
			alarmAllowed = true, shareAllowed = true, shareMenuVisible = true;

	/**
	 * Static and stateless, so one checker serves every instance of this screen.
	 */
	private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();
	
	/* Services and Receivers */
	private boolean serviceBound = false;
	/**
	 * True from the bind request until onStop(), so onStart() doesn't bind twice.
	 */
	private boolean serviceStarting = false;
	/**
	 * When true, track 0 is started once both the playlist and the service are available.
	 * onCreate() resets it, and whichever of onServiceConnected() and refreshList() acts on it
	 * clears it.
	 */
	private boolean autoPlayPending;
	/**
	 * Taken from the binder in onServiceConnected(). onStop() unbinds without clearing it, and
	 * only onDestroy() sets it to null, so code also checks isPlayingThisPlaylist() before
	 * trusting its state.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;

	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private CacheLoader pendingCache;

	/* State saving / settings */
	private boolean playlistExpandable;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * -1 means no auto-play request; otherwise it is the track index from the "AutoPlayTrack"
	 * extra.
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * On connect the activity adopts the service's copy of this playlist if it has one, or gives
	 * the service ours if the service has none. A service that is busy with a different playlist
	 * is left alone. Any pending auto-play runs only after that.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to a LocalService, cast the IBinder and get a reference to the Service
			audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
			// serviceBound becomes true even if the binder's reference yielded null. Every use
			// below checks audioService separately.
			serviceBound = true;
			// Runs before the playlists are reconciled, so the controls first show whatever the
			// service is doing now.
			refreshPlayerUi();

			// A paused session on this playlist shows the blinking time right after binding, as
			// the Paused broadcast would.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null)
					blinker.start();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service playlist that is non-empty but different is not replaced, so another
				// playlist's playback continues.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// if service doesn't have a playlist, set it from here
					audioService.setPlaylist(playlist);
					// A start index of 0 and setStartOnLoad(false) hand the playlist over without
					// starting playback.
					audioService.startIndex = 0;
					audioService.setStartOnLoad(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					// service's playlist is its own version of ours, so use it
					playlist = servicePlaylist;
					// Same hand-over as above, applied after this screen adopts the service's
					// copy, so only an explicit play request below starts a track.
					audioService.startIndex = 0;
					audioService.setStartOnLoad(false);
					// refresh adapter so rows bind with valid playlist
					AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}
				
				// An explicit AutoPlayTrack index wins over autoPlayPending. Both are reset so a
				// later reconnect does not start playback again.
				if (autoPlayTrack >= 0) {
					// An explicit AutoPlayTrack index from the launch intent starts here when both
					// the playlist and the service exist on connect.
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Both indicators are redrawn from the stored modes on every connect, so they match
			// the preferences rather than the service's copy.
			Playlist.ShuffleMode shuffle = getPlaylistMode();
			updateShuffleIndicator(shuffle);

			Playlist.RepeatMode repeat = getRepeatMode();
			updateRepeatIndicator(repeat);
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// audioService keeps its last value here; only serviceBound changes.
			serviceBound = false;
		}
	};

	/**
	 * The generic cache file is set as current first, then this activity's own cache file is
	 * merged into it.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
			// Marks the cache service as bound before its files are set up, so onStop() unbinds it
			// even if setup throws.
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio284649_cache.dat");
			// syncCacheState() reads recyclerView, which onCreate() has set before onStart() makes
			// this binding.
			syncCacheState();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// A cache request still waiting when the service drops is discarded.
			cacheBound = false;
			pendingCache = null;
		}
	};

	/**
	 * Created lazily by showToast() and reused for every later message.
	 */
	private Toast toast = null;
	
	/**
	 * The action and track index are stored in fields because onRequestPermissionsResult()
	 * receives only the request code. Both fields return to -1 on every path that doesn't leave a
	 * request outstanding.
	 */
	private void requestStoragePermission(final int action, final int index) {
		permissionRequestCode = action;
		permissionRequestTrack = index;
		// A granted permission skips both dialogs and runs the action at once in the else branch.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// The explanation dialog appears only when the system reports that the user refused
			// before. Its OK button makes the same system request as the branch below.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(final DialogInterface dialog, final int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE: // OK
									// The request code is the action itself (REQUEST_SET_RINGTONE
									// and so on), and onRequestPermissionsResult() switches on it.
									ActivityCompat.requestPermissions(Audio284649.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE: // Not now
								default:
									// Not now, or any other which value, drops the stored request
									// so a later permission result can't act on it.
									permissionRequestCode = -1;
									permissionRequestTrack = -1;
									break;
								}
							}	
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(final DialogInterface dialog) {
								permissionRequestCode = -1;
								permissionRequestTrack = -1;
							}
						}
				);
			} else {
				// No explanation needed; request the permission
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, action);
			}
		} else {
			// If the permission is already granted, do the action now
			switch (action) {
			case REQUEST_SET_RINGTONE:
				setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_SET_NOTIFICATION_TONE:
				setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_SET_ALARM_TONE:
				setAsRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			// Cleared after running directly, because no result callback will follow.
			permissionRequestCode = -1;
			permissionRequestTrack = -1;
		}		
	}

	/**
	 * True from when the info dialog opens until it is dismissed. It is saved across recreation so
	 * the dialog can be rebuilt.
	 */
	boolean showingInfoDialog;
	
	/**
	 * Asks the playlist manager service to load the saved JSON playlist. timeout goes out as the
	 * MAX_AGE_MILLISECS extra, and onCreate() passes 0 while track info is involved and one day
	 * otherwise.
	 */
	private void startPlaylistLoad(long timeout) {
		Intent intent = new Intent("com.bradator.sajjansinghrangrootnewsongs.Audio284649.PlaylistManager.action.LOAD",
				null, this, Audio284649_PlaylistManager.class);

		intent.putExtra("com.bradator.sajjansinghrangrootnewsongs.PlaylistManager.extra.FILENAME", "Audio284649_playlist.json");
		intent.putExtra("com.bradator.sajjansinghrangrootnewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", timeout);
		
		// The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which
		// PlaylistManagerReceiver handles once onStart() has registered it.
		startService(intent);
	}
	
	/**
	 * The item whose track info is being fetched. It is saved in instance state so the fetch can
	 * start again after recreation.
	 */
	AudioItem pendingItem;

	/**
	 * The running metadata task, set by onPrepareDialog() for dialog 3. It is cleared when its
	 * result is shown, when dialog 3 is cancelled and in onDestroy().
	 */
	DelayedTask pendingTask;
	
	/**
	 * A URI for which isNewHtml() returns false, so no metadata fetch is tried.
	 */
	volatile String lastBadHtml;
	
	/**
	 * Vertical offset of the info dialog's scroll view. It is saved in onSaveInstanceState() and
	 * applied by onPrepareDialog() after layout. Each newly shown track resets it to 0.
	 */
	int trackInfoScrollY;
	
	/**
	 * null is never new, and neither is the URI stored in lastBadHtml. In both cases
	 * onPrepareDialog() skips the network fetch.
	 */
	private boolean isNewHtml(final String html) {
		return html != null && !html.equals(lastBadHtml);
	}
	
	/**
	 * Static nested class with an explicit owner. A null result becomes StreamMetadata.empty(), so
	 * showTrackInfoRunnable() never gets null.
	 */
	private static class StreamInfoCallback implements DelayedTask.DelayedTaskCallback<StreamMetadata> {
		private final Audio284649 owner;
		private final AudioItem item;
		
		StreamInfoCallback(final Audio284649 owner, final AudioItem item) {
			this.owner = owner;
			this.item = item;
		}
		
		@Override
		public final void onPostExecute(final StreamMetadata result) {
			owner.showTrackInfoRunnable(item, result != null ? result : StreamMetadata.empty());
		}
	}
	
	private static class FileInfoCallback implements DelayedTask.DelayedTaskCallback<StreamMetadata> {
		private final Audio284649 owner;
		private final AudioItem item;
		
		FileInfoCallback(final Audio284649 owner, final AudioItem item) {
			this.owner = owner;
			this.item = item;
		}
		
		@Override
		public final void onPostExecute(final StreamMetadata result) {
			owner.showTrackInfoRunnable(item, result != null ? result : StreamMetadata.empty());
		}
	}
	
	/**
	 * Posted when an asset can't be opened, so the info dialog still appears with the item's own
	 * fields.
	 */
	private static class FallbackRunnable implements Runnable {
		private final Audio284649 owner;
		private final AudioItem item;
		
		FallbackRunnable(final Audio284649 owner, final AudioItem item) {
			this.owner = owner;
			this.item = item;
		}
		
		@Override
		public final void run() {
			owner.showTrackInfoRunnable(item, StreamMetadata.empty());
		}
	}
	
	/**
	 * Builds the share text, for example title "Song", album "A" and year "2001" with no artist
	 * gives "Song (A, 2001)". Remote items add a space and the URI. With no title the URI is used
	 * alone. A null item or one with no title or URI gives an empty string, and the result is
	 * always wrapped in the listening_to string.
	 */
	private String describeItem(final AudioItem item) {
		// Starts empty, so a null item, or one with neither title nor URI, yields the listening_to
		// string wrapped around "".
		String message = "";
		if (item != null) {
			String whatsPlaying = item.title;
			if (whatsPlaying != null && whatsPlaying.length() > 0) {
				// <TITLE> (<ALBUM>, <ARTIST>, <YEAR>)
				final String album = item.album, artist = item.artist, year = item.year;
				final boolean showAlbum = album != null && album.length() > 0,
						showArtist = artist != null && artist.length() > 0,
						showYear = year != null && year.length() > 0;
				
				if (showAlbum || showArtist || showYear) {
					whatsPlaying += " (";
					
					// Traced: album "A", artist "B" and no year give "Song (A, B)"; only year
					// "2001" gives "Song (2001)"; no album, artist or year leaves "Song" with no
					// parentheses.
					if (showAlbum) {
						whatsPlaying += album;
						if (showArtist)
							whatsPlaying += ", " + artist;
						if (showYear)
							whatsPlaying += ", " + year;
					} else if (showArtist) {
						whatsPlaying += artist;
						if (showYear)
							whatsPlaying += ", " + year;
					} else if (showYear) {
						whatsPlaying += year;
					}
					whatsPlaying += ")";
				}
				
				// A remote item gets its URI after a space, so "Song (2001)" becomes "Song (2001)
				// <uri>"; a local item gets no URI.
				if (item.isRemote()) {
					// append URI
					if (whatsPlaying.length() > 0)
						whatsPlaying += " ";
					whatsPlaying += item.uri;
				}
				message = whatsPlaying;
			} else { // no title, use the URI
				final String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					message = item.uri;
				}
			}
		}

		message = getString(R.string.listening_to, message);
		return message;
	}
	
	/**
	 * The six strings dialog 2 shows, filled by fillTrackInfo(), emptied by clearTrackInfo() and
	 * saved across recreation under keys whose names differ from these fields.
	 */
	String infoTitle,
			infoAlbum,
			infoArtist,
			infoGenre,
			infoComment,
			infoLocation;
	
	/**
	 * Only the object returned by StreamMetadata.empty() counts as "no data", because the test is
	 * by identity. Artist, album and year are always cleared, so onPrepareDialog() hides their
	 * rows.
	 */
	private void fillTrackInfo(final AudioItem item, final StreamMetadata data) {
		if (data != null && data != StreamMetadata.empty()) {
			// The platform line separator joins the title, description and the five status lines.
			final String nl = System.getProperty("line.separator");
			// A non-empty stream description is appended to the title after one blank line.
			infoTitle = data.getDescription().length() > 0 ? item.title + nl + nl + data.getDescription() : item.title;
			// Five lines built from string resources: online or offline (any non-zero online
			// counts as online), current and total listeners, peak listeners, maximum listeners
			// and bitrate.
			infoComment = getString(data.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
					+ getString(R.string.metadata_current_listeners, data.currentListeners, data.totalListeners) + nl
					+ getString(R.string.metadata_peak_listeners, data.peakListeners) + nl
					+ getString(R.string.metadata_max_listeners, data.maxListeners) + nl
					+ getString(R.string.metadata_bitrate, data.bitrate);
		} else {
			infoTitle = item.title;
			infoComment = "";
		}
		infoArtist = "";
		infoAlbum = "";
		infoGenre = "";
		// The location row always shows the item's URI, so a dialog with no stream data still has
		// the title and location.
		infoLocation = item.uri;
	}
	
	/**
	 * Clears the pending fetch state right away. The dialog swap is posted to the handler made on
	 * the activity's thread, so it runs in a later message: dialog 3 (progress) is removed and
	 * dialog 2 (track info) shown.
	 */
	private void showTrackInfoRunnable(final AudioItem item, final StreamMetadata metadata) {
		// Cleared before posting, so the fetch counts as finished right away, and a cancel of
		// dialog 3 after this point doesn't touch a finished task.
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					fillTrackInfo(item, metadata);
					// Each newly shown track starts at the top of the dialog instead of at the
					// previous scroll offset.
					trackInfoScrollY = 0;
					showingInfoDialog = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}
	
	/**
	 * Shows the fetched stream status for the item, as showTrackInfoRunnable() does.
	 */
	static void showTrackInfoFor(final Audio284649 owner, final AudioItem item, final StreamMetadata info) {
		owner.showTrackInfoRunnable(item, info != null ? info : StreamMetadata.empty());
	}

	/**
	 * Empties the info dialog's fields before new values are set.
	 */
	static void clearTrackInfo(final Audio284649 owner) {
		// One chained assignment sets all six fields to the same empty string.
		owner.infoTitle = owner.infoAlbum = owner.infoArtist = owner.infoGenre = owner.infoComment = owner.infoLocation = "";
	}

	/**
	 * New info is shown from its top.
	 */
	static void refreshTrackInfoView(final Audio284649 owner) {
		owner.trackInfoScrollY = 0;
	}

	/**
	 * The fetch is over: its progress dialog goes, with the pending fetch state.
	 */
	static void dismissProgressDialog(final Audio284649 owner) {
		// The pending state is cleared before the dialog goes, so onSaveInstanceState() no longer
		// stores an item for a restarted fetch.
		owner.pendingTask = null;
		owner.pendingItem = null;
		owner.removeDialog(3);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		// false makes the base class colour the status bar with colorPrimaryDark on API 21 and up.
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

	@Override
	protected boolean isDetailActivity() {
		// Not a detail screen, so the Up arrow depends only on isParentReachable().
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentResolver.isReachable(this, "material");
	}

	private SharedPreferences getPrefs() {
		// A fixed file name, separate from getPreferences(), which savePlayerState() uses for this
		// screen's list position. Shuffle and repeat choices are read from and written to here.
		return getSharedPreferences("com.bradator.sajjansinghrangrootnewsongs.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The stored preference wins, with SEQUENTIAL as its default. valueOf() throws on an unknown
	 * stored name. The playlist, then the service, are consulted only when no preferences are
	 * available.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode shuffle;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			// For example, a stored "SHUFFLE" gives ShuffleMode.SHUFFLE, and nothing stored gives
			// SEQUENTIAL.
			shuffle = Playlist.ShuffleMode.valueOf(mode);
		} else {
			shuffle = null;
		}
		
		// fall back to the current playlist or service
		if (shuffle == null) {
			if (playlist != null) {
				shuffle = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffle = audioService.getShuffleMode();
			} else {
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffle;
	}
	

	/**
	 * SEQUENTIAL uses the contrast colour and SHUFFLE the theme colour, which marks the active
	 * state.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode shuffle) {
		final ImageButton indicator = findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			int color;
			switch (shuffle) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = activeColor;
					break;
				// This case keeps whatever drawable the button already shows and changes only its
				// tint.
				case SHUFFLE:
					color = defaultColor;
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * The local playlist is shuffled first. The service copy is shuffled only when it doesn't hold
	 * the same items as the local one, so a shared or identical list is shuffled once.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
		if (playlist != null) {
			// The local mode is set before the service copy is compared, so hasSameOrder() below
			// sees the local list already reshuffled.
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		
		updateShuffleIndicator(mode);
		
		// persist choice
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit() writes at once, so getPlaylistMode() sees the new value straight away.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	
	/**
	 * Same order as getPlaylistMode(): persisted value first, with OFF as its default.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// get persisted value first if it exists
		Playlist.RepeatMode mode = null;
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final String str = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// An unknown stored name makes valueOf() throw IllegalArgumentException, so only names
			// of RepeatMode constants may be written under REPEAT_MODE.
			mode = Playlist.RepeatMode.valueOf(str);
		}
		
		// fall back to the current playlist or service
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
	
	/**
	 * OFF uses the contrast colour. The repeat-one icon marks ONE_TRACK, and both active modes use
	 * the theme colour.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
		final ImageView indicator = findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (mode) {
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				indicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				indicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * mode must be non-null, because its name is persisted.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, final String message) {
		// The service, the local playlist, the indicator and the preference are all updated, so
		// getRepeatMode() and the menu checks return mode right away.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		
		// persist choice
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The same listener handles both buttons and tells them apart by its which argument.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onConfirmListener, DialogInterface.OnCancelListener onCancelListener) {
		// Back or a tap outside the dialog calls onCancelListener rather than either button, which
		// is why callers clear their stored request in both places.
		final AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setMessage(message);
		b.setPositiveButton(android.R.string.ok, onConfirmListener);
		b.setNegativeButton(R.string.not_now, onConfirmListener);
		b.setOnCancelListener(onCancelListener);
		b.create().show();
	}

	/**
	 * Exactly one of play/pause shows, and pause only when playing is true and the service holds
	 * this playlist.
	 */
	private void updatePlayPauseButtons(final boolean playing) {
		// When playing is true but the service holds another playlist, the play button shows, so
		// this screen can start its own list.
		boolean isThisPlaylist = playing && isPlayingThisPlaylist();
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null) {
			if (isThisPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {
			if (isThisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * False without a bound cache service or with an empty filename.
	 */
	private boolean isCachedFilePresent(final String filename) {
		return audioCacheService != null && filename != null && filename.length() > 0
				&& new File(audioCacheService.getCachePath(filename)).exists();
	}
	
	/**
	 * Used when the app cannot write system settings. OK opens the system screen for this package.
	 * The stored action and track stay set until onActivityResult() sees
	 * REQUEST_START_ACTIVITY_ID.
	 */
	private void requestSettingsPermission(final int action, final int index) {
		permissionRequestCode = action;
		permissionRequestTrack = index;
		// The stored action survives the trip to the system settings screen in these fields, and
		// onActivityResult() picks it up from there.
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(final DialogInterface dialog, final int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE: { // OK
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
				   		// The package: URI opens the write-settings switch for this app only.
				   		intent.setData(Uri.parse("package:com.bradator.sajjansinghrangrootnewsongs"));
				   		Audio284649.this.startActivityForResult(intent, REQUEST_START_ACTIVITY_ID);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE: // Not now
					default:
						permissionRequestCode = -1;
						permissionRequestTrack = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(final DialogInterface dialog) {
					permissionRequestCode = -1;
					permissionRequestTrack = -1;
				}
			}
	);
	}
	
	/**
	 * Reconciles the service's state with servicePlaylist, which callers pass as the freshly
	 * loaded playlist. If the service holds a playlist that neither matches the activity's nor is
	 * the same playlist as servicePlaylist, it returns without touching the service, so another
	 * playlist keeps playing undisturbed.
	 */
	private void syncPlaylistState(Playlist servicePlaylist) {
		// Keep the current track position in sync with the service.
		if (audioService != null && servicePlaylist != null) {
			// A service with no playlist skips the index matching and is simply given
			// servicePlaylist below.
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				// Playlist caches are cleared before the matches()/isSamePlaylist() comparisons
				// below.
				Playlist.clearCaches();
				// When the service's playlist already matches this screen's, the index is left
				// alone and only the playback state is copied.
				if (!currentPlaylist.matches(playlist)) {
					if (!currentPlaylist.isSamePlaylist(servicePlaylist)) {
						return;
					}
					// The service's own index is kept only while the item at that index still
					// equals the service's current item. Otherwise the current item is searched
					// for in the new list, first as an item and then by URI, and -1 means it was
					// not found.
					int pos = currentPlaylist.getCurrentIndex();
					// Traced: the service's list is at index 2, but its current item now sits at
					// row 5 of servicePlaylist. The item at 2 no longer matches, indexOf() finds
					// 5, and servicePlaylist moves to 5.
					if (pos == -1
							|| !AudioItem.areEqual(currentPlaylist.getItem(pos),
								audioService.getCurrentItem())) {
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							// search for the track, by item first and then by URI
							pos = servicePlaylist.indexOf(currentItem);
							if (pos == -1)
								pos = servicePlaylist.indexOfUri(currentItem.uri);
						} else {
							pos = -1;
						}
					}
					
					// An index that is not found or out of range leaves servicePlaylist's current
					// index unchanged.
					if (servicePlaylist.isValidIndex(pos))
						servicePlaylist.setCurrentIndex(pos);
				}
				// keep the service's playback state
				servicePlaylist.playerState = audioService.getState();
			}
			// The service is handed servicePlaylist even when it had no playlist before, and it
			// always starts from index 0.
			audioService.setPlaylist(servicePlaylist);
			// startIndex 0 is set after every hand-over here, as on the other paths that give the
			// service a playlist.
			audioService.startIndex = 0;
		}
	}
	
	/**
	 * One Toast is reused, so fast messages replace each other instead of queueing.
	 */
	private void showToast(final String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(Audio284649.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * Display rotation read at the end of onCreate(); -1 until then.
	 */
	private int rotation = -1;
	
	/**
	 * -1 means no palette swatch. The theme's primary colour is used when the toolbar theme
	 * attribute resolves, and defaultColor stays unchanged when it doesn't. activeColor is the
	 * toolbar theme's contrast colour for defaultColor, or defaultColor if there is no toolbar
	 * theme.
	 */
	private void applyThemeColors(final int swatchColor) {
		// With -1 and no toolbar theme attribute, defaultColor keeps its previous value, so
		// repeated calls don't reset colours set by an earlier swatch.
		if (swatchColor == -1) {
			final int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (attr != 0) {
				// palette not available; use theme primary
				defaultColor = ThemeUtils.getTitleTextColor(this, attr);
			}
		} else {
			defaultColor = swatchColor;
		}
		activeColor = defaultColor;
		final int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (attr != 0) {
			activeColor = ThemeUtils.getContrastColor(ThemeUtils.getToolbarTheme(this, attr), defaultColor);
		}
		// The transport buttons and time labels take defaultColor, and the shuffle and repeat
		// indicators take activeColor. updateShuffleIndicator() and updateRepeatIndicator() tint
		// the indicators again later.
		ImageView imageView = findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);

		imageView = findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);

		TextView textView = findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(defaultColor);

		textView = findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(defaultColor);

		imageView = findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);

		imageView = findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);

		imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		textView = findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(defaultColor);
	}

	/**
	 * Checks are made in order: external storage mounted, playlist present, valid index, not a
	 * live stream, telephony for ringtones. SetRingtoneService does the work and reports through
	 * SetRingtoneReceiver.
	 */
	private void setAsRingtone(final int index, final int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				// An index the playlist rejects gives a null item, and the error toast below,
				// instead of starting the service.
				final AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null) {
					// Live streams are refused before the telephony check, so a stream on a
					// Wi-Fi-only device gets the live-stream message.
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.bradator.sajjansinghrangrootnewsongs.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.bradator.sajjansinghrangrootnewsongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.bradator.sajjansinghrangrootnewsongs.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Only the three RingtoneManager tone types are accepted; any other throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(final int type) {
		int resId;
		// TYPE_ALARM is tested first, and the other two types go through the switch; the resource
		// chosen fills the toast messages in setAsRingtone().
		if (type != RingtoneManager.TYPE_ALARM) {
			switch (type) {
				case RingtoneManager.TYPE_RINGTONE:
					resId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					resId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + type);
			}
		} else {
			resId = R.string.alarm_sound;
		}
		return getString(resId);
	}

	/**
	 * Reconciles each playlist item's cache record with the files on disk and with the service's
	 * playback state. owner must be set before execute(), because every access goes through it.
	 * The loop runs off the main thread and checks isCancelled() once per item. The result reports
	 * whether any record changed, so the list is only redrawn when needed.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
		Audio284649 owner;

		@Override
		protected final Boolean doInBackground(final Object... params) {
			// Becomes true whenever a record is changed, and onPostExecute() redraws the list only
			// then.
			boolean dataChanged = false;
			
			// check cache for all items in playlist
			if (owner.playlist != null && owner.audioCacheService != null) {

				// Both preferences are read once per run, so a change during the loop applies on
				// the next sync.
				final boolean keepFiles = CachePrefs.keepFiles(), autoDownload = CachePrefs.isAutoDownloadEnabled();
				
				if (owner.audioService != null) {
					// Compares this playlist with the service's copy, as isPlayingThisPlaylist()
					// does.
					final boolean servicePlaying = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					// When the service is on another playlist, serviceItem is AudioItem.empty(),
					// which item.matches() compares against.
					final AudioItem serviceItem = servicePlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();
					
					final int size = owner.playlist.size();
					for (int i = 0; i < size; ++i) {
						if (isCancelled())
							break;
						final AudioItem item = owner.playlist.getItem(i);

						CacheItem.Status newStatus;
						if (item != null) {
							final String uri = item.uri;
							final boolean serviceOnThisTrack = item.matches(serviceItem);
							if (owner.audioCacheService.isTracked(uri)) {
								// item we're tracking; verify that its file exists 
								final CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
								// A kept item loses its keep flag when keeping files is turned off
								// or its cached file is gone.
								if (cacheItem.keep) {
									if (!(keepFiles && owner.isCachedFilePresent(cacheItem.fileName))) {
										owner.audioCacheService.setFlag(uri, false);
										dataChanged = true;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									// A downloaded record without the keep flag is promoted to
									// kept when files are kept and still on disk, and otherwise
									// drops to NONE. Either way the row changes.
									if (keepFiles && owner.isCachedFilePresent(cacheItem.fileName)) {
										owner.audioCacheService.setFlag(uri, true);
									} else {
										owner.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
									}
									dataChanged = true;
								}
								
								CacheItem.Status status = cacheItem.status;
								
								// With auto-download on, a queued item starts downloading, but
								// only when it is cacheable and not a live stream.
								if (autoDownload && status == CacheItem.Status.QUEUED) {
									// item is queued but not downloading; start download
									if (item.isCacheable() && !item.type.isLiveStream()) {
										owner.audioCacheService.download(item.uri);
									}
								} else if ((status == CacheItem.Status.PLAYING ||
										status == CacheItem.Status.STREAMING)
										&& (!servicePlaying || !serviceOnThisTrack)) {
									// not what's playing; stop
									owner.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
									// A row left showing PLAYING or STREAMING for a track the
									// service isn't on is reset to STOPPED.
									dataChanged = true;
								}
							}
							// The track the service is on gets STREAMING or PLAYING while playing,
							// and PAUSED while paused. In any other state its record is left as it
							// is.
							if (servicePlaying && serviceOnThisTrack) { // service gets active state
								// The service's live state decides the row's status here; a
								// stopped service skips to the next item with no change.
								if (owner.audioService.isPlaying()) {
									newStatus = owner.audioService.isStreaming() ?
											CacheItem.Status.STREAMING
											: CacheItem.Status.PLAYING;
								} else if (owner.audioService.isPaused()) {
									newStatus = CacheItem.Status.PAUSED;
								} else {
									continue; // no change; skip to next item
								}
								owner.audioCacheService.setStatus(uri, newStatus);
								dataChanged = true;
							}
						}
					}
				} else {
					// Without a service nothing can be playing, so only the keep flag and
					// downloaded status are reconciled, as in the branch above.
					final int size = owner.playlist.size();
					for (int i = 0; i < size; ++i) {
						if (isCancelled())
							break;
						final AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							if (owner.audioCacheService.isTracked(uri)) {
								final CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
								if (cacheItem.keep) {
									if (keepFiles && owner.isCachedFilePresent(cacheItem.fileName)) {
										continue;
									}
									owner.audioCacheService.setFlag(uri, false);
								} else {
									if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
										continue;
									}
									if (keepFiles && owner.isCachedFilePresent(cacheItem.fileName)) {
										owner.audioCacheService.setFlag(uri, true);
									} else {
										owner.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
									}
								}
								dataChanged = true;
							}
						}
					}
				}
			}
			return dataChanged;
		}
		
		@Override
		protected final void onPostExecute(final Boolean dataChanged) {
			// A cancelled task never redraws the list, even if records were changed before the
			// cancel.
			if (!isCancelled() && dataChanged && owner.recyclerView != null) {
				final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
		
		/**
		 * No cleanup is needed; records changed before the cancel stay changed.
		 */
		@Override
		protected final void onCancelled() { }
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio284649_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * The seek bar is looked up again on every call because onStop() clears it. Controls are live
	 * only while the service holds this playlist; otherwise the UI shows the stopped, no-track
	 * state.
	 */
	private void refreshPlayerUi() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Controls are enabled only for this screen's playlist; another playlist's playback
			// leaves them showing the stopped state.
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					// The bar's maximum is the track duration, so positions from getPosition() map
					// directly onto it.
					seekBar.setMax(audioService.getDuration());
					// The service title replaces the shown text only when nothing is shown or the
					// text is the "no track" string, so error or status text is kept.
					if (trackTitleView == null || (statusText == null || statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					final int position = audioService.getPosition();

					// -1 from the service means no known position or duration, shown as 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					final int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormat.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Starts the progressUpdater loop, which keeps reposting itself while the
						// service plays.
						seekBar.postDelayed(progressUpdater, 1000); // update every second
					}
				} else {
					seekBar.setProgress(0);
				}

				// A new listener is set on every refresh; it reads the activity's fields when
				// called, not values captured here.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int position, boolean fromTouch) {
						// Only user drags seek, and only on this activity's playlist. The time
						// label follows the thumb in either case.
						if (fromTouch && audioService != null) {
							// only seek current playlist
							if (Audio284649.this.isPlayingThisPlaylist()) {
								audioService.seekTo(position);
							}
							setCurrentTimeText(TimeFormat.format(position));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				
				// Pause shows only while the service plays this playlist; see
				// updatePlayPauseButtons().
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				// recyclerView is set in onCreate() before any path can reach this.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	private void setTotalTimeText(final String text) {
		// Looked up lazily and cached; onStop() doesn't clear this one, so it keeps pointing at
		// the same view.
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	private void setCurrentTimeText(final String text) {
		if (currentTimeView == null)
			currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTrackTitle(final String text) {
		statusText = text; //remember requested or service track status
		if (trackTitleView == null)
			trackTitleView = findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	private void stopBlinking() {
		// The label is forced visible because the blinker may stop mid-cycle with it hidden.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The index is set before the playlist goes to the service, so the service gets it already
	 * positioned. Nothing starts unless the adapter has an item at that position and an
	 * AudioService reference exists.
	 */
	private void playTrack(final int position) {
		if (playlist != null) {
			// Set even when nothing starts below, so the list's current row moves regardless.
			playlist.setCurrentIndex(position);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setStartOnLoad(false);
			// The action comes from the service, and TRACK_INDEX tells it which row to play; the
			// playlist was handed over just before.
			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.bradator.sajjansinghrangrootnewsongs.extra.TRACK_INDEX", position);
			startService(intent);
			// Cleared so the title view is looked up again on the next set.
			trackTitleView = null;
			// If the service reference is there but the binding was lost, the service is re-bound.
			// onServiceConnected() then refreshes the UI instead of this method.
			if (!serviceBound) {
				serviceStarting = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlayerUi();
		}
	}

	/**
	 * Creates the adapter on the first call and only swaps its playlist after that. It restores
	 * the list scroll position that savePlayerState() stored under "listIndex", then applies any
	 * auto-play request once the playlist and the service are both available.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		// The adapter receives this screen as both listeners and the row layout; later calls only
		// swap in the new playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio284649));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		syncCacheState();
		// getPreferences() is this activity's own file, where savePlayerState() wrote listIndex,
		// so the list reopens at the saved row (0 if none).
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Operator precedence makes this isStopped() || (isPaused() && !samePlaylist).
				// Auto-play never interrupts a track that is actually playing, and it never
				// restarts a paused track from this same playlist.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				// The request is used up whether or not a track was started, so a later
				// refreshList() won't replay it.
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				// Same condition as above: a stopped service, or one paused on a different
				// playlist, starts track 0.
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			// Reached only when both the playlist and the service exist. A request made earlier
			// waits for a later call, such as onServiceConnected().
			autoPlayPending = false;
		}
	}

	/**
	 * Hands the rows the cache records and runs the task that reconciles them with the files and
	 * the player.
	 */
	private void syncCacheState() {
		// recyclerView must already be set; onCreate() sets it before anything can call this.
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		if (adapter != null)
			adapter.setCache(audioCacheService);
		// cancel(true) may interrupt the worker, and the loop also checks isCancelled() once per
		// item, so the old task stops soon.
		if (cacheSyncTask != null)
			cacheSyncTask.cancel(true);
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.owner = this;
		cacheSyncTask.execute();
	}

	/**
	 * After the write-settings screen returns, the saved tone request continues into the storage
	 * permission step if the right was granted, and is dropped if not.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent resultIntent) {
		if (requestCode == REQUEST_START_ACTIVITY_ID) {
			if (canWriteSettings()) {
				// Both values must still be set; the dialog's negative button and cancel reset
				// them to -1.
				if (permissionRequestCode != -1 && permissionRequestTrack != -1) {
					requestStoragePermission(permissionRequestCode, permissionRequestTrack);
				}
			} else {
				permissionRequestCode = -1;
				permissionRequestTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, resultIntent);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The tone action (one of REQUEST_SET_*) waiting on a permission result; -1 when no request is
	 * outstanding.
	 */
	private int permissionRequestCode = -1;

	/**
	 * Track index that goes with permissionRequestCode; -1 when no request is outstanding.
	 */
	private int permissionRequestTrack = -1;

	@Override
	public void onClick(final View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play hands the service this playlist first, so it takes the service over
					// from any other playlist it was playing.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					final Intent intent = new Intent(
							audioService.getPlayAction(), null, this,
							audioService.getClass());
					// Play resumes from the playlist's current index, or from 0 when there is no
					// playlist.
					intent.putExtra("com.bradator.sajjansinghrangrootnewsongs.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					// PLAYER_TYPE 0 is the same value onStart() and the cache autoplay intent
					// send.
					intent.putExtra("com.bradator.sajjansinghrangrootnewsongs.extra.PLAYER_TYPE", 0);

					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					// Pause and stop go to the service whichever playlist it holds, unlike prev
					// and next below.
					final Intent intent = new Intent(audioService.getPauseAction(),
																	null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(),
																	null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					final Intent intent = new Intent(audioService.getPrevAction(),
																	null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				// When the service isn't on this playlist, prev/next move only the list's current
				// index, and nothing plays.
				if (isPlayingThisPlaylist()) {
					final Intent intent = new Intent(audioService.getNextAction(),
																	null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					// not playing; adjust just the list play position
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Any mode other than SEQUENTIAL counts as on, so a tap turns it off.
				final Playlist.ShuffleMode mode = getPlaylistMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Each tap moves to the next mode: OFF, then ONE_TRACK, then ALL_TRACKS, then back
				// to OFF.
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
	}

	/**
	 * getItemId() is the track position and getGroupId() is the action. An ID of -1 is not a
	 * track, so it goes to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1)
			return super.onContextItemSelected(item);

		// The group ID carries the action, because onCreateContextMenu() added every entry with
		// the action as its group and the index as its ID.
		int groupId = item.getGroupId();
		// Only pendingItem is recorded here. Showing dialog 3 makes onPrepareDialog() start the
		// fetch for it.
		if (groupId == MENU_TRACK_INFO) {
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(position);
				if (selectedItem != null) {
					selectedItem.type.isLiveStream();
					pendingItem = selectedItem;
					showDialog(3); // fetch the track info
				}
			}
			return true;
		}

		// A tone request passes two gates, the system write-settings right and then storage
		// permission. Each gate may defer the action to onActivityResult() or
		// onRequestPermissionsResult().
		switch (groupId) {
		case MENU_SET_RINGTONE:
			if (ringtoneAllowed) {
				if (canWriteSettings()) {
					requestStoragePermission(REQUEST_SET_RINGTONE, position);
				} else {
					requestSettingsPermission(REQUEST_SET_RINGTONE, position);
				}
			}
			break;
		case MENU_SET_NOTIFICATION_TONE:
			if (notificationAllowed) {
				if (canWriteSettings()) {
					requestStoragePermission(REQUEST_SET_NOTIFICATION_TONE, position);
				} else {
					requestSettingsPermission(REQUEST_SET_NOTIFICATION_TONE, position);
				}
			}
			break;
		case MENU_SET_ALARM_TONE:
			if (alarmAllowed) {
				if (canWriteSettings()) {
					requestStoragePermission(REQUEST_SET_ALARM_TONE, position);
				} else {
					requestSettingsPermission(REQUEST_SET_ALARM_TONE, position);
				}
			}
			break;
		case MENU_SHARE:
			if (shareAllowed) {
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem entry = playlist.getItem(position);
					if (entry != null) {
						String text = describeItem(entry);
						if (text.length() == 0) {
							text = getString(R.string.listening_to,
									AppNameHelper.getName(this, appNameRes));
						}
						// The share goes out as a plain-text SEND intent, so the user picks the
						// target app.
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
										Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null)
					startActivity(shareIntent);
			}
			break;
		// Builds a PLAY intent for this track and wraps it in a PendingIntent that the cache
		// service fires once the download is done. A second PendingIntent lets the service load
		// the playlist if it is not loaded yet.
		case MENU_GROUP_CACHE_ENQUEUE_ACTIVATE:
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(position);
				if (selectedItem != null && selectedItem.isCacheable()
						&& !selectedItem.type.isLiveStream()) {
					// The two PendingIntents get separate IdGenerator request codes, because
					// PendingIntents with equal intents and request codes are matched and reused.
					int requestId = IdGenerator.next();
					// The PLAY intent below carries the index, the playlist owner, the manager's
					// action prefix and the title. When the download fires it, the service can
					// start the track without this screen.
					Playlist currentPlaylist = playlist;
					String songName = selectedItem.title;
					Intent serviceIntent = new Intent(
							"com.bradator.sajjansinghrangrootnewsongs.audio.action.PLAY", null,
							this,
							AudioService.class);
					serviceIntent.putExtra(
							"com.bradator.sajjansinghrangrootnewsongs.extra.TRACK_INDEX",
							position);
					serviceIntent.putExtra(
							"com.bradator.sajjansinghrangrootnewsongs.extra.PLAYER_TYPE",
							0);

					if (currentPlaylist != null) {
						serviceIntent.putExtra(
								"com.bradator.sajjansinghrangrootnewsongs.extra.PLAYLIST_ID",
								currentPlaylist.ownerId);
					}
					serviceIntent.putExtra(
							"com.bradator.sajjansinghrangrootnewsongs.extra.PLAYLIST_MANAGER_PREFIX",
							Audio284649_PlaylistManager.getActionPrefix());
					if (songName != null
							&& !songName.isEmpty()) {
						serviceIntent.putExtra(
								"com.bradator.sajjansinghrangrootnewsongs.extra.TITLE",
								songName);
					}

					// lets the service load the playlist if it's not loaded when it starts
					Intent loadPlaylistIntent = Audio284649_PlaylistManager.createLoadIntent(this, "Audio284649_playlist.json");
					serviceIntent.putExtra("com.bradator.sajjansinghrangrootnewsongs.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

					PendingIntent autoPlay = PendingIntent.getService(this, requestId, serviceIntent, 0);
					if (autoPlay != null) {
						// With the cache service bound, the download and its autoplay are queued
						// directly. Otherwise an intent to AudioCacheService carries the same URI,
						// autoplay flag and PendingIntent.
						if (audioCacheService != null) {
							audioCacheService.startDownload(
									selectedItem.uri, false, true, autoPlay);
						} else {
							Intent serviceDownloadIntent = new Intent(
									FILE_DOWNLOAD_ACTION,
									null,
									getApplicationContext(),
									AudioCacheService.class);
							// autoplay after download
							serviceDownloadIntent
									.putExtra(
											"com.bradator.sajjansinghrangrootnewsongs.extra.FROM_URI",
											selectedItem.uri);
							serviceDownloadIntent
									.putExtra(
											"com.bradator.sajjansinghrangrootnewsongs.extra.AUTOPLAY",
											true);
							serviceDownloadIntent
									.putExtra(
											"com.bradator.sajjansinghrangrootnewsongs.extra.AUTOPLAY_INTENT",
											autoPlay);
							startService(serviceDownloadIntent);
						}

						getEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(
										this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case MENU_GROUP_DOWNLOAD:
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(position);
				if (selectedItem != null && selectedItem.isCacheable()
						&& !selectedItem.type.isLiveStream()) {
					// A plain download with no autoplay; the unbound path sets AUTOPLAY to false
					// explicitly.
					if (audioCacheService != null) {
						audioCacheService.download(selectedItem.uri);
					} else {
						Intent serviceIntent = new Intent(
								FILE_DOWNLOAD_ACTION,
								null,
								getApplicationContext(),
								AudioCacheService.class);
						serviceIntent
								.putExtra(
										"com.bradator.sajjansinghrangrootnewsongs.extra.FROM_URI",
										selectedItem.uri);
						serviceIntent
								.putExtra(
										"com.bradator.sajjansinghrangrootnewsongs.extra.AUTOPLAY",
										false);
						startService(serviceIntent);
					}
				}
			}
			break;
		case MENU_GROUP_CANCEL_DOWNLOAD:
			// Cancelling needs the bound cache service; without it this choice does nothing.
			if (playlist != null && audioCacheService != null) {
				AudioItem selectedItem = playlist.getItem(position);
				if (selectedItem != null) {
					audioCacheService.cancelDownload(selectedItem.uri);
				}
			}
			break;
		case MENU_GROUP_CACHE_ACTIVATE:
		case MENU_GROUP_ACTIVATE:
			// Both activation groups simply play the track at this position, like a row click.
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case MENU_ID_PAUSE:
			if (audioService != null && playlist != null) {
				// Pause, stop and rewind act on the playing track only when the service holds this
				// playlist and the position is its current index.
				boolean isCurrentTrack = (playlist
						.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position));
				if (isCurrentTrack) {
					audioService.startIndex = 0;
					audioService.setStartOnLoad(false);
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		case MENU_ID_STOP:
			if (audioService != null && playlist != null) {
				boolean isCurrentTrack = (playlist
						.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position));
				if (isCurrentTrack) {
					audioService.startIndex = 0;
					audioService.setStartOnLoad(false);
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		case MENU_ID_REWIND:
			if (audioService != null && playlist != null) {
				boolean dataChanged = false;
				boolean isCurrentTrack = (playlist
						.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position));
				// The playing track is also seeked to 0. Any other track only has its stored
				// progress reset, which needs the cache service.
				if (isCurrentTrack) {
					// The same hand-over settings as the pause and stop cases before seeking the
					// playing track back to 0.
					audioService.startIndex = 0;
					audioService.setStartOnLoad(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						// Stored progress is keyed by the playlist's track ID at this position,
						// not by the item's URI.
						audioCacheService.updateProgress(playlist.trackIdAt(position), 0);
					}
					dataChanged = true;
				} else if (audioCacheService != null) {
					audioCacheService.updateProgress(playlist.trackIdAt(position), 0);
					dataChanged = true;
				}
				
				if (dataChanged) {
					RecyclerView.Adapter adapter = recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case MENU_GROUP_CACHE_DELETE:
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(position);
				if (selectedItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteFromCache(selectedItem.uri);
					} else {
						Intent serviceIntent = new Intent(FILE_DELETE_ACTION,
								null, getApplicationContext(),
								AudioCacheService.class);
						serviceIntent.putExtra(
								"com.bradator.sajjansinghrangrootnewsongs.extra.FROM_URI",
								selectedItem.uri);
						startService(serviceIntent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	private static String getEventName() {
		// Always yields "audio_event": "Audio" lowercased plus "_event".
		return (("Audio").toLowerCase() + "_event");
	}

	/**
	 * The REQUEST_SET_* values serve both as permission request codes and as action selectors.
	 * They have to stay distinct from REQUEST_START_ACTIVITY_ID and keep matching the switches in
	 * requestStoragePermission() and onRequestPermissionsResult().
	 */
	private static final int REQUEST_SET_RINGTONE = 1,
					REQUEST_SET_NOTIFICATION_TONE = 2,
					REQUEST_SET_ALARM_TONE = 3,
					REQUEST_START_ACTIVITY_ID = 50;

	/* Context menu groups */
	private static final int MENU_SET_RINGTONE = 1,
						MENU_SET_NOTIFICATION_TONE = 2,
						MENU_SET_ALARM_TONE = 3,
						MENU_SHARE = 4,
						MENU_TRACK_INFO = 6,
						MENU_GROUP_CACHE_ENQUEUE_ACTIVATE = 11,
						MENU_GROUP_DOWNLOAD = 12,
						MENU_GROUP_CANCEL_DOWNLOAD = 13,
						MENU_GROUP_CACHE_ACTIVATE = 14,
						MENU_GROUP_ACTIVATE = 15,
						MENU_ID_PAUSE = 16,
						MENU_ID_STOP = 17,
						MENU_ID_REWIND = 18,
						MENU_GROUP_CACHE_DELETE = 19;

	/**
	 * The manager is given the playlist skeleton through a static setter before the EXPAND intent
	 * goes out. The intent carries only resource IDs and file names, and the result comes back as
	 * PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.bradator.sajjansinghrangrootnewsongs.Audio284649.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio284649_PlaylistManager.class);

		// Same path, modes and owner as the direct build in onCreate(), but without tracks; the
		// intent names the resource arrays the tracks come from.
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.playlistPath = "Audio284649/playlist_771104_679314_284649";
		playlistExpander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
		playlistExpander.shuffleMode = getPlaylistMode();
		playlistExpander.repeatMode = getRepeatMode();
		// ownerId is the class name, the value later sent as PLAYLIST_ID with cache autoplay
		// intents.
		playlistExpander.ownerId = getClass().getName();
		// The skeleton must be set before startService(), because the intent doesn't carry it.
		Audio284649_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
				
		intent.putExtra("com.bradator.sajjansinghrangrootnewsongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio284649_track_files);
		intent.putExtra("com.bradator.sajjansinghrangrootnewsongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio284649_track_titles);
		intent.putExtra("com.bradator.sajjansinghrangrootnewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio284649_track_descriptions);
		intent.putExtra("com.bradator.sajjansinghrangrootnewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio284649_track_types);
		intent.putExtra("com.bradator.sajjansinghrangrootnewsongs.PlaylistManager.extra.FILENAME", "Audio284649_playlist.json");
		intent.putExtra("com.bradator.sajjansinghrangrootnewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);
		// The refresh item shows progress until PLAYLIST_EXPANDED, or an ERROR_EXPANDING status,
		// makes PlaylistManagerReceiver hide it.
		showRefreshItem();

	}

	/* Cache service actions */
	private static final String FILE_DOWNLOAD_ACTION = "com.bradator.sajjansinghrangrootnewsongs.AudioCache.action.DOWNLOAD";
	private static final String FILE_DELETE_ACTION = "com.bradator.sajjansinghrangrootnewsongs.AudioCache.action.DELETE";

	/** Called when the activity is first created. */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// super.onCreate() has already inflated R.layout.audio_main through setContentView() and
		// installed the toolbar, so the lookups below find their views.
		super.onCreate(savedInstanceState);
		// The receivers registered in onStart() and removed in onStop() go through this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio284649_activity_title);

		/* Music controls */
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the ID from its own layout file instead of taking
			// the stub's.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);
		
		// Later code uses recyclerView without checking it, so the layout must provide
		// R.id.recycler.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// getNameRes() may return 0, which AppNameHelper.getName() treats as no resource and
		// answers with the loaded label.
		if (appNameRes == -1)
			appNameRes = AppNameHelper.getNameRes(this);

		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			// Restored before the playlist load below, because an open or pending info dialog
			// changes the max age that load uses.
			showingInfoDialog = savedInstanceState.getBoolean(kFieldShowingTrackInfo);
			lastBadHtml = savedInstanceState.getString(kFieldLastBadHtml);
			pendingItem = savedInstanceState.getParcelable(kFieldGettingTrackInfo);
			// A saved pendingItem means a track info fetch was under way, and the playlist load
			// below then uses a max age of 0.
			gettingTrackInfo = pendingItem != null;
			infoTitle = savedInstanceState.getString(kFieldTrackTitle);
			infoAlbum = savedInstanceState.getString(kFieldTrackAlbum);
			infoArtist = savedInstanceState.getString(kFieldTrackArtist);
			// Field and key names differ: infoGenre comes from kFieldTrackYear, infoComment from
			// kFieldTrackStats and infoLocation from kFieldTrackDescription, matching
			// onSaveInstanceState().
			infoGenre = savedInstanceState.getString(kFieldTrackYear);
			infoComment = savedInstanceState.getString(kFieldTrackStats);
			infoLocation = savedInstanceState.getString(kFieldTrackDescription);
			trackInfoScrollY = savedInstanceState.getInt(kFieldTrackScrollY, 0);
			statusText = savedInstanceState.getString(kFieldStatusText);
			if (statusText != null)
				setTrackTitle(statusText);
			progressWhenReady = savedInstanceState.getBoolean(kFieldStartedInfoProgress);
			refreshNeeded = savedInstanceState.getBoolean(kFieldPlaylistRefreshNeeded);
			playlistExpandable = savedInstanceState.getBoolean(kFieldPlaylistExpandable);
		}
		
		final Intent intent = getIntent();
		if (intent != null) {
			// The request is carried out by onServiceConnected() or refreshList(), whichever finds
			// both the playlist and the service first.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// While the manager is loading or expanding, no second load is started, and saved flags
		// are not overwritten.
		autoPlayPending = false;
		if (!Audio284649_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio284649_track_types, R.array.Audio284649_track_files);

			// An expandable playlist loads asynchronously, and playlist stays null until
			// PLAYLIST_LOADED. Otherwise it is built at once from the resource arrays.
			if (playlistExpandable) {
				refreshNeeded = true;
				// The max age is 0 in those cases and otherwise 24*60*60*1000 = 86,400,000 ms, one
				// day.
				startPlaylistLoad(showingInfoDialog || gettingTrackInfo ? 0 : 24 * 60 * 60 * 1000); // don't replace the playlist now if we're looking at track info
			} else {
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.playlistPath = "Audio284649/playlist_771104_679314_284649";
				playlistExpander = playlistExpander.addTracks(this,
						R.array.Audio284649_track_files,
						R.array.Audio284649_track_titles,
						R.array.Audio284649_track_descriptions,
						R.array.Audio284649_track_types);
				playlistExpander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
				playlistExpander.shuffleMode = getPlaylistMode();
				playlistExpander.repeatMode = getRepeatMode();
				playlistExpander.ownerId = getClass().getName();
				playlist = playlistExpander.build();
				// audioService is still null in a new instance, so any auto-play request waits for
				// onServiceConnected().
				refreshList();
			}
		} else {
			if (savedInstanceState == null) { // if we have saved state then don't override it
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio284649_track_types, R.array.Audio284649_track_files);
			}
			// A recreated screen during an expansion shows the refresh progress again, or defers
			// it until the menu exists.
			if (Audio284649_PlaylistManager.isExpanding(this))
				showRefreshItem();
		}

		// Volume keys change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The ad loads here and again from onDelayedAdLoad() a second after creation.
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();

		// Theme colours are used until onToolbarSwatchReady() supplies a swatch.
		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 is the track info screen and dialog 3 the progress shown while metadata loads.
	 * Dismissing dialog 2 in any way clears showingInfoDialog.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		switch(id) {
		case 2: { // detailed track info screen
			// trackInfoView is kept so onPrepareDialog() and onSaveInstanceState() can reach its
			// rows and scroll view.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this).setTitle(R.string.track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingInfoDialog = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingInfoDialog = false;
						}
					})
					.create();
		}
		
		case 3: { // progress dialog
			final ProgressDialog progressDialog = new ProgressDialog(Audio284649.this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog also cancels the running fetch, so its result can't
			// open the info dialog later.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(final DialogInterface dialog) {
					// Without a running task the cancel only closes the dialog, and pendingItem
					// stays set.
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			return progressDialog;
		}
		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * refreshItem is kept for showRefreshItem(). A progress request made before the menu existed
	 * is applied here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// Both branches run on every menu creation, so the share entry is either pinned to the bar
		// with its icon or removed.
		if (shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		// refreshNeeded is true only for expandable playlists, so a fixed list never shows a
		// refresh entry.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
				showRefreshItem();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false); // don't inflate the layout, we've already done it ourselves
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any pending track info fetch so it can't open a dialog after destruction.
	 */
	@Override
	protected void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		// progressUpdater checks audioService, so clearing it ends that loop at its next tick.
		audioService = null;
		super.onDestroy();
	}

	/**
	 * A false result passes the item on to super. The shuffle items always return false.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case R.id.refresh: {
				// The list position and playback state are saved before the playlist is rebuilt.
				savePlayerState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
		}
		case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				} else {
					result = false;
				}
				break;
		}
		case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				} else {
					result = false;
				}
				break;
		}
		case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				} else {
					result = false;
				}
				break;
		}
		case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;
		}
		case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;
		}
		case R.id.stop: {
			if (audioService != null) {
				final Intent intent = new Intent(audioService.getStopAction(),
																null, this, audioService.getClass());
				startService(intent);
			}
			result = true;
			break;
		}
		// The service's current track is preferred. A remote item adds its URI, and the app name
		// is the fallback when nothing else is known.
		case R.id.share:
			String messageText = "";
			// Only a service with a track is asked, whatever playlist it holds.
			if (audioService != null && audioService.hasTrack()) {
				// Current playing track
				String whatsPlaying = audioService.getNowPlayingText();
				if (whatsPlaying != null && whatsPlaying.length() > 0
						&& !whatsPlaying.equals(getString(R.string.no_track)))
					messageText = getString(R.string.listening_to, whatsPlaying);
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (messageText.length() > 0)
						messageText += " ";
					
					messageText += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				// Playlist current track
				AudioItem currentItem = playlist.getCurrentItem();
				messageText = describeItem(currentItem);
			}
			
			if (messageText.length() == 0) {
				messageText = getString(R.string.listening_to,
						AppNameHelper.getName(this, appNameRes));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, messageText);
			startActivity(shareIntent);
			result = true;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
			break;
		default:
			result = false;
			break;
		}
		// Handled items return true; the rest, including the shuffle entries, go to the base
		// class, which handles Up.
		return !result ? super.onOptionsItemSelected(item) : result;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// savePlayerState() writes with commit(), so the list position is on disk before the
		// screen goes to the background.
		savePlayerState();
		resumedFromRetain = false; // set in onRetainCustomNonConfigurationInstance()
	}

	/**
	 * Dialog 2 fills each row and hides any section whose text is empty. Dialog 3 starts the
	 * metadata fetch that fits pendingItem.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// When showingInfoDialog is false, the rows keep whatever they showed before.
			if (showingInfoDialog && trackInfoView != null) {
				TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					titleTextView.setText((infoTitle == null || infoTitle.length() == 0) ?
						getString(R.string.track_has_no_title) : infoTitle);
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
				if (infoArtist != null && infoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistTextView != null) {
						artistTextView.setText(infoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistTextView != null)
						artistTextView.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
				if (infoAlbum != null && infoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumTextView != null) {
						albumTextView.setText(infoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumTextView != null)
						albumTextView.setVisibility(View.GONE);
				}
				
				View genreHeading = trackInfoView.findViewById(R.id.genre_heading);
				View genreLine = trackInfoView.findViewById(R.id.genre_line);
				TextView genreTextView = trackInfoView.findViewById(R.id.genre_text);
				if (infoGenre != null && infoGenre.length() > 0) {
					if (genreHeading != null)
						genreHeading.setVisibility(View.VISIBLE);
					if (genreLine != null)
						genreLine.setVisibility(View.VISIBLE);
					if (genreTextView != null) {
						genreTextView.setText(infoGenre);
						genreTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (genreHeading != null)
						genreHeading.setVisibility(View.GONE);
					if (genreLine != null)
						genreLine.setVisibility(View.GONE);
					if (genreTextView != null)
						genreTextView.setVisibility(View.GONE);
				}
				
				View shoutCastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutCastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutCastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
				if (infoComment != null && infoComment.length() > 0) {
					if (shoutCastHeading != null)
						shoutCastHeading.setVisibility(View.VISIBLE);
					if (shoutCastLine != null)
						shoutCastLine.setVisibility(View.VISIBLE);
					if (shoutCastTextView != null) {
						shoutCastTextView.setText(infoComment);
						shoutCastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutCastHeading != null)
						shoutCastHeading.setVisibility(View.GONE);
					if (shoutCastLine != null)
						shoutCastLine.setVisibility(View.GONE);
					if (shoutCastTextView != null)
						shoutCastTextView.setVisibility(View.GONE);
				}
				
				View locationHeading = trackInfoView.findViewById(R.id.location_heading);
				View locationLine = trackInfoView.findViewById(R.id.location_line);
				TextView locationTextView = trackInfoView.findViewById(R.id.location_text);
				if (infoLocation != null && infoLocation.length() > 0) {
					if (locationHeading != null)
						locationHeading.setVisibility(View.VISIBLE);
					if (locationLine != null)
						locationLine.setVisibility(View.VISIBLE);
					// The scroll restore sits inside this branch, so it runs only when the item
					// has a non-empty location.
					if (locationTextView != null) {
						locationTextView.setText(infoLocation);
						locationTextView.setVisibility(View.VISIBLE);
						final ScrollView scroller = trackInfoView
								.findViewById(R.id.scrollview);
						if (scroller != null) {
							// restore the scroll position once the view is laid out
							scroller.post(new Runnable() {
				
								@Override
								public void run() {
									scroller.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (locationHeading != null)
						locationHeading.setVisibility(View.GONE);
					if (locationLine != null)
						locationLine.setVisibility(View.GONE);
					if (locationTextView != null)
						locationTextView.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			// A live stream is queried only if its URI isn't the stored bad one. An asset is read
			// through AssetManager, and any other file is fetched remotely. Each task is kept in
			// pendingTask so cancelling dialog 3 can stop it.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						// pendingItem is reassigned so it stays set while the task runs and is
						// saved if the screen is recreated mid-fetch.
						pendingItem = item;
						// store pending task to allow cancellation
						Audio284649MetadataCallback callback = new Audio284649MetadataCallback(this, item);
						ItemMetadataFetcher itemMetadataFetcher = new ItemMetadataFetcher(callback);
						itemMetadataFetcher.setFailureAction(new Audio284649TrackInfoFailedRunnable(this));
						pendingTask = itemMetadataFetcher;
						itemMetadataFetcher.execute(item.uri);
					} else {
						// known bad HTML, don't even try it
						showTrackInfoRunnable(item, StreamMetadata.empty());
					}
					
				} else {
					pendingItem = item;
					Audio284649TrackInfoCallback callback = new Audio284649TrackInfoCallback(this, item);
					// An asset is opened from the app package; any other non-stream item goes to
					// StreamInfoTask with its URI.
					if (item.isAsset()) {
						AssetMetadataLoader assetMetadataLoader = new AssetMetadataLoader(callback);
						assetMetadataLoader.setFailureAction(new Audio284649TrackInfoFailedRunnable(this));
						pendingTask = assetMetadataLoader;
						try {
							String uri = item.uri;
							// A non-empty audioFolder is joined as a prefix, for example "audio"
							// and "a.mp3" become "audio/a.mp3". A dialog restored before the playlist
							// has loaded takes the folder of this screen's playlist.
							String prefix = playlist != null ? playlist.folder : "Audio284649";
							if (prefix != null && !"".equals(prefix))
								uri = prefix + '/' + uri;
							// openFd() throws IOException for a missing asset and for one stored
							// compressed in the package, and both land in the catch below.
							AssetFileDescriptor afd = getAssets().openFd(uri);
							assetMetadataLoader.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							// The pending state is cleared before the fallback is posted, so a
							// cancel of dialog 3 afterwards finds no task.
							pendingTask = null;
							pendingItem = null;
							if (handler != null)
								handler.post(new Audio284649ShowTrackInfoRunnable(this, item));
						}
					} else { // remote file metadata
						StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
						streamInfoTask.setFailureAction(new Audio284649TrackInfoFailedRunnable(this));
						pendingTask = streamInfoTask;
						streamInfoTask.execute(item.uri);
					}
				}
				
			} else if (handler != null) {
				handler.post(new DismissRunnable(this));
			}
		}
	}
	
	/**
	 * Removes the progress dialog from a later handler message.
	 */
	private static class DismissRunnable implements Runnable {
		private Audio284649 owner;
		
		DismissRunnable(final Audio284649 owner) { this.owner = owner; }
		
		@Override public final void run() {
			owner.removeDialog(3);
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		
		// The submenu entry for the stored mode is checked each time the menu opens; any mode
		// other than SEQUENTIAL checks "on".
		MenuItem item = menu.findItem(R.id.shuffle_mode);

		if (item != null) {
			SubMenu submenu = item.getSubMenu();
		if (submenu != null) {
			Playlist.ShuffleMode index = getPlaylistMode();
			MenuItem subItem = submenu.findItem((index == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off :
				R.id.shuffle_mode_on);
			if (subItem != null)
				subItem.setChecked(true);
		}
		}
		
		// An unexpected repeat mode checks the Off entry.
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode index = getRepeatMode();
				int id;
				switch (index) {
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				default:
					id = R.id.repeat_mode_off;
					break;
				}
				item = submenu.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * grantResults is checked for length because it can be empty when the request is interrupted.
	 * The stored request is cleared for every request code, including those passed on to super.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
			case REQUEST_SET_RINGTONE:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permissionRequestTrack still holds the index that requestStoragePermission()
					// stored before asking.
					setAsRingtone(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_SET_NOTIFICATION_TONE:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_SET_ALARM_TONE:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
			permissionRequestCode = -1;
			permissionRequestTrack = -1;
	}
	
	/**
	 * Only expandable playlists are checked. A status of EXPANDED expands again, and SAVED reloads
	 * with a one-day max age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.reset();
						
			// Other statuses, such as loading still in progress, start nothing here.
			ManagerStatus status = Audio284649_PlaylistManager.readStatus(this);
			if (status == ManagerStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == ManagerStatus.SAVED) {
				startPlaylistLoad(24 * 60 * 60 * 1000);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	private boolean resumedFromRetain;
	
	/**
	 * Set when state is kept across a configuration change; onPause() clears it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		resumedFromRetain = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	
	/**
	 * These keys name values in saved instance state, and renaming one stops earlier saved values
	 * from being restored.
	 */
	final static String kFieldGettingTrackInfo = "GettingTrackInfo";
	final static String kFieldLastBadHtml = "LastBad7Html";
	private static final String kFieldShowingTrackInfo = "ShowingTrackInfo";
	private static final String kFieldTrackScrollY = "TrackInfoScrollY";
	private static final String kFieldTrackTitle = "TrackInfoTitle";
	private static final String kFieldTrackAlbum = "TrackInfoAlbum";
	private static final String kFieldTrackArtist = "TrackInfoArtist";
	private static final String kFieldTrackYear = "TrackInfoYear";
	private static final String kFieldTrackStats = "TrackInfoShoutcast";
	private static final String kFieldTrackDescription = "TrackInfoDescription";
	private static final String kFieldStartedInfoProgress = "StartProgressWhenActionReady";
	private static final String kFieldPlaylistRefreshNeeded = "NeedRefreshAction";
	private static final String kFieldPlaylistExpandable = "PlaylistIsExpandable";
	private static final String kFieldStatusText = "StatusText";

	/**
	 * The scroll offset is read from the live view only while the info dialog is showing;
	 * otherwise the last stored value is saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored only while a fetch is pending; onCreate() treats its presence as a fetch in
		// progress and loads with a max age of 0.
		if (pendingItem != null)
			outState.putParcelable(kFieldGettingTrackInfo, pendingItem);
		outState.putString(kFieldLastBadHtml, lastBadHtml);
		
		outState.putBoolean(kFieldShowingTrackInfo, showingInfoDialog);
		// Reading the live offset needs the inflated dialog view; without it the value from the
		// last restore or reset is saved.
		if (showingInfoDialog && trackInfoView != null) {
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				outState.putInt(kFieldTrackScrollY, trackInfoScrollY);
			}
		}
		outState.putString(kFieldTrackTitle, infoTitle);
		outState.putString(kFieldTrackAlbum, infoAlbum);
		outState.putString(kFieldTrackArtist, infoArtist);
		outState.putString(kFieldTrackYear, infoGenre);
		outState.putString(kFieldTrackStats, infoComment);
		outState.putString(kFieldTrackDescription, infoLocation);
		outState.putBoolean(kFieldStartedInfoProgress, progressWhenReady);
		outState.putBoolean(kFieldPlaylistRefreshNeeded, refreshNeeded);
		outState.putBoolean(kFieldPlaylistExpandable, playlistExpandable);
		outState.putString(kFieldStatusText, statusText);
	}
	
	/**
	 * The service is bound only once. serviceStarting blocks a second bindService() while the
	 * first connection is still pending, and onStop() resets both flags.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		
		// start/bind only once 
		if (!serviceBound && !serviceStarting) {
			// Set before binding, so a second onStart() before the connection arrives doesn't bind
			// again.
			serviceStarting = true;
			
			final Intent serviceIntent = new Intent("com.bradator.sajjansinghrangrootnewsongs.audio.action.START",
																		null, this, AudioService.class);
			
			serviceIntent.putExtra("com.bradator.sajjansinghrangrootnewsongs.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent,
				audioServiceConnection, Context.BIND_AUTO_CREATE);
			// The cache service is started as well as bound, so unbinding in onStop() doesn't stop
			// it.
			startService(new Intent("com.bradator.sajjansinghrangrootnewsongs.AudioCache.action.START", null, this, AudioCacheService.class));
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Receivers go to LocalBroadcastManager, so only broadcasts from this process arrive. Each
		// registration here has a matching unregister in onStop().
		if (audioServiceReceiver == null) {
			// The five actions the AudioServiceReceiver handles; the filter and the receiver's
			// branches must list the same actions.
			final IntentFilter intentFilter = new IntentFilter(
				"com.bradator.sajjansinghrangrootnewsongs.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.bradator.sajjansinghrangrootnewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.bradator.sajjansinghrangrootnewsongs.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.bradator.sajjansinghrangrootnewsongs.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.bradator.sajjansinghrangrootnewsongs.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}
		
		if (ringtoneReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter(
			"com.bradator.sajjansinghrangrootnewsongs.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.bradator.sajjansinghrangrootnewsongs.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}

		if (playlistManagerReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.bradator.sajjansinghrangrootnewsongs.Audio284649.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.bradator.sajjansinghrangrootnewsongs.Audio284649.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.bradator.sajjansinghrangrootnewsongs.Audio284649.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.bradator.sajjansinghrangrootnewsongs.Audio284649.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.bradator.sajjansinghrangrootnewsongs.Audio284649.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}

		// Refreshes from whatever audioService holds now; onServiceConnected() refreshes again
		// once the binding is live.
		refreshPlayerUi();
	}
	
	/**
	 * Unbinding does not stop a service that was also started with startService(). Playback goes
	 * on after the activity stops.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved only if it came from an expandable source and the manager is not
		// already saving or expanding.
		if (playlistExpandable && !Audio284649_PlaylistManager.isSaving(this))
			savePlaylist();
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Both services were bound in onStart, so both are unbound even if not connected yet.
		if (cacheBound || serviceStarting) {
			// Unbinding a connection that never reached onServiceConnected() still cancels the
			// pending bind.
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		if (serviceBound || serviceStarting) {
			// don't stop service
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are cleared so they are looked up again after a restart.
		trackTitleView = null;
		seekBar = null;
		
		// Drops any progress shown on the refresh entry and any deferred progress request.
		hideRefreshItem();
	}

	/**
	 * The playlist goes to the manager through a static setter; the SAVE intent carries only the
	 * file name.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.bradator.sajjansinghrangrootnewsongs.Audio284649.PlaylistManager.action.SAVE",
				null, this, Audio284649_PlaylistManager.class);

		intent.putExtra("com.bradator.sajjansinghrangrootnewsongs.PlaylistManager.extra.FILENAME", "Audio284649_playlist.json");				
		// The static hand-over must happen before startService(), because the SAVE intent doesn't
		// carry the playlist.
		Audio284649_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * true makes the base class install R.id.toolbar as the action bar in onCreate().
	 */
	@Override
	protected boolean isToolbarEnabled() { return true; }
	
	/**
	 * A newToolbarColor of -1 leaves the controls' background unchanged, but the swatch still sets
	 * the control colours.
	 */
	@Override
	protected void onToolbarSwatchReady(final int newToolbarColor, final int swatchColor) {
		// found theme color, use it for controls
		if (newToolbarColor != -1) {
			toolbarColor = newToolbarColor;
			LinearLayout musicControlsLayout = findViewById(R.id.music_controls);
			if (musicControlsLayout != null)
				musicControlsLayout.setBackgroundColor(toolbarColor);
		}
		// The base class calls this with swatch -1, so applyThemeColors() again falls back to the
		// theme colours.
		applyThemeColors(swatchColor);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}
	
	/**
	 * All broadcasts are ignored unless the service holds this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			// update UI based on state data contained in intent
			final String action = intent.getAction();

			if (!isPlayingThisPlaylist())
				return; // ignore broadcast from service we're not interested in
    		
    		if ("com.bradator.sajjansinghrangrootnewsongs.broadcast.STATE_CHANGED".equals(action)) {
				// The extra names a PlaybackState constant, for example "Paused", which selects a
				// case below.
				final String stateText = intent.getStringExtra("com.bradator.sajjansinghrangrootnewsongs.extra.STATE");
				intent.getIntExtra("com.bradator.sajjansinghrangrootnewsongs.extra.PLAYER_TYPE", 0);
				
				// valueOf() throws IllegalArgumentException for a null or unknown state name.
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);

				switch (state) {
 				    case Preparing:
				    	if (audioService != null)
				    		setTrackTitle(audioService.getNowPlayingText());
						// Pause shows as soon as the service is Preparing, before it reports
						// Playing.
						updatePlayPauseButtons(true);
				    	stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						
				    	break;
				    case Playing:
				    	refreshPlayerUi();
				    	
				    	updatePlayPauseButtons(true);
				    	stopBlinking();
				    	
				    	break;
				    case Paused: {
						// Paused swaps in the play button and starts the blinking time that
						// stopBlinking() ends on the next Preparing, Playing or Stopped.
						updatePlayPauseButtons(false);
						
						if (blinker != null) {
							blinker.start();
						}
				    	break;
				    }
				    case Stopped: {
				    	if (seekBar == null)
				    		seekBar = findViewById(R.id.seekbar);
				    	if (seekBar != null) {
				    		seekBar.setProgress(0);
				    	}
						setCurrentTimeText("0:00");
						
						updatePlayPauseButtons(false);
						stopBlinking();
						// Stopping clears a real title, but a "no track" message is kept.
						if (statusText != null && !(statusText.equals(getString(R.string.no_track))))
							setTrackTitle("");
				    	break;
				    }
				    default:
				    	break;
 				}
				// Every state change redraws the rows so each row's state follows the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
    		} else if ("com.bradator.sajjansinghrangrootnewsongs.broadcast.POSITION_CHANGED".equals(action)) {
    			// Position updates are ignored while seekBar is null, that is, after onStop() and
    			// before the next refreshPlayerUi().
    			if (seekBar != null) {
    				final int milliseconds = intent.getIntExtra("com.bradator.sajjansinghrangrootnewsongs.extra.SEEK_POSITION", 0);
    				seekBar.setProgress(milliseconds);
    				setCurrentTimeText(TimeFormat.format(milliseconds));
    			}
   			} else if ("com.bradator.sajjansinghrangrootnewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	    		String nowPlayingText = intent.getStringExtra("com.bradator.sajjansinghrangrootnewsongs.extra.NOW_PLAYING_TEXT");
	    		// Empty text shows "no track". While stopped, new text replaces a real title with
	    		// an empty string.
	    		if (nowPlayingText == null || nowPlayingText.length() == 0) {
	    			nowPlayingText = getString(R.string.no_track);
	    		} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
	    				statusText != null && !(statusText.equals(getString(R.string.no_track)))) {
	    			nowPlayingText = "";
	    		}
	    		setTrackTitle(nowPlayingText);
    		} else if ("com.bradator.sajjansinghrangrootnewsongs.broadcast.TRACK_CHANGED".equals(action)) {
    			// nothing to do
	    	} else if ("com.bradator.sajjansinghrangrootnewsongs.broadcast.ERROR".equals(action)) {
	    		final String error = intent.getStringExtra("com.bradator.sajjansinghrangrootnewsongs.extra.ERROR_MESSAGE");
	    		if (error != null)
					setTrackTitle(error);
	    	}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.bradator.sajjansinghrangrootnewsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
				;
			} else if ("com.bradator.sajjansinghrangrootnewsongs.SetRingtoneService.ERROR".equals(action)) {
				;
			}
		}
	}
	
	/**
	 * The playlist manager's results arrive here. Persisted repeat and shuffle choices override
	 * whatever the loaded playlist carries.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {

			final String action = intent.getAction();
			if ("com.bradator.sajjansinghrangrootnewsongs.Audio284649.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Measured against the old playlist, before it is replaced below. A service
				// without a playlist counts as playing this one.
				boolean isPlayingThis = audioService != null && (audioService.getPlaylist() == null
							|| audioService.getPlaylist().isSamePlaylist(playlist));

				// Modes are read from preferences before the old playlist is replaced, and then
				// override whatever the loaded copy carries.
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode mode = getPlaylistMode();
				Playlist freshPlaylist = Audio284649_PlaylistManager.getLoadedPlaylist();
				if (freshPlaylist != null) {

					playlist = freshPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = mode;
					
					// The swap above has already happened, so syncPlaylistState() compares the
					// service's playlist with the new one.
					syncPlaylistState(playlist);

					refreshList();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
					
					// save it locally
					savePlaylist();
					
					if (isPlayingThis) {
						// synchronize service copy
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					
					refreshPlayerUi();
					
					// A service paused on this playlist starts the blinking time at once, as the
					// Paused broadcast would.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.bradator.sajjansinghrangrootnewsongs.Audio284649.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved playlist could be loaded, it is rebuilt by expansion.
				expandPlaylist();
			} else if ("com.bradator.sajjansinghrangrootnewsongs.Audio284649.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlayingThis = audioService != null && (audioService.getPlaylist() == null
							|| audioService.getPlaylist().isSamePlaylist(playlist));
				
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode mode = getPlaylistMode();
				Playlist freshPlaylist = Audio284649_PlaylistManager.getLoadedPlaylist();
				if (freshPlaylist != null) {
					playlist = freshPlaylist;
				
					playlist.repeatMode = repeat;
					playlist.shuffleMode = mode;
					
					syncPlaylistState(playlist);
					
					refreshList();

					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
					
					// No save here; expandPlaylist() already asked the manager to save after
					// expanding.
					if (isPlayingThis) {
						// synchronize service copy
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Expansion has finished, so the refresh progress is cleared even if no playlist
				// came back.
				hideRefreshItem();
			} else if ("com.bradator.sajjansinghrangrootnewsongs.Audio284649.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				;
			} else if ("com.bradator.sajjansinghrangrootnewsongs.Audio284649.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusString = intent.getStringExtra("com.bradator.sajjansinghrangrootnewsongs.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf() throws IllegalArgumentException for a status name that isn't a
					// ManagerStatus constant.
					ManagerStatus status = ManagerStatus.valueOf(statusString);
					switch (status) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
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

	/**
	 * If the menu doesn't exist yet, progressWhenReady is set and onCreateOptionsMenu() applies it
	 * later.
	 */
	private void showRefreshItem() {
		if (refreshItem != null) {
			// The refresh_progress layout takes the item's place as its action view until
			// hideRefreshItem() removes it.
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			progressWhenReady = false;
		} else {
			progressWhenReady = true; // menu hasn't been created yet
		}
	}
	
	/**
	 * Clears any deferred request as well, so a later menu creation doesn't show progress again.
	 */
	private void hideRefreshItem() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, null);
		}
		progressWhenReady = false;
	}
	
	/**
	 * Saved in instance state, so progress requested before the menu existed is still applied
	 * after recreation.
	 */
	private boolean progressWhenReady;

	/**
	 * Reschedules itself every 1000 ms while the service is playing. The loop stops once playback
	 * stops, the service reference is cleared or onStop() clears seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				// Read from the service on each tick rather than from broadcasts, so the bar moves
				// even between POSITION_CHANGED messages.
				final int progress = audioService.getPosition();
				if (progress != -1) {
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormat.format(progress));
				} else {
					// A position of -1 goes to the bar unchanged, and the label shows 0:00.
					seekBar.setProgress(progress);
					setCurrentTimeText("0:00");
				}
				
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000); // update every second
			}
		}
	};

	private boolean refreshNeeded; // whether the refresh menu item is shown

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, with the playlist's
	 * state and index.
	 */
	private void savePlayerState() {
		// save the list position and the playlist's playback state
		if (layoutManager != null) {
			// For example, a list scrolled so that row 3 is the first fully visible one stores 3.
			// A list with no fully visible row stores 0.
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == RecyclerView.NO_POSITION)
				firstVisiblePosition = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisiblePosition);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState
																		.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit() writes synchronously, so a refreshList() soon after reads the new
					// listIndex.
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}
	
	/**
	 * True whenever the service holds this playlist, whatever its playback state.
	 */
	private boolean isPlayingThisPlaylist() {
		// true if the service is playing this activity's playlist
		return audioService != null && playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	public final void onItemClick(final int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Before Android 6.0 (API 23), writing system settings is granted at install, so no check is
	 * needed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return (Settings.System.canWrite(this));
		} else {
			return true;
		}
	}

	/**
	 * A missing TelephonyManager counts as telephony present.
	 */
	private boolean hasTelephony() {
		// PHONE_TYPE_NONE marks a device without a phone radio, such as a Wi-Fi-only tablet; only
		// that case counts as no telephony.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Every entry is added with the action as its group and the track index as its item ID, which
	 * onContextItemSelected() decodes. An invalid index gives a menu with no entries. The ringtone
	 * entry is offered only on devices with telephony.
	 */
	@Override
	public final void onCreateContextMenu(final ContextMenu menu, final int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			final AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_TRACK_INFO, index, 0,
								R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry needs telephony; notification and alarm sounds don't.
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(MENU_SET_RINGTONE, index, 0,
							R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(MENU_SET_NOTIFICATION_TONE, index, 0,
							R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(MENU_SET_ALARM_TONE, index, 0,
							R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(MENU_SHARE, index, 0,
					R.string.audio_context_menu_share);
			}
			// the cache and player actions that apply to this track
			TrackMenu.addCacheAndPlayerActions(menu, index, item, audioCacheService,
					isPlayingThisPlaylist() && playlist.isCurrentIndex(index) ? audioService : null);
		}
	}

	@Override
	protected void setContentView() {
		// Called by AndromoActivity.onCreate() before anything in this class looks up views.
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * -1 until onCreate() resolves the app name resource.
	 */
	int appNameRes = -1;
}
