/*
 * Robolectric tests drive the 1029 and 1025 playlist manager services through save, load, expand,
 * cancel and status queries. Each test sets a manager's static current playlist and starts an
 * intent through the application. The service then handles the started intent recorded by
 * Robolectric through a direct onHandleIntent call. Local broadcasts are drained into a flat list
 * of action names followed by status and id values. Playlists are compared through a text
 * rendering of their fields and tracks.
 */
package com.Fenvovex.djterpesona.remixtiktok;

import static com.Fenvovex.djterpesona.remixtiktok.Audioplayer_1611021029_e4c4fea251_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * The 1025 manager's actions are built by appending "action.X" or "broadcast.X" to this
	 * prefix.
	 */
	private static final String PREFIX_1025 = Audioplayer_1611021025_ec18c266ab_PlaylistManager.getActionPrefix();

	private static final String EXTRA_1025 = "com.Fenvovex.djterpesona.remixtiktok.PlaylistManager.extra.";

	private Application app;

	/**
	 * Filled by the receiver registered in setUp and emptied by broadcasts(), so each read sees
	 * only the broadcasts sent since the previous read.
	 */
	private final List<Intent> received = new ArrayList<>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Both managers keep their current playlist statically, so it is cleared here to stop one
		// test's playlist leaking into the next.
		setCurrentPlaylist(null);
		Audioplayer_1611021025_ec18c266ab_PlaylistManager.setCurrentPlaylist(null);
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver only hears the actions listed here. For the 1025 manager no not-loaded
		// action is listed.
		for (String action : new String[] {BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED,
				BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED, BROADCAST_ERROR,
				PREFIX_1025 + "broadcast.PLAYLIST_LOADED", PREFIX_1025 + "broadcast.PLAYLIST_EXPANDED",
				PREFIX_1025 + "broadcast.PLAYLIST_SAVED", PREFIX_1025 + "broadcast.ERROR"}) {
			filter.addAction(action);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
	}

	/** Starts the intent as the app does, runs the 1029 manager on it and returns the broadcasts. */
	private List<String> run(Intent intent) {
		// The service is handed the intent Robolectric recorded from startService, not the one
		// that was built, so the test sees what a started service would receive.
		Intent started = start(intent);
		// onHandleIntent is called directly on the test thread, so all the work and the broadcasts
		// it sends finish before broadcasts() reads them.
		Robolectric.buildService(Audioplayer_1611021029_e4c4fea251_PlaylistManager.class, started)
				.create().get().onHandleIntent(started);
		return broadcasts();
	}

	private Intent start(Intent intent) {
		app.startService(intent);
		return shadowOf(app).getNextStartedService();
	}

	/** Actions broadcast since the last call, each followed by its status and playlist id extras. */
	private List<String> broadcasts() {
		// LocalBroadcastManager delivers broadcasts through the main looper, so the looper must be
		// idled before the receiver has added anything to the list.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> result = new ArrayList<>();
		for (Intent intent : received) {
			// The greedy pattern drops everything up to the last dot, so a prefixed
			// "...broadcast.PLAYLIST_LOADED" becomes "PLAYLIST_LOADED".
			result.add(intent.getAction().replaceAll(".*\\.", ""));
			// The status extra is always listed before the id extra, giving entries such as ERROR,
			// CANCELLED_EXPANDING, p5.
			for (String extra : new String[] {".STATUS", ".PLAYLIST_ID"}) {
				for (String key : intent.getExtras().keySet()) {
					if (key.endsWith(extra)) {
						result.add(intent.getStringExtra(key));
					}
				}
			}
		}
		received.clear();
		return result;
	}

	private Intent intent(String action, String filename) {
		return new Intent(action, null, app, Audioplayer_1611021029_e4c4fea251_PlaylistManager.class)
				.putExtra(EXTRA_FILENAME, filename);
	}

	private Intent expandIntent(String action, String extraPrefix, String filename) {
		// The three resource arrays used here yield the tracks track1.mp3 to track3.mp3 expected
		// below. SAVE_AFTER_EXPANDING makes a PLAYLIST_SAVED broadcast follow PLAYLIST_EXPANDED.
		return new Intent(action).putExtra(extraPrefix + "FILES_RES_ID", R.array.playlist_files)
				.putExtra(extraPrefix + "TITLES_RES_ID", R.array.playlist_titles)
				.putExtra(extraPrefix + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
				.putExtra(extraPrefix + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
				.putExtra(extraPrefix + "SAVE_AFTER_EXPANDING", true)
				.putExtra(extraPrefix + "FILENAME", filename);
	}

	private Intent expandIntent(String filename) {
		// The extra prefix is derived by cutting "FILES_RES_ID" off the 1029 constant, so the same
		// builder also serves the 1025 manager with its literal prefix.
		return expandIntent(ACTION_EXPAND, EXTRA_FILES_RES_ID.replace("FILES_RES_ID", ""), filename)
				.setClass(app, Audioplayer_1611021029_e4c4fea251_PlaylistManager.class);
	}

	private static String describe(Playlist playlist) {
		// Fields are joined with "|" and tracks with ";", and a null field prints as "null". For
		// example, playlist p2 with no subtitle or genre begins "p2|Remix|null|DJ|cover.png|null".
		StringBuilder text = new StringBuilder(playlist.id + "|" + playlist.title + "|" + playlist.subtitle
				+ "|" + playlist.artist + "|" + playlist.artworkUri + "|" + playlist.genre);
		for (AudioItem track : playlist.tracks) {
			text.append(";").append(track.path).append("|").append(track.title).append("|")
					.append(track.description).append("|").append(track.trackType);
		}
		return text.toString();
	}

	private void writeFile(String name, String content) throws Exception {
		// The file goes to the app's private files, which is where the loads in the tests find it
		// by name.
		try (FileOutputStream out = app.openFileOutput(name, Context.MODE_PRIVATE)) {
			out.write(content.getBytes("UTF-8"));
		}
	}

	@Test
	public void saveThenLoadGivesBackThePlaylistWithItsTracks() {
		Playlist playlist = new Playlist("p1", "Mix");
		playlist.artist = "DJ";
		// The quotes in the title and the newline in the description check that save and load keep
		// such characters intact.
		playlist.tracks.add(new AudioItem("a.mp3", "A \"one\"", "first\nline", "audio"));
		setCurrentPlaylist(playlist);
		assertEquals(Arrays.asList("PLAYLIST_SAVED"), run(intent(ACTION_SAVE, "saved")));
		setCurrentPlaylist(null);

		assertEquals(Arrays.asList("PLAYLIST_LOADED", "p1"), run(createLoadIntent(app, "saved")));
		assertEquals(describe(playlist), describe(getCurrentPlaylist()));
	}

	@Test
	public void expandGivesOneTrackPerArrayEntryAndSavesAfter() {
		Playlist playlist = new Playlist("p2", "Remix");
		playlist.artist = "DJ";
		playlist.artworkUri = "cover.png";
		setCurrentPlaylist(playlist);
		// The order is the expanded broadcast with its id, then the saved broadcast.
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "p2", "PLAYLIST_SAVED"), run(expandIntent("expanded")));

		String expected = "p2|Remix|null|DJ|cover.png|null;track1.mp3|Track 1|First track|audio"
				+ ";track2.mp3|Track 2|Second track|audio;track3.mp3|Track 3|Third track|audio";
		assertEquals(expected, describe(getCurrentPlaylist()));
		// Expanding also publishes the result as AudioService.expandedPlaylist.
		assertEquals(expected, describe(AudioService.expandedPlaylist));
		setCurrentPlaylist(null);
		// Reloading the saved file shows that the expanded tracks were persisted, not just kept in
		// memory.
		run(createLoadIntent(app, "expanded"));
		assertEquals(expected, describe(getCurrentPlaylist()));
	}

	@Test
	public void loadReportsStaleMissingEmptyNameAndUnreadableFiles() throws Exception {
		setCurrentPlaylist(new Playlist("p3", "Old"));
		run(intent(ACTION_SAVE, "old"));
		// The pause makes the saved file older than the 1 ms maximum age, so the load reports
		// STALE.
		Thread.sleep(5);
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "STALE"),
				run(intent(ACTION_LOAD, "old").putExtra(EXTRA_MAX_AGE_MILLISECS, 1L)));
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "NOT_FOUND"), run(intent(ACTION_LOAD, "missing")));
		// An empty name is reported as an ERROR broadcast with ERROR_LOADING, not as NOT_FOUND.
		assertEquals(Arrays.asList("ERROR", "ERROR_LOADING"), run(intent(ACTION_LOAD, "")));

		// A first line that is no time stops the load with the status left at LOADING.
		writeFile("bad", "yesterday\n{}\n");
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "LOADING"), run(createLoadIntent(app, "bad")));
		// The time line here is valid but the body cannot be parsed, so the load ends with
		// ERROR_LOADING.
		writeFile("bad", "0\nnot json\n");
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "ERROR_LOADING"), run(createLoadIntent(app, "bad")));
		// None of the failed loads replaced the current playlist set at the start.
		assertEquals("p3", getCurrentPlaylist().id);
	}

	@Test
	public void saveAndExpandWithoutCurrentPlaylistAreErrors() {
		assertEquals(Arrays.asList("ERROR", "ERROR_SAVING"), run(intent(ACTION_SAVE, "none")));
		assertEquals(Arrays.asList("ERROR", "ERROR_EXPANDING"), run(expandIntent("none")));
	}

	@Test
	public void cancelEndsLoadAndExpandAsCancelled() {
		setCurrentPlaylist(new Playlist("p4", "Kept"));
		run(intent(ACTION_SAVE, "kept"));
		setCurrentPlaylist(null);
		Audioplayer_1611021029_e4c4fea251_PlaylistManager service =
				Robolectric.buildService(Audioplayer_1611021029_e4c4fea251_PlaylistManager.class).create().get();
		service.onStartCommand(start(intent(ACTION_CANCEL, null)), 0, 1);

		service.onHandleIntent(start(createLoadIntent(app, "kept")));
		assertEquals(Arrays.asList("ERROR", "CANCELLED_LOADING"), broadcasts());
		// A cancelled load leaves no current playlist.
		assertNull(getCurrentPlaylist());
		Playlist playlist = new Playlist("p5", "Short");
		setCurrentPlaylist(playlist);
		service.onHandleIntent(start(expandIntent("kept")));
		// A cancelled expand still reports the playlist id and leaves the current playlist equal
		// to the one set before it.
		assertEquals(Arrays.asList("ERROR", "CANCELLED_EXPANDING", "p5"), broadcasts());
		assertEquals(playlist, getCurrentPlaylist());
	}

	@Test
	public void statusQueriesAnswerFromTheStoredStatus() {
		// L, S and E mark isLoading, isSaving and isExpanding. EXPANDING answers yes to all three,
		// and SAVED answers no to all three.
		String expected = "UNKNOWN:---, LOADING:L--, EXPANDING:LSE, SAVING:-S-, SAVED:---";
		StringBuilder actual = new StringBuilder();
		for (String status : new String[] {"UNKNOWN", "LOADING", "EXPANDING", "SAVING", "SAVED"}) {
			// UNKNOWN runs first, before any STATUS value has been written.
			if (!status.equals("UNKNOWN")) {
				// The status is stored under getPrefsName() with its last character removed.
				app.getSharedPreferences(getPrefsName().substring(0, getPrefsName().length() - 1), Context.MODE_PRIVATE)
						.edit().putString("STATUS", status).commit();
			}
			actual.append(actual.length() > 0 ? ", " : "").append(status).append(":")
					.append(isLoading(app) ? "L" : "-").append(isSaving(app) ? "S" : "-")
					.append(isExpanding(app) ? "E" : "-");
		}
		assertEquals(expected, actual.toString());
	}

	@Test
	public void manager1025ExpandsSavesLoadsBackAndCancels() {
		Playlist playlist = new Playlist("q1", "Genre mix");
		playlist.artist = "DJ";
		playlist.artworkUri = "cover.png";
		playlist.genre = "Remix";
		Audioplayer_1611021025_ec18c266ab_PlaylistManager.setCurrentPlaylist(playlist);
		// This started intent is kept and handled again after the cancel further down.
		Intent expand = start(expandIntent(PREFIX_1025 + "action.EXPAND", EXTRA_1025, "q1")
				.setClass(app, Audioplayer_1611021025_ec18c266ab_PlaylistManager.class));
		Audioplayer_1611021025_ec18c266ab_PlaylistManager service =
				Robolectric.buildService(Audioplayer_1611021025_ec18c266ab_PlaylistManager.class).create().get();
		service.onHandleIntent(expand);
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "q1", "PLAYLIST_SAVED"), broadcasts());
		assertEquals(3, AudioService.expandedPlaylist.tracks.size());
		Audioplayer_1611021025_ec18c266ab_PlaylistManager.setCurrentPlaylist(null);

		service.onHandleIntent(start(Audioplayer_1611021025_ec18c266ab_PlaylistManager.createLoadIntent(app, "q1")));
		assertEquals(Arrays.asList("PLAYLIST_LOADED", "q1"), broadcasts());
		assertEquals("q1|Genre mix|null|DJ|cover.png|Remix;track1.mp3|Track 1|First track|audio"
						+ ";track2.mp3|Track 2|Second track|audio;track3.mp3|Track 3|Third track|audio",
				describe(Audioplayer_1611021025_ec18c266ab_PlaylistManager.getCurrentPlaylist()));

		// A fresh instance is used so that only this one has received the cancel.
		service = Robolectric.buildService(Audioplayer_1611021025_ec18c266ab_PlaylistManager.class).create().get();
		service.onStartCommand(start(new Intent(PREFIX_1025 + "action.CANCEL")
				.setClass(app, Audioplayer_1611021025_ec18c266ab_PlaylistManager.class)), 0, 1);
		service.onHandleIntent(expand);
		// The cancelled expand still carries the playlist id q1.
		assertEquals(Arrays.asList("ERROR", "CANCELLED_EXPANDING", "q1"), broadcasts());
	}
}
