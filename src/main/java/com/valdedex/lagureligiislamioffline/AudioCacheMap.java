package com.valdedex.lagureligiislamioffline;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items by URI, oldest first. Past maxSize the oldest items are dropped and their files
 * deleted. Its methods are synchronized, since the saver writes a map on its worker thread while
 * the service changes it.
 */
public class AudioCacheMap {

    /** A shared placeholder for "no map yet"; nothing is put in it. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface DeleteListener {
        void onFileDeleted(String fromUri, String path, boolean success);
    }

    AudioCacheApi.StatusListener statusListener;
    DeleteListener deleteListener;

    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    /**
     * The directory of the cached files. The map may be made before there is a context, so it is
     * taken from java.io.tmpdir, which Android sets to the app's cache directory.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
    }

    /** A new path in getDirectory for the URI, keeping the extension of its last segment. */
    public String createFilePath(String fromUri) {
        String name = fromUri.substring(fromUri.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        if (query >= 0)
            name = name.substring(0, query);
        int dot = name.lastIndexOf('.');
        String extension = (dot >= 0 ? name.substring(dot).replaceAll("[^A-Za-z0-9.]", "") : "");
        return new File(getDirectory(), Integer.toHexString(fromUri.hashCode()) + "_" + System.currentTimeMillis() + extension).getAbsolutePath();
    }

    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return (item != null ? item : CacheItem.empty());
    }

    public synchronized boolean isTracked(String fromUri) {
        return items.containsKey(fromUri);
    }

    /** Downloaded, and its file is still there. */
    public synchronized boolean isInCache(String fromUri) {
        CacheItem item = items.get(fromUri);
        return (item != null && item.completed && item.filePath.length() > 0 && new File(item.filePath).exists());
    }

    public synchronized CacheItem.CacheState getState(String fromUri) {
        return getItem(fromUri).state;
    }

    public void setState(String fromUri, CacheItem.CacheState state) {
        CacheItem.CacheState old;
        synchronized (this) {
            CacheItem item = track(fromUri);
            old = item.state;
            item.state = state;
        }
        if (old != state && statusListener != null)
            statusListener.onStatusChanged(fromUri, state);
    }

    public synchronized void setCompleted(String fromUri, boolean completed) {
        track(fromUri).completed = completed;
    }

    public synchronized void setProgress(String fromUri, int progress) {
        track(fromUri).progress = progress;
    }

    public void setProgressAndState(String fromUri, int progress, CacheItem.CacheState state) {
        setProgress(fromUri, progress);
        setState(fromUri, state);
    }

    public synchronized String getFilePath(String fromUri) {
        return getItem(fromUri).filePath;
    }

    public synchronized void setFilePath(String fromUri, String path) {
        track(fromUri).filePath = (path != null ? path : "");
    }

    /** Where FileDownloader writes the file until its download is complete. */
    public synchronized String getTempPath(String fromUri) {
        String path = getFilePath(fromUri);
        return (path.length() > 0 ? path + FileDownloader.TEMP_SUFFIX : "");
    }

    /**
     * Takes the items of other. One of other's items replaces one of this map's, unless this one
     * is downloaded and other's is not.
     */
    public void merge(AudioCacheMap other) {
        ArrayList<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem mine = items.get(entry.getKey());
                if (mine == null || !mine.completed || entry.getValue().completed)
                    items.put(entry.getKey(), entry.getValue());
            }
            evict();
        }
    }

    /** Writes the URI, path and completed flag of each item, oldest first. */
    public synchronized void writeTo(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            out.writeUTF(entry.getKey());
            out.writeUTF(entry.getValue().filePath);
            out.writeBoolean(entry.getValue().completed);
        }
        out.flush();
    }

    /** Adds the items that writeTo wrote; a completed item is DOWNLOADED, any other READY. */
    public synchronized void readFrom(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = new CacheItem();
            String fromUri = in.readUTF();
            item.filePath = in.readUTF();
            item.completed = in.readBoolean();
            item.state = (item.completed ? CacheItem.CacheState.DOWNLOADED : CacheItem.CacheState.READY);
            items.put(fromUri, item);
        }
        evict();
    }

    private CacheItem track(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
            evict();
        }
        return item;
    }

    private void evict() {
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        while (items.size() > maxSize && it.hasNext()) {
            final Map.Entry<String, CacheItem> entry = it.next();
            it.remove();
            final String path = entry.getValue().filePath;
            if (path.length() > 0 && new File(path).exists()) {
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onDeleted(boolean success) {
                        if (deleteListener != null)
                            deleteListener.onFileDeleted(entry.getKey(), path, success);
                    }
                }).execute(path);
            }
        }
    }
}
