/*
 * Runs playlist jobs on the IntentService worker thread. LOAD reads a saved playlist from a file,
 * EXPAND builds a fuller playlist from the current one plus four string-array resources, and SAVE
 * writes the current playlist to a file. Results go back as LocalBroadcastManager broadcasts, and
 * loads and expansions also call into AudioService. Each status change is stored in private
 * SharedPreferences, so the static is* helpers can check progress without a service instance. The
 * static currentPlaylist passes work between jobs, and CANCEL is acted on in onStartCommand, so it
 * can reach a job already running.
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

public class Audioplayer_1611021029_e4c4fea251_PlaylistManager extends IntentService {

	public static final String ACTION_LOAD = "com.exampledev.djterpesona.remixtiktok.Audioplayer_1611021029_e4c4fea251.PlaylistManager.action.LOAD";

	public static final String ACTION_EXPAND = "com.exampledev.djterpesona.remixtiktok.Audioplayer_1611021029_e4c4fea251.PlaylistManager.action.EXPAND";

	public static final String ACTION_SAVE = "com.exampledev.djterpesona.remixtiktok.Audioplayer_1611021029_e4c4fea251.PlaylistManager.action.SAVE";

	public static final String ACTION_CANCEL = "com.exampledev.djterpesona.remixtiktok.Audioplayer_1611021029_e4c4fea251.PlaylistManager.action.CANCEL";

	public static final String EXTRA_PLAYLIST_ID = "com.exampledev.djterpesona.remixtiktok.PlaylistManager.extra.PLAYLIST_ID";

	public static final String EXTRA_STATUS = "com.exampledev.djterpesona.remixtiktok.PlaylistManager.extra.STATUS";

	public static final String EXTRA_FILENAME = "com.exampledev.djterpesona.remixtiktok.PlaylistManager.extra.FILENAME";

	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.exampledev.djterpesona.remixtiktok.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_FILES_RES_ID = "com.exampledev.djterpesona.remixtiktok.PlaylistManager.extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID = "com.exampledev.djterpesona.remixtiktok.PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.exampledev.djterpesona.remixtiktok.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.exampledev.djterpesona.remixtiktok.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.exampledev.djterpesona.remixtiktok.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String BROADCAST_PLAYLIST_LOADED =
			"com.exampledev.djterpesona.remixtiktok.Audioplayer_1611021029_e4c4fea251.PlaylistManager.broadcast.PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.exampledev.djterpesona.remixtiktok.Audioplayer_1611021029_e4c4fea251.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.exampledev.djterpesona.remixtiktok.Audioplayer_1611021029_e4c4fea251.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_SAVED =
			"com.exampledev.djterpesona.remixtiktok.Audioplayer_1611021029_e4c4fea251.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String BROADCAST_ERROR =
			"com.exampledev.djterpesona.remixtiktok.Audioplayer_1611021029_e4c4fea251.PlaylistManager.broadcast.ERROR";

	/**
	 * Shared by every instance of the service and by callers through the static accessors; it is
	 * set after a successful load or expansion and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
	 * the main thread in order to cancel it; playlistExpander below is shared the same way.
	 */
	private volatile Playlist.PlaylistLoader playlistStore = null;

	private volatile Playlist.PlaylistExpander playlistExpander = null;

	/**
	 * Mirror of the last value passed to setStatus; the broadcasts copy its name into
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set to true by a CANCEL request; once true, load results in this instance are reported as
	 * CANCELLED_LOADING.
	 */
	private volatile boolean cancelled = false;

	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1611021029_e4c4fea251_PlaylistManager() {

		super("Audioplayer_1611021029_e4c4fea251_PlaylistManager");
	}

	/**
	 * Builds a LOAD request with a max age of 0, which loadPlaylist treats as no age limit, so a
	 * file of any age is accepted; without the extra, onHandleIntent would use one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				ACTION_LOAD, null, context, Audioplayer_1611021029_e4c4fea251_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS,
				0L);
		return intent;
	}

	/**
	 * Returns the playlist only when the loader opened the file without cancellation or error and
	 * its timestamp passes the age check; otherwise it returns null with STALE, NOT_FOUND or
	 * ERROR_LOADING set, or with the status unchanged when the loader was cancelled or flagged an
	 * error.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// now is taken before open, so the time spent opening the file is not added to its
				// age.
				long now = System.currentTimeMillis();
				playlistStore.open(this, filename);
				if (!playlistStore.isCancelled() &&
						!playlistStore.hasError()) {
					long age = now - playlistStore.timestamp;
					// Example: with the one-day limit of 86,400,000 ms, a file stamped 90,000,000
					// ms ago is STALE and yields null; a timestamp later than now gives a negative
					// age and is also STALE, unless the limit is 0 or less.
					if (maxAgeMilliseconds <= 0L ||                // no age limit
							(age >= 0L && age <= maxAgeMilliseconds)) {   // age within the limit
						playlist = playlistStore.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist before onHandleIntent sends the
						// LOADED broadcast.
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
	 * Turns the stored status name back into the enum; UNKNOWN when no status has been written
	 * yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				"com.exampledev.djterpesona.remixtiktok.Audioplayer_1611021029_e4c4fea251.PlaylistManager", MODE_PRIVATE);
		if (prefs != null &&
				prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(
					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())
			);
		}
		return status;
	}

	public static String getPrefsName() {
		return "com.exampledev.djterpesona.remixtiktok.Audioplayer_1611021029_e4c4fea251.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
	 * broadcast; otherwise the status goes to SAVING, then to SAVED with a saved broadcast, or to
	 * ERROR_SAVING if the write throws.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null ||
				filename == null ||
				"".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null) {
				return;
			} else {
				try {
					playlistStore.write(this, filename);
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
	 * Keeps the field and the stored value in step; commit finishes the write before returning, so
	 * a later readStatus elsewhere sees this value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void persistStatus(String statusPreferenceKey, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(
				"com.exampledev.djterpesona.remixtiktok.Audioplayer_1611021029_e4c4fea251.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(statusPreferenceKey, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS comes from the current status, so callers set the failure status first.
	 * playlistId is sent as EXTRA_PLAYLIST_ID.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts here and also in isSaving, because an expansion can end in a save.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method uses this manager, so it has to be set before any job runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is left alone while the status is SAVING, so a save in progress is not marked
		// cancelled; any other running read or write, and a running expansion, are cancelled as
		// the service goes away.
		if (status != PlaylistStatus.SAVING &&
				playlistStore != null &&
				(playlistStore.isReading() ||
				playlistStore.isWriting())) {
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null &&
				(playlistExpander.isExpanding() ||
				playlistExpander.isBuilding())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the input is checked, so isLoading reports true for the
				// whole job.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is one day.
				final long maxAgeMilliseconds =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null ||
						"".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// Cancellation takes precedence over the result: even a playlist that was read
					// is dropped and reported as CANCELLED_LOADING.
					if (cancelled ||
							(playlistStore != null && playlistStore.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
								BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
									BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast, so receivers
							// calling getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistId = playlistToExpand.id;
					// The four ids default to 0 when absent; callers must pass real string-array
					// ids, since each one is looked up with getStringArray.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A save follows only when the flag is set and the filename is not empty; a
					// null filename still passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding =
							(!"".equals(filename)) &&
									intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					// A CANCEL that arrived before this point skips the expansion;
					// expandedPlaylist stays null, and the final !cancelled test keeps a plain
					// failure from being reported as well.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
					} else if (playlistToExpand != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander =
									new Playlist.PlaylistExpander(
											playlistToExpand.id,
											playlistToExpand.title);
							if (playlistExpander != null) {
								String[] fileNames = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Metadata the expander's constructor does not take is copied
								// across, so the expanded playlist keeps the subtitle,
								// description, artist and artwork.
								playlistExpander.subtitle =
										playlistToExpand.subtitle;
								playlistExpander.description =
										playlistToExpand.description;
								playlistExpander.artist =
										playlistToExpand.artist;
								playlistExpander.artworkUri =
										playlistToExpand.artworkUri;
								expandedPlaylist = playlistExpander.expand(fileNames,
										titles,
										descriptions,
										trackTypes)
										.build();
							}
						}
					}
					// A cancelled expander is checked first, so a playlist built after a cancel is
					// discarded.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						// AudioService is told first, then currentPlaylist is replaced and the
						// broadcast sent, and only then does the optional save run, so SAVING and
						// SAVED follow EXPANDED in the stored status.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
									BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVE writes whatever currentPlaylist holds; with none, savePlaylist ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Called on the main thread as each intent arrives, before it is queued for
		// onHandleIntent, so a CANCEL reaches the running job instead of waiting behind it.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
