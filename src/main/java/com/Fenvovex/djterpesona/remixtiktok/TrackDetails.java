/*
 * Immutable holder of three tag strings, filled by TrackInfoFetcher and passed on to listeners.
 */
package com.Fenvovex.djterpesona.remixtiktok;

/**
 * A track's artist, album and year tags; a tag the file lacks is null.
 */
final class TrackDetails {

	final String artist;

	final String album;

	final String year;

	TrackDetails(String artist, String album, String year) {

		this.artist = artist;
		this.album = album;
		this.year = year;
	}
}
