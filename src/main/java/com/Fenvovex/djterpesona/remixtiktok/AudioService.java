/*
 * Keeps the most recent loaded playlist and the most recent expanded playlist that the playlist
 * managers report.
 */
package com.Fenvovex.djterpesona.remixtiktok;

/**
 * The app's audio service as the playlist managers see it: they tell it about each playlist they
 * load or expand, and it keeps the latest of each.
 */
public class AudioService {

	/**
	 * Volatile, so a playlist set on a manager's thread is seen by readers on other threads.
	 */
	static volatile Playlist loadedPlaylist = null;

	static volatile Playlist expandedPlaylist = null;

	static void onPlaylistLoaded(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * The managers pass the playlist that expansion built.
	 */
	static void onPlaylistExpanded(Playlist playlist) {
		expandedPlaylist = playlist;
	}
}
