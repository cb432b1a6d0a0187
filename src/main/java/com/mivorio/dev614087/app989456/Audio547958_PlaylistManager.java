/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus in a field
 * and in private shared preferences, so other components can query progress through the static
 * readStatus helpers without binding to the service. The loaded or expanded playlist is kept in a
 * static field that EXPAND and SAVE then work on, so it must be set by a LOAD or by
 * setCurrentPlaylist before those run. CANCEL is handled in onStartCommand on the main thread,
 * which lets it flag a running loader or expander through the volatile fields while the worker is
 * busy.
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

public class Audio547958_PlaylistManager
		extends IntentService {
	
	/**
	 * 1000*60*60*24 = 86,400,000 milliseconds, which fits in an int; it is the max age used when a
	 * LOAD intent carries no MAX_AGE extra.
	 */
	private static final int
		ONE_DAY_MS = 1000*60*60*24;
	
	/**
	 * Static, so it outlives this service instance; the loaded and expanded broadcasts set it, and
	 * EXPAND and SAVE read it.
	 */
	private static Playlist
		currentPlaylist = null;
	
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander builder;
	/**
	 * Set by CANCEL and checked after loading and before expanding.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status, which the broadcasts put in their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager
		localBroadcastManager;
	
	/**
	 * Serves both as the shared preferences file name and as the start of the action and broadcast
	 * strings.
	 */
	private static final String PREF_PACKAGE = "com.mivorio.dev614087.app989456.Audio547958.PlaylistManager";
	
	public Audio547958_PlaylistManager() {
		super("Audio547958_PlaylistManager");
	}
	
	public static String getActionPrefix() { return PREF_PACKAGE + "."; }
	
	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist object) {
		currentPlaylist = object;
	}
	
	/**
	 * Returns UNKNOWN until some status has been written; after that, it returns the stored name
	 * converted back with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
	    SharedPreferences prefs = cw.getSharedPreferences(PREF_PACKAGE, Context.MODE_PRIVATE);
	    if (prefs != null && prefs.contains("STATUS")) { 
	    	String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
	    	status = PlaylistStatus.valueOf(statusString);
	    }
	    return status;
	}
	
	/**
	 * commit writes synchronously, so the stored status is already updated when the broadcast that
	 * follows is sent.
	 */
	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences(PREF_PACKAGE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
            	editor.putString(key, status.name());
        	    editor.commit();
            }
        }
	}
	
	/**
	 * Keeps the field and the stored value in step: the field feeds the broadcasts, and the stored
	 * copy is what readStatus sees.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
	    writeStatus("STATUS", status);
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept a saved file of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
	    Intent intent = new Intent("com.mivorio.dev614087.app989456.Audio547958.PlaylistManager.action.LOAD", null, context, Audio547958_PlaylistManager.class);
	    intent.putExtra("com.mivorio.dev614087.app989456.PlaylistManager.extra.FILENAME", filename);
	    intent.putExtra("com.mivorio.dev614087.app989456.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
	    return intent;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Runs on the main thread as each intent arrives, so CANCEL takes effect immediately instead
	 * of waiting behind the running job; the intent still goes to super and is queued, where
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev614087.app989456.Audio547958.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels a loader or expander that
				// is still running or pending.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev614087.app989456.Audio547958.PlaylistManager.action.LOAD".equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev614087.app989456.PlaylistManager.extra.FILENAME");
				// ONE_DAY_MS applies only when the extra is absent.
				long maxAgeMillis = intent.getLongExtra("com.mivorio.dev614087.app989456.PlaylistManager.extra.MAX_AGE_MILLISECS", ONE_DAY_MS);
				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
	                broadcastError(filename, null);
				} else {
					Playlist pl = loadPlaylist(filename, maxAgeMillis);
					// All three cancel sources are checked because a CANCEL may arrive at any
					// point during loading.
					if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
		                broadcastError(filename, null);
					} else if (pl == null) {
						Intent i = new Intent();
						i.setAction("com.mivorio.dev614087.app989456.Audio547958.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.mivorio.dev614087.app989456.PlaylistManager.extra.STATUS", status.name());
						i.putExtra("com.mivorio.dev614087.app989456.PlaylistManager.extra.FILENAME", filename);
						localBroadcastManager.sendBroadcast(i);
					} else {
						broadcastPlaylistLoaded(filename, pl);
					}
				}
			} else if ("com.mivorio.dev614087.app989456.Audio547958.PlaylistManager.action.EXPAND".equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist plist = getCurrentPlaylist();
				Playlist result = null;
				if (plist != null) {
					boolean saveAfterExpanding = false;
					String plistId = plist.id;
					// Each of the four ids must name a string array resource; they default to 0
					// when the extra is absent.
					int filesResId = intent.getIntExtra("com.mivorio.dev614087.app989456.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev614087.app989456.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev614087.app989456.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev614087.app989456.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev614087.app989456.PlaylistManager.extra.FILENAME");
					// With an empty filename the save flag is never read, so no save happens; with
					// a null filename the flag is read, and savePlaylist then reports
					// ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra("com.mivorio.dev614087.app989456.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
					// A cancel that arrived before expansion starts returns without building
					// anything.
					if (cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		                broadcastError(null, plist.id);
		                return;
					} else if (plist != null) {
						Resources r = getResources();
						if (r != null) {
							// Stored in the field rather than a local, so CANCEL and onDestroy can
							// reach it during addTracks and build.
							builder = new Playlist.PlaylistExpander(plist.id, plist.name);
							if (builder != null) {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);
								// carry the playlist-level attributes over to the expanded playlist
								Playlist.PlaylistExpander expander = builder;
								expander.author = plist.author;
								expander.link = plist.link;
								expander.ownerClassName = plist.ownerClassName;
								expander.shuffleMode = plist.shuffleMode;
								expander.repeatMode = plist.repeatMode;
								expander.description = plist.description;
								expander.imageUrl = plist.imageUrl;
								result = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is tested first, so a result finished after a cancel is still
					// reported as cancelled.
					if (builder != null && builder.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		                broadcastError(null, plistId);
					} else if (result != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						// The service is told about the expanded result, as receivers are.
						AudioService.onPlaylistExpanded(result);
						broadcastPlaylistExpanded(result);
						// The save runs after the expanded broadcast, so receivers see EXPANDED
						// before SAVING and SAVED.
						if (saveAfterExpanding) {
							savePlaylist(result, filename);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
		                broadcastError(null, plistId);
					}
				} else {
					// With no current playlist there is nothing to expand, so the error carries
					// neither a filename nor an id.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
	                broadcastError(null, null);
				}
			} else if ("com.mivorio.dev614087.app989456.Audio547958.PlaylistManager.action.SAVE".equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				Playlist pl = getCurrentPlaylist();
				String filename = intent.getStringExtra("com.mivorio.dev614087.app989456.PlaylistManager.extra.FILENAME");
				// savePlaylist itself turns a null playlist or filename into ERROR_SAVING.
				savePlaylist(pl, filename);
			} else if ("com.mivorio.dev614087.app989456.Audio547958.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation happens in onStartCommand()
			}
		}
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader is the saver and is left running so the file write is not cut
		// off; the expander is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
	    if (builder != null && (builder.isRunning() || builder.isPending())){
	    	builder.cancel();
	    }
		super.onDestroy();
	}
	
	/**
	 * Returns a playlist only when the file opens without failure or cancel and is fresh enough;
	 * otherwise it returns null, with the status showing why. For example, with a max age of
	 * 86,400,000 and a timestamp two hours old, the age is 7,200,000 and the result is FRESH. A
	 * timestamp in the future gives a negative age and STALE, unless the max age is 0 or less.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist pl = null;
		// A new loader is created for each call and kept in the field so a cancel can reach it.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long dateNow = System.currentTimeMillis();
				this.loader.open(this, filename);
				// A cancelled open leaves the status at LOADING; onHandleIntent then sets
				// CANCELLED_LOADING.
				if (loader.isCancelled() || loader.isFailed()) {
					pl = null;
					if (loader.isFailed()) {
						this.setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// a non-positive max age accepts a saved playlist of any age
					long age = dateNow - loader.timestamp;
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						pl = loader.readPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the loaded broadcast.
						AudioService.onPlaylistLoaded(pl);
					} else {
						this.setStatus(PlaylistStatus.STALE);
					}
	            }
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
				pl = null;
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				pl = null;
			}
		}
		return pl;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
		} else {
			this.setStatus(PlaylistStatus.SAVING);
			// The loader wraps the playlist to write it, and onDestroy spares it because the
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					this.setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * currentPlaylist is set before sending, so receivers that call getCurrentPlaylist get the new
	 * playlist.
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist pl) {
		if (pl != null) {
			Intent i = new Intent();
			i.setAction("com.mivorio.dev614087.app989456.Audio547958.PlaylistManager.broadcast.PLAYLIST_LOADED");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = pl;
			i.putExtra("com.mivorio.dev614087.app989456.PlaylistManager.extra.FILENAME", filename);
			i.putExtra("com.mivorio.dev614087.app989456.PlaylistManager.extra.PLAYLIST_ID", pl.id);
			localBroadcastManager.sendBroadcast(i);
		}
	}
	
	private void broadcastPlaylistExpanded(Playlist pl) {
		if (pl != null) {
			Intent i = new Intent();
			i.setAction("com.mivorio.dev614087.app989456.Audio547958.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = pl;
			i.putExtra("com.mivorio.dev614087.app989456.PlaylistManager.extra.PLAYLIST_ID", pl.id);
			localBroadcastManager.sendBroadcast(i);
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev614087.app989456.Audio547958.PlaylistManager.broadcast.PLAYLIST_SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev614087.app989456.PlaylistManager.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(i);
	}
	
	/**
	 * The STATUS extra comes from the field, so setStatus must run before this; filename and id
	 * are added only when non-null.
	 */
	private void broadcastError(String filename, String plistID) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev614087.app989456.Audio547958.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev614087.app989456.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			i.putExtra("com.mivorio.dev614087.app989456.PlaylistManager.extra.FILENAME", filename);
		}
		if (plistID != null) {
			i.putExtra("com.mivorio.dev614087.app989456.PlaylistManager.extra.PLAYLIST_ID", plistID);
		}
		localBroadcastManager.sendBroadcast(i);
	}
	
}
