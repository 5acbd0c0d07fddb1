/*
 * Stand-in for the YouTube Android Player API: not the real library; a plain replacement
 * written from the app's calls only, with no player and no YouTube service.
 */
package com.google.android.youtube.player;

public interface YouTubePlayer {

	/** Loads the video without starting playback. */
	void cueVideo(String videoId);

	interface Provider {
		void initialize(String developerKey, OnInitializedListener listener);
	}

	interface OnInitializedListener {
		void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

		void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
	}
}
