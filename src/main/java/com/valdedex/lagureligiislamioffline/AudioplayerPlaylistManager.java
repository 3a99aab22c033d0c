/*
 * An IntentService that loads, expands and saves playlists one request at a time on its worker
 * thread, while CANCEL is acted on at once on the main thread. The result of a load or expand is
 * kept in a static playlist shared across the process, and each outcome is announced by a local
 * broadcast that carries the status and, where known, the filename or playlist id. Every status
 * change is also written to shared preferences, so the static getStatus, isLoading, isExpanding
 * and isBusy helpers can read it without a running instance. Expanding builds a new playlist from
 * the current one and four string-array resources, tells AudioService, and can save the result
 * straight after.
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

public class AudioplayerPlaylistManager extends IntentService {
    /**
     * Shared by every instance and by static callers; this class replaces it only after a
     * successful load or expand, so a failed request leaves the previous playlist in place.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Store for the running load or save; volatile because onStartCommand and onDestroy on the
     * main thread mark it cancelled while onHandleIntent uses it on the worker thread.
     */
    private volatile Playlist.Store loader = null;
    private volatile Playlist.Expander expander = null;
    /**
     * Set by a CANCEL action and never cleared in this class, so any LOAD or EXPAND this instance
     * handles afterwards ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Last status set by updateStatus; mirrored in preferences and copied into the STATUS extra of
     * broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager = null;

    public AudioplayerPlaylistManager() {
        super("Audioplayer_1587655397_7e7865e397_PlaylistManager");
    }

    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the store is left alone, so destroying the service does not mark
        // a save in progress cancelled; loads and other states are cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isLoading() || loader.isSaving()))
            loader.state = Playlist.Store.State.CANCELLED;
        if ((expander != null) && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is handled here on the main thread because onHandleIntent would only reach it
            // after the queued work ahead of it had finished.
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.Store.State.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }

        // The CANCEL intent is still queued by the superclass; onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                updateStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.valdedex.lagureligiislamioffline.PlaylistManager.extra.FILENAME");
                // Defaults to one day (1000 x 60 x 60 x 24 = 86,400,000 ms) when the extra is
                // absent; createLoadIntent sends 0, which turns the age check off.
                final long maxAge = intent.getLongExtra("com.valdedex.lagureligiislamioffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60 * 60 * 24);
                Playlist playlist = null;

                if ((filename == null) || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }

                playlist = loadPlaylist(filename, maxAge);
                // Checked after loading because a cancel may arrive while loadPlaylist runs; a
                // cancel from any of the three sources ends the load as CANCELLED_LOADING.
                if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }

                // The playlist becomes the shared current one before PLAYLIST_LOADED is sent, so
                // receivers can fetch it with getPlaylist.
                if (playlist != null) {
                    final Intent nintent = new Intent();
                    nintent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    nintent.addCategory(Intent.CATEGORY_DEFAULT);
                    setPlaylist(playlist);
                    nintent.putExtra("com.valdedex.lagureligiislamioffline.PlaylistManager.extra.FILENAME", filename);
                    nintent.putExtra("com.valdedex.lagureligiislamioffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(nintent);
                }
                else {
                    // Null here means stale, missing or failed; the STATUS extra set by
                    // loadPlaylist tells receivers which.
                    final Intent nintent = new Intent();
                    nintent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    nintent.addCategory(Intent.CATEGORY_DEFAULT);
                    nintent.putExtra("com.valdedex.lagureligiislamioffline.PlaylistManager.extra.STATUS", status.name());
                    nintent.putExtra("com.valdedex.lagureligiislamioffline.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(nintent);
                }
            }
            else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);

                // Works from a snapshot, so a setPlaylist from another thread during expansion
                // does not change the source.
                final Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }
                // Each id extra must be given; the default 0 is no resource, and getStringArray
                // then throws Resources.NotFoundException.
                final int filesResId = intent.getIntExtra("com.valdedex.lagureligiislamioffline.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.valdedex.lagureligiislamioffline.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.valdedex.lagureligiislamioffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.valdedex.lagureligiislamioffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.valdedex.lagureligiislamioffline.PlaylistManager.extra.FILENAME");
                // Saving needs the SAVE_AFTER_EXPANDING flag and a filename other than the empty
                // string; a null filename still passes here, and savePlaylist then reports
                // ERROR_SAVING.
                final boolean shouldSave = ("".equals(filename) ? false : intent.getBooleanExtra("com.valdedex.lagureligiislamioffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                String playlistId = originalPlaylist.id;
                Playlist playlist = null;

                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, originalPlaylist.id);
                    return;
                }
                else if (originalPlaylist != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.Expander(originalPlaylist.id, originalPlaylist.name);
                        if (expander != null) {
                            // The arrays go to the expander as files, titles, descriptions, track
                            // types, and the new playlist keeps the original's id, name, type,
                            // category, description and artwork.
                            String[] filenameValues = res.getStringArray(filesResId);
                            String[] titleValues = res.getStringArray(titlesResId);
                            String[] descriptionValues = res.getStringArray(descriptionsResId);
                            String[] trackTypeValues = res.getStringArray(trackTypesResId);
                            expander.type = originalPlaylist.type;
                            expander.category = originalPlaylist.category;
                            expander.description = originalPlaylist.description;
                            expander.artwork = originalPlaylist.artwork;

                            playlist = expander.addTracks(filenameValues, titleValues, descriptionValues, trackTypeValues).build();
                        }
                    }
                }

                // A cancel during expansion shows up only in the expander's own flag; a cancel
                // seen earlier was handled above.
                if ((expander != null) && expander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    updateStatus(PlaylistStatus.EXPANDED);

                    // Receives the expanded playlist, not the one it was built from.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        final Intent nintent = new Intent();
                        nintent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        nintent.addCategory(Intent.CATEGORY_DEFAULT);
                        setPlaylist(playlist);
                        nintent.putExtra("com.valdedex.lagureligiislamioffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(nintent);
                    }

                    // Runs on the same worker thread after the broadcast, so the stored status
                    // moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (shouldSave)
                        savePlaylist(playlist, filename);
                }
                else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                }
            }
            else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                updateStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is current; with none, savePlaylist reports
                // ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra("com.valdedex.lagureligiislamioffline.PlaylistManager.extra.FILENAME");

                savePlaylist(playlist, filename);
            }
            else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            }
        }
    }

    /**
     * Returns null on cancel, failure, stale data, a missing file or an I/O error. All but a cancel
     * set a status here.
     */
    private Playlist loadPlaylist(final String filename, long maxAge) {
        Playlist playlist = null;
        // Replaces the shared loader field so CANCEL and onDestroy can reach this load.
        loader = new Playlist.Store();
        if (loader != null)
            try {
                // Taken before reading, so the time spent reading does not add to the measured
                // age.
                final long now = System.currentTimeMillis();

                loader.load(this, filename);
                if (loader.isCancelled())
                    ;
                else if (loader.hasFailed())
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                else {
                    final long age = now - loader.timestamp;
                    // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms old the age is
                    // too great and the result is STALE; a timestamp in the future gives a
                    // negative age and is stale too, and a maxAge of 0 or less accepts any age.
                    if ((maxAge > 0) && ((age < 0) || (age > maxAge)))
                        updateStatus(PlaylistStatus.STALE);
                    else {
                        playlist = loader.buildPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);

                        // AudioService is told as soon as a fresh playlist is built.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // This catch must stay ahead of the IOException one, since FileNotFoundException
                // is a subclass of it and would otherwise be reported as ERROR_LOADING.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }

        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
        // broadcast.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);

            // Replaces the shared loader field, so a CANCEL during the save can mark this store
            // cancelled.
            loader = new Playlist.Store(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
                // Returning here keeps a successful save from falling through to the error path
                // below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        updateStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    private void updateStatus(final PlaylistStatus newStatus) {
        // Field and preference are written on every change, so other components see the status
        // through getStatus without binding to the service.
        status = newStatus;
        storeStatus("STATUS", newStatus);
    }

    private void storeStatus(final String key, final PlaylistStatus newStatus) {
        final SharedPreferences prefs = getSharedPreferences("com.valdedex.lagureligiislamioffline.Audioplayer_1587655397_7e7865e397.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(key, newStatus.name());
                // commit writes synchronously, so the stored status is up to date before the next
                // step on this worker thread.
                ed.commit();
            }
        }
    }

    static PlaylistStatus getStatus(final ContextWrapper context) {
        SharedPreferences prefs = context.getSharedPreferences("com.valdedex.lagureligiislamioffline.Audioplayer_1587655397_7e7865e397.PlaylistManager", MODE_PRIVATE);
        // With no stored STATUS the result is UNKNOWN; a stored name that is not a PlaylistStatus
        // constant makes valueOf throw IllegalArgumentException.
        if ((prefs != null) && prefs.contains("STATUS"))
            return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return PlaylistStatus.UNKNOWN;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading here and as busy in isBusy, while plain LOADING does not
        // count as busy.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isBusy(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Every action and broadcast name starts with this prefix; the extras use a different, shorter
     * one.
     */
    public static String getActionPrefix() {
        return "com.valdedex.lagureligiislamioffline.Audioplayer_1587655397_7e7865e397.PlaylistManager.";
    }

    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, AudioplayerPlaylistManager.class);
        intent.putExtra("com.valdedex.lagureligiislamioffline.PlaylistManager.extra.FILENAME", filename);
        // 0 turns the staleness check in loadPlaylist off, so a file of any age is loaded.
        intent.putExtra("com.valdedex.lagureligiislamioffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // 0 days in milliseconds
        return intent;
    }

    private void sendSavedBroadcast(String filename) {
        final Intent nintent = new Intent();
        nintent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        nintent.addCategory(Intent.CATEGORY_DEFAULT);
        nintent.putExtra("com.valdedex.lagureligiislamioffline.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(nintent);
    }

    private void sendErrorBroadcast(String filename, String playlistId) {
        final Intent nintent = new Intent();
        nintent.setAction(getActionPrefix() + "broadcast.ERROR");
        nintent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status at send time so receivers can tell which step failed; filename and
        // playlist id are added only when non-null.
        nintent.putExtra("com.valdedex.lagureligiislamioffline.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            nintent.putExtra("com.valdedex.lagureligiislamioffline.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            nintent.putExtra("com.valdedex.lagureligiislamioffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        // Sent through LocalBroadcastManager, so only receivers registered in this app's process
        // get it.
        broadcastManager.sendBroadcast(nintent);
    }
}
