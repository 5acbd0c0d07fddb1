/*
 * Shows one Google+, Facebook or RSS item in a shared layout and prepares share text for it.
 * onCreateView inflates and colors the views, and then, if both are present, passes the nested
 * item bundle and the source tab to setData. setData picks the fields for that source, fills the
 * views, builds the share message and subject, and asks the OctopusActivity host to show its share
 * button, which onDestroy hides again. reload sends new parameters through the same setData, and
 * share uses whatever message and subject setData last stored.
 */
package com.syrovia.Sigue_En_LineaCom.ui.detail;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrovia.Sigue_En_LineaCom.R;
import com.syrovia.Sigue_En_LineaCom.model.Tables;
import com.syrovia.Sigue_En_LineaCom.ui.OctopusActivity;
import com.syrovia.Sigue_En_LineaCom.util.ConfigHelper;
import com.syrovia.Sigue_En_LineaCom.util.Utils;
import com.syrovia.Sigue_En_LineaCom.widget.view.NetworkedCacheableImageView;

public class GenericDetailFragment extends Fragment implements Reloadable, Shareable {
    /**
     * Key of the nested bundle that holds the item's column values; onCreateView reads it with
     * getParcelable and reload with getBundle.
     */
    public static final String DATA = "data_key";
    private TextView mHeader, mTitle, mContent, mDate, mMore;
    private NetworkedCacheableImageView mImage;
    private String shareMessage;
    private String shareSubject;

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.detail_generic_fragment,
                container, false);
        initViews(v);
        Bundle extras = getArguments();
        if (extras != null) {
            OctopusActivity.MainTab tab = (OctopusActivity.MainTab) extras
                    .getSerializable(OctopusActivity.FROM_TAB);
            Bundle data = extras.getParcelable(DATA);
            // Nothing is filled unless the arguments carry both the source tab and the item
            // bundle.
            if (tab != null && data != null) {
                setData(data, tab);
            }
        }
        return v;
    }

    private void initViews(final View parent) {
        ConfigHelper config = ConfigHelper.getInstance();
        mImage = (NetworkedCacheableImageView) parent
                .findViewById(R.id.row_img);
        mHeader = (TextView) parent.findViewById(R.id.row_name);
        mTitle = (TextView) parent.findViewById(R.id.row_title);
        mContent = (TextView) parent.findViewById(R.id.row_text);
        mDate = (TextView) parent.findViewById(R.id.row_date);
        mMore = (TextView) parent.findViewById(R.id.row_more);

        // Header and title use the main color, body text the text color, and the date and "more"
        // link the background color.
        mHeader.setTextColor(config.getMainColor());
        mTitle.setTextColor(config.getMainColor());
        mContent.setTextColor(config.getTextColor());
        mDate.setTextColor(config.getBackgroundColor());
        mMore.setTextColor(config.getBackgroundColor());

    }

    private void setData(final Bundle data, final OctopusActivity.MainTab tab) {
        // Every field starts as an empty string, so a view stays blank when a source does not set
        // it; for example, Google+ sets no title and Facebook no date.
        String header = "", title = "", image = "", date = "", content = "", link = "";
        // Share texts cut the quoted text to this many characters, so a 450-character post is
        // shared as its first 400 characters followed by "...".
        final int textMaxLength = 400;
        switch (tab) {
            case GOOGLE_PLUS:
                header = data.getString(Tables.GplusData.ACTOR_NAME.fieldName);
                image = data.getString(Tables.GplusData.POST_IMAGE.fieldName);
                if (TextUtils.isEmpty(image)) {
                    // Falls back to the author's image when the post has none.
                    image = data.getString(Tables.GplusData.ACTOR_IMAGE.fieldName);
                }
                date = Utils.getDateFromTimestamp(data
                        .getString(Tables.GplusData.DATE.fieldName), true);
                content = data.getString(Tables.GplusData.CONTENT.fieldName);
                link = data.getString(Tables.GplusData.URL.fieldName);
                // Google+ quotes the post content, while Facebook and RSS quote the title. Google+
                // and Facebook also pass the app URL.
                shareMessage = String.format(getString(R.string.share_text_gplus), content.length() > textMaxLength ? content.substring(0, textMaxLength) + "..." : content,
                        link, ConfigHelper.getInstance().getAppUrl());
                shareSubject = getString(R.string.share_subject_gplus);
                break;
            case FACEBOOK:
                header = data.getString(Tables.Facebook.NAME.fieldName);
                // Title, image and content for Facebook are read under plain keys rather than
                // table column names.
                title = data.getString("title");
                image = data.getString("image");
                content = data.getString("content");
                link = data.getString(Tables.FacebookData.LINK.fieldName);

                shareMessage = String.format(getString(R.string.share_text_facebook), title.length() > textMaxLength ? title.substring(0, textMaxLength) + "..." : title,
                        link, ConfigHelper.getInstance().getAppUrl());
                shareSubject = getString(R.string.share_subject_facebook);
                break;
            case RSS:
                header = data.getString(Tables.RssData.MEDIA_TITLE.fieldName);
                title = data.getString(Tables.RssData.TITLE.fieldName);
                image = data.getString(Tables.RssData.MEDIA_CONTENT.fieldName);
                date = data.getString(Tables.RssData.DATE.fieldName);
                String creator = data
                        .getString(Tables.RssData.CREATOR.fieldName);
                // Puts the creator ahead of the description, separated by a newline, when a
                // creator is present.
                content = (creator != null ? creator + "\n" : "")
                        + data.getString(Tables.RssData.DESCRIPTION.fieldName);
                link = data.getString(Tables.RssData.URL.fieldName);
                // The RSS format receives only the quoted title and the link.
                shareMessage = String.format(getString(R.string.share_text_rss),title.length() > textMaxLength ?
                        title.substring(0, textMaxLength) + "..." : title, link);
                shareSubject = getString(R.string.share_subject_rss);
                break;
            default:
                break;
        }

        // The image view is shown and loaded only when there is an image URL; otherwise it is
        // removed from the layout.
        if (!TextUtils.isEmpty(image)) {
            mImage.setVisibility(View.VISIBLE);
            (mImage).loadImage(image);
        } else {
            mImage.setVisibility(View.GONE);
        }

        mHeader.setText(header);
        mTitle.setText(title);
        // Content is parsed as HTML, and LinkMovementMethod makes the links in it clickable.
        mContent.setText(content != null ? Html.fromHtml(content) : "");
        mContent.setMovementMethod(new LinkMovementMethod());
        mDate.setText(date);
        // The link is stored in the view's tag for mOpenUrlListener. Without a link the "more"
        // view is hidden.
        if (!TextUtils.isEmpty(link)) {
            mMore.setTag(link);
            mMore.setOnClickListener(mOpenUrlListener);
            mMore.setVisibility(View.VISIBLE);
        } else {
            mMore.setVisibility(View.GONE);
        }
        ((OctopusActivity)getActivity()).showShareButton();
    }

    private View.OnClickListener mOpenUrlListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String url = (String) v.getTag();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        }
    };

    /**
     * Hides the host's share button that setData showed, before the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        ((OctopusActivity)getActivity()).hideShareButton();
        super.onDestroy();
    }

    @Override
    public void reload(Bundle params) {
        // Takes the same DATA and FROM_TAB keys as the arguments and refreshes the existing views
        // without inflating them again.
        setData(params.getBundle(DATA), (OctopusActivity.MainTab) params.getSerializable(OctopusActivity.FROM_TAB));
    }

    @Override
    public void share() {
        // Does nothing until setData has handled one of the three sources, since only those set
        // both strings.
        if (shareMessage!=null && shareSubject!=null)
            Utils.shareData(getActivity(), shareMessage, shareSubject);
    }
}
