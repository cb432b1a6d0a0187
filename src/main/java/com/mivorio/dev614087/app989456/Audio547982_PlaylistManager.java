/*
 * Runs playlist loading, expansion and saving as background work. LOAD, EXPAND and SAVE intents
 * are handled one at a time on the worker thread, while CANCEL takes effect as soon as it arrives
 * in onStartCommand. Progress is kept as a PlaylistStatus in a field and in private shared
 * preferences, so static helpers such as readStatus and isExpanding can query it from other
 * components. Results go out as local broadcasts carrying the file name, playlist id or status. A
 * static current playlist links the steps: LOAD and EXPAND replace it on success, and EXPAND and
 * SAVE read it.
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

public class Audio547982_PlaylistManager extends IntentService {
	private static final String BROADCAST_NAME_BASE = "com.mivorio.dev614087.app989456.Audio547982.PlaylistManager.broadcast.";
	public static final String PREFS_FILE_NAME = "com.mivorio.dev614087.app989456.Audio547982.PlaylistManager";
	public static final String STATUS_KEY = "STATUS";

	/**
	 * Written on the worker thread and read by onDestroy on the main thread, hence volatile;
	 * setStatus keeps it in step with the persisted copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public static final String EXTRA_NAME_BASE = "com.mivorio.dev614087.app989456.PlaylistManager.extra.";

	/*
		Load a Playlist from a file
		*/
	public static final String ACTION_LOAD = "com.mivorio.dev614087.app989456.Audio547982.PlaylistManager.action.LOAD";

	/**
	 * The file name extra uses the same key as EXTRA_SOURCE_NAME. A max age of 0 makes
	 * loadPlaylist skip its staleness check.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio547982_PlaylistManager.class);
		intent.putExtra(EXTRA_NAME_BASE + "FILENAME", fileName);
		intent.putExtra(EXTRA_NAME_BASE + "MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Holds the loader from the latest load or save. onStartCommand and onDestroy reach it here to
	 * mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader fileHandler;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Once set, it stays set for the life of this service instance, so any later LOAD or EXPAND
	 * handled by the same instance reports cancellation.
	 */
	private volatile boolean cancelled;

	/*
		Having attempted to load a playlist from file
		- broadcast a ACTION_PLAYLIST_LOADED or ACTION_PLAYLIST_NOT_LOADED
		*/
	public static final String ACTION_PLAYLIST_LOADED = BROADCAST_NAME_BASE + "PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_NAME_BASE + "PLAYLIST_NOT_LOADED";

	/**
	 * Returns null, with status set to the reason, unless the file opens, passes the age check and
	 * is read. On success the status becomes FRESH and AudioService is told before the caller
	 * broadcasts.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist playlist = null;
		fileHandler = new Playlist.PlaylistLoader();
		if (fileHandler != null) {
			try {
				// The time is taken before open, so age is measured from when the load started.
				long nowMillis = System.currentTimeMillis();
				fileHandler.open(this, fileName);
				// A cancel without failure leaves status at LOADING. onHandleIntent then sees
				// isCancelled and reports CANCELLED_LOADING.
				if (fileHandler.isCancelled() || fileHandler.isFailed()) {
					if (fileHandler.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				// Example: maxAge 86,400,000 (24 hours) with a timestamp written 25 hours ago
				// gives ageMillis 90,000,000, above maxAge, so STALE. A timestamp in the future
				// gives a negative age, also STALE.
				long ageMillis = nowMillis - fileHandler.timestamp;

				// is playlist still valid?
				if ((maxAge > 0) && ((ageMillis < 0) || (ageMillis > maxAge))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = fileHandler.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				// This must come before the IOException catch because FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted copy rather than the field, so it works from any ContextWrapper without
	 * a service instance. Returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = cw.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains(STATUS_KEY)) {
				result = PlaylistStatus.valueOf(sharedPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	public static String getActionPrefix() {
		return PREFS_FILE_NAME + ".";
	}

	/**
	 * This is shared by all service instances and by callers of getCurrentPlaylist and
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/*
		Given a Playlist object, persist it to file
		Broadcasts ACTION_PLAYLIST_SAVED or ACTION_ERROR
		*/
	public static final String ACTION_PLAYLIST_SAVED = BROADCAST_NAME_BASE + "PLAYLIST_SAVED";
	public static final String ACTION_SAVE = "com.mivorio.dev614087.app989456.Audio547982.PlaylistManager.action.SAVE";

	/**
	 * A null playlist or a null or empty file name is reported as ERROR_SAVING without touching
	 * the file.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field like a loader, but onDestroy leaves it alone while status is
			// SAVING, so the write is not marked cancelled.
			fileHandler = new Playlist.PlaylistLoader(playlist);
			if (fileHandler != null) {
				boolean saved = false;
				try {
					fileHandler.save(this, fileName);
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (!saved) {
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				} else {
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_NAME_BASE + "FILENAME", fileName);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
		}
	}

	/**
	 * The field is set first, then persisted. commit writes synchronously, so readStatus sees the
	 * new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPrefs = getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
			if (sharedPrefsEditor != null) {
				sharedPrefsEditor.putString(key, status.name());
				sharedPrefsEditor.commit();
			}
		}
	}

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public static final String ACTION_ERROR = BROADCAST_NAME_BASE + "ERROR";
	public static final String EXTRA_SOURCE_NAME = EXTRA_NAME_BASE + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_NAME_BASE + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_NAME_BASE + "STATUS";

	/**
	 * The status extra comes from the field, so callers set the status before broadcasting; every
	 * call here does.
	 */
	private void broadcastError(String sourceName, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (sourceName != null) { broadcast.putExtra(EXTRA_SOURCE_NAME, sourceName); }
		if (playlistId != null) { broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
		broadcastManager.sendBroadcast(broadcast);
	}

	/*
		Given a Playlist object (expanded to some degree) and
		a collection of resource IDs specifying the content of a
		full expansion process - expand the playlist fully, saving
		it as the 'current' playlist
		*/
	public static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_NAME_BASE + "PLAYLIST_EXPANDED";
	public static final String ACTION_EXPAND = "com.mivorio.dev614087.app989456.Audio547982.PlaylistManager.action.EXPAND";

	public static final String EXTRA_FILES_RESOURCE_ID = EXTRA_NAME_BASE + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RESOURCE_ID = EXTRA_NAME_BASE + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = EXTRA_NAME_BASE + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RESOURCE_ID = EXTRA_NAME_BASE + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_NAME_BASE + "SAVE_AFTER_EXPANDING";

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These three checks read the persisted status, so they reflect the last step any instance
	 * recorded.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING)
			|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING)
			|| (status == PlaylistStatus.EXPANDING);
	}

	public static final String ACTION_CANCEL = "com.mivorio.dev614087.app989456.Audio547982.PlaylistManager.action.CANCEL";

	public Audio547982_PlaylistManager() {
		super("Audio547982_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A pending or running loader is marked cancelled unless a save is in progress. A live
		// expander is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (fileHandler != null) {
				if (fileHandler.isRunning()
						|| fileHandler.isPending()) {
					fileHandler.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning()
					|| expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so CANCEL reaches a loader or
		// expander already busy on the worker thread.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileHandler != null) {
					fileHandler.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued, but onHandleIntent has no branch for it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// The max age is read next; with no extra it defaults to 24 hours.
				final String fileName = intent.getStringExtra(EXTRA_SOURCE_NAME);
				// This uses the same key as EXTRA_SOURCE_NAME. The 24-hour default applies only
				// when the extra is absent, and createLoadIntent always sends 0.
				final long maxAge = intent.getLongExtra(Audio547982_PlaylistManager.EXTRA_NAME_BASE + "MAX_AGE_MILLISECS", 1000L * 60L * 60L * 24L); // 24 hours
				final Playlist result;
				if ((fileName == null) || ("".equals(fileName))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					result = loadPlaylist(fileName, maxAge);
					// Cancellation wins over any result, so a playlist read just before a cancel
					// is not broadcast as loaded.
					if (cancelled
							|| ((fileHandler != null)
							&& (fileHandler.isCancelled()))
							|| ((expander != null)
							&& (expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
						// The status extra gives the reason set in loadPlaylist, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						if (result == null) {
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_SOURCE_NAME, fileName);
							broadcastManager.sendBroadcast(broadcast);
						} else {
							if (result != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(ACTION_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is assigned before sending, so receivers
								// calling getCurrentPlaylist see the new playlist.
								currentPlaylist = result;
								broadcast.putExtra(EXTRA_SOURCE_NAME, fileName);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The static is copied once, so a concurrent setCurrentPlaylist does not change
				// the playlist being expanded.
				Playlist target = currentPlaylist;
				Playlist result = null;
				final String playlistId;
				final int filesResId, titlesResId, descriptionsResId, trackTypesResId;
				String fileName;
				final boolean saveAfterExpand;
				if (target != null) {
					playlistId = target.id;
					// Missing resource extras default to 0 and are passed to getStringArray as
					// they are.
					filesResId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
					fileName = intent.getStringExtra(EXTRA_SOURCE_NAME);
					// An empty name turns saving off. A null name with the save flag set goes on
					// to savePlaylist, which reports ERROR_SAVING.
					if ("".equals(fileName)) {
						saveAfterExpand = false;
					} else {
						saveAfterExpand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					// Only a CANCEL handled earlier by this instance can set this here; it is
					// reported with the target's id.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, target.id);
						result = null;
						return;
					} else {
						if (target != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The expander is kept in the field so CANCEL or onDestroy can
								// cancel it while addTracks runs.
								expander = new Playlist.PlaylistExpander(target.id, target.name);
								if (expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									Playlist.PlaylistExpander playlistExpander = expander;
									// populate PlaylistExpander values from target Playlist...
									playlistExpander.description = target.description;
									playlistExpander.author = target.author;
									playlistExpander.imageUrl = target.imageUrl;
									playlistExpander.link = target.link;
									playlistExpander.ownerClassName = target.ownerClassName;
									playlistExpander.shuffleMode = target.shuffleMode;
									playlistExpander.repeatMode = target.repeatMode;
									result = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// Cancellation is checked after build, so a cancel during expansion discards
					// the result.
					if ((expander != null)
							&& (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (result == null) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						} else {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told before the broadcast, and the current playlist
							// is replaced only after it.
							AudioService.onPlaylistExpanded(result);

							if (result != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = result;
								broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
								broadcastManager.sendBroadcast(broadcast);
							}
							if (saveAfterExpand) {
								// savePlaylist moves the status through SAVING to SAVED or
								// ERROR_SAVING, so after an expand that saves, the final status
								// reflects the save.
								savePlaylist(result, fileName);
							}
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// This saves whatever playlist is current. With none loaded or expanded,
				// savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_SOURCE_NAME));
			}
		}
	}
}
