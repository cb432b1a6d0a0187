/*
 * Runs playlist work for the app as an IntentService: it loads a stored playlist, expands the
 * current playlist with tracks from string-array resources, and saves a playlist to a file,
 * reporting each outcome through in-process local broadcasts. Load, expand and save intents run
 * one at a time on the worker thread, while cancel intents are caught in onStartCommand so they
 * can reach a running loader or expander through volatile fields. The loaded or expanded playlist
 * is kept in a static field that expand and save read, so a load or setCurrentPlaylist must come
 * first. Every status change is written to shared preferences, and the static readers use that
 * stored value.
 */
package com.mivorio.dev614087.app989456;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio547940_PlaylistManager extends IntentService {
	public static final String ACTION_LOAD = "com.mivorio.dev614087.app989456.Audio547940.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev614087.app989456.Audio547940.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.mivorio.dev614087.app989456.Audio547940.PlaylistManager.action.CANCEL";
	public static final String ACTION_SAVE = "com.mivorio.dev614087.app989456.Audio547940.PlaylistManager.action.SAVE";
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev614087.app989456.Audio547940.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev614087.app989456.Audio547940.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev614087.app989456.Audio547940.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev614087.app989456.Audio547940.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev614087.app989456.Audio547940.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev614087.app989456.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev614087.app989456.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev614087.app989456.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev614087.app989456.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev614087.app989456.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = "com.mivorio.dev614087.app989456.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev614087.app989456.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev614087.app989456.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev614087.app989456.PlaylistManager.extra.STATUS";
	public static final String PREFS_NAME = "com.mivorio.dev614087.app989456.Audio547940.PlaylistManager";
	public static final String PREF_STATUS = "STATUS";
	/**
	 * Static, so it outlives a single service instance. It is replaced only by a successful
	 * uncancelled load or expand, or by setCurrentPlaylist; on any other outcome the previous
	 * playlist stays.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Mirrors the last value written to preferences by setStatus; the broadcasts copy its name
	 * into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and write to these
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Nothing in this service resets this, so once a cancel arrives, later load or expand intents
	 * on the same instance also end as cancelled.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	public Audio547940_PlaylistManager() {
        super("Audio547940_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept a stored playlist of any age; an intent without
     * this extra gets the 24-hour default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent result;
    	
		result = new Intent(ACTION_LOAD, null, context, Audio547940_PlaylistManager.class);
	    result.putExtra(EXTRA_FILENAME, filename);
	    result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	    
	    return result;
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	
    	broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(Audio547940_PlaylistManager.this);
    }
    
    @Override
    public void onDestroy() {
    	// Skipped while saving, because savePlaylist puts the save loader in the same field and it
    	// must not be marked cancelled.
    	if(status!=PlaylistStatus.SAVING) {
    		if(loader!=null && (loader.isRunning() || loader.isPending())) {
    			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    		}
    	}
    	if(expander!=null && (expander.isRunning() || expander.isPending())) {
    		expander.cancel();
    	}
    	
    	super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if(intent!=null && ACTION_CANCEL.equals(intent.getAction())) { //handle cancels here rather than in onHandleIntent because onHandleIntent won't be called until current intent (load or expand) has finished (IntentService is single threaded)
    		cancelled = true;
    		if(loader!=null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    		if(expander!=null) expander.cancel();
    		stopSelf();
    	}
    	
    	// The cancel intent still goes to the superclass, so it is queued and later reaches
    	// onHandleIntent, where the CANCEL branch does nothing.
    	return(super.onStartCommand(intent, flags, startId));
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliSeconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L*3600L*1000L); //24H (if no max age specified by caller), in milliseconds
                
                // A null or empty filename skips loading and ends as ERROR_LOADING with an error
                // broadcast.
                if(filename!=null && !"".equals(filename)) {
                	Playlist playlist = loadPlaylist(filename, maxAgeMilliSeconds);
	                if(!cancelled && (loader==null || !loader.isCancelled()) && (expander==null || !expander.isCancelled())) { //cancellation may have occurred during load or expanding
	                	if(playlist!=null) {
	                        //tell interested apps
	                        if(playlist!=null) {
	                        	Intent intent2 = new Intent();
	                            intent2.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
	                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
	                            currentPlaylist = playlist;
	                            intent2.putExtra(EXTRA_FILENAME, filename);
	                            intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                            broadcastManager.sendBroadcast(intent2);
	                        }
	                	} else {
	                        //tell interested apps
	                    	Intent intent2 = new Intent();
	                        intent2.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
	                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
	                        // Status here is whatever loadPlaylist left: STALE, NOT_FOUND or
	                        // ERROR_LOADING.
	                        intent2.putExtra(EXTRA_STATUS, status.name());
	                        intent2.putExtra(EXTRA_FILENAME, filename);
	                        broadcastManager.sendBroadcast(intent2);
	                	}
	            	} else { //cancelled before or during loading
	                	// loadPlaylist may already have set FRESH and notified AudioService before
	                	// the cancel was seen; the status is overwritten here.
	                	setStatus(PlaylistStatus.CANCELLED_LOADING);
	            		sendErrorBroadcast(filename, null);
	            	}
                } else {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	sendErrorBroadcast(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Taken once into a local, so a change to the static field during expansion does
            	// not affect this run.
            	final Playlist sourcePlaylist = currentPlaylist;
            	if(sourcePlaylist!=null) {
            		String playlistId = sourcePlaylist.id; //if an error occurs, the ID of the playlist that failed is still known
	                // Each id defaults to 0 when absent, and getStringArray needs a real array
	                // resource, so callers must supply all four ids.
	                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                String filename = intent.getStringExtra(EXTRA_FILENAME);
	                // A null filename passes this test, so save can still be true; savePlaylist
	                // then rejects the null name and reports ERROR_SAVING.
	                boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	                Playlist expandedPlaylist = null;
	                // A cancel that arrived before expansion started returns here, before any
	                // expander is created.
	                if(cancelled) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	sendErrorBroadcast(null, sourcePlaylist.id);
	                	return;
	                } else if(sourcePlaylist!=null) {
			    		final Resources res = getResources();
			    		if(res!=null) {
			    			// Stored in the field so that onStartCommand or onDestroy can cancel
			    			// it mid-run; the source playlist's metadata is then copied onto it.
			    			expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
			    			if(expander!=null) {
					    		String[] files = res.getStringArray(filesResId);
					    		String[] titles = res.getStringArray(titlesResId);
					    		String[] descriptions = res.getStringArray(descriptionsResId);
					    		String[] trackTypes = res.getStringArray(trackTypesResId);
				    			expander.author = sourcePlaylist.author;
				    			expander.description = sourcePlaylist.description;
				    			expander.imageUrl = sourcePlaylist.imageUrl;
				    			expander.link = sourcePlaylist.link;
				    			expander.ownerClassName = sourcePlaylist.ownerClassName;
				    			expander.shuffleMode = sourcePlaylist.shuffleMode;
				    			expander.repeatMode = sourcePlaylist.repeatMode;
				    			expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
			    			}
			    		}
	                }
	                
	                // Cancellation is checked before the result, so a cancelled expansion is
	                // reported as cancelled even if build returned a playlist.
	                if(expander!=null && expander.isCancelled()) { //cancelled while expanding
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		sendErrorBroadcast(null, playlistId);
	            	} else { //not cancelled
			    		if(expandedPlaylist!=null) {
			    			setStatus(PlaylistStatus.EXPANDED);
			    			
			    			// AudioService is told before currentPlaylist is replaced and before
			    			// the broadcast goes out.
			    			AudioService.onPlaylistExpanded(expandedPlaylist);
			    			
			    			if(expandedPlaylist!=null) {
			                    //tell interested apps
			                    	Intent intent2 = new Intent();
			                        intent2.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
			                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
			                    	currentPlaylist = expandedPlaylist;
			                        intent2.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			                        broadcastManager.sendBroadcast(intent2);
			    			}
			    			
			    			// Saving comes after the expanded broadcast, so the status moves from
			    			// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
			    			if(save) savePlaylist(expandedPlaylist, filename);
			    		} else {
			                	setStatus(PlaylistStatus.ERROR_EXPANDING);
				        		sendErrorBroadcast(null, playlistId);
			    		}
	            	}
            	} else {
            		// With no current playlist there is no id to report, so the error broadcast
            		// carries neither a filename nor an id.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		sendErrorBroadcast(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Uses whatever playlist the last load, expand or setCurrentPlaylist left; if that
                // is null, the save ends as ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }  else if (ACTION_CANCEL.equals(action)) { //handled in onStartCommand rather than here, because here only called after current task has finished
            }
        }
    }
    
    /**
     * Returns null unless the stored playlist loads and is young enough. Status ends as FRESH,
     * STALE, NOT_FOUND or ERROR_LOADING, or stays LOADING if the loader was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSeconds) {
    	Playlist result = null;
    	
		loader = new Playlist.PlaylistLoader();
		if(loader!=null) {
	   		try {
			    	// The time is read before open, so age counts from the request and not from
			    	// when the read finishes.
			    	long now = System.currentTimeMillis();
			    	loader.open(Audio547940_PlaylistManager.this, filename);
			    	if(!loader.isCancelled() && !loader.isFailed()) {
				    	long age = now - loader.timestamp;
				    	//a max age of zero or less accepts a playlist of any age
				    	if(maxAgeMilliSeconds<=0L || (age >= 0 && age <= maxAgeMilliSeconds)) {
					    	result = loader.readPlaylist(Audio547940_PlaylistManager.this);
							// FRESH is set and AudioService is called with whatever readPlaylist
							// returned, without checking it for null.
							setStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(result);
				    	} else {
				    		setStatus(PlaylistStatus.STALE);
				    	}
				    } else if(loader.isFailed()) {
				    	setStatus(PlaylistStatus.ERROR_LOADING);
				    }
		   		} catch (FileNotFoundException e) {
		   			setStatus(PlaylistStatus.NOT_FOUND);
		   		} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_LOADING);
				} 
		}
		
		return(result);
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
    	boolean success = false;
    	// A null playlist, a null or empty filename, or an IOException from save all fall through
    	// to ERROR_SAVING and an error broadcast.
    	if(playlist!=null && filename!=null && !"".equals(filename)) {
			// Set again here because the expand path calls this without going through the
			// ACTION_SAVE branch.
			setStatus(PlaylistStatus.SAVING);
			// Replaces any load loader in the shared field; onDestroy leaves it alone while the
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader!=null) {
				try {
					loader.save(Audio547940_PlaylistManager.this, filename);
					success = true;
					setStatus(PlaylistStatus.SAVED);
					sendSavedBroadcast(filename);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
    	}
    	if(!success) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		sendErrorBroadcast(filename, null);
    	}
    }
    
    /**
     * The field and the preference are both written before any broadcast that follows, so a
     * receiver that reads the status sees the new value.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
    	status = playlistStatus;
    	writeStatus(PREF_STATUS, status);
    }
    
    /**
     * Matches the start of every ACTION_ constant, which all begin with PREFS_NAME plus a dot, but
     * not the EXTRA_ keys, which use a shorter package path.
     */
    public static String getActionPrefix() {return PREFS_NAME + ".";};
    
    private void sendSavedBroadcast(String filename) {
		Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        
        broadcastManager.sendBroadcast(intent);
    }
    
    private void writeStatus(String pref, PlaylistStatus status) {
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if(settings!=null) {
	    	SharedPreferences.Editor editor = settings.edit();
	    	if(editor!=null) {
		    	editor.putString(pref, status.name());
		    	// commit writes synchronously, blocking the calling worker thread until the value
		    	// is stored.
		    	editor.commit();
	    	}
    	}
    }
    
    /**
     * Returns UNKNOWN if no status was ever written; otherwise it parses the stored enum name, so
     * valueOf throws if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(android.content.ContextWrapper contextWrapper) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if(settings!=null && settings.contains(PREF_STATUS)) {
			result = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	
    	return(result);
    }
    
    /**
     * Carries the current status field, so each caller sets the status before calling this.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
    	Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename!=null) intent.putExtra(EXTRA_FILENAME, filename);
        if(playlistId!=null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }
	
    static Playlist getCurrentPlaylist() {
    	return(currentPlaylist);
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
	
    /**
     * These read the persisted status rather than the field, so they answer from the last write
     * even if no service instance exists; if the process dies mid-load, LOADING stays stored.
     */
    static boolean isLoadingOrExpanding(android.content.ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return(status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING);
    }
	
    static boolean isExpanding(android.content.ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return(status==PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(android.content.ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return(status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING);
    }
    
}
