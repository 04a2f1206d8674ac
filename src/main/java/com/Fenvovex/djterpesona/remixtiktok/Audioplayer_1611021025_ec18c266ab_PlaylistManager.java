/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts and AudioService callbacks. The LOAD, EXPAND
 * and SAVE branches of onHandleIntent() call loadPlaylist(), a resource-driven expander and
 * savePlaylist(). Each branch moves the status through setStatus(), which also commits it to
 * shared preferences so that the static readStatus() and is*() helpers can query it from other
 * components. The static currentPlaylist carries a playlist from one request to the next: LOAD and
 * EXPAND replace it on success, and EXPAND and SAVE read it. A CANCEL intent is handled in
 * onStartCommand() on the main thread, where it flags and stops whatever loader or expander the
 * worker is using.
 */
package com.Fenvovex.djterpesona.remixtiktok;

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

public class Audioplayer_1611021025_ec18c266ab_PlaylistManager extends IntentService {

    /**
     * Shared by every instance in the process and kept after the service stops. It is set by a
     * successful LOAD or EXPAND or by setCurrentPlaylist(), and it is the input for EXPAND and
     * SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * Written on the worker thread and read in onDestroy() on the main thread, hence volatile. It
     * mirrors the value committed to shared preferences, and broadcastError() and the not-loaded
     * broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the latest load or save, so that onStartCommand() and onDestroy() can
     * set its state to CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared in this class; the worker checks it after
     * loading and before and after expanding.
     */
    private volatile boolean cancelled;
    /**
     * Obtained in onCreate(), which runs before any intent reaches onHandleIntent(), so the
     * broadcast helpers use it without a null check.
     */
    private LocalBroadcastManager broadcaster;

    public Audioplayer_1611021025_ec18c266ab_PlaylistManager() {
        // The name passed to IntentService is used for its worker thread.
        super(Audioplayer_1611021025_ec18c266ab_PlaylistManager.class.getSimpleName());
    }

    @SuppressWarnings("SameParameterValue")
    static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent();
        intent.setClass(context, Audioplayer_1611021025_ec18c266ab_PlaylistManager.class);
        intent.setAction("com.Fenvovex.djterpesona.remixtiktok.Audioplayer_1611021025_ec18c266ab.PlaylistManager.action.LOAD");
        intent.putExtra("com.Fenvovex.djterpesona.remixtiktok.PlaylistManager.extra.FILENAME", fileName);
        // A max age of 0 turns the freshness check off. Without this extra, onHandleIntent() falls
        // back to one day.
        intent.putExtra("com.Fenvovex.djterpesona.remixtiktok.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Loads the playlist. This method is run on a background thread by onHandleIntent()
     * and may be cancelled at any time. Note that loader is cancelled by setting its
     * "state" field directly. This has the effect of causing the parser to stop
     * parsing the file. Therefore you must check the loader's status after calling loadPlaylist
     * to check whether it was cancelled.
     *
     * @param fileName handle of the file containing the playlist
     * @param maxAgeMilliSecs maximum age of the playlist in milliseconds, or 0 for no max age.
     *                        If the difference between the current date/time and the date/time
     *                        on which the playlist was created exceeds this value, the attempt
     *                        to load the playlist fails.
     * @return the loaded playlist or null. Null is returned when either an error or
     * cancellation occurred, or when the playlist is not fresh enough.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try
            {
                // The clock is read before open(), so the time open() takes is not added to the
                // playlist's age.
                long now = System.currentTimeMillis();
                loader.open(this, fileName);
                // If open() was cancelled or flagged an error without throwing, no status is set
                // here, so the status stays LOADING and null is returned.
                if (!loader.isCancelled() && !loader.hasError()) {
                    long ageOfPlaylist = now - loader.timestamp;
                    // A max age of zero or less skips the check; otherwise the age must fall
                    // within 0..max, so a timestamp in the future counts as stale. Example: with a
                    // max of 86,400,000 ms and a playlist stamped 90,000,000 ms ago, the status
                    // becomes STALE and null is returned.
                    if (maxAgeMilliSecs <= 0L || (ageOfPlaylist >= 0L && ageOfPlaylist <= maxAgeMilliSecs)) {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told on this worker thread, before onHandleIntent()
                        // sends the PLAYLIST_LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so its catch must stay first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns the status last committed by setStatus(), or UNKNOWN if none was stored. The stored
     * text must be an enum constant name, because valueOf() throws IllegalArgumentException
     * otherwise.
     */
    static PlaylistStatus readStatus(ContextWrapper ctxtWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = ctxtWrapper.getSharedPreferences("com.Fenvovex.djterpesona.remixtiktok.Audioplayer_1611021025_ec18c266ab.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Matches the action and broadcast strings used here, but not the extra keys, which start with
     * a different prefix.
     */
    public static String getActionPrefix() {
        return "com.Fenvovex.djterpesona.remixtiktok.Audioplayer_1611021025_ec18c266ab.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1611021025_ec18c266ab_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty name ends with ERROR_SAVING and an error broadcast, and
     * the loader field is left unchanged.
     */
    private void savePlaylist(Playlist playlistToSave, String fileName) {
        if (playlistToSave == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The writing loader replaces the loader field, so a CANCEL arriving during the write can
        // flag it.
        loader = new Playlist.PlaylistLoader(playlistToSave);
        if (loader != null) {
            try {
                loader.write(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * Every status change goes through here, so the in-memory value and the persisted one stay in
     * step.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        persistStatus("STATUS", value);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent broadcastPlaylistSavedIntent = new Intent();
        broadcastPlaylistSavedIntent.setAction("com.Fenvovex.djterpesona.remixtiktok.Audioplayer_1611021025_ec18c266ab.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastPlaylistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastPlaylistSavedIntent.putExtra("com.Fenvovex.djterpesona.remixtiktok.PlaylistManager.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(broadcastPlaylistSavedIntent);
    }

    private void persistStatus(String key, PlaylistStatus statusToSave) {
        SharedPreferences sp = getSharedPreferences("com.Fenvovex.djterpesona.remixtiktok.Audioplayer_1611021025_ec18c266ab.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(key, statusToSave.name());
                // commit() writes synchronously, so a readStatus() call made after setStatus()
                // returns already sees the new value.
                spe.commit();
            }
        }
    }

    /**
     * The STATUS extra is taken from the status field, so callers set the failure status before
     * calling this. The file name and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String fileNameOrNull, String currentPlistIDOrNull) {
        Intent broadcastErrorIntent = new Intent();
        broadcastErrorIntent.setAction("com.Fenvovex.djterpesona.remixtiktok.Audioplayer_1611021025_ec18c266ab.PlaylistManager.broadcast.ERROR");
        broadcastErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastErrorIntent.putExtra("com.Fenvovex.djterpesona.remixtiktok.PlaylistManager.extra.STATUS", status.name());
        if (fileNameOrNull != null) {
            broadcastErrorIntent.putExtra("com.Fenvovex.djterpesona.remixtiktok.PlaylistManager.extra.FILENAME", fileNameOrNull);
        }
        if (currentPlistIDOrNull != null) {
            broadcastErrorIntent.putExtra("com.Fenvovex.djterpesona.remixtiktok.PlaylistManager.extra.PLAYLIST_ID", currentPlistIDOrNull);
        }
        broadcaster.sendBroadcast(broadcastErrorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper ctxtWrapper) {
        return (readStatus(ctxtWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper ctxtWrapper) {
        PlaylistStatus status = readStatus(ctxtWrapper);

        // EXPANDING counts as loading here and also as saving in isSaving(), so both report true
        // while an expansion runs.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper ctxtWrapper) {
        PlaylistStatus status = readStatus(ctxtWrapper);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left running while the status is SAVING, so a save in progress is not cut
        // short by destroy; only a CANCEL intent flags it then. Reading and writing loaders are
        // stopped by setting their state field directly.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isExpanding() || expander.isBuilding())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Receives the work request as an intent.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.Fenvovex.djterpesona.remixtiktok.Audioplayer_1611021025_ec18c266ab.PlaylistManager.action.LOAD".equals(action)) {

                // LOADING is recorded before the file name is checked, so isLoading() reports true
                // for the whole request.
                setStatus(PlaylistStatus.LOADING);

                String fileName = intent.getStringExtra("com.Fenvovex.djterpesona.remixtiktok.PlaylistManager.extra.FILENAME");
                // Without the extra, the limit is DateUtils.DAY_IN_MILLIS, which is 86,400,000 ms.
                long maxAgeMilliSecs
                        = intent.getLongExtra("com.Fenvovex.djterpesona.remixtiktok.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A null or empty name ends the request as ERROR_LOADING before any loader is
                // made, and the error broadcast carries the name only if it is non-null.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);

                // Cancellation is checked before the null result, so a cancelled load ends as
                // CANCELLED_LOADING whatever status loadPlaylist() set.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastPlaylistLoadedIntent = new Intent();
                        broadcastPlaylistLoadedIntent.setAction("com.Fenvovex.djterpesona.remixtiktok.Audioplayer_1611021025_ec18c266ab.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastPlaylistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast goes out, so receivers
                        // that call getCurrentPlaylist() see the new playlist.
                        currentPlaylist = playlist;
                        broadcastPlaylistLoadedIntent.putExtra("com.Fenvovex.djterpesona.remixtiktok.PlaylistManager.extra.FILENAME", fileName);
                        broadcastPlaylistLoadedIntent.putExtra("com.Fenvovex.djterpesona.remixtiktok.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(broadcastPlaylistLoadedIntent);
                    }
                } else {
                    Intent broadcastPlaylistNotLoadedIntent = new Intent();
                    broadcastPlaylistNotLoadedIntent.setAction("com.Fenvovex.djterpesona.remixtiktok.Audioplayer_1611021025_ec18c266ab.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastPlaylistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The STATUS extra tells receivers why nothing loaded, using whatever
                    // loadPlaylist() left, such as STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastPlaylistNotLoadedIntent.putExtra("com.Fenvovex.djterpesona.remixtiktok.PlaylistManager.extra.STATUS", status.name());
                    broadcastPlaylistNotLoadedIntent.putExtra("com.Fenvovex.djterpesona.remixtiktok.PlaylistManager.extra.FILENAME", fileName);
                    broadcaster.sendBroadcast(broadcastPlaylistNotLoadedIntent);
                }
            } else if ("com.Fenvovex.djterpesona.remixtiktok.Audioplayer_1611021025_ec18c266ab.PlaylistManager.action.EXPAND".equals(action)) {
                /*
                 * Expand the current playlist on this background thread and return the result
                 * in an Intent in the form of a broadcast.
                 */
                setStatus(PlaylistStatus.EXPANDING);

                // The playlist is read once into a local, so a later setCurrentPlaylist() call
                // cannot swap it in the middle of the expansion.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    String plistExpandingID = playlistToExpand.id;
                    // Resource ids default to 0, which no resource uses, so all four string-array
                    // extras must be supplied.
                    int filesResId
                            = intent.getIntExtra("com.Fenvovex.djterpesona.remixtiktok.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId
                            = intent.getIntExtra("com.Fenvovex.djterpesona.remixtiktok.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId =
                            intent.getIntExtra("com.Fenvovex.djterpesona.remixtiktok.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId =
                            intent.getIntExtra("com.Fenvovex.djterpesona.remixtiktok.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.Fenvovex.djterpesona.remixtiktok.PlaylistManager.extra.FILENAME");
                    // A null file name still passes this test; after a successful expansion,
                    // savePlaylist() then records ERROR_SAVING.
                    boolean saveAfter = !"".equals(fileName) && intent.getBooleanExtra("com.Fenvovex.djterpesona.remixtiktok.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist expandedPlist = null;
                    // A CANCEL handled earlier skips the expansion and is reported here; the
                    // !cancelled test further down keeps it from being reported twice.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                    } else if (playlistToExpand != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);

                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // Fill new playlist with information from current one that isn't
                                // included in the resource arrays
                                expander.description = playlistToExpand.description;
                                expander.artworkUri = playlistToExpand.artworkUri;
                                expander.artist = playlistToExpand.artist;
                                expander.genre = playlistToExpand.genre;

                                // A cancel() call from onStartCommand() may run during this call,
                                // which is why cancellation is checked right after it.
                                expandedPlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // An expansion cancelled partway ends here even if build() returned a
                    // playlist, so currentPlaylist keeps its old value.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plistExpandingID);
                        return;
                    }

                    if (expandedPlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist before currentPlaylist is
                        // replaced and the broadcast is sent.
                        AudioService.onPlaylistExpanded(expandedPlist);
                        if (expandedPlist != null) {
                            Intent broadcastPlaylistExpandedIntent = new Intent();
                            broadcastPlaylistExpandedIntent.setAction("com.Fenvovex.djterpesona.remixtiktok.Audioplayer_1611021025_ec18c266ab.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastPlaylistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlist;
                            broadcastPlaylistExpandedIntent.putExtra("com.Fenvovex.djterpesona.remixtiktok.PlaylistManager.extra.PLAYLIST_ID", expandedPlist.id);
                            broadcaster.sendBroadcast(broadcastPlaylistExpandedIntent);
                        }
                        // Saving runs last, after EXPANDED is recorded, so the final status
                        // becomes SAVED or ERROR_SAVING.
                        if (saveAfter) {
                            savePlaylist(expandedPlist, fileName);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, plistExpandingID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.Fenvovex.djterpesona.remixtiktok.Audioplayer_1611021025_ec18c266ab.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever currentPlaylist holds; if nothing has been loaded or
                // expanded in this process, savePlaylist() reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra("com.Fenvovex.djterpesona.remixtiktok.PlaylistManager.extra.FILENAME");
                savePlaylist( Audioplayer_1611021025_ec18c266ab_PlaylistManager.currentPlaylist, fileName);
            } else {
                if ("com.Fenvovex.djterpesona.remixtiktok.Audioplayer_1611021025_ec18c266ab.PlaylistManager.action.CANCEL".equals(action)) {
                    // Cancellation is handled in onStartCommand()
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand() runs on the main thread while the worker may be busy, so CANCEL acts at
        // once instead of waiting in the queue behind the request it targets.
        if (intent != null && "com.Fenvovex.djterpesona.remixtiktok.Audioplayer_1611021025_ec18c266ab.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // super.onStartCommand() still queues the CANCEL intent, and onHandleIntent() does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

}
