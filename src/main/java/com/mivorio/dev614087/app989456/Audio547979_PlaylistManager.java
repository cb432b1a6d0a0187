/*
 * Loads, expands and saves one shared playlist. A LOAD reads a file through a PlaylistLoader,
 * rejects it if it is older than the allowed age, and passes the result to AudioService. An EXPAND
 * rebuilds the current playlist from four string-array resources through a PlaylistExpander and
 * can then save it. A SAVE writes the current playlist to a named file. The static current
 * playlist links these steps: LOAD and EXPAND replace it, and EXPAND and SAVE read it. The
 * volatile fields are shared between the worker thread and the main thread, where onStartCommand
 * and onDestroy cancel the loader or expander that is in flight.
 */
package com.mivorio.dev614087.app989456;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on a worker thread and reports each
 * outcome as a local broadcast. Every status change is also written to shared preferences so the
 * static isLoadingOrExpanding/isSavingOrExpanding checks work without a service instance.
 */
public class Audio547979_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives each service instance; it is set by a successful LOAD or EXPAND and
	 * by setCurrentPlaylist, and EXPAND and SAVE take their input from it.
	 */
	private static Playlist s_currentPlaylist;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Written on the worker thread and read in onDestroy on the main thread; setStatus also
	 * mirrors each value into preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only assigned, to true, when a CANCEL arrives in onStartCommand, so it stays set for the
	 * rest of this instance's life.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Holds the loader of the current job so the main thread can mark it cancelled; savePlaylist
	 * reuses it for the writer.
	 */
	private volatile Playlist.PlaylistLoader store;

	public Audio547979_PlaylistManager() {
		super("Audio547979_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist; without this extra,
	 * onHandleIntent would fall back to one day.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent i = new Intent("com.mivorio.dev614087.app989456.Audio547979.PlaylistManager.action.LOAD", null, 
				context, Audio547979_PlaylistManager.class);
		i.putExtra("com.mivorio.dev614087.app989456.PlaylistManager.extra.FILENAME", filename);
		i.putExtra("com.mivorio.dev614087.app989456.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}
	
	/**
	 * The status name is always attached, and the filename and playlist id only when they are
	 * non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev614087.app989456.Audio547979.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev614087.app989456.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			i.putExtra("com.mivorio.dev614087.app989456.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			i.putExtra("com.mivorio.dev614087.app989456.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		broadcastManager.sendBroadcast(i);
	}
	
	/**
	 * Returns null on every failure after setting STALE, NOT_FOUND or ERROR_LOADING; a cancelled
	 * loader returns null and leaves the status as LOADING, so the caller tells the two apart by
	 * checking for cancellation.
	 */
	private Playlist loadPlaylist(final String filename, 
			final long maxAgeMilliSecs) {
		long now;
		long delta;
		Playlist playlist = null;
		
		store = new Playlist.PlaylistLoader();
		if (store == null) return null;
		
		PlaylistStatus errorStatus;
		try {
			// The time is taken before open, so the age is measured from the start of the load.
			now = System.currentTimeMillis();
			store.open(this, filename);
			
			if (store.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			if (store.isCancelled() || store.isFailed()) return null;
			
			// Example with the one-day default of 86,400,000 ms: a file stamped 90,000,000 ms
			// before now gives a delta above the limit and is STALE; a timestamp later than now
			// gives a negative delta and is also STALE.
			delta = now - store.timestamp;
			// A maximum age of 0 or less disables the staleness check
			if (maxAgeMilliSecs > 0) {
				if (delta < 0 || delta > maxAgeMilliSecs) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			}
			
			playlist = store.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			
			// AudioService receives the playlist here, before onHandleIntent stores it as current
			// and broadcasts it.
			AudioService.onPlaylistLoaded(playlist);
		
			return playlist;
			
		} catch (FileNotFoundException fnfe) {
			errorStatus = PlaylistStatus.NOT_FOUND;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			errorStatus = PlaylistStatus.ERROR_LOADING;
		}
		
		setStatus(errorStatus);
		return null;
	}

	/**
	 * Ends in SAVED with a saved broadcast, or in ERROR_SAVING with an error broadcast; a null
	 * playlist or a null or empty filename fails before any writing.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((playlist == null) || (filename == null) || 
				("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		store = new Playlist.PlaylistLoader(playlist);
		if (store == null) {
			return;
		}

		try {
			store.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		// A null intent is ignored, and no status is changed.
		if (intent == null) return;
		final String action = intent.getAction();
		String filename;
		long maxAgeMilliSecs;
		Playlist playlist = null;
		
		if ("com.mivorio.dev614087.app989456.Audio547979.PlaylistManager.action.LOAD".equals(action)) {
			// LOADING is stored before the extras are checked, so isLoadingOrExpanding reports
			// true for the whole job.
			setStatus(PlaylistStatus.LOADING);
			filename = intent.getStringExtra("com.mivorio.dev614087.app989456.PlaylistManager.extra.FILENAME");
			maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev614087.app989456.PlaylistManager.extra.MAX_AGE_MILLISECS",
					DateUtils.DAY_IN_MILLIS);
			if ((filename == null) || ("".equals(filename))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			playlist = loadPlaylist(filename, maxAgeMilliSecs);
			
			// Cancellation outranks success: a playlist that was read before a CANCEL arrived is
			// discarded and reported as CANCELLED_LOADING.
			if (cancelled || 
					((store != null) && store.isCancelled()) || 
					((expander != null) && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if (playlist != null) {
				// Success
				
				if (playlist != null) {
					Intent i = new Intent();
					i.setAction("com.mivorio.dev614087.app989456.Audio547979.PlaylistManager.broadcast.PLAYLIST_LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// The current playlist is replaced before the broadcast, so a receiver calling
					// getCurrentPlaylist sees the new one.
					s_currentPlaylist = playlist;
					i.putExtra("com.mivorio.dev614087.app989456.PlaylistManager.extra.FILENAME", filename);
					i.putExtra("com.mivorio.dev614087.app989456.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(i);
				}
				
				return;
			}

			// Failed
			Intent i = new Intent();
			i.setAction("com.mivorio.dev614087.app989456.Audio547979.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			// The status tells receivers why the load failed: STALE, NOT_FOUND or ERROR_LOADING.
			i.putExtra("com.mivorio.dev614087.app989456.PlaylistManager.extra.STATUS", status.name());
			i.putExtra("com.mivorio.dev614087.app989456.PlaylistManager.extra.FILENAME", filename);
		
			broadcastManager.sendBroadcast(i);
			return;
		}
		
		if ("com.mivorio.dev614087.app989456.Audio547979.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// The playlist is captured once, so a setCurrentPlaylist call during the expand does
			// not change its input.
			final Playlist unexpandedPlaylist = s_currentPlaylist;
			if (unexpandedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String unexpandedPlaylistId = unexpandedPlaylist.id;
			final int filesResId = intent.getIntExtra(
					"com.mivorio.dev614087.app989456.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesResId = intent.getIntExtra(
					"com.mivorio.dev614087.app989456.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionsResId = 
				intent.getIntExtra("com.mivorio.dev614087.app989456.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesResId = 
				intent.getIntExtra("com.mivorio.dev614087.app989456.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			filename = intent.getStringExtra("com.mivorio.dev614087.app989456.PlaylistManager.extra.FILENAME");
			boolean save = false;
			// A null filename passes this test, so a requested save then fails in savePlaylist
			// with ERROR_SAVING.
			if (!"".equals(filename)) {
				save = intent.getBooleanExtra(
					"com.mivorio.dev614087.app989456.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
					false);
			}
			// The flag is checked before any resource arrays are read, so an early CANCEL skips
			// that work.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, unexpandedPlaylist.id);
				playlist = null;
				return;
			} else {
				final Resources r = getResources();
				if ((unexpandedPlaylist == null) || (r == null)) {
					playlist = null;
				} else {
					// The id and name go to the constructor, and the other metadata is copied
					// below, so the expanded playlist keeps the original's identity and settings.
					expander = new Playlist.PlaylistExpander(
							unexpandedPlaylist.id, 
							unexpandedPlaylist.name);
					if (expander == null) {
						playlist = null;
					} else {
						final String[] filesAsStrings = 
							r.getStringArray(filesResId);
						final String[] titleAsStrings = 
							r.getStringArray(titlesResId);
						final String[] descriptionAsStrings = 
							r.getStringArray(descriptionsResId);
						final String[] trackTypeAsStrings = 
							r.getStringArray(trackTypesResId);
						expander.description = unexpandedPlaylist.description;
						expander.author = unexpandedPlaylist.author;
						expander.link = unexpandedPlaylist.link;
						expander.ownerClassName = unexpandedPlaylist.ownerClassName;
						expander.shuffleMode = unexpandedPlaylist.shuffleMode;
						expander.repeatMode = unexpandedPlaylist.repeatMode;
						expander.imageUrl = unexpandedPlaylist.imageUrl;
						playlist = expander.addTracks(filesAsStrings, 
									 titleAsStrings,
									 descriptionAsStrings, 
									 trackTypeAsStrings).build();
					}
				}
			}
				
			// The cancel check comes after build, so an expansion cancelled mid-way is discarded
			// even if it produced a playlist.
			if ((expander != null) && (expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, unexpandedPlaylistId);
				return;
			}
			
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, unexpandedPlaylistId);
				return;
			} else {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is given the expanded playlist before the current playlist is
				// replaced.
				AudioService.onPlaylistExpanded(playlist);
	
				if (playlist != null) {
					Intent i = new Intent();
					i.setAction("com.mivorio.dev614087.app989456.Audio547979.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					s_currentPlaylist = playlist;
					i.putExtra("com.mivorio.dev614087.app989456.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(i);
				}
				
				// The save runs after the expanded broadcast, so the status moves from EXPANDED to
				// SAVING and then to SAVED or ERROR_SAVING.
				if (save) {
					savePlaylist(playlist, filename);
				}
	
				return;
		
			}
		}

		if ("com.mivorio.dev614087.app989456.Audio547979.PlaylistManager.action.SAVE".equals(action)) {
			// savePlaylist reads the current playlist at this moment and reports ERROR_SAVING if
			// it is null.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(s_currentPlaylist, 
					intent.getStringExtra("com.mivorio.dev614087.app989456.PlaylistManager.extra.FILENAME"));
			return;
		}
		
		// The cancel work happens in onStartCommand; by the time this queued intent is handled,
		// nothing is left to do.
		if ("com.mivorio.dev614087.app989456.Audio547979.PlaylistManager.action.CANCEL".equals(action)) {
			return;
		}
	}

	private void broadcastSaved(final String filename) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev614087.app989456.Audio547979.PlaylistManager.broadcast.PLAYLIST_SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev614087.app989456.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(i);
		
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager
			.getInstance(this);
	}

	/**
	 * The loader is left alone while the status is SAVING, so a write in progress is not marked
	 * cancelled when the service stops.
	 */
	@Override
	public void onDestroy() {
		if ((status != PlaylistStatus.SAVING) && (store != null) &&
			((store.isPending()) || (store.isRunning()))) {
			store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * This runs on the main thread before the intent is queued, so a CANCEL reaches the running
	 * job at once instead of waiting behind it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, 
			final int startId) {
		if (intent == null) return super.onStartCommand(intent, flags, startId);
		final String action = intent.getAction();
		
		if ("com.mivorio.dev614087.app989456.Audio547979.PlaylistManager.action.CANCEL".equals(action)) {
			cancelled = true;
			if (store != null) {
				store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf leads to onDestroy, which again cancels any loader or expander that is
			// still pending or running.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The field and the preferences are updated together; the static status checks read only the
	 * preferences.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}

	private void saveStatus(final String key, final PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev614087.app989456.Audio547979.PlaylistManager", 
				Context.MODE_PRIVATE);
		if (prefs == null) return;
		SharedPreferences.Editor p = prefs.edit();
		if (p == null) return;
		p.putString(key, value.name());
		// commit writes synchronously, so a readStatus call right after setStatus already sees the
		// new value.
		p.commit();
	}

	/**
	 * Returns UNKNOWN when no status has ever been stored.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus statusLoaded = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(
				"com.mivorio.dev614087.app989456.Audio547979.PlaylistManager", 
				Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				final String status = prefs.getString("STATUS", 
						PlaylistStatus.UNKNOWN.name());
				statusLoaded = PlaylistStatus.valueOf(status);
			}
		}
		return statusLoaded;
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSavingOrExpanding, since an expand may end in a
	 * save.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (   (status == PlaylistStatus.LOADING) 
				|| (status == PlaylistStatus.EXPANDING)
		);
	}

	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (   (status == PlaylistStatus.SAVING) 
				|| (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Matches the start of every action and broadcast name used here, but not the extra keys,
	 * which lack the Audio547979 segment.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev614087.app989456.Audio547979.PlaylistManager.";
	}

	/**
	 * Lets other code supply the playlist that a later EXPAND or SAVE works on.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		s_currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return s_currentPlaylist;
	}

}
