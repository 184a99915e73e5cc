/*
 * Runs playlist loading, expanding and saving one intent at a time on an IntentService worker
 * thread, choosing the job from action strings built on getActionPrefix(). Each stage records a
 * ManagerStatus both in the volatile field and in private SharedPreferences, so other components
 * can poll it through getStatus and the is... helpers. Each outcome is also sent as a local
 * broadcast carrying the filename, playlist id or status name. A loaded or expanded playlist is
 * stored in the static currentPlaylist, which later EXPAND and SAVE intents read, so those need a
 * prior load or setCurrentPlaylist. A CANCEL intent is seen in onStartCommand on the main thread,
 * which flags the volatile loader, expander and cancelled fields that the worker checks after each
 * stage.
 */
package com.bradator.sajjansinghrangrootnewsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio284613_PlaylistManager extends IntentService
{
	/**
	 * Key under which setStatus writes, and getStatus reads, the status name in the preferences
	 * file.
	 */
	protected static final String PLAYLIST_MANAGER_STATUS_KEY = "STATUS";
	// Static access to the current playlist.
	private static Playlist currentPlaylist = null;
	// Creating and populating the playlist
	private volatile Playlist.Loader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Set by a CANCEL intent and never reset in this class, so every later LOAD or EXPAND handled
	 * by the same instance ends as cancelled.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Assigned in onCreate, so no broadcast can be sent before the service is created.
	 */
	private LocalBroadcastManager broadcastManager = null;
	// Status
	private volatile ManagerStatus status = ManagerStatus.UNKNOWN;
	
	
	public Audio284613_PlaylistManager()
	{
		super(Audio284613_PlaylistManager.class.getSimpleName());
	}
	
	public static String getActionPrefix()
	{
		// Actions and broadcasts are this prefix plus a suffix such as "action.LOAD"; with the
		// trailing dot removed it also names the preferences file.
		return "com.bradator.sajjansinghrangrootnewsongs.Audio284613.PlaylistManager.";
	}
	
	// Creates an intent to load a playlist file
	static Intent createLoadIntent(final Context context, final String filename )
	{
		final String action = getActionPrefix() + "action.LOAD";
		final Intent intent = new Intent( action, null, context, Audio284613_PlaylistManager.class );
		
		intent.putExtra( "com.bradator.sajjansinghrangrootnewsongs.PlaylistManager.extra.FILENAME", filename );
		// A maximum age of 0 turns off the staleness test in loadPlaylist, so this intent accepts
		// a save of any age; without the extra, onHandleIntent uses one day.
		intent.putExtra( "com.bradator.sajjansinghrangrootnewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L );
		
		return intent;
	}
	
	// Loads a saved playlist. Returns null if it is missing, stale,
	// cancelled or can't be read.
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
	{
		Playlist playlist = null;
		
		// Kept in the field so a CANCEL or onDestroy can mark it cancelled while open or read
		// runs.
		loader = new Playlist.Loader();
		if (loader != null)
		{
			try
			{
				// Taken before open, so the time spent opening does not count toward the file's
				// age.
				final long now = System.currentTimeMillis();
				
				boolean reloadRequired = true;
			
				// If open reports cancellation or an error without throwing, null is returned. An
				// error sets ERROR_LOADING; a cancel is reported by the caller.
				loader.open(this, filename);
				
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					reloadRequired = false;
					
					// A positive maximum age marks older (or future-dated) saves as stale.
					final long age = ( now - loader.lastModified );
					// Example: with maxAgeMillis 86,400,000 (one day), a file modified 90,000,000
					// ms ago is stale, so STALE is set and null returned; with 0 the test is
					// skipped.
					if (maxAgeMillis > 0L && ( age < 0L || age > maxAgeMillis ))
					{
						reloadRequired = true;
						setStatus(ManagerStatus.STALE);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(ManagerStatus.ERROR_LOADING);
				}
				
				if (!reloadRequired)
				{
					// Read only after open succeeded and the save passed the age test;
					// AudioService is told before onHandleIntent sends its broadcast.
					playlist = loader.read(this);
					
					setStatus(ManagerStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch ( FileNotFoundException exc )
			{
				// This catch must precede the IOException one, since FileNotFoundException is its
				// subclass and a later catch would not compile.
				setStatus(ManagerStatus.NOT_FOUND);
			}
			catch ( IOException exc )
			{
				exc.printStackTrace();
				setStatus(ManagerStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		// Becomes true only after write and the broadcast succeed; a null playlist, a null or
		// empty filename, or an IOException ends in ERROR_SAVING plus an error broadcast.
		boolean saveAttempted = false;
		
		if (playlist != null)
		{
			if (filename != null && !"".equals(filename))
			{
				setStatus(ManagerStatus.SAVING);
				
				// Replaces the loader field with a writer, so a CANCEL during a save flags this
				// writer; onDestroy leaves it alone while status is SAVING.
				loader = new Playlist.Loader(playlist);
				if (loader != null)
				{
					try
					{
						loader.write(this, filename);
						
						setStatus(ManagerStatus.SAVED);
						
						// Notify the broadcast receiver and UI thread that the playlist was saved.
						final Intent intent = new Intent();
						intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra("com.bradator.sajjansinghrangrootnewsongs.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(intent);
						
						saveAttempted = true;
					}
					catch ( IOException exc )
					{
						exc.printStackTrace();
					}
				}
			}
		}
		
		if (!saveAttempted)
		{
			setStatus(ManagerStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Receivers learn the cause from the status name, so callers set the status first; filename
	 * and id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		// Broadcast the error condition.
		final Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bradator.sajjansinghrangrootnewsongs.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.bradator.sajjansinghrangrootnewsongs.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.bradator.sajjansinghrangrootnewsongs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void setStatus(final ManagerStatus newStatus)
	{
		status = newStatus;
		
		// The file name is the action prefix without its trailing dot; getStatus must open the
		// same file.
		final SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PLAYLIST_MANAGER_STATUS_KEY, newStatus.name());
				// commit, unlike apply, finishes the write before returning.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored; a stored name matching no ManagerStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static ManagerStatus getStatus(final ContextWrapper context)
	{
		ManagerStatus status = ManagerStatus.UNKNOWN;
		
		final SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		if (prefs != null && prefs.contains(PLAYLIST_MANAGER_STATUS_KEY))
		{
			final String statusName = prefs.getString(PLAYLIST_MANAGER_STATUS_KEY, ManagerStatus.UNKNOWN.name());
			status = ManagerStatus.valueOf(statusName);
		}
		
		return status;
	}
	
	// Reflects only the loading/saving status state.
	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		final ManagerStatus status = getStatus(context);
		
		return (status == ManagerStatus.LOADING || status == ManagerStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final ManagerStatus status = getStatus(context);
		
		return (status == ManagerStatus.SAVING || status == ManagerStatus.EXPANDING);
	}
	
	static boolean isExpanding(final ContextWrapper context)
	{
		final ManagerStatus status = getStatus(context);
		
		return (status == ManagerStatus.EXPANDING);
	}
	
	/**
	 * Static, so the playlist is shared by every instance and outlives a destroyed service within
	 * the same process.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Local broadcasts reach only receivers registered in this process.
		broadcastManager = LocalBroadcastManager.getInstance(this );
	}
	
	@Override
	public void onDestroy()
	{
		// Cancel unfinished loading (unless saving) and expanding.
		if (status != ManagerStatus.SAVING)
		{
			if (loader != null && ( loader.isRunning() || loader.isPending() ))
			{
				loader.state = Playlist.Loader.FileState.CANCELLED;
			}
		}
		
		if (expander != null && ( expander.isRunning() || expander.isPending() ))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	// Handles the load, expand and save actions.
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (( getActionPrefix() + "action.LOAD" ).equals(action))
			{
				String filename = null;
				Playlist playlist = null;
				
				// LOADING is set before the filename is checked, so a missing filename moves
				// straight to ERROR_LOADING.
				setStatus(ManagerStatus.LOADING);
				
				filename = intent.getStringExtra("com.bradator.sajjansinghrangrootnewsongs.PlaylistManager.extra.FILENAME");
				// The default of 24*60*60*1000 = 86,400,000 ms applies only when the extra is
				// absent; createLoadIntent always supplies 0.
				final long maxAgeMillis = intent.getLongExtra("com.bradator.sajjansinghrangrootnewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000L);
				
				if (filename == null || "".equals(filename))
				{
					setStatus(ManagerStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				playlist = loadPlaylist(filename, maxAgeMillis);
				// Checked after loadPlaylist returns, so a playlist read before the cancel was
				// seen is neither made current nor broadcast, though AudioService has already
				// received it.
				if (cancelled || ( loader != null && loader.isCancelled() ) || (expander != null && expander.isCancelled()))
				{
					setStatus(ManagerStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (playlist != null)
				{
					if (playlist != null)
					{
						// Notify the broadcast receiver and UI thread that the playlist was loaded.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Made current before the broadcast goes out, so receivers calling
						// getCurrentPlaylist get the new playlist.
						Audio284613_PlaylistManager.setCurrentPlaylist(playlist);
						broadcastIntent.putExtra("com.bradator.sajjansinghrangrootnewsongs.PlaylistManager.extra.FILENAME", filename);
						broadcastIntent.putExtra("com.bradator.sajjansinghrangrootnewsongs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					return;
				}
				
				// The playlist could not be loaded.
				// Notify the broadcast receiver and UI thread that the playlist was not loaded.
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Here the status is the one loadPlaylist left, usually STALE, NOT_FOUND or
				// ERROR_LOADING, which tells receivers why nothing loaded.
				broadcastIntent.putExtra("com.bradator.sajjansinghrangrootnewsongs.PlaylistManager.extra.STATUS", status.name());
				if (filename != null)
					broadcastIntent.putExtra("com.bradator.sajjansinghrangrootnewsongs.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			else if (( getActionPrefix() + "action.EXPAND" ).equals(action))
			{
				boolean saveAfterExpand = false;
				
				setStatus(ManagerStatus.EXPANDING);
				
				// Read once into a local, so a concurrent setCurrentPlaylist cannot change the
				// base during expansion.
				final Playlist basePlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				
				if (basePlaylist != null)
				{
					final String playlistId = basePlaylist.id;
					
					// All four id extras must be given; a missing one defaults to 0, which
					// getStringArray rejects with Resources.NotFoundException.
					final int pathsResId = intent.getIntExtra("com.bradator.sajjansinghrangrootnewsongs.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.bradator.sajjansinghrangrootnewsongs.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.bradator.sajjansinghrangrootnewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.bradator.sajjansinghrangrootnewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String saveAfterExpandFilename = intent.getStringExtra("com.bradator.sajjansinghrangrootnewsongs.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, so saving can be requested with no
					// filename; savePlaylist then reports ERROR_SAVING.
					if (!"".equals(saveAfterExpandFilename))
					{
						saveAfterExpand = intent.getBooleanExtra("com.bradator.sajjansinghrangrootnewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					
					if (cancelled)
					{
						setStatus(ManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					}
					else if (basePlaylist != null)
					{
						final Resources resources = getResources();
						if (resources != null)
						{
							// Load the track arrays from the resources and expand the playlist.
							
							expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
							if (expander != null)
							{
								final String[] paths = resources.getStringArray(pathsResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								// Position, repeat and shuffle modes and creation time are copied
								// onto the expander before build.
								expander.position = basePlaylist.position;
								expander.repeatMode = basePlaylist.repeatMode;
								expander.shuffleMode = basePlaylist.shuffleMode;
								expander.created = basePlaylist.created;
								
								expandedPlaylist = expander.expand( paths, titles, descriptions, trackTypes ).build();
							}
						}
					}
					
					// The cancel test comes before the null test, so an expander cancellation wins
					// even if build returned a playlist.
					if (expander != null && expander.isCancelled())
					{
						setStatus(ManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(ManagerStatus.EXPANDED);
						// AudioService is told first, then the playlist is made current and
						// broadcast; a later save moves the status on to SAVED or ERROR_SAVING.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						// Notify the broadcast receiver and UI thread that the playlist was expanded.
						if (expandedPlaylist != null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio284613_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
							broadcastIntent.putExtra("com.bradator.sajjansinghrangrootnewsongs.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						if (saveAfterExpand)
							savePlaylist(expandedPlaylist, saveAfterExpandFilename);
					}
					else
					{
						setStatus(ManagerStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// With no current playlist the error broadcast carries neither filename nor
					// id.
					setStatus(ManagerStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (( getActionPrefix() + "action.SAVE" ).equals(action))
			{
				// SAVING is set here and again in savePlaylist; a null current playlist or a null
				// or empty filename ends as ERROR_SAVING.
				setStatus(ManagerStatus.SAVING);
				
				final String filename = intent.getStringExtra("com.bradator.sajjansinghrangrootnewsongs.PlaylistManager.extra.FILENAME");
				
				savePlaylist(currentPlaylist, filename);
			}
			else if (( getActionPrefix() + "action.CANCEL" ).equals(action))
			{
				// Handled in onStartCommand.
			}
		}
	}
	
	// Gets called on starting with an Intent.
	// If it indicates a CANCEL request, cancels the appropriate actions,
	// otherwise allows normal processing to continue.
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// reaches a running job at once; the intent still goes to super and reaches
			// onHandleIntent, which does nothing with it.
			if (( getActionPrefix() + "action.CANCEL" ).equals(action))
			{
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.Loader.FileState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
