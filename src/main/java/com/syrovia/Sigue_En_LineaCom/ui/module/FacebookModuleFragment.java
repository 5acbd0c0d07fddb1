/*
 * Shows a Facebook page's feed as a pull-to-refresh list backed by the local database. In online
 * mode getData fetches either the first feed page, after getting an app access token, or the
 * stored paging.next URL. It inserts each post with a content hash into FACEBOOK_DATA in one
 * transaction and then returns a database cursor for the current page index. The base class drives
 * loadData, getData and getNextData and reports through the onFinish callbacks, which both go to
 * refreshData. nextPage is the state shared between fetches, and the adapter owns the displayed
 * cursor until initData or onDestroy releases it.
 */
package com.syrovia.Sigue_En_LineaCom.ui.module;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.syrovia.Sigue_En_LineaCom.OctopusApplication;
import com.syrovia.Sigue_En_LineaCom.R;
import com.syrovia.Sigue_En_LineaCom.model.DBManager;
import com.syrovia.Sigue_En_LineaCom.model.Tables;
import com.syrovia.Sigue_En_LineaCom.model.Themes;
import com.syrovia.Sigue_En_LineaCom.ui.OctopusActivity;
import com.syrovia.Sigue_En_LineaCom.ui.detail.GenericDetailFragment;
import com.syrovia.Sigue_En_LineaCom.ui.module.base.PullableViewModuleFragment;
import com.syrovia.Sigue_En_LineaCom.util.Utils;
import com.syrovia.Sigue_En_LineaCom.util.db.SQLiteTransaction;
import com.syrovia.Sigue_En_LineaCom.widget.adapter.ListTypeAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookModuleFragment extends PullableViewModuleFragment {
    
    /**
     * Client-credentials token request. Its whole response body is later placed as the query
     * string of FEED_URL.
     */
    private static final String ACCESS_TOKEN_URL = "https://graph.facebook.com/oauth/access_token?type=client_cred&client_id=%s&client_secret=%s";
    private static final String FEED_URL = "https://graph.facebook.com/%s/feed?%s";  // {id}, {access_token}
    
    /**
     * Permalink to one post, filled by createDetailParams from the profile id and the post part of
     * the stored id.
     */
    public static final String FACEBOOK_POST_URL = "http://www.facebook.com/%s/posts/%s";
    public static final String USER_PICTURE_URL = "http://graph.facebook.com/%s/picture";

    /**
     * Client id and secret substituted into ACCESS_TOKEN_URL.
     */
    private static String APP_KEY = "YOUR_FACEBOOK_APP_ID";
    private static String APP_SECRET = "YOUR_FACEBOOK_APP_SECRET";


    private ListTypeAdapter mAdapter;
    private Themes.ListTheme mTheme;
    private String mUsername;
    /**
     * Holds the paging.next URL of the last response; null makes the next online fetch start from
     * the newest page.
     */
    private String nextPage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        
        View v = inflater.inflate(R.layout.listview_fragment_module_layout, container, false);
        mPullableView = (PullToRefreshBase) v.findViewById(R.id.fragmentListView);
        // BOTH enables pull-down to refresh and pull-up to load the next page.
        mPullableView.setMode(PullToRefreshBase.Mode.BOTH);

        initData(getArguments());
        return v;
    }
    
    private void initData(Bundle data) {
        // Releases the previous cursor before the source and theme are replaced.
        // The adapter is dropped too, so a new view gets a new one set on its list.
        if (mAdapter != null) {
            mAdapter.changeCursor(null);
            mAdapter = null;
        }

        // mSource is inherited and is what the base class later passes to getData as source.
        mSource = data.getString(Tables.Facebook.PROFILE_ID.fieldName);
        mUsername = data.getString(Tables.Facebook.NAME.fieldName);


        String theme = data.getString(Tables.Facebook.THEME.fieldName);
        if (theme != null)
            theme = theme.toUpperCase(Locale.ENGLISH);
        else
            theme = "";

        mTheme = Themes.parseEnum(Themes.ListTheme.class, theme);

        nextPage = null;
        // Requests an offline load and then an online one; each call goes through the loadData
        // override, which clears nextPage.
        loadData(false);
        loadData(true);
    }

    @Override
    protected Cursor getData(String source, boolean onlineMode) {

        // Offline mode skips the network and only reads what is already stored.
        if (onlineMode){
            SQLiteTransaction queryGroup;
            try {
                queryGroup = DBManager.getInstance(getActivity()).newSQLiteTransaction();
                String response;
                if(nextPage != null) {
                    response = Utils.fetchUrlAsString(nextPage);
                } else {
                    String access_token = Utils.fetchUrlAsString( String.format(ACCESS_TOKEN_URL, APP_KEY, APP_SECRET) );
                    // The raw token response is inserted as the feed URL's query, as FEED_URL
                    // expects.
                    response = Utils.fetchUrlAsString( String.format(FEED_URL, source, access_token) );
                }

                // JSON object:
                // .data
                // .paging
                //    .next
                JSONObject feed = new JSONObject(response);
                JSONArray data = feed.getJSONArray("data");

                // The last page has no paging.next: null then, so its rows are still committed.
                nextPage = feed.optJSONObject("paging") != null ? feed.optJSONObject("paging").optString("next", null) : null;


                for(int i = 0; i < data.length(); i++){
                    JSONObject item = data.getJSONObject(i);
                    addFacebookDataFromJson(item, source, queryGroup);
                }
                // An exception anywhere above skips this commit and is only reported through
                // showDebugMsg; the database cursor is still returned below.
                queryGroup.commit(SQLiteTransaction.FLAG_SILENT);


            } catch (Exception e) {
                Utils.showDebugMsg("Exception during parse! " + e);
            }
        }

        // Second argument is index * MAX_ITEMS_PER_PAGE, e.g. index 2 with 20 per page gives 40.
        return DBManager.getInstance(getActivity()).getFacebookDataFromId(source, index * MAX_ITEMS_PER_PAGE);
    }

    @SuppressLint("SimpleDateFormat")
    private void addFacebookDataFromJson(JSONObject data, String id, SQLiteTransaction queryGroup) {
        // A new formatter per call avoids sharing a SimpleDateFormat between calls; Z parses an
        // offset written like +0000.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

        ContentValues values = Tables.getValuesFromJson(Tables.FacebookData.class, data, id, false, true);

        // Convert the date to a timestamp
        try {
            // The text date is replaced by epoch milliseconds; when parsing fails the original
            // text is kept in DATE.
            String tstamp = String.valueOf(dateFormat.parse(values.getAsString(Tables.FacebookData.DATE.fieldName)).getTime());
            values.put(Tables.FacebookData.DATE.fieldName, tstamp);
        } catch (ParseException e) {
            Log.w("FacebookFragment", "unparseable date", e);
        }

        // Insert the hash
        String hash =
                String.valueOf(
                        hash(data.optString(Tables.FacebookData.NAME.fieldName))
                        ^ hash(data.optString(Tables.FacebookData.DESCRIPTION.fieldName))
                        ^ hash(data.optString(Tables.FacebookData.MESSAGE.fieldName))
                        ^ hash(data.optString(Tables.FacebookData.LINK.fieldName))
                        ^ hash(data.optString(Tables.FacebookData.OBJECT_ID.fieldName))
                        ^ hash(data.optString(Tables.FacebookData.PICTURE.fieldName))
                        ^ hash(data.optString(Tables.FacebookData.TYPE.fieldName))
                        ^ hash(data.optString(Tables.FacebookData.STORY.fieldName))
                        ^ hash(data.optString(Tables.FacebookData.PROFILE_ID.fieldName)));

        values.put(Tables.FacebookData.HASH.fieldName, hash);

        // Append the insert
        queryGroup.appendInsert("FACEBOOK_DATA" ,null ,values, true);
    }

    /**
     * Maps null to 0, the same value as "".hashCode().
     */
    private static int hash(String value) {
        return value == null ? 0 : value.hashCode();
    }

    /**
     * A load from the start (opening the page or a pull-down) fetches the newest page, so the
     * stored paging.next is dropped first; only a pull-up follows it.
     */
    @Override
    protected void loadData(boolean onlineMode) {
        nextPage = null;
        super.loadData(onlineMode);
    }

    @Override
    protected Cursor getNextData(String source, boolean onlineMode) {
        // Pull-up reuses getData. Only loadData clears nextPage, so this path follows the stored
        // paging.next URL.
        return getData(source, onlineMode);
    }

    @Override
    protected void onFinishLoadData(Cursor data) {
        refreshData(data);
    }

    @Override
    protected void onFinishLoadNextData(Cursor data) {
        refreshData(data);
    }
    
    /**
     * An empty cursor, or one that arrives once the fragment has left its activity, is closed
     * here, and a non-empty one is handed to the adapter, which owns it from then on. On tablets
     * the first item is opened in the detail pane.
     */
    private void refreshData(Cursor data) {
        if (data != null) {
            if (data.moveToFirst()) {
                if (getActivity() != null) {
                    // firstRows is true only when the adapter is created here, so on tablets the
                    // first post opens in the detail pane once per adapter.
                    boolean firstRows = mAdapter == null;
                    if (mAdapter == null) {
                        mAdapter = new ListTypeAdapter(getActivity(), OctopusActivity.MainTab.FACEBOOK, mTheme, data);
                        mPullableView.getRefreshableView().setAdapter(mAdapter);

                    } else {
                        // Reapplies the current theme before swapping in the new cursor.
                        mAdapter.setListType(mTheme);
                        mAdapter.changeCursor(data);
                    }

                    if (OctopusApplication.isTablet() && firstRows)
                        ((OctopusActivity)getActivity()).addDetailFragment(createDetailParams((Cursor) mAdapter.getItem(0)), false);

                } else
                    data.close();
            } else
                data.close();
        }
    }
    
    private Bundle createDetailParams(final Cursor cur) {
        Bundle params = new Bundle();
        Bundle data = mAdapter.getFacebookItemData(cur);

        String postId = DBManager.getStringWithNull(cur, Tables.FacebookData.ID);
        String profileId = DBManager.getStringWithNull(cur, Tables.FacebookData.PROFILE_ID);

        postId = postId.split("_")[1];
        data.putString(Tables.FacebookData.LINK.fieldName, String.format(FACEBOOK_POST_URL, profileId, postId));
        data.putString(Tables.Facebook.NAME.fieldName, mUsername);

        params.putParcelable(GenericDetailFragment.DATA, data);
        // tab is inherited and tells the detail screen which tab it was opened from.
        params.putSerializable(OctopusActivity.FROM_TAB, tab);
        return params;
    }

    @Override
    protected void onListElementClick(AdapterView<?> adapter, View view, int pos, long id) {
        ((OctopusActivity)getActivity()).addDetailFragment(createDetailParams((Cursor) adapter.getItemAtPosition(pos)), false);
    }


    @Override
    public void onDestroy() {
        // Detaching the cursor from the adapter releases the last list data when the fragment is
        // destroyed.
        if (mAdapter != null) {
            mAdapter.changeCursor(null);
            mAdapter = null;
        }

        super.onDestroy();
    }
}
