/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step writes a PlaylistStatus both to a
 * volatile field and to private SharedPreferences, so other components can poll it through
 * readStatus and its helpers. The static currentPlaylist carries data between requests: a
 * successful load sets it, expand reads it and replaces it with the expanded playlist, and save
 * writes it out. Cancel requests act in onStartCommand on the main thread, flagging the loader and
 * the expander that the worker thread checks.
 */
package com.mivorio.dev842139.app993026;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio550682_PlaylistManager extends IntentService {
	//==============================================================
	// Constants
	//==============================================================
    private static final String PREFS_NAME = "com.mivorio.dev842139.app993026.Audio550682.PlaylistManager";
    /**
     * Common prefix of the action and broadcast names; it ends in "." so a caller's name is
     * appended after it.
     */
    private static final String ACTION_PREFIX = PREFS_NAME + ".";
    /**
     * Key under which setStatus stores the status name and readStatus reads it back.
     */
    private static final String PREFS_STATUS = "STATUS"; 

    /**
     * The action and broadcast names below equal ACTION_PREFIX followed by "action." or
     * "broadcast.", because PREFS_NAME is the same string; the EXTRA_ names do not share that
     * prefix.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev842139.app993026.Audio550682.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev842139.app993026.Audio550682.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev842139.app993026.Audio550682.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev842139.app993026.Audio550682.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev842139.app993026.Audio550682.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev842139.app993026.Audio550682.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev842139.app993026.Audio550682.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev842139.app993026.Audio550682.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev842139.app993026.Audio550682.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_STATUS = "com.mivorio.dev842139.app993026.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.mivorio.dev842139.app993026.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app993026.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app993026.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app993026.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app993026.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app993026.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app993026.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app993026.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    //==============================================================
	// Data
	//==============================================================
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the PlaylistFile for the current load or save. It is volatile because onStartCommand
     * and onDestroy set its state from the main thread while the worker thread uses it.
     */
    private volatile Playlist.PlaylistFile loader;
    /**
     * Builder for the most recent expand; the main thread may cancel it while the worker thread is
     * building.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a cancel intent on the main thread and read by the load and expand branches on the
     * worker thread.
     */
    private volatile boolean cancelled;
        
    /**
     * Static, so it outlives any one service instance and is shared by every request while the
     * process lives.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Obtained in onCreate, so it is ready before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager broadcaster;
    
    //==============================================================
    // Intent factory methods
    //==============================================================
    static Intent createLoadIntent(Context ctx, String filename) {
        // Explicit intent aimed at this service. Putting a max age of 0 turns off the freshness
        // check in loadPlaylist, so a file of any age is accepted.
        Intent intent = new Intent(ACTION_LOAD, 
        						   null,
        						   ctx,
        						   Audio550682_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    //==============================================================
	// IntentService overridden methods
	//==============================================================
    public Audio550682_PlaylistManager() {
        // The name is passed to IntentService for its worker thread.
        super("Audio550682_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance( this );
    }

    /**
     * Runs on the main thread while onHandleIntent may still be working. The loader also does
     * saving (savePlaylist reuses it), which is why SAVING guards it; the expander is cancelled
     * whatever the status.
     */
    @Override
    public void onDestroy()
    {
    	// Cancel loading/expanding when the Service is destroyed, 
    	// unless it's in the middle of saving, in which case the save 
    	// is left to complete.
    	if (status != PlaylistStatus.SAVING) {
    		if (loader != null) {
    	    	if (loader.isPending() || loader.isRunning()) {
    	    		loader.state = Playlist.PlaylistFile.State.CANCELLED;
    	    	}
    		}
    	}
    	if (expander != null) {
	    	if (expander.isRunning() || expander.isPending()) {
	    		expander.cancel();
	    	}
    	}
    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored and leaves the stored status unchanged.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Falls back to 86400000 ms (24 hours) only when the extra is absent;
            	// createLoadIntent always supplies 0.
            	final long max_age_millisecs = 
            		intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
            				86400000L);
            	    
                // A null or empty filename sets ERROR_LOADING without touching the loader;
                // broadcastError leaves out the filename extra when it is null.
                if (filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);

                } else {
                    final Playlist playlist = 
                    	loadPlaylist(filename, max_age_millisecs);

                    // Checked after loadPlaylist returns, so a cancel that came in mid-load
                    // discards the result even if the file was read.
                    if (cancelled || 
                    	 ((loader != null) && (loader.isCancelled())) ||
                    	 ((expander != null) && expander.isCancelled())) {
                    	// Either an Intent has been received to cancel the 
                    	// process, or the Service is being destroyed.
                    	// We don't want to carry on doing anything else
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	broadcastError(filename, null);
                    		
                    } else if (playlist == null) {
                    	// Not loaded: stale, not found or failed
                    	final Intent broadcastIntent = new Intent();
	                	// The status extra is whatever loadPlaylist left, such as STALE, NOT_FOUND
	                	// or ERROR_LOADING, so receivers can tell these cases apart.
	                	broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	                	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT); 
	                	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	                	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	                    broadcaster.sendBroadcast(broadcastIntent);
                    	
                    } else {
                    	if (playlist != null) {
                        	final Intent broadcastIntent = new Intent();
        	            	broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        	            	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        	            	// The playlist is stored before the broadcast goes out, so a receiver
        	            	// that calls getCurrentPlaylist sees the new one.
        	            	setCurrentPlaylist(playlist);
        	            	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        	            	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, 
        	            		playlist.id);            	
        	                broadcaster.sendBroadcast( broadcastIntent );
                    	}
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	// Expanding needs a playlist already stored by an earlier load or expand; with
            	// none, it ends in ERROR_EXPANDING.
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = null;
            	Playlist playlist_to_expand = getCurrentPlaylist();
            	
            	if (playlist_to_expand == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		
	            } else {
	            	String playlist_id = playlist_to_expand.id;
	            	// Each of the four array resource ids defaults to 0 when its extra is missing,
	            	// so the caller must supply all four.
	            	int files_res_id =
	                    intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	int titles_res_id =
	                    intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	int descriptions_res_id =
	                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	int track_types_res_id =
	                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	String filename = intent.getStringExtra(EXTRA_FILENAME);
	            	// Only an empty filename turns saving off. A null filename with the flag set
	            	// still gives save true, and savePlaylist then rejects it with ERROR_SAVING.
	            	boolean save = !"".equals(filename) &&
	            		intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	            	
	            	// An earlier cancel stops the expand before any resources are read, and the
	            	// method returns at once.
	            	if (cancelled) {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, playlist_to_expand.id);	
	                    return;

	                } else if (playlist_to_expand != null) {
				    	Resources res = getResources();
				    	if (res != null) {
				    		// The new builder keeps the id and title; the lines below copy the
				    		// other metadata, then the tracks come from the four parallel string
				    		// arrays.
				    		expander = new Playlist.PlaylistBuilder(
				    				playlist_to_expand.id, 
				    				playlist_to_expand.title);
				    		if (expander != null) {
				    			String[] filesArray = res.getStringArray(files_res_id);
				    			String[] titlesArray = res.getStringArray(titles_res_id);
				    			String[] descriptionsArray = res.getStringArray(descriptions_res_id);
				    			String[] trackTypesArray = res.getStringArray(track_types_res_id);
				    			expander.description = playlist_to_expand.description;
				    			expander.copyright = playlist_to_expand.copyright;
				    			expander.author = playlist_to_expand.author;
				    			expander.ownerClassName = playlist_to_expand.ownerClassName;
				    			expander.imageUrl = playlist_to_expand.imageUrl;
			    				playlist = expander.addTracks(filesArray, 
				    					   titlesArray, 
				    					   descriptionsArray, 
				    					   trackTypesArray).build();
				       		}
				    	}
	                }
	
	                // The builder may have been cancelled from the main thread during addTracks or
	                // build; that outcome wins over a built playlist.
	                if ((expander != null) && expander.isCancelled()) {
	                	// Either an Intent has been received to cancel the 
	                	// process, or the Service is being destroyed.
	                	// We don't want to carry on doing anything else
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, playlist_id);
	                    
	                } else if (playlist != null) {
	                	// AudioService is told first, then currentPlaylist is replaced by the
	                	// expanded playlist before the broadcast goes out.
	                	setStatus(PlaylistStatus.EXPANDED);
	                	// AudioService is given the expanded result.
	                	AudioService.onPlaylistExpanded(playlist);
	                	if (playlist != null) {
		                	final Intent broadcastIntent = new Intent();
		                	broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		                	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                	setCurrentPlaylist(playlist);
		                	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, 
		                		playlist.id);
		                    broadcaster.sendBroadcast( broadcastIntent );
	                	}
	                	
	                	// Saving here moves the status on to SAVING and then to SAVED or
	                	// ERROR_SAVING, so the stored status shows how the save went, not
	                	// EXPANDED.
	                	if (save) {
		            		savePlaylist(playlist, filename);
	                	}

	                } else {
                		setStatus(PlaylistStatus.ERROR_EXPANDING);
                		broadcastError(null, playlist_id);
	                }
            	}
 
            } else if (ACTION_SAVE.equals(action)) {
            	// savePlaylist sets SAVING again itself once its input checks pass.
            	setStatus(PlaylistStatus.SAVING);
            	savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
                
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }
    
    /**
     * onStartCommand runs on the main thread as each start request arrives, while onHandleIntent
     * handles queued intents one by one. Cancelling here therefore reaches work already in
     * progress instead of waiting behind it in the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {

                cancelled = true;
                if (loader != null) {
	                loader.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (expander != null) {
	                expander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy and its own cancellation.
                stopSelf();
            }
        }
    	// The cancel intent is still queued, and onHandleIntent does nothing with it.
    	return super.onStartCommand(intent, flags, startId);
    }
    
    //==============================================================
	// Static methods
	//==============================================================
    static PlaylistStatus readStatus(ContextWrapper ctx) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences savedValues = 
            ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (savedValues != null && savedValues.contains(PREFS_STATUS)) {
        	String statusAsString = savedValues.getString(PREFS_STATUS, 
        			PlaylistStatus.UNKNOWN.name());
        	status = PlaylistStatus.valueOf(statusAsString);
        }
    	
        return status;
    }
    
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }

    /**
     * A plain static field with no synchronization; the worker thread writes it and callers on
     * other threads may read it.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper ctx) {
    	return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * True while a load or expand is the last status written; any finished or error status gives
     * false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
    	PlaylistStatus status = readStatus(ctx);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
    	PlaylistStatus status = readStatus(ctx);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    //==============================================================
	// Other methods
	//==============================================================
    private void setStatus(PlaylistStatus newStatus) {
    	// The volatile field serves onDestroy and broadcastError in this instance; the preference
    	// serves readStatus callers elsewhere.
    	status = newStatus;
    	saveStatusPref(PREFS_STATUS, status);
    }
    
    /**
     * Returns the playlist only when the file loads and is fresh enough; otherwise it returns
     * null, and the status says why.
     */
    private Playlist loadPlaylist(String filename, long max_age_millisecs) {
    	Playlist playlist = null;
    	loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
            	long age = 0L;
            	// The time is taken before loading, so the age does not include the time spent
            	// loading.
            	long now = System.currentTimeMillis();
            	loader.load(this, filename);
            	// A loader marked cancelled or failed returns null without changing the status.
            	if ( ! (loader.isCancelled() || 
            		    loader.hasFailed())) {
            		age = now - loader.timestamp;
            		// With a max of 86400000 and a file stamped 1000 ms before now, age is 1000
            		// and the file is FRESH. A stamp in the future makes age negative, which
            		// counts as STALE unless the max is 0 or less.
            		if ((max_age_millisecs <= 0L) ||
            			((age >= 0L) && (age <= max_age_millisecs))) {
		            	playlist = loader.read(this);
		            	setStatus(PlaylistStatus.FRESH);
		                AudioService.onPlaylistLoaded(playlist);
            		} else {
            			setStatus(PlaylistStatus.STALE);
            		}
            	}
            } catch (FileNotFoundException e) {
            	setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
            	e.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }
    
    /**
     * Rejects a null playlist and a null or empty filename before any file work, broadcasting the
     * error with the filename when there is one.
     */
    private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || 
		   filename == null || "".equals(filename)) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
        	
		} else {
			setStatus(PlaylistStatus.SAVING);
        	// Replacing the loader means a cancel or destroy from now on acts on this save object;
        	// onDestroy leaves it alone while the status is SAVING.
        	loader = new Playlist.PlaylistFile(playlist);
        	if (loader != null) {
			        	
	        	try {
	        		loader.save(this, filename);
	        		setStatus(PlaylistStatus.SAVED);
                	broadcastPlaylistSaved(filename);

	        	} catch (IOException e) {
	        		e.printStackTrace();
	            	setStatus(PlaylistStatus.ERROR_SAVING);
	            	broadcastError(filename, null);
	        	}
        	}
		}
    }
    
    /**
     * The status extra is always added, so receivers of an error can tell a cancel from a failure.
     */
    private void broadcastError(String filename, String playlist_id) {
    	final Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(BROADCAST_ERROR);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) {
    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlist_id != null) {
    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
    	}
        broadcaster.sendBroadcast( broadcastIntent );    	
    }

    private void broadcastPlaylistSaved(String filename) {
    	final Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast( broadcastIntent );    	
	}

    /**
     * commit() writes synchronously on the calling worker thread, so the new status is stored
     * before the next step runs; every shown caller passes PREFS_STATUS as the key.
     */
    private void saveStatusPref(String key, PlaylistStatus status) {
        SharedPreferences savedValues = 
            getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (savedValues != null) {
            SharedPreferences.Editor editor = savedValues.edit();
            if (editor != null) {
            	editor.putString(key, status.name());
            	editor.commit();
            }
        }
    }

}
