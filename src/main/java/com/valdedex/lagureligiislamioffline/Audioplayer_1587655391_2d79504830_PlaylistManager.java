/*
 * Runs playlist loading, expanding and saving as queued background work, one intent at a time, and
 * reports each result through local broadcasts. A load reads a stored playlist through
 * Playlist.Store, keeps it only if it passes an age test, and puts it in the static
 * currentPlaylist. An expand takes that playlist, adds tracks from four string-array resources,
 * replaces it with the result, and can then save it. A save writes currentPlaylist to a named
 * file. Each status change goes both into a field and into private shared preferences, so other
 * components can check progress through readStatus and its helpers.
 */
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

public class Audioplayer_1587655391_2d79504830_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names share the prefix from getActionPrefix, a static method so these
     * static initializers can call it; the extra keys use their own fixed prefix.
     */
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    public static final String PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ERROR = getActionPrefix() + "broadcast.ERROR";
    public static final String EXTRA_FILENAME = "com.valdedex.lagureligiislamioffline.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.valdedex.lagureligiislamioffline.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.valdedex.lagureligiislamioffline.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.valdedex.lagureligiislamioffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valdedex.lagureligiislamioffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = "com.valdedex.lagureligiislamioffline.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.valdedex.lagureligiislamioffline.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valdedex.lagureligiislamioffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.valdedex.lagureligiislamioffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by ACTION_CANCEL and never reset, so once true, every later load or expand in this
     * service instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private volatile Playlist.Store loadTask;
    /**
     * Stays set after an expand finishes, so the cancel check after a later load also looks at it.
     */
    private volatile Playlist.Expander expandTask;
    /**
     * Static, so it outlives a single service instance; a successful load or expand writes it, and
     * expand and save read it.
     */
    private static Playlist currentPlaylist;
    private static final String PREFS_FILENAME = "com.valdedex.lagureligiislamioffline.Audioplayer_1587655391_2d79504830.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    public Audioplayer_1587655391_2d79504830_PlaylistManager() {
        super("Audioplayer_1587655391_2d79504830_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist currentPlaylist)
    {
        Audioplayer_1587655391_2d79504830_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast below goes through this instance, which is ready before any intent is
        // handled.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // savePlaylist also stores its Store in loadTask. While saving, that task is left alone
        // so the write is not marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loadTask != null && (loadTask.isLoading() || loadTask.isSaving()))
                loadTask.state = Playlist.Store.State.CANCELLED;
        }
        if (expandTask != null && (expandTask.isRunning() || expandTask.isPending()))
            expandTask.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // reaches a load or expand already running on the worker thread instead of waiting
            // behind it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loadTask != null)
                    loadTask.state = Playlist.Store.State.CANCELLED;
                if (expandTask != null)
                    expandTask.cancel();
                // stopSelf with no start id ends the service, which runs onDestroy.
                stopSelf();
            }
        }

        // The cancel intent is still queued here, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a one-day limit; createLoadIntent sends 0, which turns the
                // age test off in loadPlaylist.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                // A null or empty filename fails at once; with null, broadcastError adds no
                // filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    
                    // The cancel test comes before the playlist test, so a cancel wins even when
                    // loadPlaylist returned a playlist.
                    if (cancelled || loadTask != null && loadTask.isCancelled() ||  expandTask != null && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent load = new Intent();
                            load.setAction(PLAYLIST_LOADED);
                            load.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before the broadcast, so receivers
                                // can fetch it through getCurrentPlaylist.
                                currentPlaylist = playlist;
                            load.putExtra(EXTRA_FILENAME, filename);
                            load.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(load);
                        }
                    } else {
                        final Intent notloaded = new Intent();
                        notloaded.setAction(PLAYLIST_NOT_LOADED);
                        notloaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status is NOT_FOUND, STALE or ERROR_LOADING from loadPlaylist.
                        notloaded.putExtra(EXTRA_STATUS, status.name());
                        notloaded.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(notloaded);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a playlist from an earlier load or from setCurrentPlaylist; the
                // local copy keeps this run on one playlist.
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String id = playlist.id;
                Playlist expanded = null;

                // Each missing id defaults to 0, and all four are passed to getStringArray, so
                // callers must supply four string-array resource ids.
                final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test; savePlaylist then rejects it and reports
                // ERROR_SAVING.
                final boolean save_after_expanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    return;
                } else {
                    final Resources res = getResources();
                    if (res != null && (expandTask = new Playlist.Expander(playlist.id, playlist.name)) != null) {
                            // The expander starts from the current playlist's id, name and
                            // metadata, so the expanded playlist keeps them.
                            expandTask.description = playlist.description;
                            expandTask.category = playlist.category;
                            expandTask.artwork = playlist.artwork;
                            expandTask.type = playlist.type;
                            final String[] files = res.getStringArray(files_res_id);
                            final String[] titles = res.getStringArray(titles_res_id);
                            final String[] descriptions = res.getStringArray(descriptions_res_id);
                            final String[] track_types = res.getStringArray(track_types_res_id);
                            // The four arrays go to addTracks together, and build yields the
                            // expanded playlist.
                            expanded = expandTask.addTracks(
                                    files, titles, descriptions, track_types).build();
                    }
                }

                // A cancel during the build takes precedence over any result it produced.
                if (expandTask != null && expandTask.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                } else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before the broadcast, and currentPlaylist is then
                    // replaced by the expanded one.
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        final Intent expand = new Intent();
                        expand.setAction(PLAYLIST_EXPANDED);
                        expand.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded;
                        expand.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcaster.sendBroadcast(expand);
                    }
                    // Saving runs on the same worker thread, moving the status from EXPANDED to
                    // SAVING and then SAVED or ERROR_SAVING, with its own broadcast.
                    if (save_after_expanding) {
                        savePlaylist(expanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; a null playlist or filename ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the store neither fails nor is cancelled and its timestamp
     * passes the age test; otherwise it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(final String filename, final long max_age_millisecs) {
        Playlist playlist = null;
        if ((loadTask = new Playlist.Store()) != null) {
            try {
                // The time is taken before reading, so time spent loading does not count toward
                // the age.
                long now = System.currentTimeMillis();
                loadTask.load(this, filename);
                // A cancelled read leaves the status at LOADING, and the caller reports the cancel.
                if (loadTask.isCancelled())
                        ; // nothing to load
                else if (loadTask.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                else {
                    long age = now - loadTask.timestamp;
                    // With a limit of 86,400,000 and a timestamp 3,600,000 ms old, age is
                    // 3,600,000 and the playlist is FRESH; a timestamp 5,000 ms in the future
                    // gives age -5,000 and STALE, unless the limit is 0 or below.
                    if (max_age_millisecs <= 0 || (age >= 0 && age <= max_age_millisecs)) {
                        playlist = loadTask.buildPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent broadcasts
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    } else
                        setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // for a missing file to be reported as NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Every path that does not reach the return after a successful save falls through to
     * ERROR_SAVING: a null playlist, a null or empty filename, or an IOException.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The store goes into loadTask, so a cancel intent can mark the save cancelled through
            // that field.
            if ((loadTask = new Playlist.Store(playlist)) != null) {
                try {
                    loadTask.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change goes through here, so the field and the stored preference stay in step.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        putStatusPref(PREFS_STATUS, status);
    }

    private void putStatusPref(final String pref, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME,
                MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(pref, status.name());
                // commit writes synchronously, so the new status can be read from preferences as
                // soon as setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored; otherwise the stored string is always a name
     * written by putStatusPref, so valueOf maps it back to the same constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME,
                MODE_PRIVATE);
        if (prefs != null)
            if (prefs.contains(PREFS_STATUS))
                return PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
        return PlaylistStatus.UNKNOWN;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers read the stored status, not the field, so any component with a context can
     * call them without a reference to the service.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds an explicit intent for this service; the max age of 0 makes any stored playlist count
     * as fresh.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1587655391_2d79504830_PlaylistManager.class);
        intent.putExtra(Audioplayer_1587655391_2d79504830_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audioplayer_1587655391_2d79504830_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                0L);
        return intent;
    }

    private void broadcastSaved(final String filename) {
        final Intent saved = new Intent();
        saved.setAction(PLAYLIST_SAVED);
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(saved);
    }

    /**
     * Reports the current status field, so callers set the status first; a null filename or
     * playlist id is left out of the broadcast.
     */
    private void broadcastError(final String filename,
            final String playlist_id) {
        final Intent error = new Intent();
        error.setAction(ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            error.putExtra(EXTRA_FILENAME, filename);
        if (playlist_id != null)
            error.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        broadcaster.sendBroadcast(error);
    }

    public static String getActionPrefix() {
        return "com.valdedex.lagureligiislamioffline.Audioplayer_1587655391_2d79504830.PlaylistManager.";
    }
}
