/*
 * The steps of loading, expanding and saving a playlist, each with a running state and its
 * outcomes, such as done, failed or cancelled.
 */
package com.soldeno.sabyangambus.fullalbum.offline;

/**
 * The playlist manager's status. Stored in preferences by name() and read back with valueOf, so
 * renaming a constant breaks reading older stored values.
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
