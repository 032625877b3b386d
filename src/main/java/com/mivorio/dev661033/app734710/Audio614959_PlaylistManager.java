/*
 * Runs playlist work on the IntentService's single worker thread, one queued intent at a time, and
 * reports each outcome through local broadcasts. A load reads a stored playlist through
 * Playlist.PlaylistLoader and rejects it as stale when it is older than a maximum age. An expand
 * builds a new playlist from four string-array resources on top of the static current playlist,
 * and can save it afterwards. A save writes the current playlist to a named file. Every step
 * records a PlaylistStatus both in a volatile field and in private shared preferences, so other
 * components can query progress through the static read helpers.
 */
package com.mivorio.dev661033.app734710;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio614959_PlaylistManager extends IntentService {

    /**
     * Actions and broadcasts share this prefix, but EXTRA_PREFIX is a different string, so senders
     * and receivers must use these constants rather than building keys by hand.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev661033.app734710.Audio614959.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    /**
     * Error broadcasts carry EXTRA_STATUS with the status name, plus the filename or playlist id
     * when the failing step knows it.
     */
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_PREFIX = "com.mivorio.dev661033.app734710.PlaylistManager.extra.";

    // extras received from other application components
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * When this extra is absent, a load uses one day (86400000 ms). Zero or a negative value turns
     * the staleness check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * This flag is ignored when the filename is the empty string. A null filename passes the
     * check, and savePlaylist then rejects it with ERROR_SAVING.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Holds PlaylistStatus.name() in not-loaded and error broadcasts.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read or change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent and never cleared here, so every later load or expand handled by
     * this instance reports cancellation.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * Static, so it outlives a service instance. It is replaced on a successful load or expansion,
     * or through setCurrentPlaylist, and it is the input for expand and save.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    public Audio614959_PlaylistManager() { super("Audio614959_PlaylistManager"); }

    @Override public void onCreate()
    {
        super.onCreate();
        // Created here because onCreate runs before any intent is handled, and every broadcast
        // helper relies on it.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy()
    {
        // A loader that is still working is marked cancelled, unless the recorded status is
        // SAVING. A write in progress is therefore left to finish.
        if( status != PlaylistStatus.SAVING && store != null && ( store.isLoading() || store.isSaving() ) )
            store.state = Playlist.PlaylistLoader.State.CANCELLED;
        if( expander != null && ( expander.isPending() || expander.isRunning() ) )
            expander.cancel();
        super.onDestroy();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued. Cancelling here
        // reaches the work now running in onHandleIntent instead of waiting behind it. The intent
        // is still passed to super, and its branch in onHandleIntent does nothing.
        if( intent != null && ACTION_CANCEL.equals( intent.getAction() ) )
        {
            cancelled = true;
            if( store != null )
                store.state = Playlist.PlaylistLoader.State.CANCELLED;
            if( expander != null )
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand( intent, flags, startId );
    }

    @Override protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            final String action = intent.getAction();
            if(ACTION_LOAD.equals( action ))
            {
                setStatus( PlaylistStatus.LOADING );
                final String filename = intent.getStringExtra( EXTRA_FILENAME );
                final long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 86400000L );
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if( filename != null && !"".equals( filename ) )
                {
                    final Playlist playlist = loadPlaylist( filename, maxAgeMillisecs );
                    // Cancellation is checked after the load whatever its result. The expander is
                    // checked too, since one left from an earlier expand may still be held.
                    if( cancelled || ( store != null && store.isCancelled() ) || ( expander != null && expander.isCancelled() ) )
                    {
                        setStatus( PlaylistStatus.CANCELLED_LOADING );
                        broadcastError( filename, null );
                    }
                    else if( playlist != null )
                    {
                        if( playlist != null )
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction( BROADCAST_PLAYLIST_LOADED );
                            broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                            // The current playlist is replaced before AudioService is notified and
                            // the broadcast is sent, so receivers calling getCurrentPlaylist see
                            // the new one.
                            currentPlaylist = playlist;
                            AudioService.onPlaylistLoaded( playlist );
                            broadcastIntent.putExtra( EXTRA_FILENAME, filename );
                            broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
                            broadcaster.sendBroadcast( broadcastIntent );
                        }
                    }
                    else
                    {
                        // EXTRA_STATUS here is whatever loadPlaylist left. That can be STALE,
                        // NOT_FOUND or ERROR_LOADING. It can also be LOADING, when the loader
                        // reported failure without throwing, or FRESH, when read returned null.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
                        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                        broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
                        broadcastIntent.putExtra( EXTRA_FILENAME, filename );
                        broadcaster.sendBroadcast( broadcastIntent );
                    }
                }
                else
                {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( filename, null );
                }
            }
            else if(ACTION_EXPAND.equals( action ))
            {
                setStatus( PlaylistStatus.EXPANDING );

                // A local snapshot, so a concurrent setCurrentPlaylist cannot change the base in
                // the middle of the expand.
                Playlist basePlaylist = currentPlaylist;
                if( basePlaylist != null )
                {
                    final String playlistID = basePlaylist.id;
                    // Each resource id defaults to 0 when its extra is absent.
                    final int filesArrayResID = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
                    final int titlesArrayResID = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
                    final int descriptionsArrayResID = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
                    final int trackTypesArrayResID = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
                    final String filename = intent.getStringExtra( EXTRA_FILENAME );
                    final boolean saveAfterExpanding = !"".equals( filename ) && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false );
                    Playlist playlist = null;
                    // This check runs before any resources are read, so a cancel received earlier
                    // stops the expand without building anything.
                    if( cancelled )
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, basePlaylist.id );
                        return;
                    }
                    else if( basePlaylist != null )
                    {
                        final Resources res = getResources() ;
                        if( res != null )
                        {
                            // The expander is stored in the field before it runs, so a cancel from
                            // the main thread can reach it. It copies the base playlist's track
                            // URI, extensions, storage location, artwork URI and class name, so
                            // the expanded playlist inherits them. expand takes the four arrays as
                            // parallel inputs.
                            expander = new Playlist.PlaylistExpander( basePlaylist.id, basePlaylist.name );
                            if( expander != null )
                            {
                                final String[] filesArray = res.getStringArray( filesArrayResID );
                                final String[] titlesArray = res.getStringArray( titlesArrayResID );
                                final String[] descriptionsArray = res.getStringArray( descriptionsArrayResID );
                                final String[] trackTypesArray = res.getStringArray( trackTypesArrayResID );
                                expander.tracksBaseUri = basePlaylist.tracksBaseUri;
                                expander.audioFileExtensions = basePlaylist.audioFileExtensions;
                                expander.tracksStorageLoc = basePlaylist.tracksStorageLoc;
                                expander.artworkBaseUri = basePlaylist.artworkBaseUri;
                                expander.className = basePlaylist.className;
                                playlist = expander.expand(
                                        filesArray, titlesArray, descriptionsArray, trackTypesArray
                                ).build();
                            }
                        }
                    }
                    // A cancellation during the expand takes precedence, even when a playlist was
                    // built.
                    if( expander != null && expander.isCancelled() )
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, playlistID );
                    }
                    else if( playlist != null )
                    {
                        setStatus( PlaylistStatus.EXPANDED );
                        // AudioService receives the base playlist, and it does so before
                        // currentPlaylist is replaced by the expanded one.
                        AudioService.onPlaylistExpanded( basePlaylist );
                        if( playlist != null )
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
                            broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
                            broadcaster.sendBroadcast( broadcastIntent );
                        }

                        // Saving happens after the expanded broadcast, so listeners see EXPANDED
                        // first, then SAVED or an error.
                        if( saveAfterExpanding )
                            savePlaylist( playlist, filename );
                    }
                    else
                    {
                        setStatus( PlaylistStatus.ERROR_EXPANDING );
                        broadcastError( null, playlistID );
                    }
                }
                else
                {
                    // With no current playlist there is nothing to expand on, so the error carries
                    // neither filename nor id.
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, null );
                }
            }

            else if(ACTION_SAVE.equals( action ))
            {
                setStatus( PlaylistStatus.SAVING );
                // Saves whatever playlist is current. A null playlist or a null or empty filename
                // ends in ERROR_SAVING.
                savePlaylist( currentPlaylist, intent.getStringExtra( EXTRA_FILENAME ) );
            }

            else if(ACTION_CANCEL.equals( action ))
            {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null unless the load succeeds, is not cancelled and the playlist is fresh. The
     * loader goes into the field before loading so a cancel can reach it. The time is taken before
     * the load starts. Example: with maxAge 86400000 and lastModified 90000000 ms before that
     * time, the age exceeds the limit. The result is STALE and null, even though the file loaded.
     * A lastModified in the future gives a negative age, which is also stale.
     */
    private Playlist loadPlaylist( final String filename, final long maxAgeMillisecs )
    {
        Playlist playlist = null;
        store = new Playlist.PlaylistLoader();
        if( store != null )
        {
            try
            {
                final long currentTimeMillisecs = System.currentTimeMillis();
                store.load( this, filename );
                if( !store.isCancelled() && !store.hasFailed() )
                {
                    long playlistAgeMillisecs = currentTimeMillisecs - store.lastModified;
                    if( maxAgeMillisecs > 0 && ( playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs ) )
                        setStatus( PlaylistStatus.STALE );
                    else
                    {
                        playlist = store.read( this );
                        setStatus( PlaylistStatus.FRESH );
                    }
                }
            }
            catch(FileNotFoundException e) { setStatus( PlaylistStatus.NOT_FOUND ); }
            catch(IOException e) { e.printStackTrace(); setStatus( PlaylistStatus.ERROR_LOADING ); }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String writeFilename)
    {
        if( playlist == null || writeFilename == null || "".equals( writeFilename ) )
        {
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( writeFilename, null );
            return;
        }
        setStatus( PlaylistStatus.SAVING );
        // The new loader replaces the field. Because the status is already SAVING, onDestroy
        // leaves this write running.
        store = new Playlist.PlaylistLoader( playlist );
        if( store == null )
            return;
        try
        {
            store.save( this, writeFilename );
            setStatus( PlaylistStatus.SAVED );
            broadcastSaved( writeFilename );
            return;
        }
        catch(IOException e) { e.printStackTrace(); }
        // Reached only when save threw an IOException.
        setStatus( PlaylistStatus.ERROR_SAVING );
        broadcastError( writeFilename, null );
    }

    private static final String SHARED_PREF_NAME = "com.mivorio.dev661033.app734710.Audio614959.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * commit writes the preferences synchronously, so a readStatus right after this call sees the
     * new value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus( PREF_STATUS, status );
    }

    private void saveStatus(String prefName, PlaylistStatus status)
    {
        SharedPreferences sharedPref = getSharedPreferences( SHARED_PREF_NAME, Context.MODE_PRIVATE );
        if( sharedPref != null )
        {
            SharedPreferences.Editor editor = sharedPref.edit();
            if( editor != null )
            {
                editor.putString( prefName, status.name() );
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever written. valueOf throws IllegalArgumentException if
     * the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = contextWrapper.getSharedPreferences(
                SHARED_PREF_NAME, Context.MODE_PRIVATE );
        if( sharedPref != null && sharedPref.contains( PREF_STATUS ) )
            status = PlaylistStatus.valueOf( sharedPref.getString( PREF_STATUS, PlaylistStatus.UNKNOWN.name() ) );
        return status;
    }

    /**
     * These helpers read the persisted status, not the instance field. Any component holding a
     * context can use them without a reference to the service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return readStatus( contextWrapper ) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus( contextWrapper );
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus( contextWrapper );
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent( ACTION_LOAD, null, context, Audio614959_PlaylistManager.class );
        intent.putExtra( EXTRA_FILENAME, filename );
        // A max age of 0 turns the staleness check off, so loads started through this intent
        // accept a playlist of any age.
        intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
        return intent;
    }

    private void broadcastSaved(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction( BROADCAST_PLAYLIST_SAVED );
        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
        broadcastIntent.putExtra( EXTRA_FILENAME, filename );
        broadcaster.sendBroadcast( broadcastIntent );
    }

    private void broadcastError(final String filename, final String playlistID)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction( BROADCAST_ERROR );
        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
        // Uses the status field as it is now, which is why every caller sets the status before
        // calling this.
        broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
        if( filename != null )
            broadcastIntent.putExtra( EXTRA_FILENAME, filename );
        if( playlistID != null )
            broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlistID );
        broadcaster.sendBroadcast( broadcastIntent );
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

}
