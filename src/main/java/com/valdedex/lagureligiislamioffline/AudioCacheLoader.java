package com.valdedex.lagureligiislamioffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * IntentService that reads the app's private file FILENAME into a new AudioCacheMap, registers it
 * under that name and broadcasts LOADED, FILE_NOT_FOUND, ERROR or CANCELLED with FILENAME and
 * MERGE_AND_DELETE as it got them.
 */
public class AudioCacheLoader extends IntentService {

    /** Set when the service is stopped before its work is done; a map read then is not registered. */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String fileName = intent.getStringExtra("com.valdedex.lagureligiislamioffline.extra.FILENAME");
        boolean merge = intent.getBooleanExtra("com.valdedex.lagureligiislamioffline.extra.MERGE_AND_DELETE", false);
        String result;
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try {
            read(this, fileName, cache);
            result = (cancelled ? "CANCELLED" : "LOADED");
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        // Registered before the broadcast, since the service looks the map up by name.
        if ("LOADED".equals(result))
            AudioCacheService.registerMap(fileName, cache);
        Intent nintent = new Intent("com.valdedex.lagureligiislamioffline.AudioCacheLoader.broadcast." + result);
        nintent.addCategory(Intent.CATEGORY_DEFAULT);
        nintent.putExtra("com.valdedex.lagureligiislamioffline.extra.FILENAME", fileName);
        nintent.putExtra("com.valdedex.lagureligiislamioffline.extra.MERGE_AND_DELETE", merge);
        LocalBroadcastManager.getInstance(this).sendBroadcast(nintent);
    }

    /** Adds the items of the private file fileName, as AudioCacheSaver.write wrote them, to cache. */
    static void read(Context context, String fileName, AudioCacheMap cache) throws IOException {
        try (InputStream in = new BufferedInputStream(context.openFileInput(fileName))) {
            cache.readFrom(in);
        }
    }
}
