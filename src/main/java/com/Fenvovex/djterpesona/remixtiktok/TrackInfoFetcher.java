/*
 * Does one metadata lookup per thread instance. run opens the path, reads three tags and always
 * ends with exactly one onResult, after at most one onStatus. Both callbacks are invoked on the
 * thread that runs it, so a receiver that touches the UI must move that work to the main thread
 * itself.
 */
package com.Fenvovex.djterpesona.remixtiktok;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a track's artist, album and year tags with MediaMetadataRetriever on its own thread and
 * reports through the Callback: a status message first when the file can't be read (-1) or has
 * none of these tags (-3), then the result.
 */
final class TrackInfoFetcher extends Thread {

	static final int STATUS_UNREADABLE = -1;

	static final int STATUS_NO_TAGS = -3;

	interface Callback {

		void onResult(TrackInfoResult result);

		void onStatus(String message, int code);
	}

	private final String path;

	private final Callback callback;

	TrackInfoFetcher(String path, Callback callback) {

		this.path = path;
		this.callback = callback;
	}

	@Override
	public void run() {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		TrackInfoResult result;
		try {
			retriever.setDataSource(path);
			String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			// Only all three being null counts as untagged; a single present tag yields details
			// with the other two null.
			if (artist == null && album == null && year == null) {
				callback.onStatus("No tags in " + path, STATUS_NO_TAGS);
				// readable stays true here, which keeps the no-tags case apart from a failed read
				// that also has null details.
				result = new TrackInfoResult(true, null);
			} else {
				result = new TrackInfoResult(true, new TrackDetails(artist, album, year));
			}
		} catch (RuntimeException e) {
			// setDataSource throws IllegalArgumentException or RuntimeException for a file it
			// can't open or parse.
			callback.onStatus("Unable to read " + path + ": " + e.getMessage(), STATUS_UNREADABLE);
			result = new TrackInfoResult(false, null);
		} finally {
			try {
				// release is declared to throw IOException, so it is caught here and a cleanup
				// failure never replaces the result.
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		callback.onResult(result);
	}
}
