/*
 * Plays one video either in an embedded YouTube player or in a VideoView fed by a stream address
 * that VimeoStreamLoader resolves, chosen by the source value in the data bundle. setData tears
 * down the player of the other kind, then either adds a YouTubePlayerSupportFragment that cues the
 * video once initialized, or restarts the loader with the data bundle and plays the string it
 * returns. reload runs setData again with a new bundle, so one fragment can switch between
 * sources. onDestroy stops stream playback, drops the YouTube fragment only when this fragment is
 * being removed, and destroys the loader.
 */
package com.syrovia.Sigue_En_LineaCom.ui.detail;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.syrovia.Sigue_En_LineaCom.R;
import com.syrovia.Sigue_En_LineaCom.loader.VimeoStreamLoader;
import com.syrovia.Sigue_En_LineaCom.model.Tables;
import com.syrovia.Sigue_En_LineaCom.ui.module.VideoModuleFragment;

public class VideoDetailFragment extends Fragment implements Reloadable {
    /**
     * DATA is a Bundle inside the arguments, and the VIDEO_SOURCE key is read from that inner
     * bundle, not from the arguments themselves.
     */
    public static final String DATA = "data_key";
    public static final String VIDEO_SOURCE = "video_source_key";
    /*Loaders*/
    private static final int VIMEO_STREAM_LOADER = 1755124;
    /**
     * onCreateLoader receives the data bundle given to restartLoader, and onLoadFinished plays the
     * string the loader returns.
     */
    LoaderManager.LoaderCallbacks<String> mVimeoStreamLoader = new LoaderManager.LoaderCallbacks<String>() {
        @Override
        public void onLoaderReset(Loader<String> loader) {
        }

        @Override
        public void onLoadFinished(Loader<String> loader, String data) {
            // A non-empty result is parsed as a URI and started at once; an empty or null result
            // stops any current playback instead.
            if (!TextUtils.isEmpty(data)) {
                mVideoView.setVideoURI(Uri.parse(data));
                mVideoView.start();
            } else if (mVideoView != null) {
                mVideoView.stopPlayback();
            }
        }

        @Override
        public Loader<String> onCreateLoader(int id, Bundle args) {
            return new VimeoStreamLoader(getActivity(), args);
        }

    };
    /**
     * mYoutubePlayer is the embedded player or null; mVideoView is set only on the stream path and
     * null otherwise.
     */
    YouTubePlayerSupportFragment mYoutubePlayer;
    /*Vimeo stream player*/
    VideoView mVideoView;
    /**
     * Kept so setData can find the VideoView again during a reload, after onCreateView has
     * returned.
     */
    View mainView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.detail_video_fragment, container, false);

        Bundle extras = getArguments();
        if (extras != null) {
            Bundle data = extras.getParcelable(DATA);
            if (data != null) {
                setData(data);
            }
        }
        return mainView;
    }

    private void setData(final Bundle data) {
        final VideoModuleFragment.VideoSource source = (VideoModuleFragment.VideoSource) data.getSerializable(VIDEO_SOURCE);

        switch (source) {
            case YOUTUBE:
                // Stops any stream that was playing before the YouTube player takes over.
                removeVimeoView();

                mYoutubePlayer = new YouTubePlayerSupportFragment();
                // Initialization reports back through the listener, so the video id is only used
                // once the player is ready.
                mYoutubePlayer.initialize(getString(R.string.youtube_api_key), new YouTubePlayer.OnInitializedListener() {
                    @Override
                    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
                        String videoId = data.getString(Tables.VideoData.ID.fieldName);
                        // cueVideo loads the video and its thumbnail without starting playback;
                        // the user starts it.
                        youTubePlayer.cueVideo(videoId);
                    }

                    @Override
                    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {
                        // On failure only a warning is logged; no other player is shown.
                        Log.w("YoutubePlayer", "Error initializing player");
                    }
                });

                // replace swaps out any earlier player in the container, so repeated reloads leave
                // a single player fragment there.
                getFragmentManager().beginTransaction().replace(R.id.detail_youtube, mYoutubePlayer).commit();
                break;
            case VIMEO:
                // The YouTube fragment is removed first so the VideoView is not shown alongside
                // it.
                removeYoutubeFragment();

                mVideoView = (VideoView) mainView.findViewById(R.id.detail_video);
                // The MediaController gives the user play, pause and seek controls over the
                // stream.
                mVideoView.setMediaController(new MediaController(getActivity()));

                // restartLoader drops any earlier load, so each reload resolves the stream for the
                // new data bundle.
                getLoaderManager().restartLoader(VIMEO_STREAM_LOADER, data, mVimeoStreamLoader);
                break;
        }
    }

    private void removeVimeoView() {
        // Playback stops and the reference is cleared; the VideoView itself stays in the layout.
        if (mVideoView != null) {
            mVideoView.stopPlayback();
            mVideoView = null;
        }
    }

    private void removeYoutubeFragment() {
        // Looks the fragment up by its container instead of trusting mYoutubePlayer, so whatever
        // fragment occupies the container is removed.
        Fragment ytb = getFragmentManager().findFragmentById(R.id.detail_youtube);
        if (ytb != null) {
            getFragmentManager().beginTransaction().remove(ytb).commit();
        }
        mYoutubePlayer = null;
    }

    @Override
    public void reload(Bundle args) {
        // Reuses setData, so the source in the new bundle decides which player remains.
        setData(args.getBundle(DATA));
    }

    @Override
    public void onDestroy() {
        // Playback is stopped before the stream loader is destroyed. The player sits in the
        // activity's fragment manager, so it leaves with this fragment when it is removed.
        removeVimeoView();
        // isRemoving is false when the whole activity is being destroyed, and the player then goes
        // away with the activity's other fragments.
        if (isRemoving()) {
            removeYoutubeFragment();
        }

        /*Loaders*/
        getLoaderManager().destroyLoader(VIMEO_STREAM_LOADER);

        super.onDestroy();
    }
}
