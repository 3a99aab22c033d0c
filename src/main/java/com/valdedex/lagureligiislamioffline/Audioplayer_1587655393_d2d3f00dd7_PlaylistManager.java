package com.valdedex.lagureligiislamioffline;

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
 * IntentService that runs LOAD, EXPAND and SAVE one intent at a time on its worker thread. Results
 * go out as local broadcasts, and each status change is also stored in shared preferences so
 * getStatus can read it from other components.
 */
public class Audioplayer_1587655393_d2d3f00dd7_PlaylistManager extends IntentService {

    /** Action to load a persisted playlist from the file named by EXTRA_FILENAME. */
    public static final String ACTION_LOAD =
            "com.valdedex.lagureligiislamioffline.Audioplayer_1587655393_d2d3f00dd7.PlaylistManager.action.LOAD";

    /** Action to expand the currently loaded playlist with track data from string array resources. */
    public static final String ACTION_EXPAND =
            "com.valdedex.lagureligiislamioffline.Audioplayer_1587655393_d2d3f00dd7.PlaylistManager.action.EXPAND";

    /** Action to cancel the current expanding or loading action. */
    public static final String ACTION_CANCEL =
            "com.valdedex.lagureligiislamioffline.Audioplayer_1587655393_d2d3f00dd7.PlaylistManager.action.CANCEL";

    /** Action to save the currently loaded playlist to the file named by EXTRA_FILENAME. */
    public static final String ACTION_SAVE =
            "com.valdedex.lagureligiislamioffline.Audioplayer_1587655393_d2d3f00dd7.PlaylistManager.action.SAVE";

    /** Extra map key for the LOAD, EXPAND and SAVE actions -- the name of the file
     * for the persisted playlist, either read from or written into, depending on
     * the action taken. */
    public static final String EXTRA_FILENAME =
            "com.valdedex.lagureligiislamioffline.PlaylistManager.extra.FILENAME";

    /** Extra map key for the LOAD action -- the maximum age in milliseconds for
     * the playlist on local storage.  An older playlist is reported as stale. */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.valdedex.lagureligiislamioffline.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** Extra map key for the EXPAND action -- whether to automatically save the
     * playlist immediately after expanding it. */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.valdedex.lagureligiislamioffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Extra map key for the EXPAND action -- the id of the string array of track file
     * resources in the current locale Resources. */
    public static final String EXTRA_FILES_RES_ID =
            "com.valdedex.lagureligiislamioffline.PlaylistManager.extra.FILES_RES_ID";

    /** Extra map key for the EXPAND action -- the id of the string array of track title
     * resources in the current locale Resources. */
    public static final String EXTRA_TITLES_RES_ID =
            "com.valdedex.lagureligiislamioffline.PlaylistManager.extra.TITLES_RES_ID";

    /** Extra map key for the EXPAND action -- the id of the string array of track description
     * resources in the current locale Resources. */
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.valdedex.lagureligiislamioffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /** Extra map key for the EXPAND action -- the id of the string array of track type
     * resources in the current locale Resources. */
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.valdedex.lagureligiislamioffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** Extra map key for the error and not-loaded broadcasts - the status of the
     * the action. */
    public static final String EXTRA_STATUS =
            "com.valdedex.lagureligiislamioffline.PlaylistManager.extra.STATUS";

    /** Extra map key - the id of the loaded or expanded playlist. */
    public static final String EXTRA_PLAYLIST_ID =
            "com.valdedex.lagureligiislamioffline.PlaylistManager.extra.PLAYLIST_ID";

    // local broadcasts
    /** Broadcasted from any of the LOAD, EXPAND or SAVE actions signalling failure. */
    public static final String BROADCAST_ERROR =
            "com.valdedex.lagureligiislamioffline.Audioplayer_1587655393_d2d3f00dd7.PlaylistManager.broadcast.ERROR";
    /** Broadcasted from the LOAD action signalling success. */
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.valdedex.lagureligiislamioffline.Audioplayer_1587655393_d2d3f00dd7.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /** Broadcasted from the EXPAND action signalling success.*/
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.valdedex.lagureligiislamioffline.Audioplayer_1587655393_d2d3f00dd7.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /** Broadcasted from the LOAD action when no playlist could be loaded.*/
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.valdedex.lagureligiislamioffline.Audioplayer_1587655393_d2d3f00dd7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /** Broadcasted from the SAVE action upon success. */
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.valdedex.lagureligiislamioffline.Audioplayer_1587655393_d2d3f00dd7.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Volatile because the worker thread writes these fields and the main thread reads them in
     * onStartCommand and onDestroy.
     */
    private volatile Playlist.Store playlistFile;
    private volatile Playlist.Expander expander;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile boolean cancelled;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audioplayer_1587655393_d2d3f00dd7_PlaylistManager() { super(Audioplayer_1587655393_d2d3f00dd7_PlaylistManager.class.getSimpleName()); }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left alone; only a load still reading is marked cancelled.
        if (status != PlaylistStatus.SAVING && playlistFile != null) {
            if (playlistFile.isLoading() || playlistFile.isSaving()) {
                playlistFile.state = Playlist.Store.State.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL reaches
        // work already running on the worker thread. Queued in order, it would arrive only after
        // that work finished.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.Store.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued here, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String action = (intent != null) ? intent.getAction() : null;
        if (intent != null) {
            if (ACTION_LOAD.equals(action)) {    // load the playlist

                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 24 × 60 × 60 × 1000 = 86400000 ms.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                // A null filename gives an error broadcast with no EXTRA_FILENAME.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A stale, missing or unreadable file returns null, and the status set inside
                // loadPlaylist explains why.
                final Playlist playlist = loadPlaylist(filename, maxAge);


                // cancelled while loading?
                if (cancelled
                        || (playlistFile != null && playlistFile.isCancelled())
                        || (expander != null && expander.isCancelled())) {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // publish the playlist loaded from local storage, if there is one
                if (playlist != null) {
                    // This also makes the loaded playlist the current one before receivers are
                    // told.
                    broadcastPlaylist(playlist, filename);
                } else {
                    final Intent broadcast = new Intent();
                    broadcast.setAction(Audioplayer_1587655393_d2d3f00dd7_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // One of NOT_FOUND, STALE or ERROR_LOADING.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(broadcast);
                }
            /* EXPAND */
            } else if (ACTION_EXPAND.equals(action)) {

                // parse parameters used to expand the loaded playlist
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // EXPAND works on the static current playlist left by an earlier LOAD or EXPAND.
                // Without one it fails with neither filename nor id.
                final Playlist currentPlaylistToBeExpanded = getCurrentPlaylist();
                if (currentPlaylistToBeExpanded == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Captured before expanding so error broadcasts can name the playlist.
                final String currentPlaylistToBeExpandedId = currentPlaylistToBeExpanded.id;

                // Each id defaults to 0, which is not a valid resource; getStringArray then throws
                // Resources.NotFoundException, so all four ids are required.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a non-empty filename. A null filename passes this
                // check, and savePlaylist then reports ERROR_SAVING.
                final boolean isSavePlaylistAfterExpanding =
                        (!"".equals(filename)
                                && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistToBeExpanded.id);
                    return;
                } else {

                    final Resources res = getResources();
                    if (res != null) {
                        // expand meta-data for playlist tracks
                        expander = new Playlist.Expander(currentPlaylistToBeExpanded.id,
                                currentPlaylistToBeExpanded.name);
                        expander.description = currentPlaylistToBeExpanded.description;
                        expander.artwork = currentPlaylistToBeExpanded.artwork;
                        expander.category = currentPlaylistToBeExpanded.category;
                        expander.type = currentPlaylistToBeExpanded.type;

                        // addTracks takes the arrays in this order: files, titles, descriptions,
                        // track types.
                        playlist = expander
                                .addTracks(res.getStringArray(filesResId),
                                        res.getStringArray(titlesResId),
                                        res.getStringArray(descriptionsResId),
                                        res.getStringArray(trackTypesResId))
                                .build();
                    }
                }

                // cancelled?
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistToBeExpandedId);
                    return;
                }

                // finally, broadcast results of expanding
                if (playlist != null) { // successfully expanded
                    // The order is status, AudioService, broadcast (which replaces the current
                    // playlist), then the optional save. A save sets its own status, so the final
                    // status can be SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        broadcastExpandedPlaylist(playlist);
                    }
                    if (isSavePlaylistAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistToBeExpandedId);
                }
            /* SAVE */
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Writes whatever playlist is current; null is reported as ERROR_SAVING.
                final Playlist currentPlaylist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            /* CANCEL */
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * A new Store is stored in the field first so onStartCommand and onDestroy can cancel
     * this read.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        playlistFile = new Playlist.Store();
        Playlist playlist = null;
        if (playlistFile != null) {
            try {
                // Taken before the read so the time spent reading does not add to the age.
                final long now = System.currentTimeMillis();

                playlistFile.load(this, filename);
                // Returns null; a failed read sets ERROR_LOADING, a cancelled one leaves LOADING.
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    if (playlistFile.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }

                final long lastSaveTime = playlistFile.timestamp;
                // Example: saved two hours ago with the default max age gives 7200000 ≤ 86400000,
                // so FRESH. A save time in the future gives a negative age, so STALE.
                final long age = now - lastSaveTime;

                // a non-positive maximum age accepts a playlist of any age
                if (maxAge <= 0
                    || (
                                age <= maxAge
                                && age >= 0)
                ) {
                        // Only a fresh playlist is built and passed to AudioService; the broadcast
                        // happens later, after the cancel check.
                        playlist = playlistFile.buildPlaylist(this);

                            setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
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

    private void savePlaylist(final Playlist playlist, final String filename) {
        // Every rejected save broadcasts an error, including one requested after a successful
        // expand.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing the field lets onDestroy see this file while status is SAVING and leave it
        // alone.
        playlistFile = new Playlist.Store(playlist);
        if (playlistFile != null) {
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }

    }

    /**
     * The field feeds the broadcasts; the preference serves getStatus. commit() writes
     * synchronously on the calling thread.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        // save the status permanently for activities to access
        saveStatusPref("STATUS", status);
    }

    /**
     * Static and shared by all instances, so it outlives each service instance for as long as the
     * process lives.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Saves the specified status preference.
     *
     * @param extraName  the key under which to store the status.
     */
    private void saveStatusPref(final String extraName, final PlaylistStatus status) {
        // This preferences name must match the one read in getStatus.
        final SharedPreferences prefs = getSharedPreferences(
                "com.valdedex.lagureligiislamioffline.Audioplayer_1587655393_d2d3f00dd7.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(extraName, status.name());
                editor.commit();
            }
        }
    }

    static PlaylistStatus getStatus(final ContextWrapper context) {
        final SharedPreferences prefs = context.getSharedPreferences(
                "com.valdedex.lagureligiislamioffline.Audioplayer_1587655393_d2d3f00dd7.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored name is no longer a
            // PlaylistStatus constant.
            return PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        } else {
            return PlaylistStatus.UNKNOWN;
        }
    }

    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(final ContextWrapper context) {
        // expanding is loading: a superset of playlist loading
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        // Also true while EXPANDING, since an expand may be followed by a save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1587655393_d2d3f00dd7_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 accepts a playlist of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastExpandedPlaylist(final Playlist expanded) {
        final Intent broadcast = new Intent();
        broadcast.setAction(Audioplayer_1587655393_d2d3f00dd7_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // Set before sending so receivers calling getCurrentPlaylist see the expanded playlist.
        setCurrentPlaylist(expanded);

        broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(Audioplayer_1587655393_d2d3f00dd7_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylist(final Playlist playlist, final String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(Audioplayer_1587655393_d2d3f00dd7_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        setCurrentPlaylist(playlist);

        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Reads the status field, so callers set the status first.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(Audioplayer_1587655393_d2d3f00dd7_PlaylistManager.BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Matches the ACTION_ and BROADCAST_ names only; the EXTRA_ keys use a shorter prefix.
     */
    public static String getActionPrefix() {
        return "com.valdedex.lagureligiislamioffline.Audioplayer_1587655393_d2d3f00dd7.PlaylistManager.";
    }
}
