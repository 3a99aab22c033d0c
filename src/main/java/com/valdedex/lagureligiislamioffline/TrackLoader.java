/*
 * Loads a track by copying its asset into the cache directory on a thread-pool AsyncTask, then
 * reading its title, artist, album and year with MediaMetadataRetriever. Both listener callbacks
 * run on that background thread, not on the main thread.
 */
package com.valdedex.lagureligiislamioffline;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track's asset into the cache directory off the main thread and reads its tags there.
 * The listener hears onError(filename, -1) when the asset is missing and onError(filename, -3)
 * when it can't be read, then onLoaded in every case.
 */
final class TrackLoader {
    interface Listener {
        void onLoaded(TrackLoadStatus loadStatus);

        void onError(String filename, int error);
    }

    private final Context context;

    TrackLoader(final Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Returns at once; the listener later gets onLoaded once, after any onError. The status is
     * loaded only when both the copy and the tag read succeeded.
     */
    void load(final AudioItem item, final Listener listener) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(final Void... params) {
                listener.onLoaded(loadTrack(item, listener));
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private TrackLoadStatus loadTrack(final AudioItem item, final Listener listener) {
        // The cached copy is named by item.filename, so loading the same item again overwrites the
        // earlier copy.
        final File file = new File(context.getCacheDir(), item.filename);
        // -1 covers a failure to open the asset. Once the asset opens, error becomes -3, so
        // failures while copying or reading tags report -3.
        int error = -1;
        try (InputStream in = context.getAssets().open(item.path)) {
            error = -3;
            try (OutputStream out = new FileOutputStream(file)) {
                final byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) > 0; )
                    out.write(buffer, 0, count);
            }

            final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // setDataSource throws IllegalArgumentException, a RuntimeException, for a file it
                // cannot read; the catch below turns this into a failed status.
                retriever.setDataSource(file.getPath());
                return new TrackLoadStatus(true, readInfo(retriever));
            } finally {
                retriever.release();
            }
        } catch (IOException | RuntimeException e) {
            listener.onError(item.filename, error);
            return new TrackLoadStatus(false, null);
        }
    }

    /** Returns null when the track has none of the four tags. */
    private static TrackInfo readInfo(final MediaMetadataRetriever retriever) {
        final String title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        final String artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        final String album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        final String year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        // tag turns each missing tag into "", so this sum is empty only when all four tags are
        // missing. A track with only year 2001 still gets TrackInfo("", "", "", "2001").
        if ((title + artist + album + year).isEmpty())
            return null;
        return new TrackInfo(title, artist, album, year);
    }

    private static String tag(final MediaMetadataRetriever retriever, final int key) {
        final String value = retriever.extractMetadata(key);
        return (value == null) ? "" : value;
    }
}
