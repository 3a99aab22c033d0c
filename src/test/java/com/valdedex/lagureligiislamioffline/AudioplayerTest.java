/*
 * Tests the Audioplayer screen under Robolectric: the playlist shown in the list, the info dialog
 * for tagged and untagged tracks, and the toast for tracks that are missing or cannot be read. The
 * static helpers prepareTracks, launch, pick and pickMissing are also used by the tests of the
 * other Audioplayer_ screens, so the shared setup and checks live in one place. prepareTracks has
 * to run before any track is picked, because the executor override and the metadata shadows must
 * be in place when a track's tags are read.
 */
package com.valdedex.lagureligiislamioffline;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest {
    @Before
    public void setUp() {
        prepareTracks();
    }

    static void prepareTracks() {
        // TrackLoader's work runs at once, so each pick ends before the test reads the screen.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // track1.wav has tags, track2.wav has none, track3.wav can't be read.
        final String track1 = new File(RuntimeEnvironment.getApplication().getCacheDir(), "track1.wav").getPath();
        // Tags are registered against the file's path in the app cache directory, so only a track
        // read from that exact path gets them.
        ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged title");
        ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_ARTIST, "An artist");
        ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_ALBUM, "An album");
        ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        // Reading track3.wav's path is expected to throw IllegalArgumentException, which the
        // screen should treat as unreadable.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(new File(RuntimeEnvironment.getApplication().getCacheDir(), "track3.wav").getPath()), new IllegalArgumentException("unreadable"));
    }

    /** Starts the screen as the launcher does and runs the playlist manager on what it starts. */
    static <T extends Audioplayer> T launch(final Class<T> screen) throws Exception {
        // setup() runs the activity through create, start and resume, so its views and list are in
        // place before the services run.
        final T activity = Robolectric.buildActivity(screen).setup().get();
        AppLauncher.runStartedServices();
        return activity;
    }

    /** Taps the track at position and returns the message of dialog 2, then closes it. */
    static String pick(final Audioplayer activity, final int position) {
        final RecyclerView tracks = activity.findViewById(R.id.tracks);
        // performClick returns true only when a click listener handled the tap.
        assertTrue(tracks.getChildAt(position).performClick());
        // Idling runs the work the click posted, including showing the dialog, before the dialog
        // is looked up.
        shadowOf(getMainLooper()).idle();
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        final String message = shadowOf(dialog).getMessage().toString();
        dialog.dismiss();
        return message;
    }

    /** Picks a track whose asset is missing and checks the toast that follows. */
    static void pickMissing(final Audioplayer activity) {
        activity.loadTrack(new AudioItem("missing.wav", "Missing", "Not there", "tracks/missing.wav"));
        shadowOf(getMainLooper()).idle();
        // The toast text and its long duration are both checked, so a change to either fails here.
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        // No dialog with id 3 is expected after a missing track.
        assertNull(shadowOf(activity).getDialogById(3));
    }

    @Test
    public void listsThePlaylistTracks() throws Exception {
        final Audioplayer activity = launch(Audioplayer.class);
        final RecyclerView tracks = activity.findViewById(R.id.tracks);
        // Three items are expected, as in the playlist resources; the second row shows the title
        // "Track 2".
        assertEquals(3, tracks.getAdapter().getItemCount());
        assertEquals("Track 2", ((TextView) tracks.getChildAt(1)).getText().toString());
    }

    @Test
    public void taggedTrackShowsItsTags() throws Exception {
        final Audioplayer activity = launch(Audioplayer.class);
        // Message order: playlist title, tag title, artist, album, then the file name; the year
        // tag is not shown on this screen.
        assertEquals("Track 1\nTagged title\nAn artist\nAn album\ntrack1.wav", pick(activity, 0));
        assertTrue(activity.findViewById(R.id.track_info).isEnabled());
    }

    @Test
    public void untaggedTrackShowsItsOwnFields() throws Exception {
        final Audioplayer activity = launch(Audioplayer.class);
        // With no tags only the playlist title and file name remain, and the same text is expected
        // in the track_info view.
        assertEquals("Track 2\ntrack2.wav", pick(activity, 1));
        assertEquals("Track 2\ntrack2.wav", ((TextView) activity.findViewById(R.id.track_info)).getText().toString());
    }

    @Test
    public void missingOrUnreadableTrackShowsToast() throws Exception {
        final Audioplayer activity = launch(Audioplayer.class);
        pickMissing(activity);
        // failedFilename is expected to hold the file name of the latest track that failed.
        assertEquals("missing.wav", activity.failedFilename);

        final RecyclerView tracks = activity.findViewById(R.id.tracks);
        tracks.getChildAt(2).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("track3.wav", activity.failedFilename);
        // One toast for the missing asset and one for the unreadable file, two in all.
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
