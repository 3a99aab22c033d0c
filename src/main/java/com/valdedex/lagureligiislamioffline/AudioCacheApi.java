package com.valdedex.lagureligiislamioffline;

/**
 * The interface of AudioCacheService. StatusListener is declared here, so it is a member type of
 * the service too.
 */
public interface AudioCacheApi {

    /** Told, with the URI of the item, each time an item of a cache map changes its state. */
    interface StatusListener {
        void onStatusChanged(String fileName, CacheItem.CacheState state);
    }
}
