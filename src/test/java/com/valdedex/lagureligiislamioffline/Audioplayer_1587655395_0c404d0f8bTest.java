/*
 * Runs the shared AudioplayerTest helpers against Audioplayer_1587655395_0c404d0f8b, whose info
 * message is expected to end with the asset path, such as tracks/track1.wav, rather than the bare
 * file name; after a missing asset, trackInfoMessage is expected to hold its file name.
 */
package com.valdedex.lagureligiislamioffline;

import static com.valdedex.lagureligiislamioffline.AudioplayerTest.launch;
import static com.valdedex.lagureligiislamioffline.AudioplayerTest.pick;
import static com.valdedex.lagureligiislamioffline.AudioplayerTest.pickMissing;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1587655395_0c404d0f8bTest {
    @Test
    public void showsItsOwnTrackInfo() throws Exception {
        // This class has no @Before, so the track shadows are set up by hand before launching.
        AudioplayerTest.prepareTracks();
        final Audioplayer_1587655395_0c404d0f8b activity = launch(Audioplayer_1587655395_0c404d0f8b.class);
        assertEquals("Track 1\nAn artist\nAn album\n2019\ntracks/track1.wav", pick(activity, 0));
        assertEquals("Track 2\ntracks/track2.wav", pick(activity, 1));
        pickMissing(activity);
        assertEquals("missing.wav", activity.trackInfoMessage);
    }
}
