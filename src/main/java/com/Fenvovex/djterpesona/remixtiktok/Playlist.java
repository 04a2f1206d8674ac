/*
 * Holds a playlist's details and its ordered AudioItem tracks, plus two helpers that move them
 * around. PlaylistLoader writes a playlist to a private app file as line-based text and reads it
 * back in two calls: open reads the stamp, then read reads the rest, and both find the file by the
 * name open stored. PlaylistExpander is itself a Playlist: its inherited track list fills from
 * parallel arrays, and build then copies it into a plain Playlist. Both helpers expose volatile
 * state, so another thread can watch progress or stop the work between tracks.
 */
package com.Fenvovex.djterpesona.remixtiktok;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, title and other details, and its tracks in play order.
 */
public class Playlist {

	public final String id;

	public final String title;

	public String subtitle;

	public String description;

	public String artist;

	public String artworkUri;

	public String genre;

	/**
	 * Never null; one item per track.
	 */
	public final List<AudioItem> tracks = new ArrayList<>();

	/**
	 * Sets only the two final fields; the other details stay null until assigned, and tracks
	 * starts empty.
	 */
	public Playlist(String id, String title) {

		this.id = id;
		this.title = title;
	}

	/**
	 * Saves a playlist to an app file and reads it back. The file is UTF-8 text: the creation time
	 * in milliseconds on the first line, the playlist's details as a JSON object on the second,
	 * then one JSON object per track.
	 */
	public static class PlaylistLoader {

		public enum LoaderState { IDLE, READING, WRITING, ERROR, CANCELLED }

		/**
		 * READING from open until read ends. Set to CANCELLED from another thread to stop a read.
		 */
		public volatile LoaderState state = LoaderState.IDLE;

		/**
		 * Creation time of the saved playlist, in milliseconds since the epoch.
		 */
		public long timestamp;

		/**
		 * Set by the constructor for write, and replaced by read with the playlist it builds.
		 */
		private Playlist playlist;

		/**
		 * Name passed to open; read opens this same file, so read must follow open.
		 */
		private String filename;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {

			this.playlist = playlist;
		}

		/**
		 * Reads the creation time into timestamp. A missing file throws FileNotFoundException; a
		 * first line that is no time sets the state to ERROR.
		 */
		public void open(Context context, String filename) throws IOException {
			// Set before the file opens, because read only adds tracks while the state is still
			// READING.
			state = LoaderState.READING;
			this.filename = filename;
			// This pass reads only the first line and then closes the file; read opens it again
			// from the start.
			try (BufferedReader reader = openReader(context)) {
				timestamp = Long.parseLong(reader.readLine());
			} catch (NumberFormatException e) {
				// On a bad first line the state becomes ERROR, so a following read adds no tracks
				// and returns null.
				state = LoaderState.ERROR;
			}
		}

		/**
		 * Builds the playlist from the file given to open, checking the state before each line.
		 * Returns null once the state is CANCELLED; a line that is no JSON object throws
		 * IOException.
		 */
		public Playlist read(Context context) throws IOException {
			try (BufferedReader reader = openReader(context)) {
				// Skips the timestamp line that open already parsed.
				reader.readLine();
				String line = reader.readLine();
				JSONObject details = new JSONObject(line);
				// optString with a null fallback turns a missing key into null, and org.json drops
				// a key put with a null value, so an unset detail written by write comes back as
				// null.
				playlist = new Playlist(details.optString("id", null), details.optString("title", null));
				playlist.subtitle = details.optString("subtitle", null);
				playlist.description = details.optString("description", null);
				playlist.artist = details.optString("artist", null);
				playlist.artworkUri = details.optString("artworkUri", null);
				playlist.genre = details.optString("genre", null);
				// The state is checked before each line, so a CANCELLED set from another thread
				// stops at the next track; a blank line fails to parse and ends in the
				// JSONException branch.
				while (state == LoaderState.READING && (line = reader.readLine()) != null) {
					JSONObject track = new JSONObject(line);
					playlist.tracks.add(new AudioItem(track.optString("path", null),
							track.optString("title", null),
							track.optString("description", null),
							track.optString("trackType", null)));
				}
			} catch (JSONException e) {
				state = LoaderState.ERROR;
				// Wraps the parse error so callers deal only with IOException; the state stays
				// ERROR afterwards.
				throw new IOException("Unreadable playlist file " + filename, e);
			}
			// A cancel that lands after the last line still gives null, even though every track
			// was read.
			if (state != LoaderState.READING) {
				return null;
			}
			// Only a finished, uncancelled read returns the loader to IDLE.
			state = LoaderState.IDLE;
			return playlist;
		}

		/**
		 * Writes the playlist given to the constructor, stamped with the current time.
		 */
		public void write(Context context, String filename) throws IOException {
			state = LoaderState.WRITING;
			// The stamp is kept in timestamp, so after write it matches the first line just
			// written.
			timestamp = System.currentTimeMillis();
			// MODE_PRIVATE replaces any existing file of that name.
			try (Writer writer = new OutputStreamWriter(
					context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
				writer.write(timestamp + "\n");
				writer.write(new JSONObject()
						.put("id", playlist.id)
						.put("title", playlist.title)
						.put("subtitle", playlist.subtitle)
						.put("description", playlist.description)
						.put("artist", playlist.artist)
						.put("artworkUri", playlist.artworkUri)
						.put("genre", playlist.genre) + "\n");
				// Tracks are written one per line in list order, and read appends them in the same
				// order, so play order survives a round trip.
				for (AudioItem track : playlist.tracks) {
					writer.write(new JSONObject()
							.put("path", track.path)
							.put("title", track.title)
							.put("description", track.description)
							.put("trackType", track.trackType) + "\n");
				}
			} catch (JSONException e) {
				// Rethrown as IOException, as read does; the finally block below still resets the
				// state.
				throw new IOException(e);
			} finally {
				// Runs on success and on failure alike, so a failed write never leaves the state
				// WRITING or ERROR.
				state = LoaderState.IDLE;
			}
		}

		/**
		 * Opens the file named in open, decoding it as UTF-8 to match write.
		 */
		private BufferedReader openReader(Context context) throws IOException {
			return new BufferedReader(new InputStreamReader(
					context.openFileInput(filename), StandardCharsets.UTF_8));
		}

		public boolean isReading() {
			return state == LoaderState.READING;
		}

		public boolean isWriting() {
			return state == LoaderState.WRITING;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasError() {
			return state == LoaderState.ERROR;
		}
	}

	/**
	 * A playlist being expanded: its details are set first, expand adds the tracks and build
	 * returns the finished playlist. cancel() stops expand and build between tracks.
	 */
	public static class PlaylistExpander extends Playlist {

		/**
		 * Volatile so that a thread polling isExpanding, isBuilding or isCancelled sees flags set
		 * by another thread.
		 */
		private volatile boolean expanding = false;

		private volatile boolean building = false;

		/**
		 * Never reset: after cancel, expand adds nothing and build always returns null.
		 */
		private volatile boolean cancelled = false;

		public PlaylistExpander(String id, String title) {

			super(id, title);
		}

		/**
		 * Adds one track per file; the other arrays give its title, description and track type
		 * at the same index.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
				String[] trackTypes) {
			expanding = true;
			// Every array must be at least as long as files, or the index throws; with 5 files and
			// a cancel after the second add, 2 tracks are kept.
			for (int i = 0; i < files.length && !cancelled; i++) {
				tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			expanding = false;
			return this;
		}

		/**
		 * Returns a plain playlist with these details and tracks, or null if cancelled.
		 */
		public Playlist build() {
			building = true;
			// The copy gets its own list but holds the same AudioItem objects.
			Playlist playlist = new Playlist(id, title);
			playlist.subtitle = subtitle;
			playlist.description = description;
			playlist.artist = artist;
			playlist.artworkUri = artworkUri;
			playlist.genre = genre;
			for (int i = 0; i < tracks.size() && !cancelled; i++) {
				playlist.tracks.add(tracks.get(i));
			}
			building = false;
			// cancelled is read again after the loop, so a cancel after the last copy still gives
			// null.
			return cancelled ? null : playlist;
		}

		public boolean isExpanding() {
			return expanding;
		}

		public boolean isBuilding() {
			return building;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public void cancel() {
			cancelled = true;
		}
	}
}
