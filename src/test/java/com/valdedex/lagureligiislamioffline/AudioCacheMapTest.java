/*
 * Checks AudioCacheMap under Robolectric: dropping the oldest item once the map is past its size,
 * merging two maps, what counts as in the cache, and which updates reach the status listener.
 * Tests build entries through downloaded, which gives each URI a real empty file and marks it
 * completed, so the deletion and file-existence checks have something on disk.
 */
package com.valdedex.lagureligiislamioffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /**
     * Creates a fresh file under the rule's folder, records it as the URI's path and only then
     * marks the item completed, returning the path so a test can check the file afterwards.
     */
    private String downloaded(AudioCacheMap map, String uri) throws Exception {
        String path = folder.newFile().getAbsolutePath();
        map.setFilePath(uri, path);
        map.setCompleted(uri, true);
        return path;
    }

    @Test
    public void pastItsSizeItDropsTheOldestItemAndDeletesItsFile() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // The map holds two items, and the callback records each deletion as "uri path success" so
        // that one string comparison checks all three arguments at once.
        AudioCacheMap map = new AudioCacheMap(2, (fromUri, path, success) -> deleted.add(fromUri + " " + path + " " + success));
        String first = downloaded(map, "u1");
        downloaded(map, "u2");
        // A third item pushes the map past its size of two, so u1, the oldest, is expected to stop
        // being tracked while u2 stays in the cache.
        map.setState("u3", CacheItem.CacheState.QUEUED);
        assertFalse(map.isTracked("u1"));
        assertTrue(map.isInCache("u2") && map.isTracked("u3"));
        // The deletion callback is expected to arrive later, so this idles the main looper every
        // 10 ms for at most 500 rounds, about five seconds, until something is recorded.
        for (int i = 0; i < 500 && deleted.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("[u1 " + first + " true]", deleted.toString());
        assertFalse(new File(first).exists());
    }

    @Test
    public void mergeTakesTheOtherItemsButKeepsDownloadedOnes() throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        AudioCacheMap other = new AudioCacheMap(10, null);
        String kept = downloaded(map, "both");
        // other gives "both" a different path but never completes it, so the merge is expected to
        // keep map's completed entry and its path.
        other.setFilePath("both", "/elsewhere");
        // Here "mine" is only in ERROR while other has it downloaded, so the merge is expected to
        // take other's path.
        map.setState("mine", CacheItem.CacheState.ERROR);
        String taken = downloaded(other, "mine");
        other.setState("theirs", CacheItem.CacheState.QUEUED);
        map.merge(other);
        assertEquals(kept, map.getFilePath("both"));
        assertEquals(taken, map.getFilePath("mine"));
        assertEquals(CacheItem.CacheState.QUEUED, map.getState("theirs"));
    }

    @Test
    public void inCacheOnlyWhenDownloadedAndItsFileIsThere() throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        String path = downloaded(map, "u");
        assertTrue(map.isInCache("u"));
        map.setCompleted("u", false);
        assertFalse(map.isInCache("u"));
        map.setCompleted("u", true);
        // With the flag set again, removing the file alone makes isInCache false, yet the item is
        // still tracked.
        new File(path).delete();
        assertFalse(map.isInCache("u"));
        assertTrue(map.isTracked("u"));
    }

    @Test
    public void onlyAChangeOfStateIsTold() {
        final List<String> told = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.statusListener = (uri, state) -> told.add(uri + " " + state);
        map.setState("u", CacheItem.CacheState.QUEUED);
        // Same state with only a new progress value is expected to tell nothing, so just the two
        // distinct states appear.
        map.setProgressAndState("u", 5, CacheItem.CacheState.QUEUED);
        map.setState("u", CacheItem.CacheState.DOWNLOADING);
        assertEquals("[u QUEUED, u DOWNLOADING]", told.toString());
    }
}
