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
 * Acts as click listener for the playback control buttons and as AudioListAdapter's item-click and
 * context-menu listener, so list rows send taps to playTrack and context menu requests to
 * onCreateContextMenu(ContextMenu, int).
 */
public class Audio284638 extends AndromoActivity
		implements View.OnClickListener, AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    /**
     * Request codes handed to ActivityCompat.requestPermissions for the storage permission.
     * checkPermissionThenSetRingtone and onRequestPermissionsResult both map each code to a
     * RingtoneManager sound type: 1 is ringtone, 2 is notification and 3 is alarm.
     */
    private static final int SET_AS_RINGTONE_PERMISSION_REQUEST = 1;
    private static final int SET_AS_NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int SET_AS_ALARM_PERMISSION_REQUEST = 3;
    /**
     * Request code for startActivityForResult on the system write-settings screen;
     * onActivityResult matches it to resume a parked ringtone request.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * Ids of the managed dialogs built in onCreateDialog. These ids go through showDialog and
     * removeDialog, not the permission API, so sharing the value 2 with
     * SET_AS_NOTIFICATION_PERMISSION_REQUEST causes no clash.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Static, so one checker serves every instance of this screen; isParentReachable asks it about
     * the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean enabled = true;

    /**
     * Starts at -1 as a "not yet resolved" mark; onCreate replaces it once with
     * AppNameHelper.getNameRes, and the share paths pass it to AppNameHelper.getName when there is
     * no track text.
     */
    int defaultColor = -1;

    /**
     * Both hold -1 while no ringtone request is waiting. They are filled before any dialog or
     * permission prompt is shown, because the asynchronous callbacks (dialog buttons,
     * onRequestPermissionsResult, onActivityResult) receive no track index. Every completion,
     * refusal or cancel sets both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created on first use by showToast and then reused, so a rapid run of shuffle or repeat
     * toggles updates one toast's text instead of making a new toast each time.
     */
    private Toast toast = null;
    /**
     * Tint for controls in their "on" state. The initial value holds only until applyThemeColors
     * runs in onCreate or from onToolbarSwatchReady.
     */
    private int activeColor = 0xdfffffff;
    /**
     * Last toolbar swatch received; onToolbarSwatchReady paints it behind the music controls.
     */
    private int toolbarColor;
    /**
     * Tint for the shuffle and repeat indicators when off. applyThemeColors derives it as a
     * contrast of activeColor against the toolbar theme.
     */
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBound becomes true only in onServiceConnected. serviceBinding is set when bindService
     * is called and lasts until onStop, so onStart does not bind twice and onStop still unbinds
     * when the connection never arrived.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Null until playerConnection connects and set back to null in onDestroy, so each use in this
     * class checks for null first.
     */
    private AudioService audioService;
    /**
     * Bound cache service; cacheBound tracks the connection the same way serviceBound does for the
     * player.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * The running CacheSyncTask, if any. syncCacheState cancels the old one before starting a new
     * one, and onStop cancels it, so one at most is meant to be active.
     */
    private CacheSyncTask cacheTask;

    // options for the context menu and the action bar
    private boolean ringtoneEnabled = true; // add Ringtone option to context menu
    private boolean notificationEnabled = true; // add Notification option to context menu
    private boolean alarmEnabled = true; // add Alarm option to context menu
    private boolean shareEnabled = true; // add Share option to context menu
    private boolean shareMenuEnabled = true; // add Share option to action bar

    /**
     * Blink phase: the blinker's runnable reads it to choose visible or invisible, then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from
     * background lookups run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation read in onCreate; -1 means no display was available.
     */
    private int displayRotation = -1;

    /**
     * Last text given to setTrackTitle. It is saved across recreation, and several paths compare
     * it with the no_track string to decide whether a new title may overwrite it.
     */
    private String statusText;

    /**
     * The layout must provide R.id.recycler: onCreate and several handlers call methods on this
     * view without a null check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and set back to null in onStop, so the null state means "not registered".
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The activity's playlist. When the audio service already holds the same playlist,
     * onServiceConnected replaces this with the service's instance so that both edit one object.
     */
    private Playlist playlist;

    private CacheLoader cacheLoader;
    /**
     * True when the track resources call for the playlist manager. It decides whether onRestart
     * reloads, onStop saves and the refresh action appears.
     */
    private boolean playlistExpandable;
    /**
     * autoPlayTrack comes from the launching intent's "AutoPlayTrack" extra, where -1 means none.
     * It is used by onServiceConnected or refreshPlaylistAdapter, whichever first has both a
     * playlist and a service, and is then reset to -1.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    /**
     * refreshItem is the menu's refresh entry, kept so a spinner can be swapped in. refreshShowing
     * records a request to show the spinner made before the menu existed. needRefresh decides
     * whether the refresh entry stays in the menu.
     */
    private MenuItem refreshItem;
    private boolean refreshShowing;
    private boolean needRefresh;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in each onPause.
     */
    private boolean configChanging;

    /**
     * Views looked up lazily by their setters. titleView and seekBar are cleared in onStop so the
     * next use looks them up again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;

    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView titleView;

    // Track info
    boolean showingTrackInfo = false;
    /**
     * Content view inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the dialog's description, reapplied after layout in onPrepareDialog; it
     * is 0 for newly fetched info.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info lookup is pending. It is saved as a Parcelable, so a recreated activity that
     * re-shows the progress dialog restarts the lookup in onPrepareDialog.
     */
    AudioItem pendingItem;
    /**
     * Running info lookup, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    DelayedTask currentTask;
    /**
     * Uri of the live stream last looked up, restored from saved state. isNewHtml compares against
     * it so the same stream is not fetched again.
     */
    volatile String lastHtml;

    // Toggles the current time view while playback is paused
    private BlinkController blinker = new BlinkController(new Runnable() {
        // Each tick applies the current phase and then flips it, so the time label alternates
        // between shown and hidden while the player is paused.
        @Override
        public void run() {
            // Nothing happens until setCurrentTime has looked up the label.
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

	public Audio284638() {
	}

    /*
    If permissions to WRITE_EXTERNAL_STORAGE have already been granted, triggers a call to
    setAsRingtone directly. Otherwise, will display a dialog asking the user to grant
    these permissions, and sends the result of the permission request to onRequestPermissionsResult.
    */
    private void checkPermissionThenSetRingtone(int requestCode, int trackIndex) {
        // The request is parked before any branch, because the rationale dialog's positive button
        // reads pendingRequestCode rather than the argument, and onRequestPermissionsResult reads
        // pendingTrackIndex.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // When the permission is already granted, the else branch applies the sound type at once,
        // with no prompt.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                String message = getString(R.string.file_save_permission_request);
                // Rationale path: the user first sees why storage access is needed, and only the
                // OK button goes on to the system permission prompt.
                showChoiceDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The answer arrives asynchronously in
                                        // onRequestPermissionsResult under the parked request
                                        // code.
                                        ActivityCompat.requestPermissions(
                                                Audio284638.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    // "Not now" and any other button drop the parked request, so a
                                    // later callback cannot act on it.
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Back or an outside tap dismisses the dialog without a button,
                                // and this clears the request the same way.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                        Audio284638.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // The permission has been granted,
            // proceed with the set type
            switch (requestCode) {
                // For example, code 2 for track 4 runs setAsRingtone(4, TYPE_NOTIFICATION).
                case SET_AS_RINGTONE_PERMISSION_REQUEST:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_AS_NOTIFICATION_PERMISSION_REQUEST:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_AS_ALARM_PERMISSION_REQUEST:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The request has been carried out, so nothing stays parked for a later callback.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Formats a share line through the listening_to resource: the title, then album, artist and
     * year in that order in parentheses, separated by commas, with empty parts skipped. Title
     * "Song", no album, artist "X" and year "1999" give "Song (X, 1999)". Remote items then get a
     * space and their uri. With no title the uri alone is used, and a null item leaves the
     * argument empty.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            // Check track title and add it if present
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                // Build string in priority order:
                // track title (album, artist, year)
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean haveAlbum;
                haveAlbum = ((album != null) && (album.length() > 0));
                boolean haveArtist = ((artist != null) && (artist.length() > 0));
                boolean haveYear = ((year != null) && (year.length() > 0));
                // Parentheses are added only when at least one of album, artist or year has text,
                // so a bare title stays bare.
                if (haveAlbum || haveArtist || haveYear) {
                    title += " (";
                    if (haveAlbum) {
                        title += album;
                        if (haveArtist) {
                            title += ", " + artist;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveArtist) {
                        title += artist;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                nowPlaying = title;
                // Remote items carry their address so the recipient can open the stream.
                if (audioItem.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }
            } else {
                // Without a title, the uri is the only identifying text.
                title = audioItem.uri;
                if ((title != null) && (title.length() > 0)) {
                    nowPlaying = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio284638_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }

	@Override
    protected boolean isDetailActivity() {
        return false;
	}

    /**
     * Asks the playlist manager service to load the saved playlist file, accepting it only if it
     * is younger than maxAge milliseconds. Callers pass 86400000 (24 × 60 × 60 × 1000, one day) or
     * 0. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        // Run an intent service to load the playlist from the cache file, but only if it is new enough
        Intent loadIntent = new Intent(
                "com.bradator.sajjansinghrangrootnewsongs.Audio284638.PlaylistManager.action.LOAD",
                null,
                this,
                Audio284638_PlaylistManager.class);
        loadIntent.putExtra("com.bradator.sajjansinghrangrootnewsongs.PlaylistManager.extra.FILENAME",
                "Audio284638_playlist.json");
        loadIntent.putExtra("com.bradator.sajjansinghrangrootnewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    // Is the passed-in URL _not_ a duplicate?
    private boolean isNewHtml(String html) {
        // True only for a non-null uri that differs from lastHtml; it reads lastHtml and does not
        // update it.
        return html != null && !html.equals(lastHtml);
    }

	/*
    This presents a dialog to the user, explaining that the app requires permission
    to change system ringtone settings, and finds out if the user wants to go to the
    relevant settings page to change this permission.

    If they do, then the system settings for the WRITE_SETTINGS permission for this app
    are presented to the user.
     */
    private void requestWriteSettingsPermission(final int requestCode, int trackIndex) {
        // Parks the request like checkPermissionThenSetRingtone. The system write-settings screen
        // can only be opened for the user, so the flow continues in onActivityResult under
        // WRITE_SETTINGS_REQUEST.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showChoiceDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The "package:" uri points the settings screen at this app's own
                                // entry instead of the full list.
                                intent.setData(
                                        Uri.parse("package:" +
                                                "com.bradator.sajjansinghrangrootnewsongs"));
                                Audio284638.this.startActivityForResult(intent,
                                        WRITE_SETTINGS_REQUEST);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            // Declining drops the parked request, so onActivityResult finds
                            // nothing to resume.
                            default:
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
                }
        );
    }

    /**
     * Shows the fetched stream status for the item.
     */
    void showMetadata(AudioItem audioItem, StreamMetadata streamInfo) {
        // Passes straight on to the private showTrackInfo overload, which does the UI work on the
        // handler's thread.
        showTrackInfo(audioItem, streamInfo);
    }

    /**
     * The new info is shown from its top.
     */
    void showTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * The lookup has ended, so its time limit is over and cancelling the progress dialog has
     * nothing left to stop.
     */
    void removeTimeout() {
        currentTask = null;
    }

    /**
     * The info is shown, so no lookup waits to be started again after recreation.
     */
    void resetExpandTimeout() {
        pendingItem = null;
    }

    /**
     * Clears currentTask and pendingItem at once, so the progress dialog's cancel has nothing left
     * to stop and a recreation does not start the lookup again. The rest is posted to the handler
     * because callers may run off the UI thread, while dialogs and views must be touched on it.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamMetadata streamInfo) {
        currentTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog, rather than a dismiss, drops the managed progress dialog, so
                    // activity recreation will not bring it back.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    final String line_separator = System.getProperty("line.separator");

                    // Null and the shared StreamMetadata.empty() object both mean "no stream
                    // status"; the second test compares identity, not contents.
                    if ((streamInfo != null) && (streamInfo != StreamMetadata.empty())) {
                        if (streamInfo.getDescription().length() > 0) {
                            // The stream's description goes under the track title after a blank
                            // line (two separators).
                            trackInfoTitle = audioItem.title + line_separator + line_separator +
                                    streamInfo.getDescription();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        // Builds the status block line by line: online or offline, current and
                        // total listeners, peak, maximum, then bitrate. Only the bitrate line has
                        // no trailing separator, so the block ends without an empty line.
                        String shoutcast = (streamInfo.online != 0) ?
                                getString(R.string.metadata_status_online) +
                                        line_separator :
                                getString(R.string.metadata_status_offline) +
                                        line_separator;

                        shoutcast += getString(R.string.metadata_current_listeners,
                                streamInfo.currentListeners, streamInfo.totalListeners) + line_separator;
                        shoutcast += getString(R.string.metadata_peak_listeners,
                                streamInfo.peakListeners) + line_separator;
                        shoutcast += getString(R.string.metadata_max_listeners,
                                streamInfo.maxListeners) + line_separator;
                        shoutcast += getString(R.string.metadata_bitrate,
                                streamInfo.bitrate);
                        trackInfoShoutcast = shoutcast;
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // This path never fills artist, album or year, and empty strings make
                    // onPrepareDialog hide those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = audioItem.description;

                    // Newly fetched info starts at the top instead of at a scroll position kept
                    // from earlier info.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog calls onPrepareDialog, which copies these fields into the
                    // dialog's views.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

	@Override
	protected boolean isParentReachable() {
        // The base activity asks whether its parent screen can be reached; the static checker
        // answers for the "material" parent.
        return parentChecker.isReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		// Class names of possible parent screens, read from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    // Apply the toolbar color to the music controls
    @Override
    protected void onToolbarSwatchReady(int swatch, int highlightSwatch) {
        // -1 means no toolbar swatch was found, so the controls keep their layout background. The
        // highlight is still applied, and applyThemeColors treats -1 as "derive from the theme".
        if (swatch != -1) {
            LinearLayout controlsLayout;
            toolbarColor = swatch;
            controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(highlightSwatch);
    }

    /**
     * Sets the mode on both the activity's playlist and the audio service's playlist, since they
     * may be separate objects. It then updates the indicator, persists the mode and shows the
     * optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode playlistMode, String toastText) {
        Playlist trackPlaylist;
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        trackPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (trackPlaylist != null) {
            trackPlaylist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service's playlist already has the same order as the just-shuffled
                // activity playlist (for example, when both are one object), it is not shuffled a
                // second time. Otherwise the two lists could end up in different orders.
                if ((playlist == null) || !trackPlaylist.hasSameOrder(playlist)) {
                    trackPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(playlistMode);

        // save shuffle setting
        SharedPreferences settings = getPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        // show text describing setting
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * SEQUENTIAL resets the icon and tints it with inactiveColor. SHUFFLE keeps the current icon
     * and uses activeColor. Any other mode is tinted inactive and returns before the shared tint
     * step.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        int color;
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Repeat mode lives in the service (through its setter) and in the activity's playlist field,
     * so both are set before the indicator and preferences are updated.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // save repeat setting
        SharedPreferences settings = getPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // Stored as the enum name under REPEAT_MODE for getRepeatMode to read back.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // show text describing setting
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * OFF shows the plain repeat icon in inactiveColor, ONE_TRACK shows the repeat-one icon in
     * activeColor, and ALL_TRACKS shows the plain repeat icon in activeColor. The tint is set once
     * after the switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatModeView = findViewById(R.id.indicator_repeat);
        int color;
        if (repeatModeView != null) {
            // update repeat image based on mode
            switch (repeatMode) {
                case OFF:
                    repeatModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatModeView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

	@Override
	protected void onResume() {
		super.onResume();
	}

    /**
     * The system callback carries no track index, so the parked pendingTrackIndex names the track.
     * A cancelled prompt gives empty result arrays and is treated as a refusal.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case SET_AS_RINGTONE_PERMISSION_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // if the permission has been granted,proceed with the setting
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case SET_AS_NOTIFICATION_PERMISSION_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // if the permission has been granted, proceed with the setting
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case SET_AS_ALARM_PERMISSION_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // if the permission has been granted, proceed with the setting
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            // Request codes this screen did not issue go to the base activity.
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // Runs after every result, including other request codes, so no parked request outlives a
        // permission round.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    // Brings the cache states of the playlist items up to date
    final class CacheSyncTask extends AsyncTask {

        /**
         * Owning activity, which syncCacheState must set before execute. doInBackground reads its
         * playlist and services from the background thread.
         */
        Audio284638 activity;

        @Override
        protected Object doInBackground(Object[] parms) {
            Playlist trackPlaylist = activity.playlist;
            boolean changesMade = false;

            if ((trackPlaylist != null) && (activity.cacheService != null)) {
                boolean cacheEnabled = CachePrefs.isEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // The player's current item counts only if the player holds this same
                    // playlist; otherwise AudioItem.empty() is compared instead.
                    boolean playingCurrentTrack = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentAudioItem = (playingCurrentTrack) ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int playlistSize = activity.playlist.size();
                    // The loop checks isCancelled on each step, so a newer sync or onStop can stop
                    // it part way through.
                    for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String cacheUri = audioItem.uri;
                            boolean isCurrentTrack = audioItem.matches(currentAudioItem);
                            if (activity.cacheService.isTracked(cacheUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(cacheUri);
                                // Items marked keep lose the mark when caching is off or their
                                // file is gone, so the list no longer shows them as cached.
                                if (cacheItem.keep) {
                                    // drop the cached flag if the cached file is no longer usable
                                    if (!(cacheEnabled && activity.isCachedFile(cacheItem.fileName))) {
                                        activity.cacheService.setFlag(cacheUri, false);
                                        changesMade = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setFlag(cacheUri, true);
                                    } else {
                                        activity.cacheService.setStatus(cacheUri, CacheItem.Status.NONE);
                                    }
                                    changesMade = true;
                                }
                                // Read from the record fetched at the top of this step, so it
                                // reflects the state before the updates above.
                                CacheItem.Status previousState = cacheItem.status;
                                // With auto-download on, queued items start downloading, except
                                // live streams and items that are not cacheable.
                                if (autoDownload && previousState == CacheItem.Status.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri);
                                    }
                                } else if ((previousState == CacheItem.Status.PLAYING ||
                                        previousState == CacheItem.Status.STREAMING) &&
                                        (!playingCurrentTrack || !isCurrentTrack)) {
                                    activity.cacheService.setStatus(cacheUri,
                                            CacheItem.Status.STOPPED);
                                    changesMade = true;
                                }
                            }
                            // The current track's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other player state it is
                            // left alone.
                            if (playingCurrentTrack && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(cacheUri,
                                                CacheItem.Status.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(cacheUri,
                                                CacheItem.Status.PLAYING);
                                    }
                                    changesMade = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(cacheUri,
                                            CacheItem.Status.PAUSED);
                                    changesMade = true;
                                }
                            }
                        }
                    }
                } else {
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String cacheUri = audioItem.uri;
                            if (activity.cacheService.isTracked(cacheUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(cacheUri);
                                if (cacheItem.keep) {
                                    if (!(cacheEnabled && activity.isCachedFile(cacheItem.fileName))) {
                                        activity.cacheService.setFlag(cacheUri, false);
                                        changesMade = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setFlag(cacheUri, true);
                                    } else {
                                        activity.cacheService.setStatus(cacheUri, CacheItem.Status.NONE);
                                    }
                                    changesMade = true;
                                }
                            }
                        }
                    }
                }
            }
            return changesMade;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the UI thread and redraws the list only when the task was not cancelled and
            // something changed.
            Boolean changesMade = (Boolean) result;
            if (!isCancelled() && changesMade && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Apply colors to controls
    private void applyThemeColors(int hiliteColor) {
        // With -1, the active tint is derived from the toolbar theme as a contrast to its title
        // text color, and it keeps its old value if the theme attribute is missing. Any other
        // value is used as the active tint directly.
        if (hiliteColor == -1) {
            // derive the highlight color from the toolbar title text color
            int theme = ThemeUtils.resolveAttr(this,
                    R.attr.toolbar_theme);
            if (theme != 0) {
                int titleTextColor = ThemeUtils.getTitleTextColor(this, theme);
                activeColor = ThemeUtils.getContrastColor(ThemeUtils.getToolbarTheme(this, theme), titleTextColor);
            }
        } else {
            activeColor = hiliteColor;
        }
        // The inactive tint defaults to the active tint and is replaced only when the toolbar
        // theme attribute resolves.
        inactiveColor = activeColor;
        int theme = ThemeUtils.resolveAttr(this,
                R.attr.toolbar_theme);
        if (theme != 0) {
            int titleTextColor = ThemeUtils.getTitleTextColor(this, theme);
            inactiveColor = ThemeUtils.getContrastColor(ThemeUtils.getToolbarTheme(this, theme),
                    activeColor);
        }
        // Buttons, title and time labels take the active tint. The shuffle and repeat indicators
        // start inactive, and updateShuffleIndicator and updateRepeatIndicator re-tint them by
        // mode.
        ImageView playImageButton = findViewById(R.id.play);
        if (playImageButton != null) {
            playImageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageButton = findViewById(R.id.pause);
        if (pauseImageButton != null) {
            pauseImageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeColor);
        }
        TextView currentTimeText = findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(activeColor);
        }
        ImageView prevImageButton = findViewById(R.id.prev);
        if (prevImageButton != null) {
            prevImageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageButton = findViewById(R.id.next);
        if (nextImageButton != null) {
            nextImageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleModeView = findViewById(R.id.indicator_shuffle);
        if (shuffleModeView != null) {
            shuffleModeView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatModeView = findViewById(R.id.indicator_repeat);
        if (repeatModeView != null) {
            repeatModeView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(activeColor);
        }
    }

    // Constants
    private static final int CONTEXTMENU_GROUP_SETAS_RINGTONE = 1;
    private static final int CONTEXTMENU_GROUP_SETAS_NOTIFICATION = 2;
    private static final int CONTEXTMENU_GROUP_SETAS_ALARM = 3;
    private static final int CONTEXTMENU_GROUP_SHARE = 4;
    private static final int CONTEXTMENU_GROUP_TRACKINFO = 6;
    private static final int CONTEXTMENU_GROUP_CACHE = 11;
    private static final int CONTEXTMENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXTMENU_GROUP_CACHE_CANCEL = 13;
    private static final int CONTEXTMENU_GROUP_PLAY = 14;
    private static final int CONTEXTMENU_GROUP_PLAY_FROM_CONTEXT = 15;
    private static final int CONTEXTMENU_GROUP_PLAY_PAUSE = 16;
    private static final int CONTEXTMENU_GROUP_STOP = 17;
    private static final int CONTEXTMENU_GROUP_PLAY_REPLAY = 18;
    private static final int CONTEXTMENU_GROUP_DELETE = 19;

    /**
     * Share becomes an always-visible action or is removed. Refresh stays only when needRefresh is
     * set, and is then remembered so showRefreshProgress can swap in a spinner; a spinner request
     * made before the menu existed is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshShowing) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);

    }

    // Respond to the user selecting a menu item
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled;
        switch (item.getItemId()) {
            case R.id.refresh: {
                // Saves the list scroll position, then asks the playlist manager to rebuild the
                // playlist from the track resources; PLAYLIST_EXPANDED delivers the result.
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                // set playlists to random order
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                // set playlists to sequential order
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            // The three repeat choices are applied only when a playlist exists; otherwise the item
            // counts as unhandled.
            case R.id.repeat_mode_off: {
                // don't repeat anything
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    // Playback commands go through the service's own stop action intent rather
                    // than a direct call.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.share: {
                String nowPlaying = "";
                // Prefers the service's now-playing text unless it is the no_track placeholder,
                // and appends the uri for remote items. Without a service track, it falls back to
                // the playlist's current item, and at last to the app name.
                if ((audioService != null) && audioService.hasTrack()) {
                    String audioItemTitle = audioService.getNowPlayingText();
                    if ((audioItemTitle != null) && (audioItemTitle.length() > 0) && !audioItemTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, audioItemTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            AppNameHelper.getName(this, defaultColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            default:
                handled = false;
        }

        // If app didn't handle it, then go up
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    // Handle onclick events for the Audio View Controls UI
    @Override
	public void onClick(View view) {
		// Play gives the service this playlist and asks it to start at the playlist's current
		// index (0 with no playlist). Pause and stop send the matching action intents. Each does
		// nothing while the service is unbound.
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    // startIndex is reset before each play request, as in the other paths that
                    // hand over a playlist.
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.bradator.sajjansinghrangrootnewsongs.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.bradator.sajjansinghrangrootnewsongs.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
			} else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                }
			} else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist, previous and next go to the service.
                // Otherwise only the playlist's current index moves and the list is redrawn to
                // show the new selection.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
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
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle, with a toast naming the new mode.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
                // each step.
                Playlist.RepeatMode repeat = getRepeatMode();
                switch (repeat) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
		}
	}

    @Override
    protected void onDestroy() {
        // A running info lookup is cancelled and the service reference dropped before the base
        // class tears the activity down.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is shown, checking the submenu entries that match the stored
        // shuffle and repeat modes.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem subItem = null;
                int selectedId;
                Playlist.ShuffleMode selectedMode = getShuffleMode();
                if (selectedMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    selectedId = R.id.shuffle_mode_off;
                } else {
                    selectedId = R.id.shuffle_mode_on;
                }
                subItem = shuffleSubMenu.findItem(selectedId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                MenuItem subItem = null;
                int selectedId;
                Playlist.RepeatMode selectedMode = getRepeatMode();
                switch (selectedMode) {
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                    // Unknown modes fall through to the OFF entry.
                    default:
                    case OFF:
                        selectedId = R.id.repeat_mode_off;
                        break;
                }
                subItem = repeatSubMenu.findItem(selectedId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        // Only expandable playlists are checked. If the manager reports EXPANDED, the playlist is
        // expanded again from resources; if SAVED, the saved file is loaded when under a day old.
        // Other statuses leave it alone.
        super.onRestart();
        // Check the playlist
        if (playlistExpandable) {
            AdHelper.reset();
            ManagerStatus status = Audio284638_PlaylistManager.getStatus(this);
            if (status == ManagerStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == ManagerStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
        // Keys written here must match those read in onCreate. pendingItem is written only while a
        // lookup is pending, which is how onCreate knows to restart it.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog only while it is shown; otherwise no
        // key is written and onCreate's default of 0 applies.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshShowing);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }


    @Override
    protected void onPause() {
        // Saves the list position and player state on every pause, so the list returns to the same
        // spot after a restart.
        super.onPause();
        savePlaylistState();
        configChanging = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Called only when the activity is being recreated for a configuration change, and marks
        // that case.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
		// The music controls are inflated before their buttons are looked up. Saved state is
		// restored before the playlist is chosen, because the choice depends on whether a track
		// info dialog was open.
		super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Audio284638_activity_title);

        // Inflate the music controls into the ViewStub
        ViewStub controlStub = findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated layout keep the id of its own root instead of taking a new
            // one.
            controlStub.setInflatedId(ViewStub.NO_ID);
            View controlView = controlStub.inflate();
            if (controlView == null) {
                controlStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(Audio284638.this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(Audio284638.this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleModeView = findViewById(R.id.indicator_shuffle);
        if (shuffleModeView != null) {
            shuffleModeView.setOnClickListener(this);
        }

        ImageButton repeatModeView = findViewById(R.id.indicator_repeat);
        if (repeatModeView != null) {
            repeatModeView.setOnClickListener(this);
        }

        // Set up the track list
        recyclerView = findViewById(R.id.recycler);
        // Rows keep a fixed size, so the list does not re-measure itself when rows change.
        recyclerView.setHasFixedSize(true);

        // specify a LinearLayoutManager.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = AppNameHelper
                    .getNameRes(this);
        }
        boolean gettingTrackInfo = false;

        // restore other state
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem =
                    savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (pendingItem != null);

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

            refreshShowing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // watch for intent that provides track index to play next
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // -1 when the launching intent does not name a track to auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is not already busy, the screen decides afresh whether to use it. An
        // expandable playlist is loaded from its cached file; otherwise a fixed playlist is built
        // from the four resource arrays and shown at once.
        if (!Audio284638_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio284638_track_types,
                            R.array.Audio284638_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // If a track info dialog was shown or pending, the load accepts only a maxAge of 0
                // instead of 86400000 ms (one day).
                boolean download = !showingTrackInfo && !gettingTrackInfo;
                long maxAge = download ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistPath = "Audio284638/playlist_771104_679314_284638";
                expander = expander.addTracks(this,
                        R.array.Audio284638_track_files,
                        R.array.Audio284638_track_titles,
                        R.array.Audio284638_track_descriptions,
                        R.array.Audio284638_track_types);
                expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerId = getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio284638_track_types,
                                R.array.Audio284638_track_files);
                needRefresh = playlistExpandable;
            }
            // show the refresh progress while the playlist is expanding
            if (Audio284638_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Make the volume control window control the volume
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Records the display rotation at creation.
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null){
			displayRotation = display.getRotation();
		}
		// Theme-derived tints hold until onToolbarSwatchReady supplies a palette color.
		applyThemeColors(-1);
	}

    @Override
    protected Dialog onCreateDialog(int id) {
        final Context context;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                context = this;
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the same
                // views.
                trackInfoView =
                        LayoutInflater.from(context).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(context)
                        .setTitle(R.string.track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            }
            case DIALOG_GETTING_TRACK_INFO: {
                context = this;
                ProgressDialog progressDialog = new ProgressDialog(context);
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running lookup, forgets the pending item and removes the
                // managed dialog so it is not restored later. If no lookup is running, the cancel
                // does nothing further.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // Falls back to the track_has_no_title string when the title is null or empty.
                    titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // restore the scroll position once the view is laid out
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after the newly set text has been laid
                            // out; scrolling earlier would clamp against the old height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
                return;
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Live streams get a stream-status fetch only when their uri differs from the last one
            // looked up; a repeat shows the item with empty stream data. Other items read tags
            // from a bundled asset or from their uri.
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // only query the stream again if it was not the last one looked up
                    if (isNewHtml(audioItem.uri)) {
                        pendingItem = audioItem;
                        ItemMetadataFetcher shoutcastTask = new ItemMetadataFetcher(new MetadataCallback(this, audioItem));
                        shoutcastTask.setFailureAction(new TrackInfoErrorRunnable(this));
                        currentTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    // Same stream as last time: shows title and description without fetching
                    // again.
                    showTrackInfo(audioItem, StreamMetadata.empty());
                    return;
                }
                pendingItem = audioItem;
                TrackInfoCallback metadataListener = new TrackInfoCallback(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetMetadataLoader assetTask = new AssetMetadataLoader(metadataListener);
                    assetTask.setFailureAction(new TrackInfoErrorRunnable(this));
                    currentTask = assetTask;
                    try {
                        String fileName = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : "Audio284638";
                        // Asset paths are relative to the playlist folder when it has one. For
                        // example, folder "music" and uri "a.mp3" give "music/a.mp3", and an empty
                        // folder gives just "a.mp3". A dialog restored before the playlist has
                        // loaded takes the folder of this screen's playlist.
                        String assetPath = (folder != null) && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        currentTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new ShowTrackInfoRunnable(this, audioItem));
                        }
                        return;
                    }
                }
                StreamInfoTask urlTask = new StreamInfoTask(metadataListener);
                urlTask.setFailureAction(new TrackInfoErrorRunnable(this));
                currentTask = urlTask;
                urlTask.execute(new String[]{audioItem.uri});
                return;
            }
            // With no pending item (for example, a restored progress dialog whose lookup had
            // already ended), the dialog removes itself; posting defers that until preparation has
            // returned.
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

    /**
     * When enablePlayButton is true (the player is playing this screen's playlist), play is hidden
     * and pause shown; otherwise the reverse. Each half is skipped if its button is missing.
     */
    private void updatePlayButtons(boolean playing) {
        boolean enablePlayButton = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (enablePlayButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (enablePlayButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Human-readable name of a sound type for error toasts; any type other than the three
     * RingtoneManager constants throws IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type) {
        String typeLabel;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeLabel = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeLabel;
    }

    /**
     * Checks in order: storage mounted, playlist present, index valid, item not a live stream, and
     * a phone radio for ringtones. Each failure gives its own toast. When all pass,
     * SetRingtoneService receives the item, playlist folder and type, and reports back with
     * RINGTONE_SET or ERROR broadcasts.
     */
    private void setAsRingtone(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            String typeLabel = getRingtoneTypeLabel(type);
            Toast.makeText(Audio284638.this, getString(R.string.unable_to_set_no_external_storage,
                    typeLabel), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem selectedItem = null;
        // An out-of-range index leaves selectedItem null and leads to the "could not get selected
        // item" toast.
        if (playlist.isValidIndex(trackIndex)) {
            selectedItem = playlist.getItem(trackIndex);
        }
        if (selectedItem != null) {
            if (selectedItem.type.isLiveStream()) {
                String typeLabel = getRingtoneTypeLabel(type);
                String message = getString(R.string.unable_to_set_live_stream,
                        typeLabel);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                return;
            } else if ((type == RingtoneManager.TYPE_RINGTONE) && !hasTelephony()) {
                // Don't allow setting a ringtone if the phone does not have a phone radio.
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
            // let the ringtone service set the file as the selected sound type
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.bradator.sajjansinghrangrootnewsongs.SetRingtoneService.AUDIO_ITEM", selectedItem);
            intent.putExtra("com.bradator.sajjansinghrangrootnewsongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.bradator.sajjansinghrangrootnewsongs.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        } else {
            Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
        }
    }

    // Params: menu to fill in; position of item for which context menu is being displayed
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        AudioItem selectedItem;
        if ((playlist != null) && playlist.isValidIndex(position)) {
            selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                // add item to open track info dialog
                menu.add(CONTEXTMENU_GROUP_TRACKINFO, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(CONTEXTMENU_GROUP_SETAS_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXTMENU_GROUP_SETAS_NOTIFICATION, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXTMENU_GROUP_SETAS_ALARM, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXTMENU_GROUP_SHARE, position, 0,
                        R.string.audio_context_menu_share);
            }
            // the cache and player actions that apply to this track
            TrackMenu.addCacheAndPlayerActions(menu, position, selectedItem, cacheService,
                    isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position) ? audioService : null);

        }
    }

    // Respond to selections from the context menu
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // A position of -1 and unknown groups go to the base class. Each set-as entry first makes
        // sure system settings may be written (sending the user to the settings screen if not),
        // then checks the storage permission, and only then sets the sound.
        boolean handled = true;
        int playlistPosition = item.getItemId();
        if (playlistPosition != -1) {
            int groupId = item.getGroupId();
            Intent shareIntent = null;
            AudioItem selectedItem = null;
            switch (groupId) {
                case CONTEXTMENU_GROUP_PLAY:
                case CONTEXTMENU_GROUP_PLAY_FROM_CONTEXT: {
                    // Plays the chosen row through the same path as a tap on the row.
                    playTrack(playlistPosition);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case CONTEXTMENU_GROUP_PLAY_PAUSE: {
                    // Pause and stop act only when the row is the service's current track in this
                    // same playlist; other rows are ignored.
                    if ((audioService != null) && (playlist != null)) {
                        boolean isselectedTrack =
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(playlistPosition);
                        if (isselectedTrack) {
                            audioService.startIndex = 0;
                            audioService.setStartOnLoad(false);
                            Intent intent =
                                    new Intent(audioService.getPauseAction(), null, this,
                                            audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case CONTEXTMENU_GROUP_STOP: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean isselectedTrack =
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(playlistPosition);
                        if (isselectedTrack) {
                            audioService.startIndex = 0;
                            audioService.setStartOnLoad(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case CONTEXTMENU_GROUP_PLAY_REPLAY: {
                    // The current track is sought to 0 in the player. For any row the cache
                    // service's saved progress for that track id is set to 0, and the list is
                    // redrawn to show it.
                    if ((audioService != null) && (playlist != null)) {
                        boolean positionReset = false;
                        boolean isselectedTrack =
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(playlistPosition);
                        if (isselectedTrack) {
                            audioService.startIndex = 0;
                            audioService.setStartOnLoad(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.updateProgress(playlist.trackIdAt(playlistPosition), 0);
                            }
                            positionReset = true;
                        } else if (cacheService != null) {
                            cacheService.updateProgress(playlist.trackIdAt(playlistPosition), 0);
                            positionReset = true;
                        }
                        if (positionReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case CONTEXTMENU_GROUP_SETAS_RINGTONE: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            // settings may be written, so check for the storage permission
                            checkPermissionThenSetRingtone(
                                    SET_AS_RINGTONE_PERMISSION_REQUEST, playlistPosition);
                        } else {
                            // permission has not been granted,
                            // notify user and explain why it is needed
                            requestWriteSettingsPermission(
                                    SET_AS_RINGTONE_PERMISSION_REQUEST, playlistPosition);
                        }
                    }
                    break;
                }
                case CONTEXTMENU_GROUP_SETAS_NOTIFICATION: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            // settings may be written, so check for the storage permission
                            checkPermissionThenSetRingtone(
                                    SET_AS_NOTIFICATION_PERMISSION_REQUEST, playlistPosition);
                        } else {
                            // permission has not been granted, notify user and explain why it is needed
                            requestWriteSettingsPermission(
                                    SET_AS_NOTIFICATION_PERMISSION_REQUEST, playlistPosition);
                        }
                    }
                    break;
                }
                case CONTEXTMENU_GROUP_SETAS_ALARM: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            // settings may be written, so check for the storage permission
                            checkPermissionThenSetRingtone(
                                    SET_AS_ALARM_PERMISSION_REQUEST, playlistPosition);
                        } else {
                            // permission has not been granted, notify user and explain why it is needed
                            requestWriteSettingsPermission(
                                    SET_AS_ALARM_PERMISSION_REQUEST, playlistPosition);
                        }
                    }
                    break;
                }
                case CONTEXTMENU_GROUP_SHARE: {
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(playlistPosition);
                            String nowPlaying;
                            if (audioItem != null) {
                                nowPlaying = buildNowPlayingText(audioItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to,
                                            AppNameHelper.getName(this, defaultColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                case CONTEXTMENU_GROUP_TRACKINFO: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(playlistPosition);
                        if (audioItem != null) {
                            // Parks the item and opens the progress dialog; its onPrepareDialog
                            // starts the matching lookup.
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                case CONTEXTMENU_GROUP_CACHE: {
                    if (playlist != null) {
                        selectedItem = playlist.getItem(playlistPosition);
                        if ((selectedItem != null) && selectedItem.isCacheable() &&
                                !selectedItem.type.isLiveStream()) {
                            // Download-then-play. A PendingIntent to the audio service's PLAY
                            // action carries the position, playlist id, manager action prefix,
                            // optional title and a nested PendingIntent that reloads the saved
                            // playlist file. Each PendingIntent gets its own IdGenerator request
                            // code, since the system shares PendingIntents with equal request
                            // codes and equal intents.
                            int requestId = IdGenerator.next();
                            Playlist trackPlaylist = playlist;
                            String title = selectedItem.title;
                            Intent resultIntent = new Intent("com.bradator.sajjansinghrangrootnewsongs.audio.action.PLAY",
                                    null, this, AudioService.class);
                            resultIntent.putExtra("com.bradator.sajjansinghrangrootnewsongs.extra.TRACK_INDEX", playlistPosition);
                            resultIntent.putExtra("com.bradator.sajjansinghrangrootnewsongs.extra.PLAYER_TYPE", 0);
                            if (trackPlaylist != null) {
                                resultIntent.putExtra("com.bradator.sajjansinghrangrootnewsongs.extra.PLAYLIST_ID", trackPlaylist.id);
                            }
                            resultIntent.putExtra("com.bradator.sajjansinghrangrootnewsongs.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio284638_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                resultIntent.putExtra("com.bradator.sajjansinghrangrootnewsongs.extra.TITLE", title);
                            }
                            Intent playlistLoadIntent =
                                    Audio284638_PlaylistManager.createLoadIntent(this,
                                            "Audio284638_playlist.json");
                            resultIntent.putExtra("com.bradator.sajjansinghrangrootnewsongs.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(),
                                            playlistLoadIntent, 0));
                            PendingIntent pendingIntent =
                                    PendingIntent.getService(this, requestId, resultIntent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request is sent as a DOWNLOAD intent with autoplay on.
                                if (cacheService != null) {
                                    cacheService.startDownload(selectedItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent cacheIntent =
                                            new Intent("com.bradator.sajjansinghrangrootnewsongs.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(),
                                                    AudioCacheService.class);
                                    cacheIntent.putExtra("com.bradator.sajjansinghrangrootnewsongs.extra.FROM_URI", selectedItem.uri);
                                    cacheIntent.putExtra("com.bradator.sajjansinghrangrootnewsongs.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.bradator.sajjansinghrangrootnewsongs.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(cacheIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case CONTEXTMENU_GROUP_DOWNLOAD: {
                    if (playlist != null) {
                        selectedItem = playlist.getItem(playlistPosition);
                        // Plain download: the same cacheable, non-live check as above, but with
                        // autoplay off and no play intent.
                        if ((selectedItem != null) && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri);
                            } else {
                                Intent cacheIntent =
                                        new Intent("com.bradator.sajjansinghrangrootnewsongs.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                cacheIntent.putExtra("com.bradator.sajjansinghrangrootnewsongs.extra.FROM_URI", selectedItem.uri);
                                cacheIntent.putExtra("com.bradator.sajjansinghrangrootnewsongs.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }
                case CONTEXTMENU_GROUP_CACHE_CANCEL: {
                    // Cancelling needs the bound service; without it the selection is ignored.
                    if ((playlist != null) && (cacheService != null)) {
                        selectedItem = playlist.getItem(playlistPosition);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                }
                case CONTEXTMENU_GROUP_DELETE: {
                    if (playlist != null) {
                        selectedItem = playlist.getItem(playlistPosition);
                        if (selectedItem != null) {
                            // Deletion falls back to a DELETE intent to the cache service when not
                            // bound.
                            if (cacheService != null) {
                                cacheService.deleteFromCache(selectedItem.uri);
                            } else {
                                Intent cacheIntent =
                                        new Intent("com.bradator.sajjansinghrangrootnewsongs.AudioCache.action.DELETE",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                cacheIntent.putExtra("com.bradator.sajjansinghrangrootnewsongs.extra.FROM_URI", selectedItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    handled = super.onContextItemSelected(item);
                    break;
                }
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

	@Override
    public void onBackPressed() {
        super.onBackPressed();
    }

	@Override
	public void onItemClick(int position) {
        if (position < 0) return;
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
	}

    /**
     * Builds the fixed event name "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        // Binds both services once per start, with serviceBinding guarding against a second bind
        // before the first connects. The cache service is also started, so it keeps running after
        // this screen unbinds. The receivers use LocalBroadcastManager, so they hear only
        // broadcasts from this app's process.
        super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

        // connect to the audio service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.bradator.sajjansinghrangrootnewsongs.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.bradator.sajjansinghrangrootnewsongs.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            startService(new Intent("com.bradator.sajjansinghrangrootnewsongs.AudioCache.action.START", null, this, AudioCacheService.class));
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receive messages when the audio service broadcast events
        if (audioServiceReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.bradator.sajjansinghrangrootnewsongs.broadcast.STATE_CHANGED");
            iFilter.addAction("com.bradator.sajjansinghrangrootnewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.bradator.sajjansinghrangrootnewsongs.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.bradator.sajjansinghrangrootnewsongs.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.bradator.sajjansinghrangrootnewsongs.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, iFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.bradator.sajjansinghrangrootnewsongs.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction("com.bradator.sajjansinghrangrootnewsongs.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, iFilter);
            }
        }

        // Receive messages when the playlist manager broadcast events
        if (playlistReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.bradator.sajjansinghrangrootnewsongs.Audio284638.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("com.bradator.sajjansinghrangrootnewsongs.Audio284638.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.bradator.sajjansinghrangrootnewsongs.Audio284638.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.bradator.sajjansinghrangrootnewsongs.Audio284638.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.bradator.sajjansinghrangrootnewsongs.Audio284638.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, iFilter);
            }
        }

        // Shows the idle state until playerConnection connects and calls updateControls again.
        updateControls();
    }

    // Save the playlist, disconnect from the audio service and stop receiving broadcasts
    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist
        // take care not to clobber a current download/collation operation
        if (playlistExpandable && !Audio284638_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // A sync still running would read services this method is about to unbind.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both services were bound in onStart, so both are unbound even if not connected yet.
        if (cacheBound || serviceBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // disconnect from the audio service
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            // once disconnected, service is not bound
            serviceBound = false;
            serviceBinding = false;
        }
        // Stop receiving messages about audio service
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        // Stop receiving messages about playlist manager
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // done with views
        titleView = null;
        seekBar = null;

        // hide refresh progress
        hideRefreshProgress();
    }

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean canProceed;
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST:
                canProceed = canWriteSettings();
                if (canProceed) {
                    // try to proceed with the pending requestCode
                    if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                        checkPermissionThenSetRingtone(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // On API level 23 and later, writing system settings needs the user's approval
    private boolean canWriteSettings() {
        boolean canProceed;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            canProceed = android.provider.Settings.System.canWrite(this);
        } else {
            canProceed = true;
        }
        return canProceed;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    //This class receives notices concerning the audio service.
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            String action = intent.getAction();

            // ignore events unless the service is playing this playlist
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.bradator.sajjansinghrangrootnewsongs.broadcast.STATE_CHANGED".equals(action)) {
                String stateName =
                        intent.getStringExtra("com.bradator.sajjansinghrangrootnewsongs.extra.STATE");
                // valueOf throws if the STATE extra is missing or names no AudioService.PlaybackState, so
                // senders of STATE_CHANGED must always include a valid state name.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
                switch (newState) {
                    // While paused, the play button returns and the time label blinks.
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    // A new track is starting: title from the service, pause button shown,
                    // position reset to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updateControls();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    // Stopped clears the position and blanks the title, but leaves it alone when
                    // it already shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlinking();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // notify the adapter to refresh
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.bradator.sajjansinghrangrootnewsongs.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when missing; TimeFormat turns it into the
                    // label text.
                    int position = intent.getIntExtra("com.bradator.sajjansinghrangrootnewsongs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.bradator.sajjansinghrangrootnewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String statusText = intent.getStringExtra("com.bradator.sajjansinghrangrootnewsongs.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Text that arrives while the player is stopped is
                // blanked, unless the title currently shows no_track.
                if ((statusText == null) || (statusText.length() == 0)) {
                    statusText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getState();
                        if ((state == AudioService.PlaybackState.Stopped) &&
                                (Audio284638.this.statusText != null) &&
                                !Audio284638.this.statusText.equals(getString(R.string.no_track))) {
                            statusText = "";
                        }
                    }
                }
                setTrackTitle(statusText);
            } else if ("com.bradator.sajjansinghrangrootnewsongs.broadcast.TRACK_CHANGED".equals(action)) {
                // ignore this for now
            } else if ("com.bradator.sajjansinghrangrootnewsongs.broadcast.ERROR".equals(action)) {
                // Playback errors are shown in the title line.
                String errorText = intent.getStringExtra("com.bradator.sajjansinghrangrootnewsongs.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    // This class responds to broadcasts sent by the PlaylistManager concerning playlist state.

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            String action = intent.getAction();
            if ("com.bradator.sajjansinghrangrootnewsongs.Audio284638.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Computed before the playlist is replaced, so it asks whether the service had no
                // playlist or held this screen's previous one.
                boolean setCurrent =
                        (audioService != null) &&
                                ((audioService.getPlaylist() == null) ||
                                        audioService.getPlaylist().isSamePlaylist(playlist));

                // Modes come from preferences because the loaded playlist may carry other saved
                // modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist savedPlaylist = Audio284638_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (setCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.bradator.sajjansinghrangrootnewsongs.Audio284638.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean setCurrent =
                        (audioService != null) &&
                                ((audioService.getPlaylist() == null) ||
                                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist savedPlaylist = Audio284638_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (setCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateControls();
                    // if we are paused, blink the playtime on the screen
                    if ((audioService != null) && isPlayingCurrentPlaylist() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.bradator.sajjansinghrangrootnewsongs.Audio284638.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // expand the playlist from the track resources instead
                expandPlaylist();
            } else if ("com.bradator.sajjansinghrangrootnewsongs.Audio284638.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.bradator.sajjansinghrangrootnewsongs.Audio284638.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName =
                        intent.getStringExtra("com.bradator.sajjansinghrangrootnewsongs.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf needs the STATUS extra to name a ManagerStatus; only an expansion
                    // error changes anything here, by hiding the spinner.
                    ManagerStatus status = ManagerStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hand the given playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Cleared before the comparisons below.
                Playlist.clearCaches();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if ((trackIndex == -1) ||
                            !AudioItem.areEqual(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The player's state is copied onto the new playlist so its rows show the right
                // status.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Shared file for the shuffle and repeat modes; the list position uses
     * Activity.getPreferences, which is a separate per-activity file.
     */
    private SharedPreferences getPreferences() {
        SharedPreferences settings = getSharedPreferences(
                "com.bradator.sajjansinghrangrootnewsongs.AudioActivity", Context.MODE_PRIVATE);
        return settings;
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL when unset; valueOf throws if the stored name
     * is no longer a ShuffleMode. The playlist and service fallbacks apply only when the
     * preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode playlistMode;
        // try to retrieve shuffle save settings
        SharedPreferences settings = getPreferences();
        if (settings != null) {
            String modeSetting = settings.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            playlistMode = Playlist.ShuffleMode.valueOf(modeSetting);
        } else {
            playlistMode = null;
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF when unset, with the same valueOf rule and fallback
     * order as getShuffleMode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode;
        // try to retrieve repeat save settings
        SharedPreferences settings = getPreferences();
        if (settings != null) {
            String modeSetting = settings.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode= Playlist.RepeatMode.valueOf(modeSetting);
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    // Save the playlist through the playlist manager
    private void savePlaylist() {
        Intent intent = new Intent("com.bradator.sajjansinghrangrootnewsongs.Audio284638.PlaylistManager.action.SAVE",
                null, this, Audio284638_PlaylistManager.class);
        intent.putExtra("com.bradator.sajjansinghrangrootnewsongs.PlaylistManager.extra.FILENAME",
                "Audio284638_playlist.json");
        Audio284638_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible, under listIndex.
     * With a playlist it also stores the player state name and the current track index.
     * refreshPlaylistAdapter scrolls back to listIndex.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Show refresh progress on the action bar, or remember to do so once the menu exists
    private void showRefreshProgress() {
        // Without a menu item yet, refreshShowing records the request and onCreateOptionsMenu
        // applies it; once applied the flag is cleared.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshShowing = false;
        } else {
            refreshShowing = true;
        }
    }

    // Hide refresh progress on the action bar
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        refreshShowing = false;
    }

    // Expand the playlist from the track resources
    private void expandPlaylist() {
        // Run an intent service to expand local playlist files and post notification when done
        Intent expandIntent = new Intent("com.bradator.sajjansinghrangrootnewsongs.Audio284638.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio284638_PlaylistManager.class);
        // The builder gets path, modes and owner but no tracks; the manager fills the tracks from
        // the resource ids below, saves the result to the named file and broadcasts
        // PLAYLIST_EXPANDED.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistPath = "Audio284638/playlist_771104_679314_284638";
        expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerId = getClass().getName();
        Audio284638_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.bradator.sajjansinghrangrootnewsongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio284638_track_files);
        expandIntent.putExtra("com.bradator.sajjansinghrangrootnewsongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio284638_track_titles);
        expandIntent.putExtra("com.bradator.sajjansinghrangrootnewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio284638_track_descriptions);
        expandIntent.putExtra("com.bradator.sajjansinghrangrootnewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio284638_track_types);
        expandIntent.putExtra("com.bradator.sajjansinghrangrootnewsongs.PlaylistManager.extra.FILENAME", "Audio284638_playlist.json");
        expandIntent.putExtra("com.bradator.sajjansinghrangrootnewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshProgress();
    }

    /**
     * Hands the rows the cache records and runs the task that reconciles them with the files and
     * the player.
     */
    private void syncCacheState() {
        // The adapter gets the service even when it is null, so rows stop reading a disconnected
        // cache. The old task is cancelled first, and its loop checks isCancelled to stop early.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache(cacheService);
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    // Setup the adapter based on the playlist and restore 
    // the state of the activity from saved preferences
    private void refreshPlaylistAdapter() {
        int lastListIndex = 0;

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio284638));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        syncCacheState();

        // Scroll to the restored spot in the list
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            lastListIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastListIndex);
            }
        }

        // start playback of a pending auto-play track
        if ((playlist != null) && (audioService != null)) {
            boolean restart;
            if (autoPlayTrack >= 0) {
                boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                restart = audioService.isStopped() ||
                        (audioService.isPaused() && !isPlaylist);
                if (restart) {
                    int trackIndex = autoPlayTrack;
                    if (trackIndex >= 0) {
                        playTrack(trackIndex);
                    }
                }
                // Cleared even when nothing was started, so the same launch intent does not
                // auto-play twice.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                restart = audioService.isStopped() ||
                        (audioService.isPaused() && !isPlaylist);
                if (restart) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Looks the seek bar up again each time, since onStop clears it. When the player is not on
     * this playlist, everything shows idle at 0:00 with the no_track title. Otherwise duration,
     * position and title come from the service, progress ticks are scheduled while playing, and
     * the seek listener is installed.
     */
    private void updateControls() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if ((audioService == null) || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                int maximum = audioService.getDuration();
                seekBar.setMax(maximum);
                // The service's text replaces the title only when no title view is cached yet or
                // the title is empty or no_track, so error text from a broadcast is kept.
                if ((titleView == null) ||
                        (statusText == null) ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String formattedPosition;
                // -1 means the service has no position yet, shown as 0 and "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    formattedPosition = TimeFormat.format(position);
                } else {
                    seekBar.setProgress(0);
                    formattedPosition = "0:00";
                }
                setCurrentTime(formattedPosition);
                int duration = audioService.getDuration();
                String formattedDuration;
                if (duration != -1) {
                    formattedDuration = TimeFormat.format(duration);
                } else {
                    formattedDuration = "0:00";
                }
                setTotalTime(formattedDuration);
                if (audioService.isPlaying()) {
                    // Starts the one-second progress ticks; progressUpdater keeps rescheduling
                    // itself while playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags count. The playhead moves only when the service plays this
                    // playlist, but the time label follows the drag either way.
                    if ((fromUser) && (audioService != null)) {
                        //Only move the playhead if the current position is playing the current playlist
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormat.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Refreshes seek bar and time label, then reposts itself after 1000 ms while the player is
     * playing. It stops once playback stops or onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    String formattedPosition;
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        formattedPosition = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(position);
                        formattedPosition = "0:00";
                    }
                    setCurrentTime(formattedPosition);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }

    };

    /**
     * Once connected, the UI is refreshed. If the service already holds this playlist with tracks,
     * its instance replaces the activity's so both edit one object; otherwise the service is given
     * the activity's playlist. Then any pending auto-play starts.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            // get the service
            audioService = (AudioService) ((LocalBinder) iBinder).serviceRef.get();
            serviceBound = true;

            // now that we have the audio service, update the current view
            updateControls();

            if ((audioService != null) && isPlayingCurrentPlaylist() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist trackPlaylist;
                trackPlaylist = audioService.getPlaylist();
                if ((trackPlaylist != null) && (trackPlaylist.size() != 0)) {
                    boolean operatingOnCurrentPlaylist = playlist.isSamePlaylist(trackPlaylist);
                    if (operatingOnCurrentPlaylist) {
                        // use the service's instance of the playlist
                        playlist = trackPlaylist;
                        audioService.startIndex = 0;
                        // Prevents the handed-over playlist from starting playback when it loads.
                        audioService.setStartOnLoad(false);
                        // update the shared playlist
                        AudioListAdapter adapter =
                                (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(trackPlaylist);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, so it is given the activity's
                    // playlist. startIndex is reset to 0 and any pending resume is cancelled.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setStartOnLoad(false);
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }

            }
            // Redrawn after the service is known, since the mode getters may fall back to the
            // service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes; audioService keeps pointing at the disconnected service until
            // onDestroy.
            serviceBound = false;
        }

    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            // The shared cache file is set as current, this screen's own cache file is merged into
            // it, and then the rows are synced against it.
            cacheService = (AudioCacheService) ((LocalBinder) iBinder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio284638_cache.dat");
            syncCacheState();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The next onServiceConnected restores the binding state.
            cacheBound = false;
            cacheLoader = null;
        }

    };

    /**
     * True only when both a service and a playlist exist and the service holds this same playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return ((audioService != null) &&
                ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stopping leaves the label visible, so it never stays hidden from a half-finished blink; it
     * does nothing before the label has been looked up.
     */
    private void stopBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Does the cached copy of the file exist on the device?
    private boolean isCachedFile(String fileName) {
        // Null or empty names count as not cached; the cache service turns the name into the
        // on-disk path.
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0) &&
                new File(cacheService.getCachePath(fileName)).exists();
    }

    private void setCurrentTime(String formattedPosition) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(formattedPosition);
        }
    }

    /**
     * The playlist's current index is set first, so the adapter's item and the service's start
     * position agree. Nothing plays if the adapter has no item at that index or the service is
     * unbound. When not yet bound, the play intent is also used to bind; otherwise the controls
     * refresh at once.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setStartOnLoad(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.bradator.sajjansinghrangrootnewsongs.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Cleared so the next setTrackTitle looks the view up again.
                titleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    private void setTotalTime(String formattedDuration) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(formattedDuration);
        }
    }

    /**
     * The text is stored even when no view exists yet, so onSaveInstanceState and the title checks
     * still see it.
     */
    private void setTrackTitle(String statusText) {
        this.statusText = statusText;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(statusText);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context caller, Intent intent) {
            String action = intent.getAction();
            if (!"com.bradator.sajjansinghrangrootnewsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.bradator.sajjansinghrangrootnewsongs.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context caller, Intent intent) {
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; Back or an
     * outside tap goes to cancelListener instead.
     */
    private void showChoiceDialog(final String message,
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
     * PHONE_TYPE_NONE means the device has no phone radio; if the telephony service is
     * unavailable, the device is treated as having one.
     */
    private boolean hasTelephony() {
         TelephonyManager telephonyManager =
                        (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            return (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        return true;
    }
}
