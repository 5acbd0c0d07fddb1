/*
 * Shows one audio track's details with play and stop buttons, plus a cover-flow strip of the
 * tracks that share its source, and lets the user switch tracks by selecting a cover. initData
 * reads the theme and source from the arguments in onCreate. onCreateView builds the themed layout
 * with initViews, fills it with setData, and then starts the loader that fills the cover flow from
 * the track's source key. Selecting a cover turns that cursor row back into a bundle and passes it
 * through setData, so currentTrack and currentCoverPosition move with the selection. The play icon
 * follows the shared AudioController through both button clicks and service callbacks, which are
 * registered once the service binds.
 */
package com.syrovia.Sigue_En_LineaCom.ui.detail;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrovia.Sigue_En_LineaCom.R;
import com.syrovia.Sigue_En_LineaCom.audio.AudioController;
import com.syrovia.Sigue_En_LineaCom.audio.AudioService;
import com.syrovia.Sigue_En_LineaCom.loader.PicturesDataLoader;
import com.syrovia.Sigue_En_LineaCom.model.Tables;
import com.syrovia.Sigue_En_LineaCom.model.Themes;
import com.syrovia.Sigue_En_LineaCom.model.Track;
import com.syrovia.Sigue_En_LineaCom.ui.OctopusActivity;
import com.syrovia.Sigue_En_LineaCom.ui.module.AudioModuleFragment;
import com.syrovia.Sigue_En_LineaCom.util.ConfigHelper;
import com.syrovia.Sigue_En_LineaCom.util.Utils;
import com.syrovia.Sigue_En_LineaCom.widget.adapter.CoverFlowCursorImageAdapter;
import com.syrovia.Sigue_En_LineaCom.widget.view.BorderedRelativeLayout;
import com.syrovia.Sigue_En_LineaCom.widget.view.CoverFlowView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class AudioDetailFragment extends Fragment implements Reloadable {
    AudioController mAudioController;
    Track currentTrack;
    LayoutInflater mInflater;
    public static final String AUDIO_THEME = "audio_theme";
    public static final String AUDIO_SOURCE = "audio_source";
    /**
     * The same id is used by restartLoader and destroyLoader, so both calls act on one loader.
     */
    private static final int DATA_LOADER = 28127068;
    private AudioModuleFragment.AudioSource mAudioSource;
    private Themes.AudioTheme mTheme;
    private TextView textView;
    private TextView numView;
    private ImageView stopButton;
    Drawable pauseIcon;
    Drawable playIcon;
    Drawable loadingDrawable;
    CoverFlowCursorImageAdapter mAdapter;
    CoverFlowView coverFlow;
    ImageView playButton;
    private TextView titleView;
    private TextView durationView;
    private View itunesView;
    public static final String TRACK_POSITION = "track_position";
    /**
     * Suffix that setData appends to SoundCloud stream URLs, with %s replaced by soundCloudApiKey.
     */
    public static final String SOUNDCLOUD_CLIENT_TOKEN = "?client_id=%s";
    View rootView;
    private String soundCloudApiKey;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentTrack = new Track();
        mAudioController = AudioController.getInstance(getActivity());
        mAudioController.addOnServiceBoundListener(mOnServiceBoundListener);
        // initData calls methods on the arguments directly, so this fragment must be created with
        // an arguments bundle that holds the theme and source.
        initData(getArguments());

    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {
        mInflater = inflater;

        mAudioController.attach();
        // initViews must run before setData, because setData writes into the views that initViews
        // looks up. Passing the container inflates the layout without attaching it, and
        // onCreateView returns that view.
        initViews(container);
        setData(getArguments());
        // restartLoader discards any earlier loader with this id, so the query uses the source key
        // that setData just stored.
        getLoaderManager().restartLoader(DATA_LOADER, null, mDataLoader);
        return rootView;
    }


    @Override
    public void onPause() {
        super.onPause();
        // Paired with attach in onResume, whose binding adds the control listener again. The
        // controller is looked up again before each attach.
        mAudioController.removeServiceControlListener(mAudioControlListener);
        mAudioController.detach();
    }

    @Override
    public void onResume() {
        super.onResume();
        mAudioController = AudioController.getInstance(getActivity());
        mAudioController.attach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mAudioController.removeOnServiceBoundListener(mOnServiceBoundListener);
        // Stops the cover-flow query and detaches the cursor from the adapter before the reference
        // is dropped.
        getLoaderManager().destroyLoader(DATA_LOADER);
        if (mAdapter != null) {
            mAdapter.changeCursor(null);
            mAdapter = null;
        }
    }

    /**
     * Inflates the layout for mTheme, then binds views, listeners and ConfigHelper colors. With a
     * null group (the reload path), it empties the fragment's current view and inflates into it,
     * so rootView becomes that existing parent. Otherwise it inflates a detached view for
     * onCreateView to return.
     */
    private void initViews(final ViewGroup vGroup) {
        int layout;
        switch (mTheme) {
            // Every theme except AUDIO1 falls through to the AUDIO2 layout.
            default:
            case AUDIO2:
                layout = R.layout.detail_audio2_fragment;
                break;
            case AUDIO1:
                layout = R.layout.detail_audio1_fragment;
                break;
        }

        if (vGroup == null) {
            ViewGroup vGroup1 = ((ViewGroup) getView());
            vGroup1.removeAllViews();
            rootView = mInflater.inflate(layout, vGroup1);
        } else {
            rootView = mInflater.inflate(layout, vGroup, false);
        }
        final ConfigHelper config = ConfigHelper.getInstance();
        /*CoverFlow*/
        coverFlow = (CoverFlowView) rootView
                .findViewById(R.id.audio_coverflow);
        coverFlow.setOnItemSelectedListener(mOnCoverFlowItemSelected);
        coverFlow.setOnItemClickListener(mOnCoverFlowItemClickListener);

        // Placeholder cover, tinted with the heading color; onLoadFinished hands it to the adapter
        // for images that are not loaded yet.
        loadingDrawable = getResources().getDrawable(R.drawable.list_noimage_rect);
        loadingDrawable.setColorFilter(config.getHeadingColor(), PorterDuff.Mode.MULTIPLY);
        playButton = (ImageView) rootView
                .findViewById(R.id.audio_control_play);
        stopButton = (ImageView) rootView
                .findViewById(R.id.audio_control_stop);
        playButton.setOnClickListener(mOnAudioControlClickListener);
        stopButton.setOnClickListener(mOnAudioControlClickListener);
        /* control buttons */
        playIcon = getResources().getDrawable(R.drawable.audio_play).mutate();
        pauseIcon = getResources().getDrawable(R.drawable.audio_pause).mutate();
        /* texts */
        titleView = (TextView) rootView.findViewById(R.id.track_title);
        textView = (TextView) rootView.findViewById(R.id.track_text);
        numView = (TextView) rootView
                .findViewById(R.id.track_number);
        /* this is for the iTunes part */
        itunesView = rootView.findViewById(R.id.itunes_available);
        /* colors */
        titleView.setTextColor(config.getMainColor());
        textView.setTextColor(config.getTextColor());
        numView.setTextColor(config.getTextColor());


        // AUDIO1 and AUDIO3 get a translucent, bordered, rounded panel with main-color controls.
        // AUDIO2 gets a solid background, a colored control bar and a duration label. durationView
        // is only looked up in the AUDIO2 branch, which is why setData checks it for null.
        switch (mTheme) {
            case AUDIO1:
            case AUDIO3:
                rootView.setBackgroundColor(Color.TRANSPARENT);
                final int cR = 10;
                BorderedRelativeLayout container = (BorderedRelativeLayout) rootView
                        .findViewById(R.id.container);
                GradientDrawable cbg = new GradientDrawable();
                // The radii are (x, y) pairs for the top-left, top-right, bottom-right and
                // bottom-left corners. With cR = 10, every corner is rounded 10 px except the
                // top-right, which stays square.
                cbg.setCornerRadii(new float[] { cR, cR, 0, 0, cR, cR, cR, cR });
                cbg.setColor(config.getSecondaryColor());
                // An alpha of 175 out of 255 makes the panel about 69% opaque.
                cbg.setAlpha(175);
                Utils.setBackground(container, cbg);
                container.setType(BorderedRelativeLayout.FULL);
                container.setBorderProperties(config.getSecondaryColor(),
                        (int) Math.ceil(Utils.pxToDp(2, container.getContext())), cR);
                stopButton.setColorFilter(config.getMainColor(),
                        PorterDuff.Mode.MULTIPLY);
                playIcon.setColorFilter(config.getMainColor(),
                        PorterDuff.Mode.MULTIPLY);
                pauseIcon.setColorFilter(config.getMainColor(),
                        PorterDuff.Mode.MULTIPLY);
                break;
            case AUDIO2:
                rootView.setBackgroundColor(config.getSecondaryColor());
                GradientDrawable gapbg = new GradientDrawable();
                gapbg.setColor(config.getBackgroundColor());
                gapbg.setAlpha(175);
                Utils.setBackground(rootView.findViewById(R.id.audio_detail_gap), gapbg);
                rootView.findViewById(R.id.audio_control)
                        .setBackgroundColor(config.getMainColor());
                stopButton.setColorFilter(config.getHeadingColor(),
                        PorterDuff.Mode.MULTIPLY);
                playIcon.setColorFilter(config.getHeadingColor(),
                        PorterDuff.Mode.MULTIPLY);
                pauseIcon.setColorFilter(config.getHeadingColor(),
                        PorterDuff.Mode.MULTIPLY);
                durationView = (TextView) rootView
                        .findViewById(R.id.audio_duration);
                durationView.setTextColor(config.getBackgroundColor());
                break;
            default:
                break;
        }

    }

    /**
     * Re-run by reload with new arguments. The SoundCloud key is read from resources only for the
     * SoundCloud source and only while it is still empty, so it is kept across reloads.
     */
    void initData(Bundle params) {
        mTheme = (Themes.AudioTheme) params.getSerializable(AUDIO_THEME);
        mAudioSource = (AudioModuleFragment.AudioSource) params
                .getSerializable(AUDIO_SOURCE);
        if (mAudioSource == AudioModuleFragment.AudioSource.SOUNDCLOUD
                && TextUtils.isEmpty(soundCloudApiKey)) {
            soundCloudApiKey = getString(R.string.soundcloud_api_key);
        }
    }

    @SuppressLint("SimpleDateFormat")
    void setData(Bundle data) {

        // A null bundle leaves the current track and all views unchanged.
        if (data != null) {
            currentTrack.source_key = data.getString(Tables.AudioTrack.SOURCE_URL.fieldName);
            currentTrack.title_key = data.getString(Tables.AudioTrack.TITLE.fieldName);
            currentTrack.url_key = data.getString(Tables.AudioTrack.URL.fieldName);
            if (mAudioSource == AudioModuleFragment.AudioSource.SOUNDCLOUD) {
                // The client id becomes part of url_key, for example url + "?client_id=" + key.
                // That full string is what gets played and what the playing-track checks compare
                // against.
                currentTrack.url_key += String.format(SOUNDCLOUD_CLIENT_TOKEN, soundCloudApiKey);
            }
            titleView.setText(currentTrack.title_key);
            textView.setText(data
                    .getString(Tables.AudioTrack.DESCRIPTION.fieldName));
            currentCoverPosition = data.getInt(TRACK_POSITION);
            // The position is 1-based and printed with two digits, so position 3 shows as "#03".
            numView.setText(String.format("#%02d", currentCoverPosition));
            if (durationView != null) {
                // Duration arrives as a millisecond string. Formatting it as a Date in UTC with
                // mm:ss turns 185000 into "03:05".
                SimpleDateFormat durationFormat = new SimpleDateFormat("mm:ss");
                durationFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                String millis = data.getString(Tables.AudioTrack.DURATION.fieldName);
                long duration = 0;
                if (!TextUtils.isEmpty(millis)) {
                    // A non-numeric value makes parseLong throw a NumberFormatException.
                    duration = Long.parseLong(millis);
                }
                if (duration != 0) {
                    durationView.setVisibility(View.VISIBLE);
                    durationView.setText(durationFormat.format(new Date(duration)));
                } else {
                    // A missing or zero duration hides the label but keeps its space in the
                    // layout.
                    durationView.setVisibility(View.INVISIBLE);
                }
            }
            // The shown track may now differ from the one playing, so the play/pause icon is
            // recomputed.
            checkAudioControls();
            String itunesUrl = data.getString(Tables.AudioTrack.PURCHASE_URL.fieldName);
            // The purchase URL is kept in the view's tag for mOnItunesClickListener. Without a URL
            // the view is removed from the layout (GONE).
            if (!TextUtils.isEmpty(itunesUrl)) {
                itunesView.setTag(itunesUrl);
                itunesView.setOnClickListener(mOnItunesClickListener);
                itunesView.setVisibility(View.VISIBLE);
            } else {
                itunesView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 1-based position of the shown track in the cover flow. setData sets it from TRACK_POSITION,
     * and it is turned back into a 0-based index for setSelection and for the picture detail.
     */
    int currentCoverPosition;
    View.OnClickListener mOnItunesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String url = (String) v.getTag();
            Intent itunes = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(itunes);
        }
    };
    LoaderManager.LoaderCallbacks<Cursor> mDataLoader = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle params) {
            // Queries by currentTrack.source_key, so setData must already have run for the current
            // arguments.
            return new PicturesDataLoader(getActivity(),
                    currentTrack.source_key, OctopusActivity.MainTab.AUDIO);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            if (data != null) {
                if (data.moveToFirst()) {
                    // Only a cursor with at least one row gets a new adapter.
                    mAdapter = new CoverFlowCursorImageAdapter(getActivity(), data,
                            Tables.AudioTrack.IMAGE.fieldName, false);
                    mAdapter.setDefaultDrawable(loadingDrawable);
                    coverFlow.setAdapter(mAdapter);

                    // Converts the 1-based position to an index, so "#03" selects item 2. The
                    // resulting selection may fire mOnCoverFlowItemSelected, which runs setData
                    // for that row.
                    coverFlow.setSelection(currentCoverPosition - 1);
                } else {
                    // An empty cursor is never handed to an adapter, so it is closed here instead.
                    if (!data.isClosed()) {
                        data.close();
                    }
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }
    };
    View.OnClickListener mOnAudioControlClickListener = new View.OnClickListener() {
        @SuppressWarnings("ConstantConditions")
        @Override
        public void onClick(View v) {
            final int viewId = v.getId();

            // If this fragment's track is already the controller's current track, play acts as a
            // toggle: pause() is called and the icon then follows isPlaying(). Otherwise
            // currentTrack.clone() is passed to play, and the pause icon is shown right away.
            if (viewId == R.id.audio_control_play) {
                Track playingTrack = mAudioController.getCurrentAudioTrack();
                // Tracks are matched by url_key, which for SoundCloud includes the client id
                // suffix.
                boolean isCurrentTrack = playingTrack != null && playingTrack.url_key.equals(currentTrack.url_key);
                if (isCurrentTrack) {
                    mAudioController.pause();
                    if (mAudioController.isPlaying()) {
                        playButton.setImageDrawable(pauseIcon);
                    } else {
                        playButton.setImageDrawable(playIcon);
                    }
                } else {
                    mAudioController.play(currentTrack.clone());
                    playButton.setImageDrawable(pauseIcon);

                }
            } else if (viewId == R.id.audio_control_stop) {
                mAudioController.stop();
                playButton.setImageDrawable(playIcon);
            }
            playButton.invalidate();

        }
    };

    /**
     * Mirrors the service's play state onto the button. onServiceBound adds this listener, and
     * onPause removes it.
     */
    AudioService.AudioControlListener mAudioControlListener = new AudioService.AudioControlListener() {

        @Override
        public void onStop() {
            playButton.setImageDrawable(playIcon);
            playButton.invalidate();
        }

        @Override
        public void onStart() {
            playButton.setImageDrawable(pauseIcon);
            playButton.invalidate();
        }

        @Override
        public void onPlay(Track track) {
            playButton.setImageDrawable(pauseIcon);
            playButton.invalidate();
        }

        @Override
        public void onPause(boolean isPaused) {
            // isPaused set to true means playback has just paused, so the button offers play.
            if (isPaused) {
                playButton.setImageDrawable(playIcon);
            } else {
                playButton.setImageDrawable(pauseIcon);
            }
            playButton.invalidate();
        }

        @Override
        public void onError() {
        }

    };
    private AudioController.OnServiceBound mOnServiceBoundListener = new AudioController.OnServiceBound() {

        @Override
        public void onServiceBound() {
            // After adding the listener, checkAudioControls syncs the icon with whatever was
            // already playing before the bind.
            mAudioController.addServiceControlListener(mAudioControlListener);
            checkAudioControls();
        }

        @Override
        public void onServiceUnbound() {
            // With no bound service, the icon falls back to play.
            playButton.setImageDrawable(playIcon);
            playButton.invalidate();
        }
    };


    AdapterView.OnItemSelectedListener mOnCoverFlowItemSelected = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view,
                                   int position, long id) {
            // Turns the selected row into a bundle and re-runs setData with position + 1 so the
            // numbering starts at 1. Null or closed cursors are skipped.
            Cursor cur = mAdapter.getCursor(position);
            if (cur != null) {
                if (!cur.isClosed()) {
                    Bundle params = Utils.getBundleFromCursor(cur);
                    params.putInt(TRACK_POSITION, position + 1);
                    setData(params);
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };
    AdapterView.OnItemClickListener mOnCoverFlowItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // Opens a picture detail for the same source at the current cover. The position is
            // also written back into this fragment's arguments, so a later onCreateView, which
            // reads them, reselects this cover.
            Bundle data = new Bundle();
            data.putSerializable(OctopusActivity.FROM_TAB, OctopusActivity.MainTab.PHOTOS);
            data.putSerializable(PictureDetailFragment.FROM_MAINTAB, OctopusActivity.MainTab.AUDIO);
            data.putString(PictureDetailFragment.DATA_KEY, currentTrack.source_key);
            data.putInt(PictureDetailFragment.SELECTED_ITEM_POSITION, currentCoverPosition - 1);
            getArguments().putInt(TRACK_POSITION, currentCoverPosition);
            ((OctopusActivity) getActivity()).addDetailFragment(data, true);
        }
    };

    /**
     * Shows pause only when the controller's current track has this track's url_key and is
     * playing. In every other case, including no current track, it shows play.
     */
    void checkAudioControls() {
        Track track = mAudioController.getCurrentAudioTrack();
        if (track != null && track.url_key.equals(currentTrack.url_key)
                && mAudioController.isPlaying()) {
            playButton.setImageDrawable(pauseIcon);
        } else {
            playButton.setImageDrawable(playIcon);
        }
        playButton.invalidate();
    }

    @Override
    public void reload(Bundle params) {
        // Replaces the arguments in place, so a recreated view shows the new track. Views are
        // rebuilt only when the theme changed, because the layout and styling depend on it.
        // setData and a restarted loader then refresh the text and the cover flow.
        getArguments().clear();
        getArguments().putAll(params);
        Themes.AudioTheme lastTheme = mTheme;
        initData(params);
        if (lastTheme != mTheme) {
            initViews(null);
        }
        setData(params);
        getLoaderManager().restartLoader(DATA_LOADER, null, mDataLoader);
    }
}
