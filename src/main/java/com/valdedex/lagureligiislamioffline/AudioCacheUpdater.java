package com.valdedex.lagureligiislamioffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService, started in the foreground, that records a download finished for a cache file
 * other than the current one: SET_DOWNLOADED marks KEY as downloaded at PATH in the map of
 * AUDIO_CACHE_FILENAME, saves that file and broadcasts SAVED, ERROR or CANCELLED with the extras
 * it got.
 */
public class AudioCacheUpdater extends IntentService {

    /** Set when the service is stopped before its work is done; an update not yet made is dropped. */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it must show its notification at once.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.valdedex.lagureligiislamioffline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String fileName = intent.getStringExtra("com.valdedex.lagureligiislamioffline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.valdedex.lagureligiislamioffline.extra.KEY");
        String path = intent.getStringExtra("com.valdedex.lagureligiislamioffline.extra.PATH");
        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        } else {
            // The registered map is changed in place; without one, the file is read, and a
            // missing file starts an empty map.
            AudioCacheMap cache = AudioCacheService.findMap(fileName);
            try {
                if (cache == null) {
                    cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    try {
                        AudioCacheLoader.read(this, fileName, cache);
                    } catch (FileNotFoundException e) {
                        // No file yet: the map starts empty.
                    }
                }
                cache.setFilePath(key, path);
                cache.setCompleted(key, true);
                cache.setState(key, CacheItem.CacheState.DOWNLOADED);
                if (AudioCacheSaver.write(this, fileName, cache))
                    result = "SAVED";
            } catch (IOException e) {
                // An unreadable file is reported as ERROR and left as it is.
            }
        }
        Intent nintent = new Intent("com.valdedex.lagureligiislamioffline.AudioCacheUpdater.broadcast." + result);
        nintent.addCategory(Intent.CATEGORY_DEFAULT);
        nintent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(nintent);
    }
}
