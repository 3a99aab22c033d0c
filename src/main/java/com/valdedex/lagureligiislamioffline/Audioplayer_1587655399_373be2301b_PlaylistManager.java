/*
 * Runs playlist jobs on a background worker thread: loading a stored playlist, expanding the
 * current one with tracks from resource arrays, and saving it. Each job reports its outcome by
 * local broadcast. Each status change is also written to shared preferences, so the static readers
 * can query progress without binding to the service. The static current playlist is the hand-off
 * between jobs: LOAD and EXPAND replace it, and EXPAND and SAVE read it. CANCEL arrives on the
 * main thread while a job may be running on the worker, which is why the shared fields are
 * volatile.
 */
package com.valdedex.lagureligiislamioffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1587655399_373be2301b_PlaylistManager extends IntentService {
	public static String getActionPrefix() { return ACTION_PREFIX; }
	/**
	 * The trailing dot is stripped to form the shared-preferences file name used by saveStatus and
	 * readStatus.
	 */
	private static final String ACTION_PREFIX = "com.valdedex.lagureligiislamioffline.Audioplayer_1587655399_373be2301b.PlaylistManager.";
	// Intent extras use a shorter prefix than the actions and broadcasts.
	private static final String EXTRA_PREFIX = "com.valdedex.lagureligiislamioffline.PlaylistManager.";

	/** The broadcastManager. */
	private LocalBroadcastManager broadcastManager;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.Store playlistFile;
	private volatile Playlist.Expander expander;
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives any one service instance and is visible to other classes through the
	 * accessors.
	 */
	private static Playlist currentPlaylist;
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }


	public Audioplayer_1587655399_373be2301b_PlaylistManager() {
		super(Audioplayer_1587655399_373be2301b_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Obtain a reference to the BroadcastManager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// signal any loading or expanding to cancel:
		if (status != PlaylistStatus.SAVING && playlistFile != null
			&& (playlistFile.isLoading() || playlistFile.isSaving())) {
			// While a save is under way (status SAVING), the store is not marked cancelled, so
			// teardown does not interrupt the write.
			playlistFile.state = Playlist.Store.State.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// CANCEL is handled here, on the main thread, because onHandleIntent processes intents
			// one at a time and would only reach it after the running job finished.
			if ((ACTION_PREFIX + "action.CANCEL").equals(intent.getAction())) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.Store.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		// The super call still queues the intent, so onHandleIntent also receives CANCEL and does
		// nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String fileName = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
			// Defaults to one day (24*60*60*1000 = 86,400,000 ms) when the extra is absent. A
			// value of 0 disables the age check in loadPlaylist.
			long maxAgeMillis = intent.getLongExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
			// The load may have been cancelled from the main thread while it ran, so the cancel
			// flags are checked before any result is reported.
			if (cancelled
				|| (playlistFile != null && playlistFile.isCancelled())
				|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}
			// The status extra gives the reason: NOT_FOUND, STALE or ERROR_LOADING.
			if (playlist == null) {
				// By this point loadPlaylist has already left the reason in status.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
				broadcastIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", fileName);
				broadcastManager.sendBroadcast(broadcastIntent);
			} else {
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", fileName);
					broadcastIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}

		} else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist existingPlaylist = currentPlaylist;
			Playlist expandedPlaylist = null;
			String lastPlaylistId = null;
			if (existingPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			} else {
				lastPlaylistId = existingPlaylist.id;
			}
			// The four resource ids default to 0. getStringArray throws
			// Resources.NotFoundException for an id that does not exist, so callers must supply
			// every id.
			int filesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
			int typesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
			String fileName = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
			// A null file name passes this check. savePlaylist then rejects it and reports
			// ERROR_SAVING after the EXPANDED broadcast.
			boolean saveAfterExpansion = !"".equals(fileName)
				&& intent.getBooleanExtra(EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false);

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, existingPlaylist.id);
				return;
			} else if (existingPlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					// The expander is kept in a field so that onStartCommand and onDestroy can
					// cancel it from the main thread.
					expander = new Playlist.Expander(existingPlaylist.id, existingPlaylist.name);
					if (expander != null) {
						// Read the items to add from the given resource arrays:
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] types = resources.getStringArray(typesResId);
						// Start from the existing playlist's lists:
						expander.tracks.addAll(existingPlaylist.tracks);
						// Integrate the provided items with the existing ones and build the expanded playlist:
						expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
					}
				}
			}
			// The expander may have been cancelled from the main thread during addTracks.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, lastPlaylistId);
				return;
			}
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				if (expandedPlaylist != null) {
					// The old playlist is released before currentPlaylist is replaced.
					AudioService.releasePlaylist(existingPlaylist);
					// broadcast the availability of the new expanded playlist:
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					broadcastIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}

				// Saving runs after the EXPANDED broadcast. Status therefore moves on to SAVING
				// and then to SAVED or ERROR_SAVING.
				if (saveAfterExpansion) {
					savePlaylist(expandedPlaylist, fileName);
				}
			}  else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, lastPlaylistId);
			}

		} else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			Playlist existingPlaylist = currentPlaylist;
			String fileName = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
			// If no playlist is current, savePlaylist reports ERROR_SAVING.
			savePlaylist(existingPlaylist, fileName);
			return;

		} else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
			// handled by onStartCommand()
		}
	}

	/**
	 * The return value is non-null only for a fresh, successfully loaded file; otherwise status
	 * records why. The current time is taken before loading, so time spent reading does not count
	 * toward the file's age. A timestamp in the future (negative age) also counts as stale. For
	 * example, with maxAgeMillis 86,400,000 and a file written 90,000,000 ms ago, status becomes
	 * STALE and null is returned. If the store was cancelled without failing, status stays
	 * LOADING; onHandleIntent then reports CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		playlistFile = new Playlist.Store();
		Playlist retval = null;
		if (playlistFile != null) {
			try {
				long now = System.currentTimeMillis();
				playlistFile.load(this, fileName);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					long ageMillis = now - playlistFile.timestamp;
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						retval = playlistFile.buildPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(retval);
					}
				} else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return retval;
	}

	/**
	 * Success returns early after broadcasting. A null playlist, a null or empty name, or an
	 * IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.Store(playlist);
			if (playlistFile == null) {
				return;
			}

			try {
				playlistFile.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(fileName);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);

	}

	/**
	 * The in-memory field serves this instance's broadcasts and onDestroy, while the preference
	 * serves the static readers.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void saveStatus(String nameOfSetting, PlaylistStatus value)  {
		SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1), MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(nameOfSetting, value.name());
				// commit writes synchronously, so a reader in another component sees the new
				// status as soon as this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN until a status has ever been stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper app) {
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = app.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1), MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))  {
			retval = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return retval;
	}

	static boolean isExpanding(ContextWrapper app) {
		PlaylistStatus status = readStatus(app);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper app) {
		PlaylistStatus status = readStatus(app);
		// Also reports true while expanding.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper app) {
		PlaylistStatus status = readStatus(app);
		// Also reports true while expanding.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static Intent createLoadIntent(Context context, String fileName)  {
		// A max age of 0 means a file loaded through this intent is never rejected as stale.
		Intent loadIntent = new Intent(ACTION_PREFIX + "action.LOAD", null, context, Audioplayer_1587655399_373be2301b_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", fileName);
		loadIntent.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}

	private void broadcastSaved(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The status extra carries the current status, so receivers can tell which step failed or was
	 * cancelled. File name and playlist id are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

}
