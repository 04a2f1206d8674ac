/*
 * One-method callback that hands over a TrackDetails value.
 */
package com.Fenvovex.djterpesona.remixtiktok;

/**
 * Receives a track's details on the main thread; details may be null.
 */
interface TrackDetailsListener {

	void onTrackDetails(TrackDetails details);
}
