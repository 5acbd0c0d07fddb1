/*
 * Gets an app access token, then fetches pages of tweets for a source URL, saves the tweets and
 * their users in the local database and shows the saved rows in a pull-to-refresh list.
 * onCreateView starts the authentication loader, and its callback stores the token in accessToken
 * and calls initData, which reads the theme and source from the arguments and starts loading.
 * getData fetches the page named by index, appends the user and tweet inserts to one transaction,
 * commits it and then reads that page back from the database. refreshData either builds the
 * adapter from the first cursor or swaps in later cursors.
 */
package com.syrovia.Sigue_En_LineaCom.ui.module;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.syrovia.Sigue_En_LineaCom.OctopusApplication;
import com.syrovia.Sigue_En_LineaCom.R;
import com.syrovia.Sigue_En_LineaCom.loader.TwitterAuthLoader;
import com.syrovia.Sigue_En_LineaCom.model.DBManager;
import com.syrovia.Sigue_En_LineaCom.model.Tables;
import com.syrovia.Sigue_En_LineaCom.model.Themes;
import com.syrovia.Sigue_En_LineaCom.ui.OctopusActivity;
import com.syrovia.Sigue_En_LineaCom.ui.detail.TwitterDetailFragment;
import com.syrovia.Sigue_En_LineaCom.ui.module.base.PullableViewModuleFragment;
import com.syrovia.Sigue_En_LineaCom.util.Utils;
import com.syrovia.Sigue_En_LineaCom.util.db.SQLiteTransaction;
import com.syrovia.Sigue_En_LineaCom.widget.adapter.TwitterListAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TwitterModuleFragment extends PullableViewModuleFragment {

    /**
     * Sent as the Content-Type of the token request, whose body is the form field
     * grant_type=client_credentials.
     */
    private static final String CONTENT_TYPE = "application/x-www-form-urlencoded;charset=UTF-8";

    private static final String GRANT_TYPE = "grant_type";
    private static final String GRANT_TYPE_VALUE = "client_credentials";
    private static final String TWITTER_SECRET_BASE64 = "YOUR_TWITTER_CREDENTIALS_BASE64";
    private static final String ACCESS_TOKEN_URL = "https://api.twitter.com/oauth2/token";
    public static final String TWEET_DIRECT_URL = "http://twitter.com/%s/status/%s";

    public static final String AUTHORIZATION_BEARER = "Bearer %s";
    public static String CONTENT_TYPE_HEADER = "Content-Type";
    public static String AUTHORIZATION_HEADER = "Authorization";
    private static final String AUTHORIZATION_BASIC = "Basic %s";
    /**
     * Loader id shared by initLoader in onCreateView and destroyLoader in onDestroy, so both act
     * on the same loader.
     */
    private static final int AUTH_LOADER = 6660411;

    /**
     * Turns Twitter date strings into epoch milliseconds. Locale.ENGLISH lets the English day and
     * month names parse on devices that use another default locale.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
    /**
     * Null until the authentication loader returns a token. createTokenHeaderParams reads it to
     * build the Bearer header.
     */
    private String accessToken;
    private TwitterListAdapter mAdapter;
    private Themes.ListTheme mTheme;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.listview_fragment_module_layout, container, false);
        mPullableView = (PullToRefreshBase) v.findViewById(R.id.fragmentListView);
        // Lets the list be pulled from both its top and its bottom end.
        mPullableView.setMode(PullToRefreshBase.Mode.BOTH);
        // Loading starts only after this loader finishes, because onLoadFinished is what calls
        // initData.
        getLoaderManager().initLoader(AUTH_LOADER, null, mAuthenticationLoader);
        return v;
    }

    /**
     * Added to the source URL. With index 2 it gives source + "&page=2", so the source URL must
     * already contain a query string.
     */
    private static final String NEXT_PAGE_TOKEN = "&page=%d";

    LoaderManager.LoaderCallbacks<String> mAuthenticationLoader = new LoaderManager.LoaderCallbacks<String>() {

        @Override
        public void onLoaderReset(Loader<String> loader) {
        }

        @Override
        public void onLoadFinished(Loader<String> loader, String result) {
            // A null result means no token was obtained. The error is logged and no data is
            // loaded.
            if (result != null) {
                accessToken = result;
                initData(getArguments());
            } else {
                Log.e("TwitterModule", "Authentication failed");
            }
        }

        @Override
        public Loader<String> onCreateLoader(int id, Bundle params) {
            // The loader posts to the token URL with the Basic authorization header and the
            // client_credentials body.
            return new TwitterAuthLoader(getActivity(), ACCESS_TOKEN_URL, createAuthenticationHeaderParams(),
                    createAuthenticationContentParams());
        }
    };

    private void initData(Bundle data) {
        // Drops the old cursor before the source or theme changes, so rows from a previous source
        // are not shown, and the adapter, so a new view gets a new one.
        if (mAdapter != null) {
            mAdapter.changeCursor(null);
            mAdapter = null;
        }
        String theme = data.getString(Tables.Twitter.THEME.fieldName);
        // Upper-cases the theme so a lower-case value can match the enum constant names. A missing
        // theme becomes an empty string rather than null.
        theme = theme != null ? theme.toUpperCase(Locale.ENGLISH) : "";
        mTheme = Themes.parseEnum(Themes.ListTheme.class, theme);
        mSource = data.getString(Tables.Twitter.URL.fieldName);
        // Loads in online mode only when a token is held. Otherwise only rows already in the
        // database are read.
        if (accessToken == null) {
            loadData(false);
        } else {
            loadData(true);
        }
    }

    @Override
    protected Cursor getData(String source, boolean onlineMode) {
        // index picks the page. The same URL with a different index is how the next page is
        // requested.
        String fullSourceUrl = source + String.format(NEXT_PAGE_TOKEN, index);
        if (onlineMode) {
            // All user and tweet inserts for this page are appended to this one transaction and
            // committed together.
            SQLiteTransaction queryGroup = DBManager.getInstance(getActivity()).newSQLiteTransaction();
            try {
                // Only URLs containing "/1.1/" get the Bearer header. Any other URL is fetched
                // with no extra headers.
                JSONArray data = new JSONArray(Utils.fetchUrlAsString(fullSourceUrl,
                        fullSourceUrl.contains("/1.1/") ? createTokenHeaderParams() : null));
                for (int i = 0; i < data.length(); i++) {
                    JSONObject tweet = data.getJSONObject(i);
                    JSONObject retweet = null;
                    if (i == 0) {
                        // NOT necessary all the Twitter users for each Tweet, we need only the one of the source URL!
                        addTwitterUserFromJSON(tweet.getJSONObject("user"), source, queryGroup);
                    }
                    // getJSONObject throws when the key is absent, so the catch means the tweet is
                    // not a retweet and retweet stays null.
                    try {
                        retweet = tweet.getJSONObject("retweeted_status");
                    } catch (JSONException e) {
                        // no rt
                    }
                    if (retweet != null) {
                        // The retweeted author is stored with a null source URL, so only the first
                        // tweet's user is tied to the source.
                        addTwitterUserFromJSON(retweet.getJSONObject("user"), null, queryGroup);
                    }
                    addTweetFromJSON(tweet, retweet, queryGroup);
                }
                // If the fetch or the parse throws, this commit is skipped and the error only goes
                // to the debug message.
                queryGroup.commit(SQLiteTransaction.FLAG_SILENT);
            } catch (Exception e) {
                Utils.showDebugMsg("Exception during parse! " + e);
            }
        }
        // Runs even when the fetch failed or was skipped, so cached rows are still shown. The
        // second argument is index times MAX_ITEMS_PER_PAGE, for example 40 when index is 2 and
        // the page size is 20.
        return DBManager.getInstance(getActivity()).getTweetsFromUrlPage(source, index * MAX_ITEMS_PER_PAGE);
    }

    /**
     * Appends an insert of the tweet into the TWEET table.
     * 
     * @param tweet
     *            The tweet to add
     * @param retweet
     *            The retweeted original tweet, or null
     * @param queryGroup
     *            The transaction the insert is appended to
     */
    private void addTweetFromJSON(JSONObject tweet, JSONObject retweet, SQLiteTransaction queryGroup)
            throws JSONException {
        ContentValues values = new ContentValues();
        // For a retweet, the row takes the original tweet's id, text, source, date and author. The
        // *_RT columns hold the retweeting tweet's source, date and user.
        if (retweet != null) {
            values.put(Tables.Tweet.ID.fieldName, retweet.getString(Tables.Tweet.ID.fieldName));
            values.put(Tables.Tweet.TEXT.fieldName, retweet.getString(Tables.Tweet.TEXT.fieldName));
            values.put(Tables.Tweet.SOURCE.fieldName, retweet.getString(Tables.Tweet.SOURCE.fieldName));
            values.put(Tables.Tweet.SOURCE_RT.fieldName, tweet.getString(Tables.Tweet.SOURCE.fieldName));
            String date = retweet.getString(Tables.Tweet.DATE.fieldName);
            String date_rt = tweet.getString(Tables.Tweet.DATE.fieldName);
            // On a ParseException the raw date string is stored instead. If the first parse fails,
            // date_rt also stays raw, because its parse is never reached.
            try {
                date = String.valueOf(DATE_FORMAT.parse(date).getTime());
                date_rt = String.valueOf(DATE_FORMAT.parse(date_rt).getTime());
            } catch (ParseException e) {
                Log.e("DEBUG", "", e);
            }
            values.put(Tables.Tweet.DATE.fieldName, date);
            values.put(Tables.Tweet.DATE_RT.fieldName, date_rt);
            values.put(Tables.Tweet.USER.fieldName, retweet.getJSONObject("user").getString(Tables.TwitterUser.ID.fieldName));
            // the user who retweeted
            values.put(Tables.Tweet.USER_RT.fieldName, tweet.getJSONObject("user").getString(Tables.TwitterUser.ID.fieldName));
        } else {
            values.put(Tables.Tweet.ID.fieldName, tweet.getString(Tables.Tweet.ID.fieldName));
            values.put(Tables.Tweet.TEXT.fieldName, tweet.getString(Tables.Tweet.TEXT.fieldName));
            values.put(Tables.Tweet.SOURCE.fieldName, tweet.getString(Tables.Tweet.SOURCE.fieldName));
            String date = tweet.getString(Tables.Tweet.DATE.fieldName);
            try {
                date = String.valueOf(DATE_FORMAT.parse(date).getTime());
            } catch (ParseException e) {
                Log.e("DEBUG", "", e);
            }
            values.put(Tables.Tweet.DATE.fieldName, date);
            values.put(Tables.Tweet.USER.fieldName, tweet.getJSONObject("user").getString(Tables.TwitterUser.ID.fieldName));
        }
        queryGroup.appendInsert("TWEET", null, values, true);
    }

    private void addTwitterUserFromJSON(JSONObject user, String sourceUrl, SQLiteTransaction queryGroup) throws JSONException {
        // Maps the user JSON to TWITTER_USER column values, with sourceUrl linking the user to the
        // source.
        ContentValues values = Tables.getValuesFromJson(Tables.TwitterUser.class, user, sourceUrl, false, true);
        queryGroup.appendInsert("TWITTER_USER", null, values, true);
    }

    @Override
    protected Cursor getNextData(String sourceUrl, boolean onlineMode) {
        // Next pages use the same fetch-and-query path. Only the current index makes the request
        // differ.
        return getData(sourceUrl, onlineMode);
    }

    @Override
    protected void onFinishLoadData(Cursor data) {
        refreshData(data);
    }

    @Override
    protected void onFinishLoadNextData(Cursor data) {
        refreshData(data);
    }

    private void refreshData(Cursor data) {
        // Cursors that will not be shown are closed here: an empty one, or any cursor that arrives
        // after the fragment has left its activity.
        if (data != null) {
            if (data.moveToFirst()) {
                if (getActivity() != null) {
                    // True only when this call creates the adapter, so the tablet detail below
                    // opens once for each adapter.
                    boolean firstRows = mAdapter == null;
                    if (mAdapter == null) {
                        mAdapter = new TwitterListAdapter(getActivity(), data, tab, mTheme);
                        mPullableView.getRefreshableView().setAdapter(mAdapter);
                    } else {
                        mAdapter.setListType(mTheme);
                        // Invalidates the list before the new cursor is swapped in, and the
                        // current theme is applied again first.
                        mAdapter.notifyDataSetInvalidated();
                        mAdapter.changeCursor(data);
                    }
                    // On tablets the first row's detail is opened automatically with the first rows.
                    if (OctopusApplication.isTablet() && firstRows) {
                        ((OctopusActivity) getActivity()).addDetailFragment(createDetailParams((Cursor) mAdapter.getItem(0)), false);
                    }
                } else {
                    // The fragment has left its activity, so the cursor is not shown.
                    data.close();
                }
            } else if (!data.isClosed()) {
                data.close();
            }
        }
    }

    private Bundle createDetailParams(Cursor cur) {
        Bundle params = new Bundle();
        Bundle data = new Bundle();
        // Copies every column of the current row as a string into a Bundle, so the detail fragment
        // does not need the cursor.
        for (String column : cur.getColumnNames()) {
            data.putString(column, DBManager.getStringWithNull(cur, column));
        }
        params.putSerializable(TwitterDetailFragment.DATA_SOURCE, TwitterDetailFragment.DataSource.TWEET);
        params.putParcelable(TwitterDetailFragment.DATA, data);
        params.putSerializable(OctopusActivity.FROM_TAB, tab);
        return params;
    }

    @Override
    protected void onListElementClick(AdapterView<?> adapter, View view, int pos, long id) {
        ((OctopusActivity) getActivity()).addDetailFragment(createDetailParams((Cursor) adapter.getItemAtPosition(pos)), false);
    }

    /**
     * @return the header param for the request to the Twitter API (Bearer authentication)
     */
    Bundle createTokenHeaderParams() {
        Bundle params = new Bundle();
        // For a token "abc" the header becomes "Bearer abc". If called before authentication, the
        // header holds "Bearer null".
        params.putString(AUTHORIZATION_HEADER, String.format(AUTHORIZATION_BEARER, accessToken));
        return params;
    }

    Bundle createAuthenticationHeaderParams() {
        Bundle params = new Bundle();
        // Basic authorization carries the encoded app credentials, and the form content type
        // matches the grant_type body.
        params.putString(AUTHORIZATION_HEADER, String.format(AUTHORIZATION_BASIC, TWITTER_SECRET_BASE64));
        params.putString(CONTENT_TYPE_HEADER, CONTENT_TYPE);
        return params;
    }

    Bundle createAuthenticationContentParams() {
        Bundle params = new Bundle();
        params.putString(GRANT_TYPE, GRANT_TYPE_VALUE);
        return params;
    }

    @Override
    public void onDestroy() {
        if (mAdapter != null) {
            // close the cursor
            mAdapter.changeCursor(null);
            mAdapter = null;
        }
        // Destroying the loader stops a finished token from being delivered again to this fragment
        // after it is gone.
        getLoaderManager().destroyLoader(AUTH_LOADER);
        super.onDestroy();
    }
}
