/*
 * Runs the shared AudioplayerTest helpers against Audioplayer_1587655397_7e7865e397, expecting the
 * same dialog text as for d2d3f00dd7, artist, album and year then "First track", while a missing
 * asset's file name is expected in failedFilename.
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
public class Audioplayer_1587655397_7e7865e397Test {
    @Test
    public void showsItsOwnTrackInfo() throws Exception {
        // This class has no @Before, so the track shadows are set up by hand before launching.
        AudioplayerTest.prepareTracks();
        final Audioplayer_1587655397_7e7865e397 activity = launch(Audioplayer_1587655397_7e7865e397.class);
        assertEquals("Track 1\nAn artist\nAn album\n2019\nFirst track", pick(activity, 0));
        assertEquals("Track 2\nSecond track", pick(activity, 1));
        pickMissing(activity);
        assertEquals("missing.wav", activity.failedFilename);
    }
}
