/*
 * Pairs a readable flag with optional details, so one callback can report all three outcomes: tags
 * found, no tags, or an unreadable file.
 */
package com.Fenvovex.djterpesona.remixtiktok;

/**
 * What TrackInfoFetcher found: whether the file could be read and, if it had tags, its details
 * (null when it had none).
 */
final class TrackInfoResult {

	final boolean readable;

	final TrackDetails details;

	TrackInfoResult(boolean readable, TrackDetails details) {

		this.readable = readable;
		this.details = details;
	}
}
