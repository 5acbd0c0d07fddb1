/*
 * Shows one contact card built entirely from the fragment's argument bundle: a name, an info text,
 * an optional image and up to five tappable rows for address, mobile, mail, Twitter and Facebook,
 * all tinted with ConfigHelper colors. onCreateView picks one of two layouts from the theme.
 * initViews then fills the header and builds each row's title and text, and addDataField inflates
 * each row. addDataField also tags the row with a copy of the arguments plus its Row ordinal and
 * attaches the single shared click listener. That listener reads the ordinal back to open a maps,
 * dialer, mail or browser intent. share() uses the name that initViews stored.
 */
package com.syrovia.Sigue_En_LineaCom.ui.module;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrovia.Sigue_En_LineaCom.R;
import com.syrovia.Sigue_En_LineaCom.model.Tables;
import com.syrovia.Sigue_En_LineaCom.model.Themes;
import com.syrovia.Sigue_En_LineaCom.ui.OctopusActivity;
import com.syrovia.Sigue_En_LineaCom.ui.detail.Shareable;
import com.syrovia.Sigue_En_LineaCom.ui.module.base.OctopusModuleFragment;
import com.syrovia.Sigue_En_LineaCom.util.ConfigHelper;
import com.syrovia.Sigue_En_LineaCom.util.Utils;
import com.syrovia.Sigue_En_LineaCom.widget.view.NetworkedCacheableImageView;

import java.util.Locale;

public class ContactModuleFragment extends OctopusModuleFragment implements Shareable {

    /**
     * Bundle key under which each row's tag keeps its Row ordinal; onClick indexes Row.values()
     * with the number stored here.
     */
    public static final String POSITION_KEY = "positionkey";

    /**
     * Declaration order matters: initViews passes the loop index as the row position, so HOME is 0
     * and FACEBOOK is 4, and the CONTACT2 split at position 3 depends on it.
     */
    public static enum Row { HOME, MOBILE, MAIL, TWITTER, FACEBOOK };

    private Themes.ContactTheme mTheme;
    private LayoutInflater mInflater;

    /**
     * Row containers looked up in initViews; addDataField uses mAuxFields only for the CONTACT2
     * theme.
     */
    private LinearLayout mFields;
    private LinearLayout mAuxFields;

    /**
     * Set in initViews and read later by share().
     */
    private String contactName;

    /**
     * One listener serves every row; the view's tag is the cloned Bundle from addDataField, so it
     * holds all contact fields plus POSITION_KEY.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Bundle data = (Bundle) v.getTag();
            int row = data.getInt(POSITION_KEY);
            switch(Row.values()[row]) {
                case HOME: {
                    // Joins the address parts with '+', with spaces in the address turned into
                    // '+': address "Main St 5", city "Town" and state "North" give
                    // q=Main+St+5+Town+North. The postal code is not part of the query.
                    String url = "";

                    String address = data.getString(Tables.Contact.ADDRESS.fieldName);
                    if (address != null)
                        url += address.replace(' ', '+') + "+";

                    String city = data.getString(Tables.Contact.CITY.fieldName);
                    if (city != null)
                        url += city + "+";

                    String state = data.getString(Tables.Contact.STATE.fieldName);
                    if (state != null)
                        url += state;

                    url = "https://maps.google.es/maps?q=" + url;

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    getActivity().startActivity(intent);
                }
                break;

                case MOBILE: {
                    // Without telephony support the tap does nothing.
                    boolean callsEnabled = getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
                    if (callsEnabled) { //if device can make calls
                        // ACTION_DIAL opens the dialer with the number filled in; the user still
                        // places the call.
                        Intent callIntent = new Intent(Intent.ACTION_DIAL);
                        callIntent.setData(Uri.parse("tel:" + data.getString(Tables.Contact.MOBILE.fieldName)));
                        getActivity().startActivity(callIntent);
                    }
                }
                break;

                case MAIL: {
                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("plain/text");
                    // EXTRA_EMAIL takes an array of recipients, here the single stored address.
                    intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { data.getString(Tables.Contact.MAIL.fieldName) });
                    getActivity().startActivity(intent);
                }
                break;

                case TWITTER :  {
                    String twitterUrl = data.getString(Tables.Contact.TWITTER.fieldName);
                    if ( !twitterUrl.startsWith("http") )
                        twitterUrl = "http://twitter.com/"+twitterUrl;

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(twitterUrl));
                    getActivity().startActivity(intent);
                }
                break;

                case FACEBOOK : {
                    String facebookUrl = data.getString(Tables.Contact.FACEBOOK.fieldName);
                    if ( ! facebookUrl.startsWith("http"))
                        facebookUrl = "http://facebook.com/" + facebookUrl;

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrl));
                    getActivity().startActivity(intent);
                }
                break;
            }
        }
    };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

        mInflater = inflater;
        View view;
		Bundle data = getArguments();
        // Upper-casing with Locale.ENGLISH keeps the enum lookup independent of the device
        // language. A missing theme becomes an empty string before parsing.
        String theme = data.getString(Tables.Contact.THEME.fieldName);
        if (theme != null)
            theme = theme.toUpperCase(Locale.ENGLISH);
        else
            theme = "";

        mTheme = Themes.parseEnum(Themes.ContactTheme.class, theme);

        // Only CONTACT2 gets its own layout; any other parsed theme uses the contact1 layout.
        switch (mTheme) {
            case CONTACT2:
                view = mInflater.inflate(R.layout.contact2_module_layout, container, false);
                break;

            default:
                view = mInflater.inflate(R.layout.contact1_module_layout, container, false);
                break;
        }

        // Paired with hideShareButton in onDestroyView.
        initViews(view, data);

        ((OctopusActivity)getActivity()).showShareButton();

        return view;
	}



    private void initViews(View v, Bundle data) {

        mFields = (LinearLayout) v.findViewById(R.id.contact_data);
        mAuxFields = (LinearLayout) v.findViewById(R.id.contact_data_2);

        NetworkedCacheableImageView image = ((NetworkedCacheableImageView) v.findViewById(R.id.contact_image));
        // Only layouts that contain the image view show a picture, and the image is loaded only
        // when a URL is present.
        if (image != null) {
            String imageUrl = data.getString(Tables.Contact.IMAGE.fieldName);
            if (!TextUtils.isEmpty(imageUrl))
                image.loadImage(imageUrl);
        }

        ConfigHelper config = ConfigHelper.getInstance();

        // mutate() gives this view its own drawable state, so the color filter does not tint other
        // users of the same resource drawable.
        Drawable background = v.findViewById(R.id.contact_info).getBackground().mutate();
        background.setColorFilter(config.getBackgroundColor(), PorterDuff.Mode.SRC_ATOP);

        TextView name = (TextView) v.findViewById(R.id.contact_name);
        TextView info = (TextView) v.findViewById(R.id.contact_info);

        name.setTextColor(config.getMainColor());
        info.setTextColor(config.getTextColor());

        contactName = data.getString(Tables.Contact.NAME.fieldName);
        name.setText(contactName);
        info.setText(data.getString(Tables.Contact.INFO.fieldName));

        Drawable icon = null;
        String title;
        String content = "";
        // The fields are reset on every pass, so a row whose data is missing ends with empty
        // content and is skipped below.
        for (int i = 0; i < Row.values().length; i++) {
            title = "";
            content = "";
            icon = null;

            switch (Row.values()[i]) {
                case MOBILE:
                    icon = getActivity().getResources().getDrawable(R.drawable.contact_phone_icon);
                    title = getActivity().getString(R.string.mobile);
                    content = data.getString(Tables.Contact.MOBILE.fieldName);

                    break;

                case HOME:
                    icon = getActivity().getResources().getDrawable(R.drawable.contact_home_icon);
                    title = getActivity().getString(R.string.home);

                    String address = data.getString(Tables.Contact.ADDRESS.fieldName);
                    String cp = data.getString(Tables.Contact.CP.fieldName);
                    String city = data.getString(Tables.Contact.CITY.fieldName);
                    String state = data.getString(Tables.Contact.STATE.fieldName);

                    // Address goes on its own line, then "cp city state" separated by spaces with
                    // nulls as empty text: cp "28001", no city and state "Madrid" give "28001
                    // Madrid".
                    if (!TextUtils.isEmpty(address))
                        content += address+"\n";

                    if (!TextUtils.isEmpty(cp) || !TextUtils.isEmpty(city) || !TextUtils.isEmpty(state))
                        content += (cp != null ? cp : "") + " " + (city != null ? city : "") + " " + (state != null ? state : "");
                    break;

                case MAIL:
                    icon = getActivity().getResources().getDrawable(R.drawable.contact_mail_icon);
                    title = getActivity().getString(R.string.mail);
                    content = data.getString(Tables.Contact.MAIL.fieldName);

                    break;

                case TWITTER:
                    icon = getActivity().getResources().getDrawable(R.drawable.contact_twitter_icon);
                    title = getActivity().getString(R.string.twitter);

                    String twitter = data.getString(Tables.Contact.TWITTER.fieldName);
                    // A plain handle is shown as "@handle"; a value containing "http" is shown
                    // unchanged.
                    if (!TextUtils.isEmpty(twitter)) {
                        if (!twitter.contains("http"))
                            content = "@"+twitter;
                        else
                            content = twitter;
                    }
                    break;

                case FACEBOOK :
                    icon = getActivity().getResources().getDrawable(R.drawable.contact_facebook_icon);
                    title = getActivity().getString(R.string.facebook);
                    content = data.getString(Tables.Contact.FACEBOOK.fieldName);
                    break;
            }

            // A skipped row does not shift the others, because each added row keeps the Row
            // ordinal i as its position, which onClick relies on.
            if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(content))
                addDataField(data, title, content, icon, i);

        }
    }

    /**
     * Inflates one row for the current theme, colors it, shows the title, text and icon, and adds
     * it to a container. It also stores the click data on the row.
     */
    private void addDataField(Bundle data, String title, String content, Drawable icon, int position) {

        ConfigHelper config = ConfigHelper.getInstance();

        int layout;
        switch (mTheme) {
            case CONTACT2:
                layout = R.layout.contact2_item_row;
                break;

            default:
                layout = R.layout.contact1_item_row;
                break;
        }
        // Inflating with a null parent returns the row itself. Its layout params then come from
        // addView, or from the explicit params set for CONTACT2.
        View view = mInflater.inflate(layout
                , null);

        View bg = view.findViewById(R.id.contact_row_bg);
        if (bg != null) {
            Drawable bgDrawable = bg.getBackground().mutate();
            bgDrawable.setColorFilter(config.getMainColor(), PorterDuff.Mode.MULTIPLY);
        }

        View bottomLine = view.findViewById(R.id.contact_row_line);
        if (bottomLine != null) {
            // The separator line is drawn as a solid shape in the text color.
            GradientDrawable gd = new GradientDrawable();
            gd.setColor(config.getTextColor());
            Utils.setBackground(bottomLine, gd);
        }

        ImageView iconView = (ImageView) view.findViewById(R.id.contact_row_title_icon);

        TextView titleView = (TextView) view.findViewById(R.id.contact_row_title);
        TextView contentView = (TextView) view.findViewById(R.id.contact_row_content);

        if (titleView != null) {
            titleView.setTextColor(config.getHeadingColor());
            titleView.setText(title);
        }

        Drawable contentViewBg = contentView.getBackground();
        // Index 2 of getCompoundDrawables is the right-hand drawable (left, top, right, bottom
        // order).
        Drawable right_arrow = contentView.getCompoundDrawables()[2];
        if (contentViewBg != null) {
            contentViewBg.mutate().setColorFilter(config.getBackgroundColor(), PorterDuff.Mode.SRC_ATOP);
        }

        contentView.setTextColor(config.getTextColor());
        contentView.setText(content);

        if (right_arrow != null) {
            right_arrow.mutate();
            right_arrow.setColorFilter(config.getMainColor(), PorterDuff.Mode.MULTIPLY);
        }

        iconView.setImageDrawable(icon);

        // The clone gives each row its own mapping, so setting POSITION_KEY here does not
        // overwrite the position of rows added earlier or change the fragment arguments.
        Bundle holder = (Bundle) data.clone();
        holder.putInt(POSITION_KEY, position);

        view.setTag(holder);
        view.setOnClickListener(mOnClickListener);

        if (mTheme == Themes.ContactTheme.CONTACT2) {
            // Zero width with weight 1 lets the rows in one container share its space equally.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            view.setLayoutParams(lp);
            // Positions 0-2 (home, mobile, mail) go to the first container and 3-4 (Twitter,
            // Facebook) go to the auxiliary one.
            if (position < 3)
                mFields.addView(view);
            else
                mAuxFields.addView(view);

        } else
            mFields.addView(view);
    }

    @Override
    public void onDestroyView() {
        ((OctopusActivity) getActivity()).hideShareButton();

        super.onDestroyView();
    }

    @Override
    public void share() {
        // Fills the share texts with the contact name and, in the body, the app URL from
        // ConfigHelper.
        String text = String.format(getString(R.string.share_text_contact), contactName, ConfigHelper.getInstance().getAppUrl());
        String subject = String.format(getString(R.string.share_subject_contact), contactName);
        Utils.shareData(getActivity(), text, subject);
    }
}
