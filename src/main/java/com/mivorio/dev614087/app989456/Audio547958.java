/*
 * Shows a playlist of audio tracks in a list under a player control bar, and drives a bound
 * playback service by sending it action intents through startService, mirroring its state back
 * from local broadcasts. The playlist comes from one of two sources: it is built at once from
 * resource arrays, or it is loaded or expanded by a separate playlist manager service, whose
 * broadcasts replace the playlist field and hand it to the playback service. A second bound cache
 * service tracks download state per track URI, and a background pass reconciles that state with
 * the playlist and with the service's current track. Row context menus lead to track-info dialogs
 * filled by metadata tasks, to permission-gated sound setting, and to download and playback
 * commands. Shuffle and repeat modes are stored in shared preferences, and those stored values
 * take precedence over the modes held by the playlist or the service.
 */
package com.mivorio.dev614087.app989456;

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
 * Handles control-bar clicks, and both list-adapter callbacks receive a row index that is used
 * directly as the playlist index.
 */
public class Audio547958 extends MivorioActivity implements
		View.OnClickListener,
		AudioListAdapter.OnTrackClickListener,
		AudioListAdapter.OnTrackContextMenuListener {

	// type of event tracking
	private static String getEventName() {
		// Yields "audio_event", the literal lowercased with the suffix appended.
		return "Audio".toLowerCase() + "_event";
	}

	static private boolean firstRun = true;

	/**
	 * -1 means unresolved. onCreate fills it from AppInfo only while it is still -1, and share
	 * texts use it when no track description is available.
	 */
	int appNameResId = -1;

	/**
	 * The list shown here. It may be null until a list is built or loaded, and manager broadcasts
	 * replace it wholesale, so most uses check for null first.
	 */
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton pauseButton;
	private ImageButton playButton;

	private PlayerType playerType = PlayerType.STREAM;

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set in onServiceConnected. serviceBinding marks a bind that has been requested, so onStart
	 * does not issue a second bind while one is pending; onStop unbinds if either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * Created on the thread that constructs the activity, so runnables posted from metadata
	 * callbacks run there and may touch views and dialogs.
	 */
	private final Handler handler = new Handler();

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;

			// The seek bar and buttons reflect the service before the playlist is reconciled
			// below.
			refreshPlayerUi();

			// A service already paused on this list restarts the blinking time display, as the
			// Paused broadcast would have done had this screen been listening.
			if (audioService != null && isServiceOnThisPlaylist()
					&& audioService.getState() == AudioService.State.Paused) {
				if (progressBlinker != null)
					progressBlinker.start();
			}

			// Reconciliation: if the service holds a non-empty list that isSamePlaylist accepts,
			// this screen adopts the service's instance so both share one order and current index.
			// If the service list is null or empty, it receives this screen's list. A different
			// non-empty list is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						// From here on, this screen and the service work on one Playlist object,
						// which setShuffleMode relies on to avoid shuffling twice.
						playlist = servicePlaylist;
						audioService.playMode = 0;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				} else
				{
					audioService.setPlaylist(playlist);
					audioService.playMode = 0;
					audioService.setAutoPlay(false);
				}

				// A track index from the launching intent wins over the plain pending autoplay.
				// Each request is cleared once used, so a reconnect does not start playback again.
				if (autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending)
				{
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			// Redrawn now because getShuffleMode and getRepeatMode can fall back to the service's
			// modes.
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Static, so every instance of this screen shares one checker.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	static final String TAG = "Audio";

	private int toolbarColor;
	/**
	 * Default tints, replaced by applyToolbarColors. normalColor paints controls and texts, and
	 * accentColor paints shuffle and repeat in their inactive state.
	 */
	private int normalColor = 0xdfffffff;
	private int accentColor = 0xdfffffff;
	/**
	 * Mirrors the title text. It is saved in instance state and compared with the no_track string
	 * to decide whether a new title may overwrite it.
	 */
	private String statusText;
	/**
	 * Feature switches that gate both the context-menu entries and their handlers.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * When set, the first track is played once the playlist and the service are both ready. It is
	 * consumed by onServiceConnected or refreshList.
	 */
	private boolean autoPlayPending;

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Builds "title (artist, album, year)" and drops missing parts. For example, title Song,
	 * artist A, album B and no year give "Song (A, B)". Streams also get their URI appended after
	 * a space. Without a title only the URI is used. A non-empty result is wrapped in
	 * listening_to; an empty one is returned as "" so callers can substitute their own default.
	 */
	private String describeTrack(AudioItem audioItem) {
		String description = "";
		if (audioItem != null) {
			boolean haveTrackTitle = audioItem.title != null && audioItem.title.length() > 0;
			if (haveTrackTitle) {
				String artist = audioItem.artist;
				String album  = audioItem.album;
				String year   = audioItem.year;

				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum  = album  != null && album.length()  > 0;
				boolean haveYear   = year   != null && year.length()   > 0;

				description = audioItem.title;
				if (haveArtist || haveAlbum || haveYear) {
					description += " (";
					if (haveArtist) {
						description += artist;
						if (haveAlbum)
							description += ", " + album;

						if (haveYear)
							description += ", " + year;
					} else if (haveAlbum) {
						description += album;

						if (haveYear)
							description += ", " + year;
					} else if (haveYear)
						description += year;

					description += ")";
				}

				// streams also get their address appended
				if (audioItem.isStream()) {
					if (description.length() > 0)
						description += " ";

					description += audioItem.uri;
				}
			} else {
				// With no title, streams and files alike fall back to the bare URI. A null or
				// empty URI leaves the description empty.
				String trackUri = audioItem.uri;
				if (trackUri != null && trackUri.length() > 0)
					description = audioItem.uri;
			}
		}

		return description.length() > 0 ? getString(R.string.listening_to, description) : description;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return TAG;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio547958_activity_title);
	}

	@Override
	public void onClick(View v) {
		// A null view is ignored, so the switch never sees one.
		if (v == null)
			return;
		
		switch (v.getId()) {
		case R.id.play:
			// Play first hands the service this screen's list, so the index sent in the intent
			// refers to this list even if the service was playing another one.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playMode = 0;
				Intent actionStart = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// With no playlist, index 0 is sent.
				int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
				actionStart.putExtra("com.mivorio.dev614087.app989456.extra.TRACK_INDEX", index);
				actionStart.putExtra(EXTRA_PLAYER_TYPE, 0);
				// Commands go through startService rather than direct calls, which also puts the
				// service in the started state, so unbinding in onStop does not by itself end
				// playback.
				startService(actionStart);
                getEventName();
                getActivityTitleForAnalytics();
            }
			break;
		case R.id.pause:
			if (audioService != null) {
				Intent actionPause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(actionPause);
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent actionStop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(actionStop);
			}
			break;
		case R.id.prev:
			// When the service is absent or on another list, previous and next only move this
			// list's own current index and redraw the rows; nothing plays.
			if (isServiceOnThisPlaylist()) {
				Intent actionPrev = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(actionPrev);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.next:
			if (isServiceOnThisPlaylist()) {
				Intent actionNext = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(actionNext);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.indicator_shuffle:
			// Toggles between the two modes; any mode other than SEQUENTIAL counts as on.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			break;
		case R.id.indicator_repeat:
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own toast.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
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
			break;
		}
	}

	/**
	 * The preference is read first. The playlist, then the service, then SEQUENTIAL are consulted
	 * only if getPrefs returns null. Because loadShuffleModePref defaults to SEQUENTIAL when the
	 * key is absent, the stored or default preference normally decides.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadShuffleModePref();
		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Same precedence as getShuffleMode: preference, then playlist, then service, then OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadRepeatModePref();
		if (repeatMode == null) {
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Applies the mode to this screen's list and to the service's list, which may be the same
	 * object after onServiceConnected adopted it. The service list is reshuffled only when its
	 * order differs from the just-shuffled local list, so a shared instance is not shuffled twice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
					servicePlaylist.shuffle();
		}

		updateShuffleIndicator(shuffleMode);
		// The saved preference is what getShuffleMode returns later, so it overrides the modes
		// that loaded playlists bring with them.
		saveShuffleModePref(shuffleMode);

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
    }

	/**
	 * The service gets the mode through its setter and the local list through its field; the
	 * preference then makes it stick.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);
		saveRepeatModePref(repeatMode);

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
    }

	private void updatePlayPauseButtons(boolean playing) {
		// A playing service counts only while it is on this list, so playback of another list
		// shows the play button here.
		final boolean isPlaying = playing && isServiceOnThisPlaylist();

		// Views are looked up lazily, because onStop nulls some cached references and they may not
		// exist yet.
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null)
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);

		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
	}

	// toggles the current time display while paused
	private BlinkController progressBlinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (progressBlinkOn)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				// Flipping after each tick makes successive runs alternate between visible and
				// invisible.
				progressBlinkOn = !progressBlinkOn;
			}
		}
	});
	/**
	 * Starts false, so the first tick hides the time and the second shows it again.
	 */
	private boolean progressBlinkOn = false;

	/**
	 * Polls the service once a second while it plays, rescheduling itself through the seek bar's
	 * postDelayed. It stops rescheduling once isPlaying is false, and refreshPlayerUi starts it
	 * again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null)
				return;
			if (seekBar == null)
				return;

			int newTime = audioService.getCurrentPosition();
			// A position of -1 means none is known; the label then shows 0:00 instead of
			// formatting -1.
			if (newTime != -1) {
				seekBar.setProgress(newTime);
				setCurrentTimeText(TimeFormatter.format(newTime));
			} else {
				seekBar.setProgress(newTime);
				setCurrentTimeText("0:00");
			}
			
			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);
		}
	};

	private void setCurrentTimeText(String timeString) {
		if (currentTimeView == null)
			currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(timeString);
	}

	private void setTotalTimeText(String timeString) {
		if (totalTimeView == null)
			totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(timeString);
	}

	private void setTrackTitle(String trackTitle) {
		// statusText is updated even when the view cannot be found, so later checks and
		// instance-state saving see the latest title.
		statusText = trackTitle;
		if (trackTitleView == null)
			trackTitleView = findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(trackTitle);
	}

	private void resetTimeDisplays() {
		setCurrentTimeText("0:00");
		setTotalTimeText("0:00");
	}

	private void resetSeekBar() {
		if (seekBar == null)
			seekBar = findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	private void resetProgressBlink() {
		// Stopping the blinker could leave the time hidden mid-cycle, so the view is forced
		// visible. Nothing happens until currentTimeView has been looked up.
		if (progressBlinker != null && currentTimeView != null) {
			progressBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean isServiceOnThisPlaylist() {
		// Central guard: most player updates and all service broadcasts are ignored unless the
		// service exists and isSamePlaylist matches it with this screen's list.
		return (audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * On connect, the cache service is told its current file and asked to merge in and delete a
	 * second file, then a sync pass starts so the rows reflect cache state.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheServiceBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio547958_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared so that onStart binds again; audioCacheService keeps its
			// reference.
			cacheServiceBound = false;
			playlistLoadTask = null;
		}
	};
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private AudioCacheApi playlistLoadTask;

	private boolean canWriteSettings() {
		// Before Android 6.0 there is no runtime check for writing system settings, so permission
		// is assumed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else
			return true;
	}

	private boolean hasPhone() {
		// Starts true, so a missing telephony service counts as a phone; only PHONE_TYPE_NONE
		// clears it. Ringtone entries are hidden and refused without a phone.
		boolean hasPhone = true;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
				hasPhone = false;
		}
		return hasPhone;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private boolean cachedFileExists(String fileName) {
		// False for a null or empty name or with no cache service; otherwise checks the file at
		// the path the cache service gives for that name.
		return audioCacheService != null
				&& fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	private CacheSyncTask cacheSyncTask;

	private void startCacheSync() {
		// Cancels any running pass first, so only the newest pass can report back; cancel(true)
		// may interrupt its worker thread.
		if (cacheSyncTask != null)
			cacheSyncTask.cancel(true);
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/**
	 * Runs on AsyncTask's background thread and reads the activity's playlist, services and cache.
	 * Its Boolean result tells onPostExecute whether any entry changed and the list must be
	 * redrawn.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio547958 activity;

		@Override
		protected void onCancelled() {}

		@Override
		protected void onPostExecute(Object result) {
			// doInBackground always returns a boxed boolean, so this cast holds.
			Boolean updated = (Boolean)result;
			if (!isCancelled() && updated && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected Object doInBackground(Object[] params) {
			boolean somethingChanged = false;
			// Nothing is done until both the playlist and the cache service exist; refreshList,
			// the cache connection and cache broadcasts each start another pass later.
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean networkConnected = ConnectivityHelper.isConnected();
				boolean networkCanDownload = ConnectivityHelper.canDownload();
				if (activity.audioService != null) {
					boolean thisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another list, an empty item is compared instead, and
					// thisPlaylist is false, so no row is treated as the current track.
					AudioItem audioItem = thisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int size = activity.playlist.size();
					// isCancelled is checked on each row, so a pass stopped by startCacheSync or
					// onStop ends early.
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem listItem = activity.playlist.getItem(i);
						if (listItem == null)
							continue;

						String uri = listItem.uri;
						boolean isCurrentTrack = listItem.isSameItem(audioItem);
						if (activity.audioCacheService.hasItem(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							// A saved entry stays saved only while a network is connected and its file
							// still exists. Otherwise it is marked unsaved.
							if (cacheItem.saved) {
								if (!(networkConnected && activity.cachedFileExists(cacheItem.fileName))) {
									activity.audioCacheService.setItemSaved(uri, false);
									somethingChanged = true;
								}
							} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
								if (networkConnected && activity.cachedFileExists(cacheItem.fileName))
									activity.audioCacheService.setItemSaved(uri, true);
								else
									activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
								somethingChanged = true;
							}

							CacheItem.Status status = cacheItem.status;
							// On an unmetered network, queued entries are downloaded now, but only
							// for playable items that are not live streams.
							if (networkCanDownload && status == CacheItem.Status.QUEUED) {
								if (listItem.isRemote() && !listItem.type.isLiveStream())
									activity.audioCacheService.downloadItem(listItem.uri);
							} else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
									&& (!thisPlaylist || !isCurrentTrack)) {
								// Any other entry still marked PLAYING or STREAMING is set to
								// STOPPED, clearing stale status left by an earlier track or
								// another list.
								activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
								somethingChanged = true;
							}
						}

						// The current track's status follows the service: STREAMING or PLAYING
						// while playing, PAUSED while paused. In any other state continue skips
						// both the update and the change flag.
						if (thisPlaylist && isCurrentTrack) {
							CacheItem.Status newStatus;
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming())
									newStatus = CacheItem.Status.STREAMING;
								else
									newStatus = CacheItem.Status.PLAYING;
							} else {
								if (!activity.audioService.isPaused())
									continue;
								newStatus = CacheItem.Status.PAUSED;
							}
							activity.audioCacheService.setItemStatus(uri, newStatus);
							somethingChanged = true;
						}
					}
				} else {
					// Without a playback service, only saved and downloaded flags are reconciled;
					// playing statuses are left alone. For example, a saved entry whose file was
					// deleted is marked unsaved and counts as a change.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem listItem = activity.playlist.getItem(i);
						if (listItem == null)
							continue;

						String uri = listItem.uri;
						if (!activity.audioCacheService.hasItem(uri))
							continue;

						CacheItem cacheItem = activity.audioCacheService.getItem(uri);
						if (cacheItem.saved) {
							if (networkConnected && activity.cachedFileExists(cacheItem.fileName))
								continue;
							activity.audioCacheService.setItemSaved(uri, false);
						} else {
							if (cacheItem.status != CacheItem.Status.DOWNLOADED)
								continue;
							if (networkConnected && activity.cachedFileExists(cacheItem.fileName))
								activity.audioCacheService.setItemSaved(uri, true);
							else
								activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
						}
						somethingChanged = true;
					}
				}
			}

			return somethingChanged;
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// bind to audio service
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			// BIND_AUTO_CREATE creates the service if needed; the intent also carries the start
			// action and the player-type extra.
			Intent intent = new Intent("com.mivorio.dev614087.app989456.audio.action.START", null, this, AudioService.class);
			intent.putExtra(EXTRA_PLAYER_TYPE, 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound)
			bindService(new Intent("com.mivorio.dev614087.app989456.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		// Each receiver is registered only while its field is null, and onStop nulls the field
		// after unregistering, which keeps registration balanced across start and stop cycles.
		if (audioCacheServiceReceiver == null) {
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, AudioCacheService.screenFilter());
		}

		// setup broadcast receiver
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev614087.app989456.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev614087.app989456.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev614087.app989456.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev614087.app989456.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev614087.app989456.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		// setup broadcast receiver
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev614087.app989456.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev614087.app989456.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}

		// setup broadcast receiver
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev614087.app989456.Audio547958.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev614087.app989456.Audio547958.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev614087.app989456.Audio547958.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev614087.app989456.Audio547958.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev614087.app989456.Audio547958.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}

		// Until the service connects this shows the no-track state, because isServiceOnThisPlaylist
		// is false while audioService is null.
		refreshPlayerUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// The playlist is saved only for expandable lists, and only when the manager is not
		// already saving or expanding.
		if (playlistExpandable && !Audio547958_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		// Cancelled because the pass reads fields and services that are released below.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A pending bind is unbound too. Both flags are cleared on unbind, so the next onStart
		// binds again.
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// drop broadcast receiver
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// drop broadcast receiver
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		// drop broadcast receiver
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Nulling these makes later code look them up again; a null trackTitleView also lets
		// refreshPlayerUi take the title from the service.
		trackTitleView = null;
		seekBar = null;

		// Also clears startProgressWhenReady, so a spinner requested earlier does not reappear
		// when the menu is rebuilt.
		hideRefreshAction();
	}

	/**
	 * The item whose track info is being fetched. It is set before the loading dialog is shown,
	 * read by onPrepareDialog to start the lookup, and saved across recreation.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata task. It is set before execute, so the loading dialog's cancel and
	 * onDestroy can stop it.
	 */
	MetadataTask currentTask;
	/**
	 * Volatile because listener callbacks write it directly, not through the handler.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	private boolean retainingInstance;

	@Override
	public void onDestroy() {
		if (currentTask != null) {
			// Cancelling the lookup here stops it from posting dialog work for a destroyed screen.
			currentTask.cancel(true);
			currentTask = null;
		}

		pendingItem = null;
		
		audioService = null;

		super.onDestroy();
	}

	private boolean isNewHtml(String htmlString) {
		// True when the string is non-null and differs from the last recorded bad reply.
		// onPrepareDialog passes a stream URI here, and a match skips the network lookup.
		return (htmlString != null && !htmlString.equals(lastBadHtml));
	}

	/**
	 * Whether the info dialog is open. It is saved in instance state, and onPrepareDialog fills
	 * the fields only while it is set.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll offset of the info dialog, saved in onSaveInstanceState and applied after
	 * the description is filled.
	 */
	int trackInfoScrollY;
	private View trackInfoView;


    /**
     * Posted after a failed file lookup. It shows the dialog with the item's own fields only,
     * through showTrackInfo with the empty metadata.
     */
    private static class TrackInfoFailureRunnable implements Runnable {
        private final AudioItem item;
        private final Audio547958 mainActivity;

        TrackInfoFailureRunnable(Audio547958 mainActivity, AudioItem item) {
            this.mainActivity = mainActivity;
            this.item = item;
        }

        @Override
        public void run() {
            mainActivity.showTrackInfo(item, StreamMetadata.empty());
        }
    }

    /**
     * Posted when the loading dialog is prepared without a pending item; it just removes that
     * dialog.
     */
    private static class ClearPendingRunnable implements Runnable {
        private final Audio547958 mainActivity;

        ClearPendingRunnable(Audio547958 mainActivity) {
            this.mainActivity = mainActivity;
        }

        @Override
        public void run() {
            mainActivity.removeDialog(DIALOG_GETTING_TRACK_INFO);
        }
    }

    /**
     * Runs on the handler's thread after a successful file lookup. It replaces the loading dialog
     * with the info dialog, taking artist, album and year from the parsed tags and title and
     * description from the item, clearing shoutcast stats and resetting the scroll.
     */
    private static class TrackInfoRunnable implements Runnable {
		private final AudioItem item;
		private final TrackInfo id3Info;
		private final Audio547958 mainActivity;

		TrackInfoRunnable(Audio547958 mainActivity, AudioItem item, TrackInfo id3Info) {
			this.mainActivity = mainActivity;
			this.item = item;
			this.id3Info = id3Info;
		}

		@Override
		public void run() {
			mainActivity.removeDialog(DIALOG_GETTING_TRACK_INFO);

			mainActivity.trackInfoTitle       = item.title;
			mainActivity.trackInfoShoutcast   = "";
			mainActivity.trackInfoArtist      = id3Info.artist;
			mainActivity.trackInfoAlbum       = id3Info.album;
			mainActivity.trackInfoYear        = id3Info.year;
			mainActivity.trackInfoDescription = item.description;

			mainActivity.trackInfoScrollY     = 0;
			mainActivity.showingTrackInfo     = true;

			mainActivity.showDialog(DIALOG_TRACK_INFO);
		}
	}

    /**
     * Maps task callbacks to outcomes: code -3 goes to htmlError, a positive code to httpError,
     * and anything else to communicationError. Every outcome clears currentTask and pendingItem,
     * then posts the dialog change to the handler.
     */
    private static class TrackInfoListener implements MetadataTask.Listener {
		private final AudioItem item;
		private final Audio547958 mainActivity;

		/**
		 * Set by onError, so a non-TrackInfo result arriving afterwards does not report a second
		 * failure.
		 */
		private boolean failed;

        TrackInfoListener(Audio547958 mainActivity, AudioItem item) {
			this.mainActivity = mainActivity;
			this.item = item;
		}

		@Override
		public void onError(String message, int code) {
			failed = true;
			if (code == -3)
				htmlError(message);
			else if (code > 0)
				httpError(code);
			else
				communicationError(null);
		}

		@Override
		public void onMetadataLoaded(Object result) {
			// A TrackInfo result succeeds even after an error; any other result is a content error
			// only if no error was reported.
			if (result instanceof TrackInfo)
				success((TrackInfo) result);
			else if (!failed)
				contentError(null);
		}

		public void contentError(String fileName) {
            mainActivity.currentTask = null;
			mainActivity.pendingItem = null;

			if (mainActivity.handler != null)
				mainActivity.handler.post(new TrackInfoFailureRunnable(mainActivity, item));
		}

		public void htmlError(String htmlString) {
            mainActivity.currentTask = null;
			mainActivity.pendingItem = null;
			// Recorded so that isNewHtml later skips a lookup whose URI equals this value.
			mainActivity.lastBadHtml = htmlString;

			if (mainActivity.handler != null)
				mainActivity.handler.post(new TrackInfoFailureRunnable(mainActivity, item));
		}

		public void httpError(int statusCode) {
            mainActivity.currentTask = null;
			mainActivity.pendingItem = null;

			if (mainActivity.handler != null)
				mainActivity.handler.post(new TrackInfoFailureRunnable(mainActivity, item));
		}

		public void communicationError(Exception exception) {
            mainActivity.currentTask = null;
			mainActivity.pendingItem = null;

			if (mainActivity.handler != null)
				mainActivity.handler.post(new TrackInfoFailureRunnable(mainActivity, item));
		}

		public void success(TrackInfo id3Info) {
            mainActivity.currentTask = null;
			mainActivity.pendingItem = null;

			if (mainActivity.handler != null)
				mainActivity.handler.post(new TrackInfoRunnable(mainActivity, item, id3Info));
		}
	}

    /**
     * Same code mapping for stream metadata, but every outcome calls showTrackInfo directly, which
     * clears the pending state and posts the dialog itself. All failures show the item with empty
     * metadata.
     */
    private static class LiveStreamInfoListener implements MetadataTask.Listener {
		private final AudioItem item;
		private final Audio547958 mainActivity;

		private boolean failed;

        LiveStreamInfoListener(Audio547958 mainActivity, AudioItem item) {
			this.mainActivity = mainActivity;
			this.item = item;
		}

		@Override
		public void onError(String message, int code) {
			failed = true;
			if (code == -3)
				invalid(message);
			else if (code > 0)
				bad(code);
			else
				failure(null);
		}

		@Override
		public void onMetadataLoaded(Object result) {
			if (result instanceof StreamMetadata)
				success((StreamMetadata) result);
			else if (!failed)
				empty();
		}

		public void success(StreamMetadata result) {
			mainActivity.showTrackInfo(item, result);
		}

		public void failure() {
			mainActivity.showTrackInfo(item, StreamMetadata.empty());
		}

		public void empty() {
			mainActivity.showTrackInfo(item, StreamMetadata.empty());
		}

		public void invalid(String html) {
			mainActivity.lastBadHtml = html;
			mainActivity.showTrackInfo(item, StreamMetadata.empty());
		}

		public void bad(int statusCode) {
			mainActivity.showTrackInfo(item, StreamMetadata.empty());
		}

		public void failure(Exception exception) {
			mainActivity.showTrackInfo(item, StreamMetadata.empty());
		}
	}

	/** Ends the pending lookup: its task has finished or been dropped. */
	void hideTrackInfoLoading() {
		currentTask = null;
		pendingItem = null;
	}

	/** A newly shown track info opens scrolled to its top. */
	void updateTrackInfoDisplay() {
		trackInfoScrollY = 0;
	}

	/**
	 * StreamMetadata.empty() is compared by identity. A real result turns the title into title, two
	 * line separators and the stream description, and fills a five-line stats block.
	 */
	private void fillTrackInfo(AudioItem item, StreamMetadata result) {
		String shoutcast;
		if (result != null && result != StreamMetadata.empty()) {
			String newline = System.getProperty("line.separator");
			// For example, item title Radio X and song title Tune give "Radio X", two separators,
			// then "Tune"; an empty song title leaves only "Radio X".
			trackInfoTitle = (result.getSongTitle().length() > 0)
					? item.title + newline + newline + result.getSongTitle()
					: item.title;
			// A status of 0 reads as offline, any other value as online.
			shoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
					+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline
					+ getString(R.string.metadata_peak_listeners,    result.peakListeners)   + newline
					+ getString(R.string.metadata_max_listeners,     result.maxListeners)    + newline
					+ getString(R.string.metadata_bitrate,           result.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcast      = "";
		}
		trackInfoShoutcast   = shoutcast;
		// Cleared because stream metadata carries none of these, which hides their sections in
		// fillTrackInfoFields.
		trackInfoArtist      = "";
		trackInfoAlbum       = "";
		trackInfoYear        = "";
		trackInfoDescription = item.description;
	}

    /**
     * May be called from a listener's thread, so only state clearing runs at once; dialog work is
     * posted to the handler.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata result) {
		hideTrackInfoLoading();

		if (handler != null) {
			handler.post(new Runnable() {
                @Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(item, result);

					updateTrackInfoDisplay();
					showingTrackInfo     = true;

					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * The list goes to the manager through its static current-playlist slot, the same slot that
	 * expandPlaylist fills and the load broadcasts read; the intent only names the file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev614087.app989456.Audio547958.PlaylistManager.action.SAVE", null, this, Audio547958_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614087.app989456.PlaylistManager.extra.FILENAME", "Audio547958_playlist.json");
		Audio547958_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * One Toast is reused with new text, so quick mode toggles update a single toast instead of
	 * queuing several.
	 */
	private Toast toast = null;
    private void showToast(String toastMessage) {
		if (toastMessage == null || toastMessage.length() <= 0)
			return;
		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (toast != null) {
			toast.setText(toastMessage);
			toast.show();
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument; back or an
	 * outside touch goes to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * The pending sound-setting request: a sound-type request code and a row index, with -1
	 * meaning none. It survives the trip to the settings screen and the permission prompt, and is
	 * reset on refusal or completion.
	 */
	private int permissionRequestCode  = -1;
	private int permissionRequestIndex = -1;
	/**
	 * Set when the refresh spinner is wanted before the options menu exists; onCreateOptionsMenu
	 * then starts it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item. onCreate sets it from the expandability of
	 * the list, and it is saved across recreation.
	 */
	private boolean needRefreshAction;

	/**
	 * Records the request, then offers the system write-settings screen for this package.
	 * onActivityResult with REQUEST_WRITE_SETTINGS continues through requestSoundSetting if
	 * permission was granted; declining or cancelling clears the record.
	 */
	private void requestWriteSettings(final int requestCode, final int index) {
		permissionRequestCode = requestCode;
		permissionRequestIndex = index;

		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
	                        intent.setData(Uri.parse("package:com.mivorio.dev614087.app989456"));
	                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							permissionRequestCode = -1;
							permissionRequestIndex = -1;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionRequestIndex = -1;
					}
				});
	}

	/**
	 * Any cache broadcast redraws the list; a loaded cache also starts a sync pass, and an error
	 * shows its message when one is present.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The list follows the cache, as in Audio547816.
			if ("com.mivorio.dev614087.app989456.AudioCache.broadcast.LOADED".equals(intent.getAction()))
				startCacheSync();
			else if ("com.mivorio.dev614087.app989456.AudioCache.broadcast.ERROR".equals(intent.getAction())) {
				String message = intent.getStringExtra("com.mivorio.dev614087.app989456.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0)
					Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			}
			if (recyclerView != null && recyclerView.getAdapter() != null)
				recyclerView.getAdapter().notifyDataSetChanged();
		}
	}

	/**
	 * Receives the ringtone service's two results but acts on neither.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev614087.app989456.SetRingtoneService.RINGTONE_SET".equals(action))
				;
			else if ("com.mivorio.dev614087.app989456.SetRingtoneService.ERROR".equals(action)) {
				// do nothing
			}
		}
	}

	/**
	 * Sets this list's current index first, then takes the item from the adapter. With no adapter,
	 * no item or no service, only the index changes.
	 */
	private void playTrackAt(int trackNumber) {
		if (playlist != null)
			playlist.setCurrentIndex(trackNumber);

		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null) ? (AudioItem)adapter.getItem(trackNumber) : null;
	
		if (audioItem != null && audioService != null) {
			// The service gets this list before the play intent, so the index in the intent refers
			// to it.
			audioService.setPlaylist(playlist);
			audioService.playMode = 0;
			audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev614087.app989456.extra.TRACK_INDEX", trackNumber);
            startService(intent);
            // Nulling the view makes refreshPlayerUi take the new title from the service.
            trackTitleView = null;
            // If no connection exists yet, the same play intent is used to bind and
            // onServiceConnected refreshes the UI; otherwise the UI is refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
            	refreshPlayerUi();
            }
		}
	}

	/**
	 * Checks run in order, and each failure ends with a long toast: storage mounted, playlist
	 * present, valid index, not a live stream, and for ringtones a phone present. The work is done
	 * by SetRingtoneService, whose results come back to SetRingtoneReceiver.
	 */
	private void setRingtoneForItem(int index, int type) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}
	
		if (playlist == null)
		{
			Toast.makeText(Audio547958.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
	
		AudioItem selected = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
		if (selected == null)
		{
			Toast.makeText(Audio547958.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
	
		if (selected.type.isLiveStream())
		{
			Toast.makeText(Audio547958.this,
					getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}
	
		if (!Audio547958.this.hasPhone() && type == RingtoneManager.TYPE_RINGTONE)
		{
			Toast.makeText(Audio547958.this,
					R.string.unable_to_set_ringtone_on_wifi,
					Toast.LENGTH_LONG).show();
			return;
		}
	
		Intent intent = new Intent(Audio547958.this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev614087.app989456.SetRingtoneService.AUDIO_ITEM", selected);
		// The playlist folder goes along with the item, so the service can locate the item's file.
		intent.putExtra("com.mivorio.dev614087.app989456.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev614087.app989456.SetRingtoneService.RINGTONE_TYPE", type);
		Audio547958.this.startService(intent);
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other throws
	 * IllegalArgumentException, and this also applies when it is called to build the error toasts.
	 */
	private String getSoundTypeName(int type) {
		int rString;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			rString = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			rString = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			rString = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(rString);
	}

	/**
	 * A color of -1 means the toolbar theme's foreground color is used; if that theme does not
	 * resolve, normalColor keeps its previous value. accentColor is the theme's inactive variant
	 * of normalColor, or normalColor itself without a theme.
	 */
	private void applyToolbarColors(int color) {
		if (color == -1) {
			int themeRef = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeRef != 0) {
				color = ThemeAttributes.getForegroundColor(ThemeAttributes.createTheme(this, themeRef));
				normalColor = color;
			}
		} else {
			normalColor = color;
		}
		accentColor = normalColor;
		int themeRef = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeRef != 0) {
			accentColor = ThemeAttributes.getInactiveColor(ThemeAttributes.createTheme(this, themeRef), normalColor);
		}

		ImageView button;
		
		// Buttons and time texts get normalColor, and the mode indicators get accentColor;
		// update*Indicator later recolor those indicators according to the mode.
		button = findViewById(R.id.play);
		if (button != null) {
			button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		button = findViewById(R.id.pause);
		if (button != null) {
			button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textPane = findViewById(R.id.track_title);
		if (textPane != null) {
			textPane.setTextColor(normalColor);
		}

		textPane = findViewById(R.id.time_current);
		if (textPane != null) {
			textPane.setTextColor(normalColor);
		}

		button = findViewById(R.id.prev);
		if (button != null) {
			button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		button = findViewById(R.id.next);
		if (button != null) {
			button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		button = findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		textPane = findViewById(R.id.time_total);
		if (textPane != null) {
			textPane.setTextColor(normalColor);
		}
	}

	// hands the new playlist to the service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.initialize();
				// An identical service list needs no index change. A different list is replaced
				// only if isSamePlaylist accepts the new one; otherwise the method returns and the
				// service keeps its list.
				if (!servicePlaylist.isIdentical(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is kept only if the new list holds the item it is playing
					// at that index; otherwise the current item is searched for in the new list,
					// first as an item and then by URI.
					if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							// For example, if the service is on item X at index 3 and the new list
							// holds X at 5, the index becomes 5. If X is found neither as an item
							// nor by URI, the index is -1, and setCurrentIndex runs only if
							// isValidIndex accepts the result.
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOf(currentItem.uri);
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The service's player state is copied even for identical lists.
				newPlaylist.playerState = audioService.getState();
			}
			// Reached when the service had no list or the lists match; the new list then becomes
			// the service's.
			audioService.setPlaylist(newPlaylist);
			audioService.playMode = 0;
		}
	}

	/**
	 * Handles the manager's results. A loaded or expanded list replaces this screen's playlist,
	 * keeps the user's current shuffle and repeat modes, and is synced to the service; a
	 * not-loaded result starts expansion from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev614087.app989456.Audio547958.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before the playlist field is replaced, so it compares against the old
				// list: the service follows only if it had no list or was on this one.
				boolean mustSetServicePlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// get latest repeat and shuffle modes set by the user
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Read before the swap, since both getters may fall back to the old playlist's
				// modes.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio547958_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshList();
					updateModeIndicators();

					// A freshly loaded list is saved again; the expanded branch does not do this,
					// because expandPlaylist already asks the manager to save after expanding.
					savePlaylist();

					if (mustSetServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playMode = 0;
					}

					refreshPlayerUi();

					if (audioService != null && isServiceOnThisPlaylist()
							&& audioService.getState() == AudioService.State.Paused) {
						if (progressBlinker != null)
							progressBlinker.start();
					}
				}
			}
			else if ("com.mivorio.dev614087.app989456.Audio547958.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved list, so it is built from the resource arrays through the
				// manager.
				expandPlaylist();
			}
			else if ("com.mivorio.dev614087.app989456.Audio547958.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean mustSetServicePlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// get latest repeat and shuffle modes set by the user
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio547958_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshList();
					updateModeIndicators();

					if (mustSetServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playMode = 0;
					}
				}

				// The refresh spinner stops after an expansion, whether or not a list arrived.
				hideRefreshAction();
			}
			else if ("com.mivorio.dev614087.app989456.Audio547958.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{}
			else if ("com.mivorio.dev614087.app989456.Audio547958.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.mivorio.dev614087.app989456.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws for a status string that names no PlaylistStatus.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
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

	private static final int DIALOG_TRACK_INFO          = 2;
	private static final int DIALOG_GETTING_TRACK_INFO  = 3;

	/**
	 * These are activity-managed dialogs: removeDialog discards one so the next showDialog creates
	 * it afresh, and onPrepareDialog runs before every show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_TRACK_INFO:
			// Kept in a field so fillTrackInfoFields and onSaveInstanceState can reach its child
			// views.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.audio_context_menu_track_info)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Closing the dialog either way clears the flag, so it is not reopened after
					// recreation.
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
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog gettingTrackInfoDialog = new ProgressDialog(this);
			dialog = gettingTrackInfoDialog;
			gettingTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
			gettingTrackInfoDialog.setIndeterminate(true);
			// Cancelling the spinner cancels a running lookup and discards the dialog; with no
			// task it just closes.
			gettingTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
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
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/** Puts the track info fields into the track info dialog's view, once it has been made. */
	void fillTrackInfoFields() {
			if (trackInfoView != null) {
				TextView titleTextPane = trackInfoView.findViewById(R.id.title_text);
				if (titleTextPane != null) {
					String text = (trackInfoTitle != null && trackInfoTitle.length() > 0)
									? trackInfoTitle
											: getString(R.string.track_has_no_title);
					titleTextPane.setText(text);
				}

				// Each optional section shows its heading, ruler and text only for a non-empty
				// value and hides all three otherwise; views that are missing are skipped.
				View         artistLabel = trackInfoView.findViewById(R.id.artist_heading);
				View         artistRuler = trackInfoView.findViewById(R.id.artist_line);
				TextView     artistText  = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistLabel != null) artistLabel.setVisibility(View.VISIBLE);
					if (artistRuler != null) artistRuler.setVisibility(View.VISIBLE);
					if (artistText  != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistLabel != null) artistLabel.setVisibility(View.GONE);
					if (artistRuler != null) artistRuler.setVisibility(View.GONE);
					if (artistText  != null) artistText.setVisibility(View.GONE);
				}

				View         albumLabel = trackInfoView.findViewById(R.id.album_heading);
				View         albumRuler = trackInfoView.findViewById(R.id.album_line);
				TextView     albumText  = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumLabel != null) albumLabel.setVisibility(View.VISIBLE);
					if (albumRuler != null) albumRuler.setVisibility(View.VISIBLE);
					if (albumText  != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumLabel != null) albumLabel.setVisibility(View.GONE);
					if (albumRuler != null) albumRuler.setVisibility(View.GONE);
					if (albumText  != null) albumText.setVisibility(View.GONE);
				}

				View         yearLabel = trackInfoView.findViewById(R.id.year_heading);
				View         yearRuler = trackInfoView.findViewById(R.id.year_line);
				TextView     yearText  = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearLabel != null) yearLabel.setVisibility(View.VISIBLE);
					if (yearRuler != null) yearRuler.setVisibility(View.VISIBLE);
					if (yearText  != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearLabel != null) yearLabel.setVisibility(View.GONE);
					if (yearRuler != null) yearRuler.setVisibility(View.GONE);
					if (yearText  != null) yearText.setVisibility(View.GONE);
				}

				View     shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
				View     shoutcastRuler = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText  = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastLabel != null) shoutcastLabel.setVisibility(View.VISIBLE);
					if (shoutcastRuler != null) shoutcastRuler.setVisibility(View.VISIBLE);
					if (shoutcastText  != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastLabel != null) shoutcastLabel.setVisibility(View.GONE);
					if (shoutcastRuler != null) shoutcastRuler.setVisibility(View.GONE);
					if (shoutcastText  != null) shoutcastText.setVisibility(View.GONE);
				}
				
				View         descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
				View         descriptionRuler = trackInfoView.findViewById(R.id.description_line);
				TextView     descriptionText  = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionLabel != null) descriptionLabel.setVisibility(View.VISIBLE);
					if (descriptionRuler != null) descriptionRuler.setVisibility(View.VISIBLE);
					if (descriptionText  != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Posted so that the saved offset is applied after the view has handled
						// the new text; only the description branch restores scrolling.
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(
									new Runnable() {
										@Override
										public void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
						}
					}
				} else {
					if (descriptionLabel != null) descriptionLabel.setVisibility(View.GONE);
					if (descriptionRuler != null) descriptionRuler.setVisibility(View.GONE);
					if (descriptionText  != null) descriptionText.setVisibility(View.GONE);
				}
			}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case DIALOG_TRACK_INFO:
			if (showingTrackInfo)
				fillTrackInfoFields();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						pendingItem = item;

						MetadataTask.Listener listener = new LiveStreamInfoListener(this, item);
						StreamMetadataTask streamTask = new StreamMetadataTask(listener);
						// Stored before execute, so the dialog's cancel can reach the task at
						// once.
						currentTask = streamTask;
						streamTask.execute(new String[] { item.uri });
					} else
						showTrackInfo(item, StreamMetadata.empty());
					break;
				}
				pendingItem = item;

				MetadataTask.Listener listener = new TrackInfoListener(this, item);
				if (item.isAsset()) {
					AssetMetadataTask assetTask = new AssetMetadataTask(listener);
					currentTask = assetTask;
					try {
						final String filename = item.uri;
						String playlistFolder = playlist != null ? playlist.folder : null;
						// Assets live under a non-empty playlist folder: folder a and file b.mp3
						// give a/b.mp3.
						String filepath = (playlistFolder != null && !"".equals(playlistFolder))
								? playlistFolder + "/" + filename
								: filename;
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filepath) });
					} catch (IOException e) {
						e.printStackTrace();
						hideTrackInfoLoading();
						if (handler != null)
							handler.post(new TrackInfoFailureRunnable(this, item));
					}
				} else {
					UrlMetadataTask downloadTask = new UrlMetadataTask(listener);
					currentTask = downloadTask;
					downloadTask.execute(new String[] { item.uri });
				}
			} else {
				// No pending item, for example after a recreation that saved none, so the loading
				// dialog is removed on a later handler turn.
				if (handler != null)
					handler.post(new ClearPendingRunnable(this));
			}
			break;
		}
	}

	/**
	 * Asks the manager service to load the saved JSON file, passing maxAgeInMillis as the
	 * maximum-age extra; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeInMillis) {
		Intent intent = new Intent(
				"com.mivorio.dev614087.app989456.Audio547958.PlaylistManager.action.LOAD",
				null,
				this,
				Audio547958_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev614087.app989456.PlaylistManager.extra.FILENAME", "Audio547958_playlist.json");
		intent.putExtra("com.mivorio.dev614087.app989456.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
		startService(intent);
	}

	/**
	 * Builds a playlist from an expander that carries the current modes and the owner class,
	 * places it in the manager's static slot, and sends the resource array ids for expansion. The
	 * answer arrives as PLAYLIST_EXPANDED or ERROR, and the refresh spinner runs meanwhile.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev614087.app989456.Audio547958.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio547958_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Audio547958/playlist_6";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();

		Audio547958_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev614087.app989456.PlaylistManager.extra.FILES_RES_ID", R.array.Audio547958_track_files);
		intent.putExtra("com.mivorio.dev614087.app989456.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio547958_track_titles);
		intent.putExtra("com.mivorio.dev614087.app989456.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio547958_track_descriptions);
		intent.putExtra("com.mivorio.dev614087.app989456.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio547958_track_types);

		intent.putExtra("com.mivorio.dev614087.app989456.PlaylistManager.extra.FILENAME", "Audio547958_playlist.json");
		intent.putExtra("com.mivorio.dev614087.app989456.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps its playlist, then restores the saved
	 * scroll row and starts a cache sync. Autoplay requests are consumed here when the service is
	 * already bound.
	 */
	protected void refreshList() {
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			AudioListAdapter adapter = new AudioListAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio547958);
			recyclerView.setAdapter(adapter);
		} else {
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		restoreScrollPosition();
		startCacheSync();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Precedence is a || (b && !c). Autoplay runs when the service is stopped, or when
				// it is paused on a different playlist. A pause on this same playlist is left
				// paused.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
					playTrackAt(autoPlayTrack);
				// Cleared even when the service was busy on this list and nothing was started.
				autoPlayTrack = -1;
			} else {
				// With no pending request there is nothing more to do, so autoPlayPending is left
				// as it is.
				if (!autoPlayPending)
					return;
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
					playTrackAt(0);
			}
			autoPlayPending = false;
		}
	}

	@Override
	public void onTrackClick(int index) {
		// Negative indices are ignored.
		if (index < 0)
	        return;

		playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu contextMenu, int index) {
       	if (playlist != null && playlist.isValidIndex(index))
       	{
			AudioItem audioItem = playlist.getItem(index);

			if (audioItem != null) {
	       		contextMenu.setHeaderTitle(audioItem.title);
	       		// Track info is offered only when the row's item exists.
	       		contextMenu.add(TYPE_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			} else
	            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

	         if (ringtoneEnabled && hasPhone())
	        	 contextMenu.add(TYPE_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
	         if (notificationSoundEnabled)
	        	 contextMenu.add(TYPE_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
	         if (alarmSoundEnabled)
	        	 contextMenu.add(TYPE_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
	         if (shareEnabled)
	        	 contextMenu.add(TYPE_SHARE, index, 0, R.string.audio_context_menu_share);
	         // The cache and player entries, each where its handler would act.
	         if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
	        	 contextMenu.add(TYPE_DOWNLOAD, index, 0, R.string.audio_context_menu_download_and_play);
	        	 contextMenu.add(TYPE_QUEUE, index, 0, R.string.audio_context_menu_download);
	         }
	         if (audioItem != null && audioItem.isRemote())
	        	 contextMenu.add(TYPE_STREAM, index, 0, R.string.audio_context_menu_stream);
	         // Cache status is looked up by URI; without the cache service it counts as NONE,
	         // which hides the cancel entry.
	         CacheItem.Status cacheStatus = audioCacheService != null ? audioCacheService.getItem(playlist.getItemUri(index)).status : CacheItem.Status.NONE;
	         if (cacheStatus == CacheItem.Status.QUEUED || cacheStatus == CacheItem.Status.DOWNLOADING)
	        	 contextMenu.add(TYPE_REMOVE_URL, index, 0, R.string.audio_context_menu_cancel_download);
	         // True when the service plays this list with this row as its current index.
	         boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
	         if (current) {
	        	 contextMenu.add(TYPE_PAUSE, index, 0, R.string.audio_context_menu_pause);
	        	 contextMenu.add(TYPE_STOP, index, 0, R.string.audio_context_menu_stop);
	         }
	         // && binds tighter than ||, so the entry appears for the current row, or whenever
	         // both services are bound.
	         if (current || audioService != null && audioCacheService != null)
	        	 contextMenu.add(TYPE_FROM_BEGINNING, index, 0, R.string.audio_context_menu_from_beginning);
	         if (audioCacheService != null && audioCacheService.isFileCached(playlist.getItemUri(index)))
	        	 contextMenu.add(TYPE_DELETE, index, 0, R.string.audio_context_menu_delete);
	     }
    }

    /**
     * Group ids that identify context-menu actions; they only need to differ from one another.
     */
    private static final int TYPE_RINGTONE           =  1;
    private static final int TYPE_NOTIFICATION_SOUND =  2;
    private static final int TYPE_ALARM_SOUND        =  3;
    private static final int TYPE_SHARE              =  4;
    private static final int TYPE_DOWNLOAD           = 11;
    private static final int TYPE_QUEUE              = 12;
    private static final int TYPE_REMOVE_URL         = 13;
    private static final int TYPE_PLAY               = 14;
    private static final int TYPE_STREAM             = 15;
    private static final int TYPE_PAUSE              = 16;
    private static final int TYPE_STOP               = 17;
    private static final int TYPE_FROM_BEGINNING     = 18;
    private static final int TYPE_TRACK_INFO         =  6;
    private static final int TYPE_DELETE             = 19;

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_WRITE_SETTINGS:
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && permissionRequestIndex != -1)
					requestSoundSetting(permissionRequestCode, permissionRequestIndex);
			} else {
				permissionRequestCode = -1;
				permissionRequestIndex = -1;
			}
			break;
		default:
			break;
		}
	    super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		// Request codes 1 to 3 select the sound type. permissionRequestIndex holds the row index
		// saved by requestSoundSetting.
		case REQUEST_SET_RINGTONE_PERMISSION_RINGTONE:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtoneForItem(permissionRequestIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case REQUEST_SET_RINGTONE_PERMISSION_NOTIFICATION:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtoneForItem(permissionRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case REQUEST_SET_RINGTONE_PERMISSION_ALARM:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtoneForItem(permissionRequestIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending request is cleared after every result, whether granted, refused or for
		// another code.
		permissionRequestCode = -1;
		permissionRequestIndex = -1;
	}

	/**
	 * The sound type follows from requestCode.
	 */
	private void requestSoundSetting(final int requestCode, final int index) {
		permissionRequestCode = requestCode;
		permissionRequestIndex = index;
		// WRITE_EXTERNAL_STORAGE is checked first. If it is missing, a rationale dialog may come
		// before the system prompt, and the answer returns in onRequestPermissionsResult under the
		// same request code. With the permission already held, the sound is set at once.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED) {
		    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
		    {
		    	String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									String[] permissions = new String[] {
											Manifest.permission.WRITE_EXTERNAL_STORAGE
									};
									// Uses the stored request code, because this listener fires
									// after requestSoundSetting has returned.
									ActivityCompat.requestPermissions(Audio547958.this, permissions, permissionRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									permissionRequestCode = -1;
									permissionRequestIndex = -1;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								permissionRequestCode = -1;
								permissionRequestIndex = -1;
							}
						});
		    }
		    else
		    {
				String[] permissions = new String[] {
						Manifest.permission.WRITE_EXTERNAL_STORAGE
				};
				ActivityCompat.requestPermissions(this, permissions, requestCode);
		    }
		} else {
		    switch (requestCode) {
			case REQUEST_SET_RINGTONE_PERMISSION_RINGTONE:
				setRingtoneForItem(permissionRequestIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_SET_RINGTONE_PERMISSION_NOTIFICATION:
				setRingtoneForItem(permissionRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_SET_RINGTONE_PERMISSION_ALARM:
				setRingtoneForItem(permissionRequestIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			permissionRequestCode = -1;
			permissionRequestIndex = -1;
		}
	}

	/**
	 * Expands the refresh item's action view if the menu exists; otherwise it records the wish for
	 * onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else
			startProgressWhenReady = true;
	}

	private MenuItem refreshMenuItem;

	private void hideRefreshAction() {
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}

	/**
	 * Sets up the views, restores dialog and title state, then picks the playlist source:
	 * expandable lists go through the manager and others are built at once from the resource
	 * arrays. If the manager is already busy, the list is left to its broadcasts.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio547958_activity_title);

		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
	        stub.setLayoutResource(R.layout.music_controls);
	        // NO_ID lets the inflated layout keep its own id.
	        stub.setInflatedId(View.NO_ID);
	        View inflatedView = stub.inflate();
	        if (inflatedView == null) {
	        	stub.setVisibility(View.GONE);
	        }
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
		
	    ImageButton button = findViewById(R.id.indicator_shuffle);
	    if (button != null)
	    	button.setOnClickListener(this);

	    button = findViewById(R.id.indicator_repeat);
	    if (button != null)
	    	button.setOnClickListener(this);

	    recyclerView = findViewById(R.id.recycler);
	    recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1)
        	appNameResId = AppInfo.getAppNameResId(this);

    	boolean wasShowingTrackInfo = false;
	    if (savedInstanceState != null) {
			wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = wasShowingTrackInfo;
	 		// Keys match those written in onSaveInstanceState.
	 		lastBadHtml = savedInstanceState.getString("LastBad7Html");
	 		pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
	 		// A saved pending lookup counts as showing track info, which makes the load below pass
	 		// 0 as the maximum age instead of one day.
	 		if (pendingItem != null)
	 			wasShowingTrackInfo = true;
 			trackInfoTitle       = savedInstanceState.getString("TrackInfoTitle");
 			trackInfoAlbum       = savedInstanceState.getString("TrackInfoAlbum");
 			trackInfoArtist      = savedInstanceState.getString("TrackInfoArtist");
 			trackInfoYear        = savedInstanceState.getString("TrackInfoYear");
 			trackInfoShoutcast   = savedInstanceState.getString("TrackInfoShoutcast");
 			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

 			trackInfoScrollY     = savedInstanceState.getInt("TrackInfoScrollY", 0);
 			statusText           = savedInstanceState.getString("StatusText");
 			if (statusText != null)
 				setTrackTitle(statusText);
 			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
 			needRefreshAction      = savedInstanceState.getBoolean("NeedRefreshAction");
 			playlistExpandable     = savedInstanceState.getBoolean("PlaylistIsExpandable");
	    }

	    Intent intent = getIntent();
	    if (intent != null)
	    {
			// A row to play as soon as the list and the service are ready; -1 means none.
			autoPlayTrack  = intent.getIntExtra(PAYLOAD_AUTOPLAY_TRACK, -1);
	    }
	    autoPlayPending = false;
	    if (!Audio547958_PlaylistManager.isLoadingOrExpanding(this)) {
	    	boolean mayHaveExpandableAssets = Playlist.isExpandable(this, R.array.Audio547958_track_types, R.array.Audio547958_track_files);
	    	playlistExpandable = mayHaveExpandableAssets;
	    	if (mayHaveExpandableAssets) {
				needRefreshAction = true;
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
				long maxPlaylistAgeMillis = (!showingTrackInfo && !wasShowingTrackInfo) ? 24 * 60 * 60 * 1000 : 0;
	    		loadPlaylist(maxPlaylistAgeMillis);
			} else {
		    	// Non-expandable lists are built here at once, with the stored modes, and shown
		    	// without the manager.
		    	Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		    	builder.path = "Audio547958/playlist_6";
		    	Playlist.PlaylistExpander resourceBuilder = builder.addResources(this,
								R.array.Audio547958_track_files,
								R.array.Audio547958_track_titles,
								R.array.Audio547958_track_descriptions,
								R.array.Audio547958_track_types);
		    	resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		    	resourceBuilder.shuffleMode = getShuffleMode();
		    	resourceBuilder.repeatMode = getRepeatMode();
		    	resourceBuilder.ownerClassName = getClass().getName();
		    	playlist = resourceBuilder.build();
				refreshList();
			}
		} else {
			// Only a fresh start recomputes these flags; after recreation the saved values stand.
			if (savedInstanceState == null) {
		    	boolean mayHaveExpandableAssets = Playlist.isExpandable(this, R.array.Audio547958_track_types, R.array.Audio547958_track_files);
		    	playlistExpandable = mayHaveExpandableAssets;
		    	needRefreshAction = playlistExpandable;
			}
			// An expansion that is still running restarts the spinner.
			if (Audio547958_PlaylistManager.isExpanding(this))
				showRefreshAction();
	    }
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout, AdConfig.AdSize.DEFAULT);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// -1 takes the colors from the toolbar theme until onToolbarSwatchReady supplies a color.
		applyToolbarColors(-1);
	}

	private int displayRotation = -1;
	private int autoPlayTrack = -1;

	/**
	 * Reads the activity's own preferences, which hold the first fully visible row saved by
	 * saveScrollPosition; when the key is absent the list scrolls to row 0.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(position);
		}
	}

	private void saveScrollPosition() {
		if (layoutManager != null)
		{
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION means no row is fully visible, and it is stored as row 0.
			if (position == RecyclerView.NO_POSITION)
				position = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are stored before this method
					// returns.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Goes to the named file from getPrefs, separate from the activity's own preferences used for
	 * scroll position.
	 */
	private void saveShuffleModePref(Playlist.ShuffleMode shuffleMode) {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
	}

	private void saveRepeatModePref(Playlist.RepeatMode repeatMode) {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
	}

	private Playlist.ShuffleMode loadShuffleModePref() {
		Playlist.ShuffleMode shuffleMode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			// valueOf throws if the stored name is not a ShuffleMode.
			shuffleMode = Playlist.ShuffleMode.valueOf(mode);
		} else {
			shuffleMode = null;
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode loadRepeatModePref() {
		Playlist.RepeatMode repeatMode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// valueOf throws if the stored name is not a RepeatMode.
			repeatMode = Playlist.RepeatMode.valueOf(mode);
		} else {
			repeatMode = null;
		}
		return repeatMode;
	}

	private SharedPreferences getPrefs() {
		// A named file, so the modes are shared by every screen that opens it, unlike
		// getPreferences, which is tied to this activity.
		return getSharedPreferences("com.mivorio.dev614087.app989456.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * SEQUENTIAL sets the icon and the dimmer accent color; SHUFFLE only switches to the normal
	 * color and keeps the current icon.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * OFF shows the repeat icon dimmed; ONE_TRACK switches to the repeat-one icon; ALL_TRACKS
	 * shows the plain repeat icon at full color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView view = findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (repeatMode) {
			case OFF:
			default:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				view.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
				view.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Looks up the seek bar again. When the service is on this list it copies max, position, times
	 * and title from the service, installs the user-seek listener and restarts polling if playing;
	 * otherwise it resets everything to the no-track state and redraws the rows.
	 */
	private void refreshPlayerUi() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isServiceOnThisPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					// The service's now-playing text replaces the title only when there is no
					// title view yet, no title, or the no_track placeholder, so other text already
					// shown stays.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());

					String timeCurrentText;
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						timeCurrentText = TimeFormatter.format(currentPosition);
					} else {
						seekBar.setProgress(0);
						timeCurrentText = "0:00";
					}
					setCurrentTimeText(timeCurrentText);

					String timeTotalText;
					int duration = audioService.getDuration();
					if (duration != -1)
						timeTotalText = TimeFormatter.format(duration);
					else
						timeTotalText = "0:00";
					setTotalTimeText(timeTotalText);
	
					// Polling restarts here because progressUpdater stops rescheduling once
					// playback stops.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				} else
					seekBar.setProgress(0);
				
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Only drags by the user seek. The service seeks only while it is still on
						// this list, but the time label follows the drag either way.
						if (fromUser && audioService != null) {
							if (isServiceOnThisPlaylist())
								audioService.seekTo(progress);
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// do nothing
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// do nothing
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				resetTimeDisplays();
	    		setTrackTitle(getString(R.string.no_track));
				resetProgressBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Drops every broadcast while the service plays another list; otherwise it updates the
		 * controls by action.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isServiceOnThisPlaylist())
				return;
			
			if ("com.mivorio.dev614087.app989456.broadcast.STATE_CHANGED".equals(action)) {
				final String stateText = intent.getStringExtra("com.mivorio.dev614087.app989456.extra.STATE");
				// valueOf throws if the state extra is missing or names no AudioService.State.
				final AudioService.State state = AudioService.State.valueOf(stateText);
				switch (state) {
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					resetProgressBlink();
					
		    		// The title is blanked unless it is null or already shows the no_track
		    		// placeholder.
		    		if (statusText == null || statusText.equals(getString(R.string.no_track)))
						;
					else
						setTrackTitle("");
					break;
				case Preparing:
					// Preparing counts as playing for the buttons, so pause shows while the track
					// loads.
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					resetProgressBlink();
					
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;
				case Playing:
					refreshPlayerUi();
					updatePlayPauseButtons(true);
					resetProgressBlink();
					break;
				case Paused:
					// Paused shows the play button and starts the blinking time display.
					updatePlayPauseButtons(false);
					if (progressBlinker != null)
						progressBlinker.start();
					break;
				default:
					break;
				}
				// Rows are redrawn after any state change so their per-track display follows the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				return;
			}
			if ("com.mivorio.dev614087.app989456.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev614087.app989456.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				return;
			}
			if ("com.mivorio.dev614087.app989456.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev614087.app989456.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the placeholder; text that arrives while stopped, with a real
				// title showing, blanks the title instead.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.State.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track)))
					nowPlayingText = "";
				setTrackTitle(nowPlayingText);
				return;
			}
			if ("com.mivorio.dev614087.app989456.broadcast.TRACK_CHANGED".equals(action)) {
				return;
			}
			if ("com.mivorio.dev614087.app989456.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.mivorio.dev614087.app989456.extra.ERROR_MESSAGE");
				if (error != null)
					setTrackTitle(error);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == -1)
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();
		switch (groupId) {
		case TYPE_TRACK_INFO:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					// pendingItem must be set before showDialog, because onPrepareDialog reads it
					// to start the lookup.
					pendingItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;
		case TYPE_RINGTONE:
			if (ringtoneEnabled) {
				// Without write-settings permission the system screen is offered first; either way
				// the request code carries the sound type.
				if (canWriteSettings())
					requestSoundSetting(REQUEST_SET_RINGTONE_PERMISSION_RINGTONE, itemId);
				else
					requestWriteSettings(REQUEST_SET_RINGTONE_PERMISSION_RINGTONE, itemId);
			}
			break;
		case TYPE_NOTIFICATION_SOUND:
			if (notificationSoundEnabled) {
				if (canWriteSettings())
					requestSoundSetting(REQUEST_SET_RINGTONE_PERMISSION_NOTIFICATION, itemId);
				else
					requestWriteSettings(REQUEST_SET_RINGTONE_PERMISSION_NOTIFICATION, itemId);
			}
			break;
		case TYPE_ALARM_SOUND:
			if (alarmSoundEnabled) {
				if (canWriteSettings())
					requestSoundSetting(REQUEST_SET_RINGTONE_PERMISSION_ALARM, itemId);
				else
					requestWriteSettings(REQUEST_SET_RINGTONE_PERMISSION_ALARM, itemId);
			}
			break;
		case TYPE_SHARE:
			if (shareEnabled) {
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						String description = describeTrack(audioItem);
						// With no description, the share text names the app instead.
						if (description.length() == 0)
							description = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, description);
					} else
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				if (shareIntent != null)
					startActivity(shareIntent);
			}
			break;
		case TYPE_DOWNLOAD:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
					// Each PendingIntent gets its own request code from IdGenerator.next(). With
					// flags 0 and equal intents, a reused code would return the existing
					// PendingIntent instead of a new one.
					int playRequestCode = IdGenerator.next();

					String audioItemTitle = audioItem.title;
	                // The play intent carries the index, player type, playlist id, manager prefix,
	                // optional title and a reload PendingIntent for the saved list; it is wrapped
	                // as autoPlayIntent and handed to the download call with auto-play set.
	                Intent playIntent = new Intent("com.mivorio.dev614087.app989456.audio.action.PLAY", null, this, AudioService.class);
	                playIntent.putExtra("com.mivorio.dev614087.app989456.extra.TRACK_INDEX", itemId);
	                playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
	                if (playlist != null)
	                    playIntent.putExtra("com.mivorio.dev614087.app989456.extra.PLAYLIST_ID", playlist.id);
	                playIntent.putExtra("com.mivorio.dev614087.app989456.extra.PLAYLIST_MANAGER_PREFIX", Audio547958_PlaylistManager.getActionPrefix());
	                if (audioItemTitle != null && !audioItemTitle.isEmpty()) {
	                    playIntent.putExtra("com.mivorio.dev614087.app989456.extra.TITLE", audioItemTitle);
	                }
	                Intent loadIntent = Audio547958_PlaylistManager.createLoadIntent(this, "Audio547958_playlist.json");
	                playIntent.putExtra("com.mivorio.dev614087.app989456.extra.PLAYLIST_LOAD_INTENT",
	                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

	                PendingIntent autoPlayIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
					if (autoPlayIntent != null) {
						// With the cache service bound it is called directly; otherwise the same
						// request goes out as a DOWNLOAD intent with the auto-play extras.
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
						} else {
							Intent playItemIntent = new Intent("com.mivorio.dev614087.app989456.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							playItemIntent.putExtra("com.mivorio.dev614087.app989456.extra.FROM_URI", audioItem.uri);
							playItemIntent.putExtra("com.mivorio.dev614087.app989456.extra.AUTOPLAY", true);
							playItemIntent.putExtra("com.mivorio.dev614087.app989456.extra.AUTOPLAY_INTENT", autoPlayIntent);
							startService(playItemIntent);
						}
	                    getEventName();
	                    getActivityTitleForAnalytics();
					} else
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				}
			}
			break;
		case TYPE_QUEUE:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
					// Queueing asks for a download without auto-play, directly or through a
					// DOWNLOAD intent.
					if (audioCacheService != null) {
						audioCacheService.downloadItem(audioItem.uri);
					} else {
						Intent queueIntent = new Intent("com.mivorio.dev614087.app989456.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						queueIntent.putExtra("com.mivorio.dev614087.app989456.extra.FROM_URI", audioItem.uri);
						queueIntent.putExtra("com.mivorio.dev614087.app989456.extra.AUTOPLAY", false);
						startService(queueIntent);
					}
				}
			}
			break;
		case TYPE_REMOVE_URL:
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null)
					audioCacheService.cancelDownload(audioItem.uri);
			}
			break;
		case TYPE_PLAY:
		case TYPE_STREAM:
			playTrackAt(itemId);
            getEventName();
            getActivityTitleForAnalytics();
            break;
		case TYPE_PAUSE:
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.playMode = 0;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;
		case TYPE_STOP:
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.playMode = 0;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		case TYPE_FROM_BEGINNING:
			if (audioService != null && playlist != null) {
				boolean refresh = false;
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// On the row being played, the service seeks to 0 and the saved progress is reset.
				// On any other row only the cache's saved progress is reset, which needs the cache
				// service.
				if (samePlaylist && playlist.isCurrentIndex(itemId)) {
					audioService.playMode = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (audioCacheService != null)
						audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
					refresh = true;
				} else if (audioCacheService != null) {
					audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
					refresh = true;
				}
				if (refresh) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;
		case TYPE_DELETE:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					// Deletes the cached copy directly when bound, otherwise through a DELETE
					// intent.
					if (audioCacheService != null) {
						audioCacheService.deleteItem(audioItem.uri);
					} else {
						Intent deleteIntent = new Intent("com.mivorio.dev614087.app989456.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.mivorio.dev614087.app989456.extra.FROM_URI", audioItem.uri);
						startService(deleteIntent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Saved here so that refreshList restores the same row when the screen returns.
		saveScrollPosition();

		retainingInstance = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// For expandable lists, the manager's last status decides on return: an expanded list is
		// expanded again, and a saved one is reloaded if under a day old.
		if (playlistExpandable) {
			AdHelper.resumeAds();

			PlaylistStatus status = Audio547958_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(24 * 60 * 60 * 1000);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// A lookup in progress is saved, so onCreate can show the loading dialog state again.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
 		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the view only while the info dialog is open; otherwise no
		// offset is written and onCreate defaults to 0.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keeps the share item as an always-shown action when enabled. The refresh item is kept only
	 * when needRefreshAction is set, and its reference lets showRefreshAction and
	 * hideRefreshAction drive it; a spinner requested earlier starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
			menu.removeItem(R.id.share);

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				showRefreshAction();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					checkedId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					checkedId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		switch (item.getItemId()) {
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}	
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.goto_current_track:
			handled = true;
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent actionStop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(actionStop);
	        }
			handled = true;
			break;
		case R.id.refresh:
			handled = true;
			// The scroll row is saved before re-expanding, so the rebuilt list returns to it.
			saveScrollPosition();
			expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            break;
		case R.id.share: {
			// Uses the service's now-playing text plus any stream URI first, then the playlist's
			// current item, then a generic line naming the app.
			String description = "";
			if (audioService != null && audioService.isPrepared()) {
				String currentTitle = audioService.getNowPlayingText();
				if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track)))
					description = getString(R.string.listening_to, currentTitle);
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isStream()) {
					if (description.length() > 0)
						description += " ";
					description += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				description = describeTrack(playlist.getCurrentItem());
			}
			if (description.length() == 0)
				description = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
			handled = true;
			Intent intent = new Intent(Intent.ACTION_SEND);

			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, description);
			startActivity(intent);
			break;
		}
		default:
			break;
		}
		
		return handled || super.onOptionsItemSelected(item);
	}

	private static final String PAYLOAD_AUTOPLAY_TRACK   = "AutoPlayTrack";
	private static final String PAYLOAD_FROM_NOTIFICATION = "fromNotification";
	private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev614087.app989456.extra.PLAYER_TYPE";

	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * These three codes also select the sound type in requestSoundSetting and
	 * onRequestPermissionsResult.
	 */
	private static final int REQUEST_SET_RINGTONE_PERMISSION_RINGTONE = 1;
	private static final int REQUEST_SET_RINGTONE_PERMISSION_NOTIFICATION = 2;
	private static final int REQUEST_SET_RINGTONE_PERMISSION_ALARM = 3;

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onToolbarSwatchReady(int rgb, int titleRgb) {
		if (rgb != -1) {
			toolbarColor = rgb;
			LinearLayout playerControls = findViewById(R.id.music_controls);
			if (playerControls != null) {
				playerControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(titleRgb);
	}

	@Override
	protected void onUserLeaveHint() {}

	private LocalBroadcastManager localBroadcastManager;

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout, AdConfig.AdSize.DEFAULT);
	}
}
