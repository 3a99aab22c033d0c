package com.valdedex.lagureligiislamioffline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * IntentService, started in the foreground, that writes the map registered under FILENAME to the
 * app's private file of that name and broadcasts SAVED, ERROR or CANCELLED with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    /** Set when the service is stopped before its work is done; a save not yet written is dropped. */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it must show its notification at once.
        startForeground(R.id.audio_cache_saver_notification, savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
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
        AudioCacheMap cache = AudioCacheService.findMap(fileName);
        String result = "ERROR";
        if (cancelled)
            result = "CANCELLED";
        else if (cache != null && write(this, fileName, cache))
            result = "SAVED";
        Intent nintent = new Intent("com.valdedex.lagureligiislamioffline.AudioCacheSaver.broadcast." + result);
        nintent.addCategory(Intent.CATEGORY_DEFAULT);
        nintent.putExtra("com.valdedex.lagureligiislamioffline.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(nintent);
    }

    /** Writes cache to the private file fileName (getFileStreamPath); false if that failed. */
    static boolean write(Context context, String fileName, AudioCacheMap cache) {
        try (OutputStream out = new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
            cache.writeTo(out);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The quiet notification of the saver and the updater, on AudioCacheService's channel. */
    static Notification savingNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }
}
