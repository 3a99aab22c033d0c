/*
 * Tests the playlist manager IntentServices: LOAD, EXPAND, SAVE and CANCEL on
 * AudioplayerPlaylistManager, and the same round trip through four other managers reached by
 * reflection. run registers a receiver for the five broadcast actions, creates the service with
 * its intent, feeds any earlier intents straight to onStartCommand so a CANCEL can arrive before
 * the work runs, handles the intent, idles the main looper to deliver the broadcasts, and
 * unregisters. setUp clears the static playlist, which would otherwise carry over from one test to
 * the next.
 */
package com.valdedex.lagureligiislamioffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra names use this one prefix for every manager; only the action prefixes differ from
     * manager to manager.
     */
    static final String EXTRA = "com.valdedex.lagureligiislamioffline.PlaylistManager.extra.";
    final String prefix = AudioplayerPlaylistManager.getActionPrefix();
    /**
     * Shared by every run call and cleared at its start, so a list that run returned changes on
     * the next call.
     */
    final List<Intent> received = new ArrayList<>();
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AudioplayerPlaylistManager.setPlaylist(null);
    }

    /**
     * Hands the intent to a new manager as Android would, after the first intents reach its
     * onStartCommand, and returns the broadcasts it sent.
     */
    List<Intent> run(Class<? extends IntentService> manager, String actionPrefix, Intent intent, Intent... first) {
        received.clear();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(actionPrefix + "broadcast." + b);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                received.add(i);
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // create() only queues the intent; it is handled later by handleIntent, after the first
        // intents.
        IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(manager, intent).create();
        for (Intent i : first)
            controller.get().onStartCommand(i, 0, 1);
        controller.handleIntent();
        // Local broadcasts are delivered on the main looper, so they reach received only after
        // this idle.
        shadowOf(Looper.getMainLooper()).idle();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        return received;
    }

    List<Intent> run(Intent intent) {
        return run(AudioplayerPlaylistManager.class, prefix, intent);
    }

    Intent expandIntent(String actionPrefix, String filename) {
        return new Intent(actionPrefix + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    static String action(Intent i) {
        // Keeps the last dotted part, so "….broadcast.PLAYLIST_SAVED" becomes "PLAYLIST_SAVED".
        return i.getAction().substring(i.getAction().lastIndexOf('.') + 1);
    }

    /** The playlist that AudioService keeps for playback. */
    static Object playback() throws Exception {
        Field field = AudioService.class.getDeclaredField("playbackPlaylist");
        field.setAccessible(true);
        // get(null) works only because the field is static; the playlist object itself is returned
        // for assertSame checks.
        return field.get(null);
    }

    void writeOtherFormat() throws Exception {
        try (FileOutputStream f = app.openFileOutput("other", Context.MODE_PRIVATE)) {
            // Five bytes that are not a saved playlist, written under the private name "other".
            f.write(new byte[] {0, 3, 'x', 'y', 'z'});
        }
    }

    @Test
    public void expandSavesAndLoadReadsItBack() throws Exception {
        AudioplayerPlaylistManager.setPlaylist(new Playlist("p1", "Mine"));
        // With SAVE_AFTER_EXPANDING set, an EXPAND is expected to broadcast PLAYLIST_EXPANDED
        // first and then PLAYLIST_SAVED.
        List<Intent> out = run(expandIntent(prefix, "list"));
        assertEquals("PLAYLIST_EXPANDED", action(out.get(0)));
        // After expanding, the manager's playlist is expected to be the very object AudioService
        // plays from.
        assertSame(AudioplayerPlaylistManager.getPlaylist(), playback());
        assertEquals("PLAYLIST_SAVED", action(out.get(1)));
        assertTrue(app.getFileStreamPath("list").exists());
        assertEquals(PlaylistStatus.SAVED, AudioplayerPlaylistManager.getStatus(app));

        // The playlist is cleared so that what is read next can only come from the saved file.
        AudioplayerPlaylistManager.setPlaylist(null);
        out = run(AudioplayerPlaylistManager.createLoadIntent(app, "list"));
        assertEquals("PLAYLIST_LOADED", action(out.get(0)));
        assertEquals("p1", out.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = AudioplayerPlaylistManager.getPlaylist();
        // The three tracks come from the resource arrays that expandIntent names.
        assertEquals(3, loaded.tracks.size());
        assertEquals("Track 2", loaded.tracks.get(1).title);
        assertEquals("tracks/track2.wav", loaded.tracks.get(1).path);
        assertEquals(PlaylistStatus.FRESH, AudioplayerPlaylistManager.getStatus(app));
    }

    @Test
    public void loadFailuresSayWhy() throws Exception {
        List<Intent> out = run(AudioplayerPlaylistManager.createLoadIntent(app, "missing"));
        assertEquals("PLAYLIST_NOT_LOADED", action(out.get(0)));
        assertEquals("NOT_FOUND", out.get(0).getStringExtra(EXTRA + "STATUS"));

        // An empty file name is expected to fail as ERROR with ERROR_LOADING, not as
        // PLAYLIST_NOT_LOADED.
        out = run(AudioplayerPlaylistManager.createLoadIntent(app, ""));
        assertEquals("ERROR", action(out.get(0)));
        assertEquals("ERROR_LOADING", out.get(0).getStringExtra(EXTRA + "STATUS"));

        // A file of another format fails without throwing.
        writeOtherFormat();
        out = run(AudioplayerPlaylistManager.createLoadIntent(app, "other"));
        assertEquals("PLAYLIST_NOT_LOADED", action(out.get(0)));
        assertEquals("ERROR_LOADING", out.get(0).getStringExtra(EXTRA + "STATUS"));
        // After a failed load the manager is expected to report that it is no longer loading.
        assertTrue(!AudioplayerPlaylistManager.isLoading(app));
    }

    @Test
    public void oldFileIsStale() throws Exception {
        new Playlist.Store(new Playlist("p2", "Old")).save(app, "old");
        File file = app.getFileStreamPath("old");
        // The file is dated two days back while MAX_AGE_MILLISECS allows one day, so the load is
        // expected to report STALE.
        file.setLastModified(System.currentTimeMillis() - 2L * 24 * 60 * 60 * 1000);
        Intent load = AudioplayerPlaylistManager.createLoadIntent(app, "old")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 24L * 60 * 60 * 1000);
        List<Intent> out = run(load);
        assertEquals("PLAYLIST_NOT_LOADED", action(out.get(0)));
        assertEquals("STALE", out.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void saveWithoutPlaylistFails() {
        // setUp cleared the playlist, so SAVE has nothing to write and no file is expected.
        List<Intent> out = run(new Intent(prefix + "action.SAVE").putExtra(EXTRA + "FILENAME", "none"));
        assertEquals("ERROR", action(out.get(0)));
        assertEquals("ERROR_SAVING", out.get(0).getStringExtra(EXTRA + "STATUS"));
        assertTrue(!app.getFileStreamPath("none").exists());
    }

    @Test
    public void cancelDuringLoad() throws Exception {
        new Playlist.Store(new Playlist("p3", "Kept")).save(app, "kept");
        Intent load = AudioplayerPlaylistManager.createLoadIntent(app, "kept");
        IntentServiceController<AudioplayerPlaylistManager> controller =
                Robolectric.buildIntentService(AudioplayerPlaylistManager.class, load).create();
        // The CANCEL reaches onStartCommand before the queued LOAD is handled, so the load is
        // expected to stop with no playlist set.
        controller.get().onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
        controller.handleIntent();
        assertEquals(PlaylistStatus.CANCELLED_LOADING, AudioplayerPlaylistManager.getStatus(app));
        assertNull(AudioplayerPlaylistManager.getPlaylist());

        AudioplayerPlaylistManager.setPlaylist(new Playlist("p4", "Not expanded"));
        // With a CANCEL delivered first, exactly one broadcast is expected from the EXPAND.
        assertEquals(1, run(AudioplayerPlaylistManager.class, prefix, expandIntent(prefix, ""), new Intent(prefix + "action.CANCEL")).size());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, AudioplayerPlaylistManager.getStatus(app));
    }

    /**
     * LOAD-EXPAND-SAVE through each of the other four managers; …399 keeps the old tracks. Also a
     * file of another format, and a CANCEL before an EXPAND.
     */
    @Test
    public void otherManagersRoundTrip() throws Exception {
        Class<?>[] managers = {Audioplayer_1587655391_2d79504830_PlaylistManager.class,
                Audioplayer_1587655393_d2d3f00dd7_PlaylistManager.class,
                Audioplayer_1587655395_0c404d0f8b_PlaylistManager.class,
                Audioplayer_1587655399_373be2301b_PlaylistManager.class};
        // Written once; every manager then tries to load the same "other" file.
        writeOtherFormat();
        for (Class<?> c : managers) {
            @SuppressWarnings("unchecked") Class<? extends IntentService> manager = (Class<? extends IntentService>) c;
            // These are static methods, so they are invoked with a null receiver.
            String actionPrefix = (String) c.getMethod("getActionPrefix").invoke(null);
            Method set = c.getDeclaredMethod("setCurrentPlaylist", Playlist.class);
            Method get = c.getDeclaredMethod("getCurrentPlaylist");
            Playlist start = new Playlist("id-" + c.getSimpleName(), "Start");
            // One extra track, so a manager that keeps the old tracks ends with four instead of
            // three.
            start.tracks.add(new AudioItem("old.wav", "Old", "", "tracks/old.wav"));
            set.invoke(null, start);
            String file = c.getSimpleName();
            Intent load = (Intent) c.getDeclaredMethod("createLoadIntent", Context.class, String.class).invoke(null, app, file);

            // No file named after the class exists yet, so the first load is expected to report
            // PLAYLIST_NOT_LOADED.
            assertEquals(c.getSimpleName(), "PLAYLIST_NOT_LOADED", action(run(manager, actionPrefix, load).get(0)));
            Intent other = (Intent) c.getDeclaredMethod("createLoadIntent", Context.class, String.class).invoke(null, app, "other");
            assertEquals(c.getSimpleName(), "ERROR_LOADING", run(manager, actionPrefix, other).get(0).getStringExtra(EXTRA + "STATUS"));
            // EXPAND after a CANCEL is expected to send only one broadcast, carrying
            // CANCELLED_EXPANDING.
            List<Intent> out = run(manager, actionPrefix, expandIntent(actionPrefix, ""), new Intent(actionPrefix + "action.CANCEL"));
            assertEquals(c.getSimpleName(), 1, out.size());
            assertEquals("CANCELLED_EXPANDING", out.get(0).getStringExtra(EXTRA + "STATUS"));
            // The class name is also the file name, so the load below reads what this EXPAND
            // saved.
            out = run(manager, actionPrefix, expandIntent(actionPrefix, file));
            assertEquals("PLAYLIST_SAVED", action(out.get(1)));
            boolean keepsOld = c == Audioplayer_1587655399_373be2301b_PlaylistManager.class;
            // …399 releases the old playlist instead.
            if (!keepsOld)
                assertSame(c.getSimpleName(), get.invoke(null), playback());
            // Clearing the playlist makes the next load's result come only from the file.
            set.invoke(null, (Playlist) null);
            out = run(manager, actionPrefix, load);
            assertEquals("PLAYLIST_LOADED", action(out.get(0)));
            Playlist loaded = (Playlist) get.invoke(null);
            assertEquals(start.id, loaded.id);
            // Three tracks come from the resources, plus the kept old track for …399; either way
            // "Track 3" is last.
            assertEquals(c.getSimpleName(), keepsOld ? 4 : 3, loaded.tracks.size());
            assertEquals("Track 3", loaded.tracks.get(loaded.tracks.size() - 1).title);
        }
    }
}
