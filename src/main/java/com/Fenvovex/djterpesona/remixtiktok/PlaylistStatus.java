/*
 * Lists the stages of loading, expanding and saving a playlist and how each one can end.
 */
package com.Fenvovex.djterpesona.remixtiktok;

/**
 * The step a playlist manager is at or ended in. Managers persist it by name, so renaming a
 * constant breaks statuses already stored.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
