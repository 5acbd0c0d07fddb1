/*
 * Stand-in for the YouTube Android Player API: not the real library; a plain replacement
 * written from the app's calls only, with no player and no YouTube service.
 */
package com.google.android.youtube.player;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Its view is a TextView naming the cued video. The listener given to initialize is answered once
 * the fragment has started (or at once if it already has): success when a key was given, else
 * DEVELOPER_KEY_INVALID.
 */
public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

	private String mDeveloperKey;
	private YouTubePlayer.OnInitializedListener mListener;
	private String mVideoId;
	private YouTubeInitializationResult mResult;
	private TextView mText;

	private final YouTubePlayer mPlayer = new YouTubePlayer() {
		@Override
		public void cueVideo(String videoId) {
			mVideoId = videoId;
			updateText();
		}
	};

	public YouTubePlayerSupportFragment() {
	}

	@Override
	public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
		mDeveloperKey = developerKey;
		mListener = listener;
		if (getView() != null)
			answerListener();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mText = new TextView(inflater.getContext());
		mText.setTextColor(0xFFFFFFFF); // the player is black
		int pad = Math.round(12 * inflater.getContext().getResources().getDisplayMetrics().density);
		mText.setPadding(pad, pad, pad, pad);
		updateText();
		return mText;
	}

	@Override
	public void onStart() {
		super.onStart();
		answerListener();
	}

	@Override
	public void onDestroyView() {
		mText = null;
		super.onDestroyView();
	}

	private void answerListener() {
		YouTubePlayer.OnInitializedListener listener = mListener;
		if (listener == null)
			return;
		mListener = null;
		if (TextUtils.isEmpty(mDeveloperKey)) {
			mResult = YouTubeInitializationResult.DEVELOPER_KEY_INVALID;
			updateText();
			listener.onInitializationFailure(this, mResult);
		} else {
			mResult = YouTubeInitializationResult.SUCCESS;
			updateText();
			listener.onInitializationSuccess(this, mPlayer, false);
		}
	}

	private void updateText() {
		if (mText == null)
			return;
		if (mResult == YouTubeInitializationResult.DEVELOPER_KEY_INVALID)
			mText.setText("YouTube player unavailable: " + mResult);
		else if (mVideoId != null)
			mText.setText("YouTube video: " + mVideoId);
		else
			mText.setText("YouTube video");
	}
}
