/*
 * Holds a playlist's fields and tracks, plus two ways to produce a Playlist. Store writes a
 * playlist to an app-private file and reads it back, field by field in one fixed order, and
 * reports its progress through a volatile state. Expander gathers AudioItems from parallel arrays,
 * can be cancelled between tracks, and copies what it gathered into a new Playlist when build is
 * called.
 */
package com.valdedex.lagureligiislamioffline;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist with its tracks. Store reads and writes it to an app-private file, Expander builds a
 * new playlist with tracks taken from the track arrays.
 */
public class Playlist {
    public final String id;
    public final String name;
    public String type;
    public String category;
    public String description;
    public String artwork;
    public final List<AudioItem> tracks = new ArrayList<AudioItem>();

    public Playlist(final String id, final String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads or writes one playlist file. The file holds a header, the playlist's fields and its
     * tracks; timestamp is when it was saved, the file's modification time.
     */
    public static class Store {
        /**
         * load compares the first UTF string of a file with this value; any other value ends
         * loading as FAILED without throwing.
         */
        private static final String HEADER = "PLAYLIST 1";

        public enum State { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        public volatile State state = State.IDLE;
        public long timestamp;
        private Playlist playlist;

        public Store() {
        }

        public Store(final Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException for a missing file; a file of another format fails. */
        public void load(final Context context, final String filename) throws IOException {
            // This overwrites any earlier state, including CANCELLED, so a cancel only takes
            // effect once loading has begun.
            state = State.LOADING;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                // The timestamp is taken before the header check, so it is updated even when the
                // file turns out to be of another format.
                timestamp = context.getFileStreamPath(filename).lastModified();
                if (!HEADER.equals(in.readUTF())) {
                    state = State.FAILED;
                    return;
                }
                // Java evaluates arguments left to right, so id is read before name; every read
                // here must follow the order in which save writes.
                final Playlist read = new Playlist(readString(in), readString(in));
                read.type = readString(in);
                read.category = readString(in);
                read.description = readString(in);
                read.artwork = readString(in);
                // The loop runs for the count that save wrote. A CANCELLED state set by another
                // thread is checked before each track, and it returns without touching the
                // playlist held so far.
                for (int i = in.readInt(); i > 0; i--) {
                    if (state == State.CANCELLED)
                        return;
                    read.tracks.add(new AudioItem(readString(in), readString(in), readString(in), readString(in)));
                }
                // The playlist is assigned only after every track is read, so a failed or
                // cancelled load never exposes a partial playlist through buildPlaylist.
                playlist = read;
                state = State.DONE;
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        public void save(final Context context, final String filename) throws IOException {
            state = State.SAVING;
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
                out.writeUTF(HEADER);
                for (String value : new String[] {playlist.id, playlist.name, playlist.type, playlist.category, playlist.description, playlist.artwork})
                    writeString(out, value);
                // The count goes before the tracks so load knows how many groups of four strings
                // follow: filename, title, description and path, in AudioItem's constructor order.
                out.writeInt(playlist.tracks.size());
                for (AudioItem track : playlist.tracks)
                    for (String value : new String[] {track.filename, track.title, track.description, track.path})
                        writeString(out, value);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            // This runs after try-with-resources has flushed and closed the stream, so the
            // modification time reflects the finished write.
            timestamp = context.getFileStreamPath(filename).lastModified();
            state = State.DONE;
        }

        /**
         * Returns the playlist given to the constructor or the last one fully loaded; a Store
         * built without one and never loaded returns null.
         */
        public Playlist buildPlaylist(final Context context) {
            return playlist;
        }

        public boolean isLoading() {
            return state == State.LOADING;
        }

        public boolean isSaving() {
            return state == State.SAVING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        /**
         * Reads the presence flag that writeString puts first: false means the value was null and
         * no string follows, so null fields survive a round trip.
         */
        private static String readString(final DataInputStream in) throws IOException {
            return in.readBoolean() ? in.readUTF() : null;
        }

        private static void writeString(final DataOutputStream out, final String value) throws IOException {
            out.writeBoolean(value != null);
            if (value != null)
                out.writeUTF(value);
        }
    }

    /**
     * Builds a playlist of the given id and name from its tracks list and the tracks added from
     * the track arrays: a file, title, description and track type each.
     */
    public static class Expander {
        private final String id;
        private final String name;
        public String type;
        public String category;
        public String description;
        public String artwork;
        public final List<AudioItem> tracks = new ArrayList<AudioItem>();
        private volatile boolean running = false;
        private volatile boolean pending = true;
        private volatile boolean cancelled = false;

        public Expander(final String id, final String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * The loop runs to files.length, so each other array must be at least as long. The path
         * joins type and file: "audio" and "a.mp3" give "audio/a.mp3". A cancel stops the loop
         * between tracks and keeps those already added; repeated calls append.
         */
        public Expander addTracks(final String[] files, final String[] titles, final String[] descriptions, final String[] trackTypes) {
            pending = false;
            running = true;
            for (int i = 0; (i < files.length) && !cancelled; i++)
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i] + "/" + files[i]));
            running = false;
            return this;
        }

        /** Returns null once cancelled. */
        public Playlist build() {
            // A cancel at any time, even after addTracks finished, makes build return null.
            if (cancelled)
                return null;
            final Playlist playlist = new Playlist(id, name);
            playlist.type = type;
            playlist.category = category;
            playlist.description = description;
            playlist.artwork = artwork;
            // The elements are copied into the new playlist's own list, so later addTracks calls
            // do not change a playlist that was already built.
            playlist.tracks.addAll(tracks);
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isPending() {
            return pending;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }
}
