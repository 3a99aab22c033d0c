/*
 * Lists the tracks of the playlist that AudioplayerPlaylistManager holds and shows a picked
 * track's info. onCreate registers for the manager's local broadcasts, then asks it to load
 * PLAYLIST_FILE. A not-loaded answer puts an empty playlist in the manager and asks for it to be
 * expanded from the track arrays; a loaded or expanded answer rebuilds the list. A tap on a track
 * shows the progress view and dialog 3 and starts a TrackLoader, whose result onLoadReceived hands
 * to one of three UI-thread handlers. Subclasses replace those handlers through the factory
 * methods, along with getTrackInfoText and isTrackInfoReady.
 */
package com.valdedex.lagureligiislamioffline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * The player screen: lists the tracks of the playlist that AudioplayerPlaylistManager holds, and
 * shows a picked track's info in dialog 2 (dialog 3 shows while it loads). The variant screens
 * subclass it with their own listeners and info fields.
 */
@SuppressWarnings("deprecation") // showDialog, removeDialog and ProgressDialog
public class Audioplayer extends Activity {
    /**
     * Used both as the file the load request reads and as the FILENAME of the expand request, so
     * the loaded and the expanded playlist share one file name.
     */
    static final String PLAYLIST_FILE = "audioplayer_playlist";
    /**
     * Prefix of every extra key sent to the manager; the key name follows it, such as
     * FILES_RES_ID.
     */
    static final String EXTRA = "com.valdedex.lagureligiislamioffline.PlaylistManager.extra.";

    String failedFilename;
    /**
     * Info fields read by getTrackInfoText; a null or empty one is left out of the text.
     */
    String infoFilename;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoDetails;
    String infoItemTitle;
    /**
     * Read only by the base isTrackInfoReady; each subclass overrides that method with its own
     * flag.
     */
    boolean trackInfoAvailable;

    private RecyclerView trackList;
    private View progress;
    private TextView trackInfoLine;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Only the not-loaded action is tested here, so both PLAYLIST_LOADED and
            // PLAYLIST_EXPANDED take the else branch and rebuild the adapter from the manager's
            // current playlist.
            if ((AudioplayerPlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                // The empty playlist is set on the manager before the expand request starts, and
                // that request names the same PLAYLIST_FILE.
                AudioplayerPlaylistManager.setPlaylist(new Playlist(PLAYLIST_FILE, getString(R.string.playlist_name)));
                final Intent expand = new Intent(AudioplayerPlaylistManager.getActionPrefix() + "action.EXPAND", null, Audioplayer.this, AudioplayerPlaylistManager.class);
                expand.putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files);
                expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles);
                expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
                expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
                expand.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
                expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
                startService(expand);
            }
            else
                trackList.setAdapter(new TrackAdapter(AudioplayerPlaylistManager.getPlaylist().tracks));
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        progress = findViewById(R.id.track_progress);
        trackInfoLine = findViewById(R.id.track_info);
        trackInfoLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                showDialog(2);
            }
        });
        trackList = findViewById(R.id.tracks);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 1));

        // The manager's broadcasts carry CATEGORY_DEFAULT, so the filter must list it.
        final IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addAction(AudioplayerPlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(AudioplayerPlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(AudioplayerPlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // Started only after the receiver is registered, since a local broadcast sent before
        // registration would not reach it and the list would stay empty.
        startService(AudioplayerPlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, so no broadcast reaches a destroyed screen's
        // views.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /**
     * The progress view and dialog 3 stay visible until the handler that onLoadReceived picks
     * removes them.
     */
    void loadTrack(final AudioItem item) {
        progress.setVisibility(View.VISIBLE);
        showDialog(3);
        new TrackLoader(this).load(item, createLoadListener(item));
    }

    /** Called on the loader's thread; the listener or task for the result runs on the UI thread. */
    void onLoadReceived(final AudioItem item, final TrackLoadStatus loadStatus) {
        // Loaded with info goes to the metadata listener, loaded without info to the update task,
        // anything not loaded to the failure task. The listener is built here on the loader's
        // thread, and only its onTrackInfo call is posted to the UI thread.
        if (loadStatus.loaded && (loadStatus.info != null)) {
            final TrackInfoListener listener = createMetadataListener(item);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onTrackInfo(loadStatus.info);
                }
            });
        }
        else if (loadStatus.loaded)
            runOnUiThread(createUpdateTask(item));
        else
            runOnUiThread(createFailureTask());
    }

    /** Hides the progress indicator shown while the loader runs. */
    void hideProgress() {
        progress.setVisibility(View.GONE);
    }

    /** Shows the info fields in the track-info line. */
    void updateTrackInfo() {
        trackInfoLine.setText(getTrackInfoText());
    }

    /** Lets the track-info line open dialog 2 again once the info flag is set. */
    void updateControls() {
        trackInfoLine.setEnabled(isTrackInfoReady());
    }

    TrackLoader.Listener createLoadListener(final AudioItem item) {
        return new AudioItemLoadListener(this, item);
    }

    TrackInfoListener createMetadataListener(final AudioItem item) {
        return new AudioItemMetadataListener(this, item);
    }

    Runnable createUpdateTask(final AudioItem item) {
        return new AudioItemUpdateTask(this, item);
    }

    Runnable createFailureTask() {
        return new TrackInfoFailureTask(this);
    }

    String getTrackInfoText() {
        return lines(infoItemTitle, infoTitle, infoArtist, infoAlbum, infoFilename, infoDetails);
    }

    boolean isTrackInfoReady() {
        return trackInfoAvailable;
    }

    /** Joins the non-empty fields, one a line. */
    static String lines(final String... fields) {
        // For example lines("A", null, "", "B") gives "A\nB", because the separator is added only
        // once the text is non-empty; all fields empty give "".
        final StringBuilder text = new StringBuilder();
        for (final String field : fields)
            if ((field != null) && !field.isEmpty())
                text.append((text.length() > 0) ? "\n" : "").append(field);
        return text.toString();
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Dialog 3 is the loading dialog and dialog 2 the info dialog; any other id goes to the
        // default handling.
        if (id == 3) {
            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.loading_track));
            return dialog;
        }
        if (id == 2) {
            final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage(getTrackInfoText()).setPositiveButton(android.R.string.ok, null).create();
            // Dialog 2 is kept between showings, so it takes the current info each time it shows.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(final DialogInterface shown) {
                    dialog.setMessage(getTrackInfoText());
                }
            });
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Keeps the list it is given rather than a copy, so every row reads the playlist's own track
     * list.
     */
    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        final List<AudioItem> tracks;

        TrackAdapter(final List<AudioItem> tracks) {
            this.tracks = tracks;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            // ViewHolder is abstract, so an empty anonymous subclass wraps the inflated row.
            // onBindViewHolder casts that row to TextView, so the row layout's root must be one.
            return new RecyclerView.ViewHolder(getLayoutInflater().inflate(R.layout.audioplayer_track, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            // The listener is set again on every bind, so a recycled row loads the item now at its
            // position rather than the one it first showed.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    loadTrack(item);
                }
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
