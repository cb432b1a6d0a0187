/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome as a local broadcast and commits the latest status to shared
 * preferences, so the static helpers can read it from any component. A load reads a file through a
 * Playlist.PlaylistLoader and, if the file is young enough, makes it the current playlist held in
 * a static field. An expand builds a larger playlist from four string-array resources on top of
 * that current playlist and may then save it. Cancel requests act in onStartCommand, outside the
 * queue, by flagging the running loader or expander.
 */
package com.mivorio.dev614087.app989456;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio547804_PlaylistManager extends IntentService {
	private static final String PREFS_NAME = "com.mivorio.dev614087.app989456.Audio547804.PlaylistManager";
	private static final String ACTION_PREFIX = "com.mivorio.dev614087.app989456.Audio547804.PlaylistManager.";
	private static final String STATUS = "STATUS";

	// Action keys
	private static final String ACTION_LOAD     = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE     = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND   = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL   = ACTION_PREFIX + "action.CANCEL";

	// Broadcast keys
	private static final String BROADCAST_PREFIX           = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_ERROR            = BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED  = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED   = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED   = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED   = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	// Extra keys
	private static final String EXTRA_DESCRIPTIONS_RES_ID  = "com.mivorio.dev614087.app989456.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILES_RES_ID         = "com.mivorio.dev614087.app989456.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_FILENAME             = "com.mivorio.dev614087.app989456.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS    = "com.mivorio.dev614087.app989456.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID          = "com.mivorio.dev614087.app989456.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS               = "com.mivorio.dev614087.app989456.PlaylistManager.extra.STATUS";
	private static final String EXTRA_TITLES_RES_ID        = "com.mivorio.dev614087.app989456.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID   = "com.mivorio.dev614087.app989456.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev614087.app989456.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile; it holds whichever loader the last load or save created.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel request and never reset in this class, so every later load or expand in the
	 * same service instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	// The most recent playlist
	private static Playlist currentPlaylist;

	/** Change the status only through {@link #setStatus(PlaylistStatus)}, which also stores it. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Obtained in onCreate; every broadcast goes through it, so none can be sent before onCreate
	 * has run.
	 */
	private LocalBroadcastManager broadcaster;
	
	/**
	 * A max age of 0 turns off the age test in loadPlaylist, so this load accepts a file of any
	 * age; without the extra, onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio547804_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns a playlist only when the file opens, is neither cancelled nor failed, and passes the
	 * age test. Every other path returns null and leaves STALE, NOT_FOUND or ERROR_LOADING, or
	 * leaves LOADING unchanged when the loader reports cancelled.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// The clock is read before open, so the time spent opening the file does not count
				// toward its age.
				final long currentTimeMillis = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled()
						&& !loader.isFailed()) {
					long ageMillisecs = currentTimeMillis - loader.timestamp;
					// Example: a limit of 86,400,000 and a timestamp two hours old give an age of
					// 7,200,000, so the playlist is read; a timestamp in the future gives a
					// negative age and is STALE unless the limit is 0 or less.
					if ((maxAgeMillisecs <= 0) || ((ageMillisecs >= 0) && (ageMillisecs <= maxAgeMillisecs))) {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores the playlist in
						// currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the status last committed by setStatus, so callers need no service instance; UNKNOWN
	 * when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (pref != null) {
			if (pref.contains(STATUS)) {
				status = PlaylistStatus.valueOf(pref.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio547804_PlaylistManager.currentPlaylist = playlist;
	}
	
	
	
	/**
	 * Rejects a null playlist or a null or empty name before any file work, reporting ERROR_SAVING
	 * through the error broadcast.
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
		if ((playlist == null)
				|| (filename == null)
				|| ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Reassigns the shared loader field, so after a save, onDestroy and cancel requests see
		// this saving loader.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Keeps the in-memory field and the stored copy in step; broadcastError reads the field, so
	 * the status must be set before it is called.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus(STATUS, status);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences pref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the stored status is in place before the caller
				// sends its next broadcast.
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status, plus the filename or playlist id only when each is non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * These checks read the stored status, so they reflect the last step the service recorded,
	 * even after the service instance is gone.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	public Audio547804_PlaylistManager() {
		super("Audio547804_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A pending or running load is marked cancelled, but not while the status is SAVING, so a
		// save in progress keeps its loader; a pending or running expander is cancelled either
		// way.
		if ((status != PlaylistStatus.SAVING)
				&& (loader != null)
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Load a playlist file
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// 24 * 60 * 60 * 1000 is 86,400,000 ms, one day, used only when the intent has no
			// max-age extra.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
			if ((filename == null) || ("".equals(filename))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// A cancellation by the service flag, the loader or the expander overrides the result
			// and ends as CANCELLED_LOADING with an error broadcast, even when a playlist was
			// read.
			if (!cancelled
					&& ((loader == null) || !loader.isCancelled())
					&& ((expander == null) || !expander.isCancelled())) {
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// With no playlist, the status here is STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
				}
				return;
			}
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(filename, null);
			return;
		}
		if (ACTION_EXPAND.equals(action)) {
			// Expand the current playlist
			setStatus(PlaylistStatus.EXPANDING);
			// Takes a snapshot of the static field, so the whole expansion uses one playlist even
			// if setCurrentPlaylist replaces it meanwhile.
			Playlist currentPlaylist = Audio547804_PlaylistManager.currentPlaylist;
			if (currentPlaylist != null) {
				String playlistId = currentPlaylist.id;
				Playlist playlist = null;
				// Each resource id defaults to 0 when its extra is missing, and all four are
				// passed straight to getStringArray.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off; a null filename with the flag set still
				// calls savePlaylist, which reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				} else {
					if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander starts from the snapshot's id and name and copies its
							// other properties before the tracks from the four arrays are added.
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (expander != null) {
								String[] filesRes = resources.getStringArray(filesResId);
								String[] titlesRes = resources.getStringArray(titlesResId);
								String[] descriptionsRes = resources.getStringArray(descriptionsResId);
								String[] trackTypesRes = resources.getStringArray(trackTypesResId);
								expander.author = currentPlaylist.author;
								expander.imageUrl = currentPlaylist.imageUrl;
								expander.description = currentPlaylist.description;
								expander.link = currentPlaylist.link;
								expander.ownerClassName = currentPlaylist.ownerClassName;
								expander.shuffleMode = currentPlaylist.shuffleMode;
								expander.repeatMode = currentPlaylist.repeatMode;
								playlist = expander.addTracks(filesRes, titlesRes, descriptionsRes, trackTypesRes).build();
							}
						}
					}
				}
				// A cancel that arrives while the tracks are being added discards the built
				// playlist.
				if ((expander != null)
						&& expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told with the expanded playlist. The static field is
					// switched to it only below.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio547804_PlaylistManager.currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					// Saving comes after the expanded broadcast, so receivers hear of the
					// expansion before any SAVED or save-error outcome.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				return;
			}
			// Reached only when there is no current playlist to expand.
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
			return;
		}
		// Saves the static current playlist, which is the latest load or expansion, or the one
		// passed to setCurrentPlaylist.
		if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
			return;
		}
	}

	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel can reach
	 * work already running on the worker thread. The cancel intent is still passed to super and
	 * later reaches onHandleIntent, where no branch matches it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	
}
