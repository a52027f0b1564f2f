/*
 * Loads, expands and saves playlists on the IntentService worker thread, recording each step as a
 * PlaylistStatus in private shared preferences and announcing results through local broadcasts.
 * Clients start it with LOAD, EXPAND, SAVE or CANCEL intents, and createLoadIntent builds the load
 * intent. onStartCommand handles CANCEL at once on the main thread, while onHandleIntent runs the
 * other actions one at a time. The static lastPlaylist joins the steps: LOAD sets it, EXPAND reads
 * and replaces it, and SAVE writes it out. The volatile loader, expander and cancelled fields let
 * the main thread stop work that the worker is running.
 */
package com.mivorio.dev657132.app837305;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio502127_PlaylistManager extends IntentService {

    // Playlist that was recently loaded or expanded.
    private static Playlist lastPlaylist;

    /**
     * Every ACTION and BROADCAST constant is built from this prefix, so changing it changes what
     * clients send and what receivers match on; the EXTRA keys are spelled out separately and do
     * not use it.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev657132.app837305.Audio502127.PlaylistManager."; }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * Updates both the field, which the broadcast helpers copy into EXTRA_STATUS, and the
     * persisted value read by getStatus. It must run before any broadcastError call that should
     * report the new state.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * Returns a playlist only when the loader finishes without cancel or failure and the file is
     * young enough; every other path returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        // Stored in the field rather than a local so onStartCommand and onDestroy can mark it
        // CANCELLED while load is still running.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long lastModified = 0;
                long nowMilliSecs = System.currentTimeMillis();
                // Any exception other than FileNotFoundException or IOException propagates out of
                // here. If load returns but the loader reports failed, the status is ERROR_LOADING;
                // if cancelled, it stays as it was. Either way null is returned.
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    lastModified = loader.timestamp;
                    long ageMilliSecs = nowMilliSecs - lastModified;
                    // A max age of zero or less turns off the age check, as createLoadIntent does.
                    // With the default 86,400,000 ms and a file written 25 hours ago, the age is
                    // 90,000,000 ms, so the result is STALE. A timestamp in the future gives a
                    // negative age, which also counts as stale.
                    if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist here, before onHandleIntent checks
                        // for cancellation.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status so receivers can tell it apart from a read
                // failure.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist or a null or empty filename is reported as ERROR_SAVING without touching the
     * loader. An IOException from save gives ERROR_SAVING plus an error broadcast; any other
     * exception propagates.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // The flag holds back the failure report until after the try block, so the status and
        // broadcast happen in one place.
        boolean error = false;
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                error = true;
            }
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so getStatus in another component sees the new value once
     * setStatus returns. The preferences name must match the one in getStatus.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev657132.app837305.Audio502127.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
     * if the stored name is no longer a PlaylistStatus constant, for example after one is renamed.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = wrapper.getSharedPreferences("com.mivorio.dev657132.app837305.Audio502127.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * Returns true if playlist expansion in progress
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        // Reads the persisted value, so it reports the last status any instance stored, not
        // whether a worker is running right now.
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if playlist loading or expansion in progress
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if playlist saving or expansion in progress
     */
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Only EXTRA_FILENAME and EXTRA_PLAYLIST_ID are visible outside the class; receivers read them
     * from the broadcasts below.
     */
    static final String EXTRA_FILENAME = "com.mivorio.dev657132.app837305.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev657132.app837305.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev657132.app837305.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev657132.app837305.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * The four resource-id extras default to 0 when absent; getStringArray(0) throws
     * NotFoundException, which ends the expansion as ERROR_EXPANDING.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev657132.app837305.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev657132.app837305.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev657132.app837305.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev657132.app837305.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev657132.app837305.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * getActionPrefix is a method, so these static initializers work whatever order the constants
     * are declared in.
     */
    static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
     */
    static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * Written on the worker thread and read or changed from onStartCommand and onDestroy on the
     * main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Never cleared within an instance, so once set, every later LOAD, and every later EXPAND with
     * a previous playlist, handled by this instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Set in onCreate, which runs before any onHandleIntent, so the broadcast helpers can use it
     * without a null check.
     */
    private LocalBroadcastManager broadcastManager;


    /**
     * Builds an intent to load a playlist file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent aimed at this service; the caller still has to pass it to
        // startService.
        Intent i = new Intent(ACTION_LOAD, null, context, Audio502127_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // Set a max age of zero to force a new playlist file to be loaded when this function is used.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * The name is given to the IntentService worker thread.
     */
    public Audio502127_PlaylistManager() { super("Audio502127_PlaylistManager"); }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone so a write in progress is not marked cancelled; a
        // pending or running expander is always cancelled.
        if (status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null
                && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so CANCEL reaches a load or expand
        // the worker is already running. The CANCEL intent is still passed to super and queued,
        // where onHandleIntent ignores it.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Default to one day.
            final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,24*60*60*1000);

            // A missing filename fails before any loader is created; broadcastError then leaves
            // out the filename extra when it is null.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

            // Cancellation wins over a result: a playlist that loaded, set FRESH and was passed to
            // AudioService is still dropped here, its status overwritten with CANCELLED_LOADING,
            // and lastPlaylist is left unchanged. When no playlist came back, the NOT_LOADED
            // broadcast carries whatever status loadPlaylist left, such as STALE or NOT_FOUND.
            if (cancelled
                    || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist != null) {
                if (playlist != null) {
                    lastPlaylist = playlist;
                    broadcastPlaylistLoaded(filename, playlist.id);
                }
            } else {
                // If this point is reached then no loaded playlist can be used,
                // so an error is indicated.
                broadcastPlaylistNotLoaded(filename);
            }
            return;

        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Get extras from the intent and client resources.
            Playlist playlist = null;
            String playlistId = null;;
            // Copied to a local so the whole expansion works from one playlist even if the static
            // changes in the meantime.
            Playlist oldPlaylist = lastPlaylist;
            if (oldPlaylist != null) {
                playlistId = oldPlaylist.id;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, so with the save flag set, savePlaylist is
                // still called and ends in ERROR_SAVING.
                boolean saveAfterExpansion = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (oldPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Kept in the field so CANCEL or onDestroy can stop it; the next lines
                        // copy the old playlist's owner and play settings so the expanded playlist
                        // keeps them.
                        expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                        if (expander != null) {
                            try {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(typesResId);
                                expander.owner = oldPlaylist.ownerClassName;
                                expander.autoPlay = oldPlaylist.autoPlay;
                                expander.repeatMode = oldPlaylist.repeatMode;
                                expander.shuffleMode = oldPlaylist.shuffleMode;
                                expander.continuousPlay = oldPlaylist.continuousPlay;

                                // The four arrays are read before anything is added, so a missing
                                // one leaves playlist null and no tracks are added.
                                playlist = expander.addTracks(files, titles, descriptions, types).expand();
                            } catch (Resources.NotFoundException e) {
                                // A missing array leaves the playlist unexpanded: ERROR_EXPANDING.
                            }
                        }
                    }
                }

                // As with loading, cancellation is checked before the result, so a finished
                // expansion is discarded if the expander reports cancelled.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    // Order: AudioService first, then lastPlaylist and the EXPANDED broadcast,
                    // then the optional save, so receivers get EXPANDED before SAVED.
                    setStatus(PlaylistStatus.EXPANDED);

                    // Let the audio service know the playlist the old one has been expanded to.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        lastPlaylist = playlist;
                        broadcastPlaylistExpanded(playlist.id);
                    }
                    if (saveAfterExpansion) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                // EXPAND needs a playlist from an earlier load or expansion; without one the error
                // broadcast has neither filename nor id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
            return;

        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever lastPlaylist holds; if nothing has been loaded it is null and
            // savePlaylist reports ERROR_SAVING.
            savePlaylist(lastPlaylist, filename);

        } else if (ACTION_CANCEL.equals(action)) {
            // Cancel is handled in onStartCommand().

        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        // The SAVED broadcast carries only the filename; receivers that need the playlist itself
        // read it with getLastPlaylist.
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistLoaded(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read when the broadcast is built, so it is the value the most recent
        // setStatus left.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistExpanded(String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Null filename or id extras are left out rather than put in as null values.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
