package com.soldeno.sabyangambus.fullalbum.offline;

/**
 * How the player gets remote tracks; its name is what the preferences store.
 */
public enum PlayerType {
	/** Remote tracks play from the network as they arrive, unless the audio cache holds a copy. */
	STREAM
}
