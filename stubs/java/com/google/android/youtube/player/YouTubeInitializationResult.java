/*
 * Stand-in for the YouTube Android Player API: not the real library; a plain replacement
 * written from the app's calls only, with no player and no YouTube service.
 */
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
	SUCCESS,
	/** The stand-in's only failure: initialize was given a null or empty developer key. */
	DEVELOPER_KEY_INVALID
}
