/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. Load reads a file through a PlaylistLoader,
 * rejects it when it is older than a maximum age, and keeps the result in the static
 * currentPlaylist. Expand builds a new playlist from four string-array resources plus the current
 * playlist's metadata, and can save it afterwards. Save writes currentPlaylist. Every step writes
 * a PlaylistStatus to shared preferences so other components can query progress, and a cancel
 * intent handled in onStartCommand sets flags that onHandleIntent checks between steps.
 */
package com.mivorio.dev614087.app989456;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in the background.
 */
public class Audio547607_PlaylistManager extends IntentService
{
    /**
     * Both the request actions and the broadcast actions start with this prefix, and
     * getActionPrefix exposes it so that receivers can match on it.
     */
    private static final String ACTION_BASE = "com.mivorio.dev614087.app989456.Audio547607.PlaylistManager.";
    /**
     * The shared preferences file that holds the persisted status under the key "STATUS".
     */
    private static final String PREFS_NAME = "com.mivorio.dev614087.app989456.Audio547607.PlaylistManager";
	
    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    
    private static final String ACTION_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = ACTION_BASE + "broadcast.ERROR";
    
    /**
     * Extra keys use a prefix different from ACTION_BASE, so senders and receivers must use these
     * exact constants.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev614087.app989456.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.mivorio.dev614087.app989456.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev614087.app989456.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev614087.app989456.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev614087.app989456.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev614087.app989456.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev614087.app989456.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev614087.app989456.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev614087.app989456.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * These are assigned on the worker thread but read from onStartCommand and onDestroy on the
	 * main thread, and volatile lets a cancel see the latest loader, expander and status.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel intent in onStartCommand. Load checks it after loading, and expand checks it
	 * before expanding.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so that it outlives the service instance between intents and can be read through
	 * getCurrentPlaylist. Only a successful load or expand broadcast, or setCurrentPlaylist,
	 * replaces it.
	 */
	private static Playlist currentPlaylist;
	
    public static String getActionPrefix()
    {
    	return ACTION_BASE;
    }
    
    public Audio547607_PlaylistManager() 
    {
        super("Audio547607_PlaylistManager");
    }

	@Override
    public void onCreate() 
    {
    	super.onCreate();
    	
    	// Obtain a local broadcast manager instance.
    	broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) 
    {
        // IntentService may deliver a null intent, and such an intent is ignored.
        if (intent != null) 
        {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) 
            {
            	// Update the status to indicate we're loading.
            	setStatus(PlaylistStatus.LOADING);
            	
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// With no extra, the maximum age is 24*60*60*1000 = 86,400,000 ms, one day. A
            	// value of 0, as createLoadIntent passes, disables the age check in loadPlaylist.
            	long maxPlaylistAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                
                // A null or empty filename gives ERROR_LOADING, and the error broadcast then
                // carries no filename when it is null.
                if (filename == null || "".equals(filename))
                {
                    // Update the status to indicate we failed to load.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                	
                	broadcastError(filename, null);
                	return;
                }
                
            	final Playlist playlist = loadPlaylist(filename, maxPlaylistAgeMillisecs);
            	
            	// Cancellation outranks the result: even a non-null playlist is reported as
            	// CANCELLED_LOADING and is not made current, although loadPlaylist has already
            	// passed it to AudioService.onPlaylistLoaded.
            	if (cancelled 
            			|| (playlistStore != null && playlistStore.isCancelled()) 
            			|| (playlistExpander != null && playlistExpander.isCancelled()))
            	{
            		// Update the status to indicate we were cancelled.
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
            		
            		broadcastError(filename, null);
            	}
            	else if (playlist != null)
            	{
            		this.broadcastPlaylistLoaded(playlist, filename);
            	}
            	else
            	{
            		// loadPlaylist has already set STALE, NOT_FOUND or ERROR_LOADING, and
            		// broadcastNotLoaded sends that status in EXTRA_STATUS.
            		this.broadcastNotLoaded(filename);
            	}
            	
            	return;
            } 
            
            if (ACTION_EXPAND.equals(action)) 
            {
            	// Update the status to indicate we're expanding the current
            	// playlist.
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	// Expansion works on whatever playlist an earlier load or setCurrentPlaylist left
            	// as current.
            	final Playlist playlist = currentPlaylist;
            	
            	if (playlist == null)
            	{
                	// Update the status to indicate we failed to expand the
                	// current playlist.
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	
                	broadcastError(null, null);
                	
            		return;
            	}
            	
            	final String playlistId = playlist.id;
            	
            	// All four ids must name string-array resources, because a missing extra yields 0,
            	// which getStringArray cannot resolve.
            	int tracksResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Saving happens only when the flag is true and the filename is not empty. A null
            	// filename passes this test, and savePlaylist then reports ERROR_SAVING.
            	final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            	
            	final Playlist expandedPlaylist;
            	
            	// This is the only check of the service-wide cancel flag on the expand path, and
            	// it runs before any work is done.
            	if (cancelled)
            	{
                	// Update the status to indicate we were cancelled while
                	// expanding the current playlist.
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		
                	broadcastError(null, playlist.id);
                	
                	expandedPlaylist = null;
                	return;
            	}
            	else
            	{
            		// The result is null when the context has no Resources.
            		expandedPlaylist = expandPlaylist(this, playlist, tracksResourceId, titlesResourceId, descriptionsResourceId, trackTypesResourceId);
            	}
            	
            	// A cancel that reaches the expander during expansion wins even if build()
            	// produced a playlist, so nothing is made current or saved.
            	if (playlistExpander != null && playlistExpander.isCancelled())
            	{
            		// Update the status to indicate we were cancelled while
            		// expanding the current playlist.
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		
                	broadcastError(null, playlistId);
                	
            		return;
            	}
            	
            	if (expandedPlaylist != null)
            	{
                	// Update the status to indicate we've successfully
                	// expanded the existing playlist.
                	setStatus(PlaylistStatus.EXPANDED);
                	
                	// AudioService receives the expanded playlist. currentPlaylist is replaced
                	// only inside broadcastPlaylistExpanded().
                	AudioService.onPlaylistExpanded(expandedPlaylist);

                	broadcastPlaylistExpanded(expandedPlaylist);

                	// Save the expanded playlist if requested.
                	if (saveAfterExpanding)
                	{
                		// Saving moves the status on from EXPANDED to SAVING, then to SAVED or
                		// ERROR_SAVING.
                		savePlaylist(expandedPlaylist, filename);	
                	}
            	}
            	else
            	{
                	// Update the status to indicate we failed to expand the
                	// current playlist.
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	
                	broadcastError(null, playlistId);
            	}
                
                return;
            }
            
            if (ACTION_SAVE.equals(action)) 
            {
            	// Update the status to indicate we're saving a playlist.
            	setStatus(PlaylistStatus.SAVING);
            	
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// This saves whatever playlist is current, and a null current playlist ends in
            	// ERROR_SAVING.
            	savePlaylist(currentPlaylist, filename);
            	return;
            }
            
            if (ACTION_CANCEL.equals(action)) 
            {
            	// The cancel work has already been done in onStartCommand before this intent was
            	// queued, so nothing is left to do here.
            	return;
            }
        }
    }

    /**
     * Wraps the playlist in a new loader stored in playlistStore so that onDestroy can see a save
     * in progress. It ends with SAVED and a saved broadcast, or with ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, final String filename) 
    {
    	if (playlist == null || filename == null || "".equals(filename))
    	{
    		setStatus(PlaylistStatus.ERROR_SAVING);
        	
        	broadcastError(filename, null);
        	
    		return;
    	}
    	
    	setStatus(PlaylistStatus.SAVING);
    	
    	playlistStore = new Playlist.PlaylistLoader(playlist);
    	
    	if (playlistStore == null)
    	{
        	return;
    	}
    	
    	try
    	{
			playlistStore.save(this, filename);
			
        	// Update the status to indicate we successfully saved the
        	// playlist.
        	setStatus(PlaylistStatus.SAVED);
        	
        	broadcastPlaylistSaved(filename);
        	
        	return;
		}
    	catch (IOException e)
		{
			// An IOException falls through to the ERROR_SAVING report below.
			e.printStackTrace();
		}
    	
    	// Update the status to indicate we failed to save the playlist.
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	
    	broadcastError(filename, null);
    	
		return;
	}

	/**
	 * This runs on the main thread before the intent is queued, so a cancel can reach a load or
	 * expand that is running on the worker thread.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	
            	// Cancel the loader as soon as possible.
            	if (playlistStore != null)
            	{
            		// The load path checks isCancelled after open() returns and again in
            		// onHandleIntent.
            		playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            	}
            	
            	// Cancel the playlist expander as soon as possible.
            	if (playlistExpander != null)
            	{
            		playlistExpander.cancel();
            	}
            	
            	// stopSelf ends the service, which leads to onDestroy.
            	stopSelf();
            }
        }
        // The superclass queues the intent for onHandleIntent, where a cancel intent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

	@Override
    public void onDestroy() 
    {
    	// If we're currently saving a playlist don't interrupt the loader
    	// to prevent possible data corruption.
    	if (status != PlaylistStatus.SAVING)
    	{
    		// Cancel the loader as soon as possible.
        	if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning()))
        	{
        		playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        	}
    	}

    	// Cancel the playlist expander as soon as possible.
    	if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
    	{
    		playlistExpander.cancel();
    	}
    	
    	super.onDestroy();
    }
	
	/**
	 * broadcastError and broadcastNotLoaded read the status field, so the status must be set
	 * before those calls.
	 */
	private void setStatus(PlaylistStatus status)
    {
    	this.status = status;
    	// Persist the status so that it can be read through readStatus().
    	saveStatus("STATUS", status);
    }
	
	/**
	 * Returns UNKNOWN when the key is absent. The stored value is an enum name parsed with
	 * valueOf, which throws IllegalArgumentException for a name that is not in PlaylistStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null)
		{
			final String STATUS = "STATUS";
			if (settings.contains(STATUS))
			{
				status = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}
	
	private void saveStatus(final String key, final PlaylistStatus status)
	{
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit() writes synchronously, so the new status is stored before the broadcast
				// that follows.
				editor.commit();
			}
		}
	}
    
    /**
     * currentPlaylist is set before sending, so receivers that call getCurrentPlaylist see the
     * loaded playlist. A null result sends nothing.
     */
    private void broadcastPlaylistLoaded(Playlist result, final String filename) 
    {
    	if (result == null)
    	{
    		return;
    	}
    	
    	Intent intent = new Intent();
    	intent.setAction(ACTION_PLAYLIST_LOADED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	
    	currentPlaylist = result;
    	
    	intent.putExtra(Audio547607_PlaylistManager.EXTRA_FILENAME, filename);
    	intent.putExtra(Audio547607_PlaylistManager.EXTRA_PLAYLIST_ID, result.id);
    	broadcaster.sendBroadcast(intent);
    }
    
    /**
     * The current status name is included so receivers can tell which stage failed. Filename and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
    	Intent intent = new Intent();
    	intent.setAction(ACTION_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	
    	intent.putExtra(EXTRA_STATUS, status.name());

    	if (filename != null)
    	{
    		intent.putExtra(Audio547607_PlaylistManager.EXTRA_FILENAME, filename);
    	}
    	
    	if (playlistId != null)
    	{
    		intent.putExtra(Audio547607_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
    	}
    	
    	broadcaster.sendBroadcast(intent);
    }

	/**
	 * As with loading, currentPlaylist is replaced before the broadcast so that receivers read the
	 * expanded playlist.
	 */
	private void broadcastPlaylistExpanded(Playlist expandedPlaylist) 
	{
		if (expandedPlaylist == null)
		{
			return;
		}
    	
    	Intent intent = new Intent();
    	intent.setAction(ACTION_PLAYLIST_EXPANDED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	
    	currentPlaylist = expandedPlaylist;
    	
    	intent.putExtra(Audio547607_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
    	broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(final String filename) 
	{
    	Intent intent = new Intent();
    	intent.setAction(ACTION_PLAYLIST_SAVED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	
    	intent.putExtra(Audio547607_PlaylistManager.EXTRA_FILENAME, filename);
    	broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Stores a new loader in playlistStore so a cancel can reach it, then opens the file, checks
	 * for cancel or failure, checks the age, reads the playlist, sets FRESH and notifies
	 * AudioService. Each failure returns null with a status set, except a cancel, which leaves the
	 * status for the caller.
	 */
	private Playlist loadPlaylist(final String filename, final long maxPlaylistAgeMillisecs)
	{
		this.playlistStore = new Playlist.PlaylistLoader();
		
		if (playlistStore == null)
		{
			return null;
		}
		
		Playlist loadedPlaylist = null;
		
		try
		{
			// The current time is taken before open(), so the time spent opening is not counted
			// toward the age.
			long now = System.currentTimeMillis();
			playlistStore.open(this, filename);
			
			// For a cancel no status is set here, so the caller reports it as cancelled. A loader
			// that failed to read the file ends as ERROR_LOADING.
			if (playlistStore.isCancelled() || playlistStore.isFailed())
			{
				// We were either cancelled or the loader has failed.
				if (playlistStore.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}

			// Example: with a maximum of 86,400,000 and a timestamp 90,000,000 ms before now, the
			// age exceeds the maximum and the result is STALE. A timestamp in the future gives a
			// negative age, which is also stale.
			long ageMillisecs = now - playlistStore.timestamp;
			
			if (maxPlaylistAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxPlaylistAgeMillisecs))
			{
				// Update the status to indicate that the playlist is stale.
				setStatus(PlaylistStatus.STALE);
				
				return null;
			}
			
			loadedPlaylist = playlistStore.readPlaylist(this);
			
			// Update the status to indicate we've received a playlist.
			setStatus(PlaylistStatus.FRESH);

			AudioService.onPlaylistLoaded(loadedPlaylist);
	    	
			return loadedPlaylist;
		}
		catch (FileNotFoundException e)
		{
			// FileNotFoundException is a subclass of IOException, so it must be caught first to
			// report NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
			
			return null;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
    	// Update the status to indicate we failed to load the playlist.
		setStatus(PlaylistStatus.ERROR_LOADING);
		
		return null;
	}

	/**
	 * The status sent here is the one loadPlaylist left behind.
	 */
	private void broadcastNotLoaded(final String filename) 
	{
    	Intent intent = new Intent();
    	intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	
    	intent.putExtra(EXTRA_STATUS, status.name());
    	
    	intent.putExtra(Audio547607_PlaylistManager.EXTRA_FILENAME, filename);
    	broadcaster.sendBroadcast(intent);
	}

	/**
     * Creates an intent that starts this service to load the playlist that
     * has the given filename, regardless of the playlist's age.
     */
    static Intent createLoadIntent(Context context, String filename) 
    {
        // The intent names this service class explicitly, so it starts only this service.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio547607_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Load regardless of how recent the playlist retrieved was.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) 
	{
		Audio547607_PlaylistManager.currentPlaylist = currentPlaylist;
	}
    
    private Playlist expandPlaylist(
			Context ctx, 
			final Playlist oldPlaylist, 
			int urlsResourceId, 
			int titlesResourceId, 
			int descriptionsResourceId, 
			int trackTypesResourceId) 
	{
    	Playlist newPlaylist = null;
    	
    	Resources resources = ctx.getResources();
    	if (resources != null)
    	{
    		// The new expander is stored in the field so a cancel intent can stop it. It starts
    		// from the old playlist's id and name, and the metadata copied below.
    		playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
    		if (playlistExpander != null)
    		{
    			final String[] urls = resources.getStringArray(urlsResourceId);
    			final String[] titles = resources.getStringArray(titlesResourceId);
    			final String[] descriptions = resources.getStringArray(descriptionsResourceId);
    			final String[] trackTypes = resources.getStringArray(trackTypesResourceId);

    			playlistExpander.author = oldPlaylist.author;
    			playlistExpander.imageUrl = oldPlaylist.imageUrl;
    			playlistExpander.description = oldPlaylist.description;
    			playlistExpander.link = oldPlaylist.link;
    			playlistExpander.ownerClassName = oldPlaylist.ownerClassName;
    			playlistExpander.shuffleMode = oldPlaylist.shuffleMode;
    			playlistExpander.repeatMode = oldPlaylist.repeatMode;
    			
    			// Tracks come only from the four resource arrays, and none of the old playlist's
    			// tracks are passed in.
    			newPlaylist = playlistExpander.addTracks(urls, titles, descriptions, trackTypes).build();
    					
    		}
    	}
		
		return newPlaylist;
	}

	/**
	 * These helpers read the persisted status, so any component with a context can call them
	 * without binding to the service.
	 */
	static boolean isExpanding(
			ContextWrapper ctx) 
	{
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(
			ContextWrapper ctx) 
	{
		PlaylistStatus status = readStatus(ctx); 
		
		return status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(
			ContextWrapper ctx) 
	{
		PlaylistStatus status = readStatus(ctx); 
		
		return status == PlaylistStatus.SAVING 
				|| status == PlaylistStatus.EXPANDING;
	}
}
