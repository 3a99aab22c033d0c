package com.valdedex.lagureligiislamioffline;

/**
 * One entry of an AudioCacheMap: where the file of a URI lies, whether its download completed,
 * its progress and its state.
 */
public class CacheItem {

    public enum CacheState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String filePath = "";
    public boolean completed;
    public int progress;
    public CacheState state = CacheState.READY;

    /** A new item, for a URI that no map tracks. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
