/*
 * Null-safe equality for the package; Playlist.isSameAs compares playlist ids with it.
 */
package com.soldeno.sabyangambus.fullalbum.offline;

final class ObjectUtils {

	private ObjectUtils() {
	}

	/** Null-safe equality: two nulls are equal, a null never equals a non-null. */
	static boolean equal(Object a, Object b) {
		return a == b || (a != null && a.equals(b));
	}
}
