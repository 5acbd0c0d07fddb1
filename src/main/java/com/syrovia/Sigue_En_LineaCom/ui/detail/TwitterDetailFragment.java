/*
 * Shows one tweet or one favorite-topic post from a Bundle in the fragment arguments, with colors
 * taken from ConfigHelper and reply, retweet and favorite icons that open Twitter intent pages for
 * the current tweet id. onCreateView sizes the container for the orientation, builds and styles
 * the views, then reads the DataSource and passes the data bundle to setData. setData picks the
 * columns by source, prefers the retweeter's fields when present, and prepares the message and
 * subject that share() sends. reload swaps in new arguments and runs setData again, while the
 * host's share button is shown by setData and hidden in onDestroy, so the host must be an
 * OctopusActivity.
 */
package com.syrovia.Sigue_En_LineaCom.ui.detail;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrovia.Sigue_En_LineaCom.OctopusApplication;
import com.syrovia.Sigue_En_LineaCom.R;
import com.syrovia.Sigue_En_LineaCom.model.Tables;
import com.syrovia.Sigue_En_LineaCom.ui.OctopusActivity;
import com.syrovia.Sigue_En_LineaCom.util.ConfigHelper;
import com.syrovia.Sigue_En_LineaCom.util.Utils;
import com.syrovia.Sigue_En_LineaCom.widget.view.BorderedRelativeLayout;
import com.syrovia.Sigue_En_LineaCom.widget.view.RoundedImageView;

/**
 * Fragment para mostrar detalle de tuit
 */
public class TwitterDetailFragment extends Fragment implements Reloadable, Shareable {

    /**
     * DATA holds a Bundle of column values and DATA_SOURCE a DataSource value, both inside the
     * fragment arguments.
     */
    public static final String DATA = "data_key";
    public static final String DATA_SOURCE = "data_source_key";
    /**
     * Each template takes the tweet id through its single %s placeholder; the click listener
     * formats one of them and opens it.
     */
    private static final String REPLY = "https://twitter.com/intent/tweet?in_reply_to=%s";
    private static final String RETWEET = "https://twitter.com/intent/retweet?tweet_id=%s";
    private static final String FAV = "https://twitter.com/intent/favorite?tweet_id=%s";
    /**
     * mDataSource decides which column set setData reads; tweetId is filled by setData and read by
     * the click listener.
     */
    DataSource mDataSource;
    String tweetId;
    private RoundedImageView mImage;
    private TextView mName, mNickname, mDate, mRt_text, mText;
    /**
     * Both stay null until setData runs a switch branch, and share() does nothing until then.
     */
    private String shareMessage, shareSubject;

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Any other view id leaves link empty, so the check below skips starting an activity.
            String link = "";
            int id = v.getId();
            if (id == R.id.twitter_reply) {
                link = String.format(REPLY, tweetId);
            } else if (id == R.id.twitter_retweet) {
                link = String.format(RETWEET, tweetId);
            } else if (id == R.id.twitter_fav) {
                link = String.format(FAV, tweetId);
            }

            if (!TextUtils.isEmpty(link)) {
                // ACTION_VIEW on an https URI lets the system choose a browser or app that handles
                // the link.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                startActivity(intent);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.detail_twitter_fragment, container, false);

        // The orientation is checked once at creation; onConfigurationChanged repeats it, but that
        // callback only runs when the activity handles configuration changes itself instead of
        // being recreated.
        boolean isLandscape = getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE;
        checkOrientation(v, isLandscape);
        initViews(v);

        Bundle extras = getArguments();
        if (extras != null) {
            mDataSource = (DataSource) extras.getSerializable(DATA_SOURCE);
            setData(extras.getParcelable(DATA));
        }
        return v;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        boolean isLandscape = newConfig.orientation ==
                Configuration.ORIENTATION_LANDSCAPE;
        checkOrientation(getView(), isLandscape);
    }

    /**
     * Only tablets are touched: in landscape the container width is fixed to 450 dp converted
     * through Utils.dpToPx, and in portrait it goes back to MATCH_PARENT, so rotating back undoes
     * the fixed width.
     */
    private void checkOrientation(View view, boolean isLandscape) {
        //For tablets in landscape, set container to width 450dp

        if (OctopusApplication.isTablet()) {
            if (isLandscape) {
                View container = view.findViewById(R.id.detail_container);
                int widthPx = (int) Utils.dpToPx(450f, getActivity());
                container.getLayoutParams().width = widthPx;
            } else {
                View container = view.findViewById(R.id.detail_container);
                container.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            }
        }
    }

    private void initViews(View parent) {
        ConfigHelper config = ConfigHelper.getInstance();
        // Corner radius shared by the container border and its background drawable.
        int cR = 10;

        BorderedRelativeLayout cont = (BorderedRelativeLayout) parent.findViewById(R.id.container);
        cont.setBorderProperties(config.getSecondaryColor(), 2, cR);
        cont.setType(BorderedRelativeLayout.FULL);

        GradientDrawable cbg = new GradientDrawable();
        cbg.setColor(config.getSecondaryColor());
        // GradientDrawable takes four x/y radius pairs for top-left, top-right, bottom-right and
        // bottom-left, so this rounds every corner except top-right, which stays square.
        cbg.setCornerRadii(new float[]{cR, cR, 0, 0, cR, cR, cR, cR});
        // Alpha 175 out of 255 makes the background roughly two thirds opaque over whatever is
        // behind it.
        cbg.setAlpha(175);
        Utils.setBackground(cont, cbg);

        mImage = (RoundedImageView) parent.findViewById(R.id.row_img);
        mImage.setRoundedCorners(true, true, true, true, 10);
        mName = (TextView) parent.findViewById(R.id.row_name);
        mNickname = (TextView) parent.findViewById(R.id.row_nickname);
        mDate = (TextView) parent.findViewById(R.id.row_date);
        mRt_text = (TextView) parent.findViewById(R.id.row_rt_text);
        mText = (TextView) parent.findViewById(R.id.row_text);

        mName.setTextColor(config.getBackgroundColor());
        mDate.setTextColor(config.getMainColor());
        mRt_text.setTextColor(config.getMainColor());
        mText.setTextColor(config.getTextColor());
        // Needed so the links Linkify adds in setData respond to taps.
        mText.setMovementMethod(LinkMovementMethod.getInstance());
        mText.setLinkTextColor(config.getHeadingColor());

        ImageView reply = (ImageView) parent.findViewById(R.id.twitter_reply);
        ImageView rtweet = (ImageView) parent.findViewById(R.id.twitter_retweet);
        ImageView fav = (ImageView) parent.findViewById(R.id.twitter_fav);
        reply.setColorFilter(config.getMainColor());
        rtweet.setColorFilter(config.getMainColor());
        fav.setColorFilter(config.getMainColor());

        reply.setOnClickListener(mOnClickListener);
        rtweet.setOnClickListener(mOnClickListener);
        fav.setOnClickListener(mOnClickListener);
    }

    /**
     * Runs on the first show and on every reload, and asks the host to show its share button even
     * when data is null.
     */
    private void setData(Bundle data) {
        if (data != null) {
            // Empty defaults cover a branch that leaves a value unset.
            String name = "", nickname = "", date = "", text = "", image = "";

            switch (mDataSource) {
                case TWEET:
                    name = data.getString(Tables.TwitterUser.NAME.fieldName);
                    nickname = data.getString(Tables.TwitterUser.NICKNAME.fieldName);
                    date = data.getString(Tables.Tweet.DATE.fieldName);
                    text = data.getString(Tables.Tweet.TEXT.fieldName);
                    image = data.getString(Tables.TwitterUser.IMAGE.fieldName);
                    String tLink = null;
                    String user = data.getString(Tables.Tweet.USER.fieldName);
                    String tweetId = data.getString(Tables.Tweet.ID.fieldName);
                    // A status link is built only when both user and id are present; otherwise the
                    // share message gets an empty string in its place.
                    if (!TextUtils.isEmpty(user) && !TextUtils.isEmpty(tweetId)) {
                        tLink = String.format("http://twitter.com/%s/status/%s",
                                user, tweetId);
                    }

                    // Longer text is cut to its first 400 characters plus "...", so a
                    // 450-character tweet is shared as 403 characters.
                    int textMaxLength = 400;
                    shareMessage = String.format(getString(R.string.share_text_twitter),
                            text.length() > textMaxLength ?
                                    text.substring(0, textMaxLength) + "..." :
                                    text, tLink == null ? "" : tLink
                    );
                    shareSubject = getString(R.string.share_subject_twitter);
                    break;
                case TOPIC:
                    name = data.getString(Tables.FavTopicData.USER_NAME.fieldName);
                    nickname = data.getString(Tables.FavTopicData.USER_ID.fieldName);
                    date = data.getString(Tables.FavTopicData.DATE.fieldName);
                    text = data.getString(Tables.FavTopicData.CONTENT.fieldName);
                    image = data.getString(Tables.FavTopicData.USER_IMAGE.fieldName);
                    String topic = data.getString(Tables.FavTopicData.HASHTAG.fieldName);

                    // Topic posts share the hashtag and the app URL rather than the post text, and
                    // the subject also carries the hashtag.
                    shareMessage = String.format(getString(R.string.share_text_mytopic), topic,
                            ConfigHelper.getInstance().getAppUrl());
                    shareSubject = String.format(getString(R.string.share_subject_mytopic), topic);
                    break;
            }

            // Read for both sources, so the reply, retweet and favorite icons always act on the id
            // found under the Tweet ID key.
            tweetId = data.getString(Tables.Tweet.ID.fieldName);
            // Retweet data is read under keys ending in _rt; the date comes from its own DATE_RT
            // column.
            String name_rt = data.getString(Tables.TwitterUser.NAME + "_rt");
            String nickname_rt = data.getString(Tables.TwitterUser.NICKNAME.fieldName + "_rt");
            String date_rt = data.getString(Tables.Tweet.DATE_RT.fieldName);
            String image_rt = data.getString(Tables.TwitterUser.IMAGE + "_rt");

            /*If tweet is RT, retrieved data is from retwetters, else
             from original twitter*/
            if (!TextUtils.isEmpty(name_rt)) {
                // The original author's name stays in name and moves into the retweeted-by line,
                // while the header, date and avatar use the retweeter's values.
                date = date_rt;
                image = image_rt;

                mName.setText(name_rt);
                mNickname.setText("@" + nickname_rt);
                mRt_text.setText(getString(R.string.retwetted_by) + "\n" + name);
            } else {
                mName.setText(name);
                mNickname.setText("@" + nickname);
                // Clearing this matters on reload: a label left over from an earlier retweet would
                // otherwise stay on screen.
                mRt_text.setText("");
            }

            mDate.setText(Utils.getDateFromTimestamp(date, true));
            // Without an image URL the bundled twitter icon is shown instead of a loaded avatar.
            if (!TextUtils.isEmpty(image)) {
                mImage.loadImage(image);
            } else {
                mImage.setImageDrawable(getResources().getDrawable(R.drawable.twitter_icon));
            }
            mText.setText(text);

            // Linkify works on the text already set, so it has to follow setText; ALL marks web
            // addresses, emails, phone numbers and map addresses.
            Linkify.addLinks(mText, Linkify.ALL);
        }

        ((OctopusActivity) getActivity()).showShareButton();
    }

    /**
     * Undoes the showShareButton call made in setData.
     */
    @Override
    public void onDestroy() {
        ((OctopusActivity) getActivity()).hideShareButton();
        super.onDestroy();
    }

    @Override
    public void reload(Bundle args) {
        // The fragment's own argument bundle is emptied and refilled, so a later onCreateView
        // rebuilds from the new data rather than the first one.
        getArguments().clear();
        getArguments().putAll(args);
        // The source must be updated before setData, which switches on it.
        mDataSource = (DataSource) args.getSerializable(DATA_SOURCE);
        setData(args.getBundle(DATA));
    }

    @Override
    public void share() {
        if (shareMessage != null && shareSubject != null) {
            Utils.shareData(getActivity(), shareMessage, shareSubject);
        }
    }

    /**
     * TWEET reads Tweet and TwitterUser columns and shares text plus status link; TOPIC reads
     * FavTopicData columns and shares the hashtag.
     */
    public enum DataSource {
        TWEET, TOPIC
    }
}
