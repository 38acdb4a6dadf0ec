/*
 * Runs playlist work off the main thread as an IntentService, handling load, expand and save
 * requests one at a time by their action. Each step records a PlaylistStatus both in memory and in
 * shared preferences, so other components can poll progress through the static readStatus helpers
 * without holding the service. Results are announced by broadcasts that carry the filename or
 * playlist id. The playlist that is loaded or expanded goes into a static field, so later expand
 * and save requests work on whatever an earlier load or a caller set. Cancel requests arrive in
 * onStartCommand on the main thread and cancel the storage or builder object the worker is using,
 * which is why those fields are volatile.
 */
package com.ixtavio.Dugem.Offline.Dj.Nonstop;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio172360_PlaylistManager extends IntentService {
	
    /**
     * Name of the preferences file that setStatus writes and readStatus reads; its only key,
     * STATUS, holds the name of the last PlaylistStatus set.
     */
    static final String PLAYLIST_MANAGER_PREFS
        = "com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172360.PlaylistManager";
    
    private static final String PLAYLIST_MANAGER_PREFS_KEY_STATUS = "STATUS";

    /**
     * Carried by the expanded broadcast and, when known, by error broadcasts from the expand path.
     */
    static final String EXTRA_PLAYLIST_ID
        = "com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.PLAYLIST_ID";
    
	static final String EXTRA_DESCRIPTIONS_RES_ID
		= "com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	static final String EXTRA_FILENAME
		= "com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.FILENAME";
	
	/**
	 * Age limit for a stored playlist; LOAD defaults it to 24 hours (86,400,000 ms), and zero or a
	 * negative value turns the age check off.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS
		= "com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	static final String EXTRA_STATUS
		= "com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.STATUS";

	/**
	 * Honoured only when the filename extra is not empty.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING
		= "com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
    /**
     * LOAD, EXPAND and SAVE are handled in onHandleIntent; CANCEL does its work in onStartCommand.
     */
    static final String ACTION_EXPAND
        = "com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172360.PlaylistManager.action.EXPAND";

    static final String ACTION_LOAD
        = "com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172360.PlaylistManager.action.LOAD";

    static final String ACTION_SAVE
        = "com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172360.PlaylistManager.action.SAVE";

    static final String ACTION_CANCEL
        = "com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172360.PlaylistManager.action.CANCEL";

	/**
	 * Resource ids of string arrays for EXPAND; a missing extra reads as 0.
	 */
	static final String EXTRA_FILES_RES_ID
		= "com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.FILES_RES_ID";
	
    /**
     * Every broadcast here is sent with CATEGORY_DEFAULT, so receivers must match that category.
     */
    static final String BROADCAST_PLAYLIST_LOADED
        = "com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172360.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Carries EXTRA_STATUS so a receiver can tell a stale file from a missing or unreadable one.
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED
        = "com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172360.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    static final String BROADCAST_PLAYLIST_EXPANDED
        = "com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172360.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    static final String BROADCAST_PLAYLIST_SAVED
        = "com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172360.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Carries the status at send time, plus the filename or playlist id when the caller has one.
     */
    static final String BROADCAST_ERROR
    	= "com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172360.PlaylistManager.broadcast.ERROR";

	static final String EXTRA_TITLES_RES_ID
		= "com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.TITLES_RES_ID";

	static final String EXTRA_TRACK_TYPES_RES_ID
		= "com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    /**
     * Static so the result outlives this service instance, which IntentService stops once its
     * queue is empty; it is replaced only on a successful load or expand, or through
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Returns the current playlist.
     * @return the current playlist.
     */
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    
    /**
     * In-memory copy of the persisted status, read when building broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Builder and storage of the running request, kept in fields so onStartCommand and onDestroy
     * can cancel them.
     */
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    
    private volatile Playlist.PlaylistStorage playlistFile;
    
    /**
     * Creates an instance of the playlist manager.
     */
    public Audio172360_PlaylistManager() {
        super("Audio172360_PlaylistManager");
    }

    /**
     * Returns the stored playlist only when it is fresh enough; otherwise it returns null and
     * leaves the reason in status. Example: with maxAgeMillis 86,400,000 and a file written 25
     * hours ago, delta is 90,000,000, so status becomes STALE and nothing is read.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;
    	
    	// Assigned to the field before open so a cancel arriving during the open can reach it.
    	playlistFile = new Playlist.PlaylistStorage();
    	if (playlistFile != null) {
    		try {
    			// load from persistent storage
    			long timeStamp;
    			timeStamp = System.currentTimeMillis();
    			playlistFile.open(this, filename);
    		    // If the storage was cancelled, status stays LOADING and null is returned;
    		    // onHandleIntent then reports CANCELLED_LOADING.
    		    if (!playlistFile.isCancelled()) {
    		    	if (!playlistFile.hasFailed()) {
    					long delta;
    					delta = timeStamp - playlistFile.timestamp;
    					// A negative delta means the stored timestamp lies in the future, which is
    					// also treated as stale.
    					if (maxAgeMillis > 0 && (delta < 0 || delta > maxAgeMillis)) {
    		            	setStatus(PlaylistStatus.STALE);
    					}
    					else {
    						playlist = playlistFile.readPlaylist(this);				
    			            setStatus(PlaylistStatus.FRESH);
    					}
    		    	}
    		    	else {
    		    		setStatus(PlaylistStatus.ERROR_LOADING);
    		    	}
    		    }
    		}
    		catch (FileNotFoundException e) {
            	// FileNotFoundException is caught before IOException because it is a subclass,
            	// which keeps NOT_FOUND apart from ERROR_LOADING.
            	setStatus(PlaylistStatus.NOT_FOUND);
    	    }
    	    catch (IOException e) {
    	    	e.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
    	    }
    	}

    	return playlist;
    }
    
    /**
     * Reads recent status information.
     * @param context The current Context or Activity that this method is called from.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	// Stays UNKNOWN when no status has been written yet.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;

    	SharedPreferences prefs;
    	prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
    	if (prefs != null) {
    		if (prefs.contains(PLAYLIST_MANAGER_PREFS_KEY_STATUS)) {
            	// The stored string always comes from status.name() in setStatus, so valueOf maps
            	// it back to the constant.
            	status = PlaylistStatus.valueOf(
                		prefs.getString(PLAYLIST_MANAGER_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
    	}
    	
    	return status;
    }
	
	/**
	 * Sets the current playlist.
	 * @param playlist The playlist to be set as current.
	 */
    static void setCurrentPlaylist(Playlist playlist) {
    	// Lets callers supply the playlist that later EXPAND and SAVE requests act on.
    	currentPlaylist = playlist;
    }
    
    /**
     * Needs a non-null playlist and a non-empty filename. Success sets SAVED and broadcasts; an
     * invalid argument or an IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
	    	setStatus(PlaylistStatus.SAVING);

	    	playlistFile = new Playlist.PlaylistStorage(playlist);
	    	if (playlistFile != null) {
	    		try {
	    		    // store in persistent storage
	    		    playlistFile.save(this, filename);
	    	    	setStatus(PlaylistStatus.SAVED);
	    			Intent broadcastIntent = new Intent();
	    			if (broadcastIntent != null) {
	    				// announce using a broadcast Intent (send to registered receivers)
	    				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
	    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    				sendBroadcast(broadcastIntent);
	    			}
		    		
		    		// Returning here is what keeps a successful save from reaching the error path
		    		// below.
		    		return;
	    		}
	    	    catch (IOException e) {
	    	    	// broadcast error
	    	    	e.printStackTrace();
	    	    }
	    	}
		}

    	setStatus(PlaylistStatus.ERROR_SAVING);
    	
    	broadcastError(filename, null);
    }
    
    /**
     * Updates the field and the preferences together; commit writes synchronously, so a readStatus
     * call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	
    	SharedPreferences prefs;
    	prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor;
    		editor = prefs.edit();
    		if (editor != null) {
    			editor.putString(PLAYLIST_MANAGER_PREFS_KEY_STATUS, status.name());
    			editor.commit();
    		}
    	}
    }

    /**
     * Reads the status field at send time, so callers call setStatus first; filename and id extras
     * are left out when null.
     */
    private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		if (broadcastIntent != null) {
			// announce using a broadcast Intent (send to registered receivers)
			broadcastIntent.setAction(BROADCAST_ERROR);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			if (filename != null) {
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			}
			if (playlistId != null) {
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
			}
			sendBroadcast(broadcastIntent);
		}
    }
    
    /**
     * Determines if a playlist is being expanded.
     * @param context         The current Context or Activity that this method is called from.
     * @return                True if a playlist is being expanded.
     */
    static boolean isExpanding(ContextWrapper context) {
        // These helpers read the persisted status rather than the field, so they work from any
        // Context without an instance.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines if a playlist is being loaded or expanded.
     * @param context         The current Context or Activity that this method is called from.
     * @return                True if a playlist is being loaded or expanded.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status;
        status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines if a playlist is being saved or expanded.
     * @param context         The current Context or Activity that this method is called from.
     * @return                True if a playlist is being saved or expanded.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status;
        status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
	public void onDestroy() {
		// Storage is not cancelled while a save is under way, so a file being written is not
		// abandoned; the builder is cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null
					&& (playlistFile.isPending() || playlistFile.isRunning())) {
				// cancel the storage object
				playlistFile.state = Playlist.PlaylistStorage.StoreState.CANCELLED;
			}
		}
    	if (playlistBuilder != null
    			&& (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
    		// cancel builder
    		playlistBuilder.cancel();
    	}
        super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        // Requests are dispatched on the action string; an unknown action or a null intent does
        // nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// load playlist
            	Playlist playlist;
            	// LOADING is set before validation so pollers see the request at once.
            	setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L /* 24 hours */);
            	// An empty or missing filename ends the request as ERROR_LOADING without touching
            	// storage.
            	if (filename == null || "".equals(filename)) {
            		playlist = null;
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
            	}
            	else {
                	playlist = loadPlaylist(filename, maxAgeMillis);
        			// Cancellation is checked after the load returns and takes precedence over any
        			// playlist that was read.
        			if (cancelled
        					|| (playlistFile != null && playlistFile.isCancelled())
        					|| (playlistBuilder != null && playlistBuilder.isCancelled())) {
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	broadcastError(filename, null);
           			}
            		else {
	            		// Only a loaded playlist becomes current; status stays FRESH as set by
	            		// loadPlaylist.
	            		if (playlist != null) {
	            			if (playlist != null) {
	                			Intent broadcastIntent = new Intent();
	                			if (broadcastIntent != null) {
	                				// announce using a broadcast Intent (send to registered receivers)
	                				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	                				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                				currentPlaylist = playlist;
	                				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	                				sendBroadcast(broadcastIntent);
	                			}
	                		}
	                	}
	                	else {
		        			// The broadcast carries the status loadPlaylist left, such as STALE or
		        			// NOT_FOUND.
		        			Intent broadcastIntent = new Intent();
		        			if (broadcastIntent != null) {
		        				// announce using a broadcast Intent (send to registered receivers)
		        				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		        				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		        				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		        				sendBroadcast(broadcastIntent);
		        			}
	                	}
            		}
            	}
            }
            else if (ACTION_EXPAND.equals(action)) {
            	// expand currentPlaylist
            	setStatus(PlaylistStatus.EXPANDING);
        		// Rebuilds the current playlist from four resource string arrays, keeping its id
        		// and name.
        		Playlist overwritePlaylist;
        		overwritePlaylist = currentPlaylist;
        		if (overwritePlaylist != null) {
        			Playlist playlist;
        			playlist = null;
	            	String id = overwritePlaylist.id;
	                final int filesResId = intent.
	            			getIntExtra(EXTRA_FILES_RES_ID, 0);
	                final int titlesResId = intent.
	            			getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                final int descrResId = intent.
	            			getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                final int trackTypesResId = intent.
	            			getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	        		String filename = intent.getStringExtra(EXTRA_FILENAME);
	        		boolean saveAfterExpanding;
	        		// A null filename passes this test because "".equals(null) is false;
	        		// savePlaylist then reports ERROR_SAVING.
	        		saveAfterExpanding
	        				= (!"".equals(filename)
	        						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	        		// An early cancel check, before any resources are read.
	        		if (cancelled) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, overwritePlaylist.id);
	                	return;
	        		}
	        		else {
	                	Resources resources;
	                	resources = getResources();
	                	if (resources != null) {
	                		// Stored in the field before the tracks are added so a cancel can
	                		// reach the builder during the build.
	                		playlistBuilder = new Playlist.PlaylistBuilder(
	        							overwritePlaylist.id,
	        							overwritePlaylist.name);
	                		if (playlistBuilder != null) {
	        					String[] files;
	        					files = resources.getStringArray(filesResId);
	        					String[] titles;
	        					titles = resources.getStringArray(titlesResId);
	        					String[] descriptions;
	        					descriptions = resources.getStringArray(descrResId);
	        					String[] trackTypes;
	        					trackTypes = resources.getStringArray(trackTypesResId);
	        					Playlist.PlaylistBuilder expander;
	        					expander = playlistBuilder;
	        					// Metadata is copied from the current playlist, so the expanded
	        					// playlist keeps the same description, genre, author and artwork.
	        					expander.description = overwritePlaylist.description;
	        					expander.genre = overwritePlaylist.genre;
	        					expander.author = overwritePlaylist.author;
	        					expander.artwork = overwritePlaylist.artwork;
	        					playlist
	        							= playlistBuilder.addTracks(files, titles, descriptions, trackTypes)
	        									.build();
		        			}
	                	}
	        		}
	        		// playlistBuilder may be left from an earlier request if resources were null.
	        		if (playlistBuilder != null && playlistBuilder.isCancelled()) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, id);
	        		}
				    else {
	                	if (playlist != null) {
				        	// On success the new playlist becomes current before the broadcast; an
				        	// optional save then moves status on to SAVING and SAVED or
				        	// ERROR_SAVING.
				        	setStatus(PlaylistStatus.EXPANDED);
				            if (playlist != null) {
		            			Intent broadcastIntent = new Intent();
		            			if (broadcastIntent != null) {
		            				// announce using a broadcast Intent (send to registered receivers)
		            				broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		            				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            				currentPlaylist = playlist;
		            				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		            				sendBroadcast(broadcastIntent);
		            			}
				            }
				            if (saveAfterExpanding) {
				        		savePlaylist(playlist, filename);
				            }
	                	}
	                	else {
		                	// A null result without cancellation ends as ERROR_EXPANDING.
		                	setStatus(PlaylistStatus.ERROR_EXPANDING);
		                	broadcastError(null, id);
	                	}
		        	}
        		}
        		else {	        			
                	// With no current playlist there is nothing to expand, so the error broadcast
                	// carries neither filename nor id.
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
        		}
            }
            else if (ACTION_SAVE.equals(action)) {
            	// save currentPlaylist
            	setStatus(PlaylistStatus.SAVING);
            	// Saves whatever currentPlaylist holds when this runs; a null or empty filename
            	// yields ERROR_SAVING.
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
            	; // no action, just stops the service already in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        // Runs on the main thread before the intent is queued, so a cancel reaches the work
        // already running on the worker thread instead of waiting behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
				// cancel the storage object
				playlistFile.state = Playlist.PlaylistStorage.StoreState.CANCELLED;
            }
        	if (playlistBuilder != null) {
        		// cancel builder
        		playlistBuilder.cancel();
        	}
        	// Stopping leads to onDestroy, which cancels the builder again and, unless a save is
        	// running, the storage.
        	stopSelf();
        }
        
    	// The intent is still queued, so CANCEL also passes through onHandleIntent, where it does
    	// nothing.
    	return super.onStartCommand(intent, flags, startId);
    }
}
