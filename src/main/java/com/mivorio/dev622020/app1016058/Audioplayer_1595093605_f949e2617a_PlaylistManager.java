/*
 * Loads, expands and saves playlists on the background thread of an IntentService, reporting each
 * outcome through local broadcasts. Callers start it with ACTION_LOAD, ACTION_EXPAND or
 * ACTION_SAVE, and onHandleIntent dispatches on the action. Each path calls setStatus before and
 * after its work, and setStatus writes the status to shared preferences, so the static helpers can
 * read the last status even after the service has stopped. The static currentPlaylist is shared
 * state: a successful load or expand sets it, and expand and save read it, so those two need a
 * prior load or a call to setCurrentPlaylist.
 */
package com.mivorio.dev622020.app1016058;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1595093605_f949e2617a_PlaylistManager extends IntentService {
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives a single service instance and can be read by other
     * components through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    public static final String ACTION_LOAD = "com.mivorio.dev622020.app1016058.Audioplayer_1595093605_f949e2617a.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev622020.app1016058.Audioplayer_1595093605_f949e2617a.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev622020.app1016058.Audioplayer_1595093605_f949e2617a.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev622020.app1016058.Audioplayer_1595093605_f949e2617a.PlaylistManager.action.CANCEL";

    public static final String EXTRA_FILENAME = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev622020.app1016058.PlaylistManager.extra.STATUS";

    private static final String PREFS_NAME = "com.mivorio.dev622020.app1016058.Audioplayer_1595093605_f949e2617a.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev622020.app1016058.Audioplayer_1595093605_f949e2617a.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev622020.app1016058.Audioplayer_1595093605_f949e2617a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev622020.app1016058.Audioplayer_1595093605_f949e2617a.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev622020.app1016058.Audioplayer_1595093605_f949e2617a.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev622020.app1016058.Audioplayer_1595093605_f949e2617a.PlaylistManager.broadcast.ERROR";

    public Audioplayer_1595093605_f949e2617a_PlaylistManager() {
		super("Audioplayer_1595093605_f949e2617a_PlaylistManager");
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; otherwise it parses the name written by
	 * saveStatus, and valueOf throws if that text is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus( ContextWrapper context ) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
		if ( preferences != null && preferences.contains( STATUS_KEY )) {
			status = PlaylistStatus.valueOf( preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name() ) );
		}
		return status;
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a playlist of any age, whereas an intent without
	 * this extra gets a one-day limit.
	 */
	static Intent createLoadIntent( Context context, String filename ) {
		Intent intent = new Intent( ACTION_LOAD, null, context, Audioplayer_1595093605_f949e2617a_PlaylistManager.class );
		intent.putExtra( EXTRA_FILENAME, filename );
		long maxAge = 0 ;
		intent.putExtra( EXTRA_MAX_AGE_MILLISECS, maxAge );
		return intent;
	}

	static public String getActionPrefix() {
		return "com.mivorio.dev622020.app1016058.Audioplayer_1595093605_f949e2617a.PlaylistManager.";
	}

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist( Playlist playlist ) {
        currentPlaylist = playlist;
    }

    /**
     * These checks read the persisted status, not the instance field, so they can be called
     * without a running service instance.
     */
    static boolean isLoadingOrExpanding( ContextWrapper context ) {
        PlaylistStatus lastStatus = readStatus( context );
		return lastStatus == PlaylistStatus.LOADING || lastStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding( ContextWrapper context ) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding( ContextWrapper context ) {
		PlaylistStatus lastStatus = readStatus( context );
		return lastStatus == PlaylistStatus.SAVING || lastStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance( this );
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left alone so that a save in progress is not marked
		// cancelled; the builder is cancelled in every case.
		if ( status != PlaylistStatus.SAVING ) {
			if ( loader != null && ( loader.isRunning() || loader.isPending() )) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
        if ( builder != null && ( builder.isRunning() || builder.isPending() ) ) {
            builder.cancel();
        }
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ( intent != null ) {
			String action = intent.getAction();
			if ( ACTION_CANCEL.equals( action ) ) {
				cancelled = true;

				if ( loader != null ) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if ( builder != null ) {
                    builder.cancel();
				}

				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING );

				final String filename = intent.getStringExtra( EXTRA_FILENAME );
                // When the extra is missing, a one-day limit applies; createLoadIntent always
                // supplies 0 instead.
                long maxAgeMillisecs = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;
				// A null or empty filename fails at once with ERROR_LOADING, and no loader is
				// created.
				if ( filename != null && ! "".equals(filename)) {
					playlist = loadPlaylist( filename, maxAgeMillisecs );
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError( filename, null );
					return;
				}

				// Cancellation is checked after loading and overrides a result that was already
				// read; by then loadPlaylist may already have called
				// AudioService.onPlaylistLoaded.
				if ( cancelled || ( loader != null && loader.isCancelled() ) || ( builder != null && builder.isCancelled() ) ) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError( filename, null );
					return;
				}

				// A null playlist here leaves the status as STALE, NOT_FOUND or ERROR_LOADING, and
				// the not-loaded broadcast carries that status so receivers can tell which case
				// occurred.
				if (playlist != null) {
                    broadcastPlaylistLoaded( filename, playlist );
				} else {
                    broadcastPlaylistNotLoaded( filename );
				}
                return;
			}

			if ( ACTION_EXPAND.equals( action ) ) {
                setStatus(PlaylistStatus.EXPANDING );
                // Copying the static into a local keeps the whole expansion working on one
                // playlist even if setCurrentPlaylist is called meanwhile.
                final Playlist playlist = currentPlaylist;
                if ( playlist == null ) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, null );
                    return;
                }
                final String playlistId = playlist.id;
                // The four resource ids default to 0, so the caller must supply every one for
                // getStringArray to find its array.
                final int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
                final int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
                final int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
                final int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
                final String saveFilename = intent.getStringExtra( EXTRA_FILENAME );
                // Only an empty name disables saving here; a null filename with the flag set still
                // reaches savePlaylist, which then reports ERROR_SAVING.
                final boolean saveAfterExpanding = ! "".equals( saveFilename ) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );

                Playlist expandedPlaylist = null;

				// This catches a cancel that arrived before expansion started.
				if ( cancelled ) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING );
                    broadcastError( null, playlistId );
                    return;
				} else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder is stored in the field, not just a local, so onStartCommand
                        // or onDestroy can cancel it while addTracks is running.
                        builder = new Playlist.PlaylistBuilder( playlist.id, playlist.title );
                        if ( builder != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            final Playlist.PlaylistBuilder playlistBuilder = builder;
                            // The builder is constructed with only the id and title, so the
                            // artwork and owner are copied over by hand.
                            playlistBuilder.artworkUrl = playlist.artworkUrl;
                            playlistBuilder.ownerClassName = playlist.ownerClassName;
                            expandedPlaylist = playlistBuilder
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
				}

                // This second check catches a cancel that arrived during addTracks or build.
                if ( builder != null && builder.isCancelled() ) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING );
                    broadcastError( null, playlistId );
                    return;
                }

                // AudioService is told about the original playlist, while
                // broadcastPlaylistExpanded makes the expanded one current. EXPANDED is set before
                // the optional save, which then moves the status on to SAVING and SAVED or
                // ERROR_SAVING.
                if ( expandedPlaylist != null ) {
                    setStatus(PlaylistStatus.EXPANDED );
					AudioService.onPlaylistExpanded(playlist);
					broadcastPlaylistExpanded( expandedPlaylist );
					if ( saveAfterExpanding ) {
						savePlaylist( expandedPlaylist, saveFilename );
					}
				} else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, playlistId );
				}
                return;
			}


			if ( ACTION_SAVE.equals( action ) ) {
				setStatus( PlaylistStatus.SAVING );

				// This saves whatever is current at that moment; if nothing was loaded,
				// savePlaylist reports ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra( EXTRA_FILENAME );
				savePlaylist( playlist, filename );
			}
		}
	}

	private void broadcastPlaylistLoaded( String filename, Playlist playlist ) {
		Intent intent = new Intent();
		intent.setAction( BROADCAST_PLAYLIST_LOADED );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
        // currentPlaylist is set before sending, so any receiver that calls getCurrentPlaylist
        // sees the new playlist.
        currentPlaylist = playlist;
        intent.putExtra( EXTRA_FILENAME, filename );
        intent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
        broadcastManager.sendBroadcast( intent );
	}

    private void broadcastPlaylistNotLoaded( String filename ) {
        Intent intent = new Intent();
        intent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        // This takes the status current at broadcast time, which is STALE, NOT_FOUND or
        // ERROR_LOADING when called from the load path.
        intent.putExtra(EXTRA_STATUS, status.name() );
        intent.putExtra( EXTRA_FILENAME, filename );
        broadcastManager.sendBroadcast(intent);
    }

	private void broadcastPlaylistSaved( String filename ) {
		Intent intent = new Intent();
		intent.setAction( BROADCAST_PLAYLIST_SAVED );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( EXTRA_FILENAME, filename );
        broadcastManager.sendBroadcast( intent );
	}

    private void broadcastPlaylistExpanded( Playlist playlist ) {
        Intent intent = new Intent();
        intent.setAction( BROADCAST_PLAYLIST_EXPANDED );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        currentPlaylist = playlist;
        intent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
        broadcastManager.sendBroadcast( intent );
    }

	/**
	 * The status extra tells the error kind, such as ERROR_LOADING or CANCELLED_EXPANDING;
	 * filename and playlistId are added only when they are non-null.
	 */
	private void broadcastError( String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction( BROADCAST_ERROR );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( EXTRA_STATUS, status.name() );
		if ( filename != null ) {
			intent.putExtra( EXTRA_FILENAME, filename );
		}
		if ( playlistId != null ) {
			intent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		}
        broadcastManager.sendBroadcast( intent );
	}

	private void savePlaylist(Playlist playlist, String filename ) {
		if ( playlist == null || filename == null || "".equals(filename)) {
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
			return;
		}

		setStatus( PlaylistStatus.SAVING );
		// The new loader replaces any previous one in the field, which is what onDestroy inspects;
		// with the status at SAVING, onDestroy leaves it running.
		loader = new Playlist.PlaylistLoader( playlist );
		if ( loader != null ) {
			try {
				loader.save(this, filename);
				setStatus( PlaylistStatus.SAVED );
                broadcastPlaylistSaved( filename );
			} catch ( IOException e ) {
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_SAVING );
				broadcastError( filename, null );
			}
		}
	}

	/**
	 * Returns the playlist only when it loads and is fresh enough; otherwise it returns null, and
	 * the status explains why.
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMillisecs ) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if ( loader != null ) {
			try {
				// The current time is taken before load, so the time spent reading does not count
				// toward the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if ( ! ( loader.isCancelled() || loader.isFailed() ) ) {
					long dateListUpdated = loader.timestamp;
					// For example, with a max age of 86,400,000 ms and a timestamp two days old,
					// age is 172,800,000, which fails the check and gives STALE. A timestamp in
					// the future makes age negative, which is also STALE unless the max age is 0
					// or less.
					long age = now - dateListUpdated;
					// a non-positive maximum age accepts a playlist of any age
					if ( maxAgeMillisecs <= 0 || ( age >= 0 && age <= maxAgeMillisecs) ) {
						playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus( PlaylistStatus.STALE );
					}
				} else if ( loader.isFailed() ) {
					setStatus( PlaylistStatus.ERROR_LOADING );
				}
			} catch ( FileNotFoundException e ) {
				setStatus( PlaylistStatus.NOT_FOUND );
			} catch ( IOException e ) {
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}

		return playlist;
	}

	/**
	 * The field feeds the broadcast extras and the preference feeds readStatus, so both must
	 * change together.
	 */
	private void setStatus( PlaylistStatus status ) {
		this.status = status;
		saveStatus( STATUS_KEY, status );
	}

    private void saveStatus(String key, PlaylistStatus status ) {
        SharedPreferences preferences = getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
        if ( preferences != null ) {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            if ( prefsEditor != null ) {
				prefsEditor.putString(key, status.name());
				// commit writes synchronously, which is acceptable here because this runs on the
				// worker thread, and the stored status is readable as soon as it returns.
				prefsEditor.commit();
			}
        }
    }
}
