/*
 * Stand-in for the YouTube Android Player API: not the real library; a plain replacement
 * written from the app's calls only, with no player and no YouTube service.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class YouTubeIntents {
	public static final String EXTRA_FORCE_FULLSCREEN = "force_fullscreen";
	public static final String EXTRA_FINISH_ON_ENDED = "finish_on_ended";

	private YouTubeIntents() {
	}

	/** A plain ACTION_VIEW intent for the video's watch page, with the two options as extras. */
	public static Intent createPlayVideoIntentWithOptions(Context context, String videoId,
			boolean fullscreen, boolean finishOnEnd) {
		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("http://www.youtube.com/watch?v=" + videoId));
		intent.putExtra(EXTRA_FORCE_FULLSCREEN, fullscreen);
		intent.putExtra(EXTRA_FINISH_ON_ENDED, finishOnEnd);
		return intent;
	}
}
