package com.valdedex.lagureligiislamioffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * IntentService that downloads FROM_URI to TO_PATH, one intent at a time on its worker thread. It
 * reports by local broadcast, each carrying the extras of its request: DOWNLOADING, PROGRESS,
 * DOWNLOADED, ERROR or CANCELLED.
 */
public class FileDownloader extends IntentService {

    /** The file is written at TO_PATH plus this suffix and renamed once it is complete. */
    static final String TEMP_SUFFIX = ".part";

    /** The URIs queued or downloading, and those of them a CANCEL asked to stop. */
    private final Set<String> queued = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private volatile boolean destroyed;
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String fromUri = intent.getStringExtra("com.valdedex.lagureligiislamioffline.extra.FROM_URI");
            // CANCEL is acted on here, on the main thread, since onHandleIntent would only see it
            // after the running download. Only a queued or running URI is marked. The intent
            // still goes to super, and onHandleIntent skips it.
            if ("com.valdedex.lagureligiislamioffline.FileDownloader.action.CANCEL".equals(intent.getAction())) {
                if (fromUri != null && queued.contains(fromUri))
                    cancelled.add(fromUri);
            } else if (fromUri != null)
                queued.add(fromUri);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || "com.valdedex.lagureligiislamioffline.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        String fromUri = intent.getStringExtra("com.valdedex.lagureligiislamioffline.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.valdedex.lagureligiislamioffline.extra.TO_PATH");
        if (fromUri == null || toPath == null)
            return;
        File temp = new File(toPath + TEMP_SUFFIX);
        HttpURLConnection connection = null;
        try {
            if (isCancelled(fromUri)) {
                broadcast(intent, "CANCELLED", null);
                return;
            }
            broadcast(intent, "DOWNLOADING", null);
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.valdedex.lagureligiislamioffline.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                broadcast(intent, "ERROR", getString(R.string.download_http_error, code));
                return;
            }
            // The type without its parameters, so "text/html; charset=utf-8" matches "text/html".
            String type = connection.getContentType();
            type = (type != null ? type.split(";")[0].trim().toLowerCase(Locale.ROOT) : "");
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.valdedex.lagureligiislamioffline.extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(type)) {
                broadcast(intent, "ERROR", getString(R.string.download_unacceptable_type, type));
                return;
            }
            long total = connection.getContentLength();
            long done = 0;
            long reported = 0;
            File dir = temp.getParentFile();
            if (dir != null)
                dir.mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) >= 0) {
                    if (isCancelled(fromUri)) {
                        temp.delete();
                        broadcast(intent, "CANCELLED", null);
                        return;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    // Progress is told at most every 64 KiB, so the notification is not flooded.
                    if (done - reported >= 65536) {
                        reported = done;
                        Intent progress = message(intent, "PROGRESS");
                        progress.putExtra("com.valdedex.lagureligiislamioffline.extra.PROGRESS_BYTES", done);
                        progress.putExtra("com.valdedex.lagureligiislamioffline.extra.TOTAL_BYTES", total);
                        broadcastManager.sendBroadcast(progress);
                    }
                }
            }
            if (!temp.renameTo(new File(toPath))) {
                temp.delete();
                broadcast(intent, "ERROR", getString(R.string.download_not_saved, toPath));
                return;
            }
            broadcast(intent, "DOWNLOADED", null);
        } catch (IOException e) {
            temp.delete();
            broadcast(intent, "ERROR", e.toString());
        } finally {
            if (connection != null)
                connection.disconnect();
            queued.remove(fromUri);
            cancelled.remove(fromUri);
        }
    }

    private boolean isCancelled(String fromUri) {
        return destroyed || cancelled.contains(fromUri);
    }

    /** A broadcast with the extras of the request, so receivers get all that it carried. */
    private Intent message(Intent request, String name) {
        Intent intent = new Intent("com.valdedex.lagureligiislamioffline.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void broadcast(Intent request, String name, String errorMessage) {
        Intent intent = message(request, name);
        if (errorMessage != null)
            intent.putExtra("com.valdedex.lagureligiislamioffline.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }
}
