/*
 * Loads, expands and saves playlists on the IntentService worker thread, driven by LOAD, EXPAND,
 * SAVE and CANCEL intent actions. Each step records a PlaylistStatus in a volatile field and in
 * private shared preferences, so other components can poll progress through the static readStatus
 * helpers. Results go out as local broadcasts carrying filename, playlist id and status extras. A
 * loaded or expanded playlist is kept in a static field, and EXPAND and SAVE work from it, so
 * EXPAND reports an error unless a load or setCurrentPlaylist came first. Cancellation arrives on
 * the main thread through onStartCommand and is checked by onHandleIntent after the long load or
 * expansion returns.
 */
package com.valdedex.lagureligiislamioffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1587655395_0c404d0f8b_PlaylistManager extends IntentService {
	/**
	 * Actions are this prefix plus "action.LOAD" and similar, and broadcasts are this prefix plus
	 * "broadcast.…", but extras use the different getExtraPrefix, so receivers need both.
	 */
	static public String getActionPrefix() { return "com.valdedex.lagureligiislamioffline.Audioplayer_1587655395_0c404d0f8b.PlaylistManager."; }
		
	/**
	 * Static, so it outlives one service instance; it is set after each successful load or
	 * expansion and read by EXPAND and SAVE.
	 */
	static private Playlist currentPlaylist;
	static void setCurrentPlaylist(Playlist p) { currentPlaylist = p; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onDestroy and onStartCommand run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by every loadPlaylist and savePlaylist call, so the cancel paths reach whichever
	 * store is currently working.
	 */
	private volatile Playlist.Store loader;
	private volatile Playlist.Expander expander;
	/**
	 * Only a CANCEL intent sets this and nothing clears it, so a later LOAD or EXPAND handled by
	 * the same instance also ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Reads the persisted value rather than an instance field, so callers outside the service see
	 * the last status. It returns UNKNOWN if nothing was stored, and valueOf throws if the stored
	 * string names no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// This preferences file name must match the one in saveStatus.
		SharedPreferences prefs = context.getSharedPreferences("com.valdedex.lagureligiislamioffline.Audioplayer_1587655395_0c404d0f8b.PlaylistManager", Context.MODE_PRIVATE);
		if (null != prefs && prefs.contains("STATUS")) status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) { return PlaylistStatus.EXPANDING == readStatus(context); }
	
	/**
	 * For example, a stored "EXPANDING" gives true and a stored "FRESH" gives false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
    	final PlaylistStatus status = readStatus(context);
        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
    	final PlaylistStatus status = readStatus(context);
        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
	}
	
	/**
	 * A max age of 0 makes loadPlaylist skip the staleness check. Without this extra,
	 * onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent i = new Intent(getActionPrefix() + "action.LOAD", null, context, Audioplayer_1587655395_0c404d0f8b_PlaylistManager.class);
		i.putExtra(getExtraPrefix() + "FILENAME", fileName);
		i.putExtra(getExtraPrefix() + "MAX_AGE_MILLISECS", 0L);
		return i;
	}
	
	public Audioplayer_1587655395_0c404d0f8b_PlaylistManager() {
		super("Audioplayer_1587655395_0c404d0f8b_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Set here, before any intent is handled, because every result path sends through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override 
	public void onDestroy() {
        // A store is not cancelled while the status is SAVING. Otherwise an active load or save is
        // marked cancelled.
        if (PlaylistStatus.SAVING != status) {
            if (null != loader && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.Store.State.CANCELLED;
            }
        }
        
        
        if (null != expander && (expander.isPending() || expander.isRunning())) {
        	expander.cancel();
        }
		
		super.onDestroy();
	}
	
	@Override 
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Stop the service immediately if this is a cancel intent.
		if (null != intent && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {						
			// The worker sees this flag and the cancelled states once the running operation
			// returns. The CANCEL intent is still queued by super, and onHandleIntent does nothing
			// with it.
			cancelled = true;
			
			if (null != loader) {
				loader.state = Playlist.Store.State.CANCELLED;
			}

            if (null != expander) {
            	expander.cancel();
            }

			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	
	@Override
	protected void onHandleIntent(Intent intent) {
		// The system may redeliver a null intent on restart; nothing is done then.
		if (null == intent) return;
		
		final String action = intent.getAction();
		if ((getActionPrefix() + "action.LOAD").equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra(Audioplayer_1587655395_0c404d0f8b_PlaylistManager.getExtraPrefix() + "FILENAME");
			// The default of 24 * 60 * 60 * 1000 = 86,400,000 ms applies only when the extra is
			// absent.
			final long maxAge = intent.getLongExtra(Audioplayer_1587655395_0c404d0f8b_PlaylistManager.getExtraPrefix() + "MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
			
			// With a null filename, broadcastError leaves out the FILENAME extra.
			if (null == filename || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			final Playlist p = loadPlaylist(filename, maxAge);
			
			// Broadcast a result, unless the caller has cancelled the service.
			if (cancelled || (null != loader && loader.isCancelled()) || (null != expander && expander.isCancelled())) {
				// Checked after loading, so a playlist already built is dropped and
				// currentPlaylist keeps its old value.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if (null == p) {
				final Intent notLoaded = new Intent();
				notLoaded.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				notLoaded.addCategory(Intent.CATEGORY_DEFAULT);				
				// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
				notLoaded.putExtra(getExtraPrefix() + "STATUS", status.name());
				notLoaded.putExtra(getExtraPrefix() + "FILENAME", filename);
				broadcastManager.sendBroadcast(notLoaded);				
				return;
			}		
			
			if (null != p) {
				
				final Intent output = new Intent();
				output.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
				output.addCategory(Intent.CATEGORY_DEFAULT);
				
				// Save the playlist as a static member.
				currentPlaylist = p;
				
				output.putExtra(getExtraPrefix() + "FILENAME", filename);
				output.putExtra(getExtraPrefix() + "PLAYLIST_ID", p.id);
				broadcastManager.sendBroadcast(output);
			}
		} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			// This reads the static playlist left by an earlier LOAD or setCurrentPlaylist.
			final Playlist p = currentPlaylist;
			if (null == p) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = p.id;
			
			// The four resource ids default to 0 when absent, so callers must supply all of them.
			final int filesId = intent.getIntExtra(Audioplayer_1587655395_0c404d0f8b_PlaylistManager.getExtraPrefix() + "FILES_RES_ID", 0);
			final int titlesId = intent.getIntExtra(Audioplayer_1587655395_0c404d0f8b_PlaylistManager.getExtraPrefix() + "TITLES_RES_ID", 0);
			final int descriptionsId = intent.getIntExtra(Audioplayer_1587655395_0c404d0f8b_PlaylistManager.getExtraPrefix() + "DESCRIPTIONS_RES_ID", 0);
			final int trackTypesId = intent.getIntExtra(Audioplayer_1587655395_0c404d0f8b_PlaylistManager.getExtraPrefix() + "TRACK_TYPES_RES_ID", 0);
			final String filename = intent.getStringExtra(Audioplayer_1587655395_0c404d0f8b_PlaylistManager.getExtraPrefix() + "FILENAME");
			// A null filename passes this test, but savePlaylist then rejects it with
			// ERROR_SAVING.
			final boolean save = (!"".equals(filename) && intent.getBooleanExtra(Audioplayer_1587655395_0c404d0f8b_PlaylistManager.getExtraPrefix() + "SAVE_AFTER_EXPANDING", false));			
			Playlist expanded;

			// Cancellation of expansion can come from the caller or from the onDestroy lifecycle callback.
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, p.id);
				expanded = null;
				return;
			}
			else if (null != p) {										
				final Resources res = getResources();
				if (null != res) {
					
					// Kept in the field so onStartCommand or onDestroy can cancel it while
					// addTracks and build run.
					expander = new Playlist.Expander(p.id, p.name);
					if (null != expander) {
					final String[] files = res.getStringArray(filesId);					
					final String[] titles = res.getStringArray(titlesId);
					final String[] descriptions = res.getStringArray(descriptionsId);
					final String[] trackTypes = res.getStringArray(trackTypesId);
					// Metadata properties.
					expander.type = p.type;
					expander.category = p.category;
					expander.description = p.description;
					expander.artwork = p.artwork;
					
					// The expander was created with the source playlist's id and name, and the
					// result is checked for cancellation below before use.
					expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
					} else expanded = null;

				} else expanded = null;
			} else expanded = null;
			
			// Broadcast a result, unless the expansion has been cancelled.
			if ((null != expander && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			if (null != expanded) {	
				// On success AudioService is told first, then the static playlist is replaced and
				// PLAYLIST_EXPANDED is sent. The optional save runs last, so a save failure
				// arrives as a separate ERROR broadcast.
				setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expanded);
				
				if (null != expanded) {
					final Intent output = new Intent();
					output.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
					output.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Save the playlist as a static member.
					currentPlaylist = expanded;
					
					output.putExtra(getExtraPrefix() + "PLAYLIST_ID", expanded.id);
					broadcastManager.sendBroadcast(output);
				}
				
				if (save) {
					savePlaylist(expanded, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
		} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// SAVE writes whatever playlist is held statically. A null playlist or filename ends
			// in ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(Audioplayer_1587655395_0c404d0f8b_PlaylistManager.getExtraPrefix() + "FILENAME"));
		} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
		}
		
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist p = null;
		
		// Keeping the store in the field lets CANCEL or onDestroy reach it while load blocks.
		loader = new Playlist.Store();
		if (null != loader) {
			try {
				
				// Taken before load, so time spent reading the file does not add to the age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load leaves the status at LOADING, and onHandleIntent then sets
				// CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
	                p = null;
	                if (loader.hasFailed())
	                	setStatus(PlaylistStatus.ERROR_LOADING);
	            } else {
	            	final long age = now - loader.timestamp;
	                // With maxAge 86,400,000, a timestamp 90,000,000 ms old is STALE, and so is a
	                // future timestamp (age < 0). A maxAge of 0 or less accepts a file of any age.
	                if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
	                	// STALE
	                	p = null;
	                	setStatus(PlaylistStatus.STALE);
	                } else {
	                	// FRESH
	                	p = loader.buildPlaylist(this);
	                	setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(p);
	                }
	                
	            }
			} catch (final FileNotFoundException e) {								
				p = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				p = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}
	
	private void savePlaylist(Playlist p, String filename) {
		// Rejected before any store is created, and the ERROR broadcast carries ERROR_SAVING.
		if (null == p || null == filename || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);		
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Wraps the playlist in a new store. onDestroy leaves it alone while the status is SAVING.
		loader = new Playlist.Store(p);
		if (null == loader) {
			return;
		}

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			// PLAYLIST_SAVED carries only the filename, not the playlist id.
			broadcastSaved(filename);
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The field is updated first because broadcastError reads it for the STATUS extra.
	 */
	private void setStatus(PlaylistStatus status) { this.status = status; saveStatus("STATUS", status); }
	
	private void saveStatus(String key, PlaylistStatus value)  {
		final SharedPreferences prefs = getSharedPreferences("com.valdedex.lagureligiislamioffline.Audioplayer_1587655395_0c404d0f8b.PlaylistManager", Context.MODE_PRIVATE);
		if (null == prefs) return;
		
		final SharedPreferences.Editor editor = prefs.edit();
		if (null == editor) return;
		editor.putString(key, value.name());
		// commit writes synchronously, so a readStatus made after a broadcast sees the status set
		// before it.
		editor.commit();
	}
		
	private void broadcastSaved(String filename) {
		final Intent output = new Intent();
		output.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		output.addCategory(Intent.CATEGORY_DEFAULT);				
		output.putExtra(getExtraPrefix() + "FILENAME", filename);
		broadcastManager.sendBroadcast(output);
	}
	
	/**
	 * STATUS is always taken from the current field. FILENAME and PLAYLIST_ID are added only when
	 * non-null, so receivers must handle either one missing.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent output = new Intent();
		output.setAction(getActionPrefix() + "broadcast.ERROR");
		output.addCategory(Intent.CATEGORY_DEFAULT);				
		output.putExtra(getExtraPrefix() + "STATUS", status.name());
		if (null != filename) output.putExtra(getExtraPrefix() + "FILENAME", filename);
		if (null != playlistId) output.putExtra(getExtraPrefix() + "PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(output);
	}
	
	/**
	 * Keys built from this prefix look like "…PlaylistManager.extra.FILENAME", without the segment
	 * used in action names.
	 */
	private static String getExtraPrefix() {
		return "com.valdedex.lagureligiislamioffline.PlaylistManager.extra.";
	}
}
