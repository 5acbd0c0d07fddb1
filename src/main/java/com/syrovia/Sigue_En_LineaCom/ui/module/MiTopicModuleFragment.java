/*
 * Shows a pull-to-refresh list of posts for one saved topic. onCreateView starts an authentication
 * loader that posts a client-credentials grant. When that loader returns a token, initData reads
 * the theme and hashtag from the fragment arguments, turns the hashtag into a search URL in
 * mSource, and loads in online mode. getData, when online, fetches that URL, queues each result as
 * an insert into FAVTOPIC_DATA in one transaction, commits it, and then reads rows back from the
 * database. refreshData gives each non-empty cursor to a TwitterListAdapter, which is created on
 * the first rows and swapped on later ones.
 */
package com.syrovia.Sigue_En_LineaCom.ui.module;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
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

/**
 * mSource, index, tab and MAX_ITEMS_PER_PAGE are not declared here, so they are inherited from
 * PullableViewModuleFragment.
 */
public class MiTopicModuleFragment extends PullableViewModuleFragment {

    private static final String TWITTER_SECRET_BASE64 = "YOUR_TWITTER_CONSUMER_CREDENTIALS_BASE64";
    private static final String FAV_TOPIC_URL = "http://search.twitter.com/search.json?q=";

    /**
     * Identifies the authentication loader in this fragment's LoaderManager. onCreateView starts
     * it with this id and onDestroy destroys it.
     */
    private static final int AUTH_LOADER = 8610988;
    private static final String ACCESS_TOKEN_URL = "https://api.twitter.com/oauth2/token";
    /**
     * The basic form takes the encoded consumer credentials for the token request. The bearer form
     * takes the token that request returns.
     */
    private static final String AUTHORIZATION_BASIC = "Basic %s";
    public static final String AUTHORIZATION_BEARER = "Bearer %s";
    private static final String CONTENT_TYPE = "application/x-www-form-urlencoded;charset=UTF-8";
    private static final String GRANT_TYPE = "grant_type";
    private static final String GRANT_TYPE_VALUE = "client_credentials";
    public static String CONTENT_TYPE_HEADER = "Content-Type";
    public static String AUTHORIZATION_HEADER = "Authorization";

    /**
     * Stays null until the authentication loader delivers a non-null token. initData chooses
     * online or offline loading from it.
     */
    private String accessToken;
    private TwitterListAdapter mAdapter;
    private Themes.ListTheme mTheme;
    /**
     * Parses result dates such as "Mon, 05 Mar 2012 10:20:30 +0000". Locale.ENGLISH keeps day and
     * month names parseable whatever the device locale is.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.listview_fragment_module_layout, container, false);

        mPullableView = (PullToRefreshBase) v.findViewById(R.id.fragmentListView);
        // Allows pulling from both the top and the bottom of the list.
        mPullableView.setMode(PullToRefreshBase.Mode.BOTH);
        // initLoader reuses an existing loader with this id if there is one. Because the callback
        // is what calls initData, the list only fills after authentication succeeds.
        getLoaderManager().initLoader(AUTH_LOADER, null, this.mAuthenticationLoader);

        return v;
    }

    private void initData(Bundle data) {

        // Drops the previous cursor before the source changes, so rows from an earlier hashtag are
        // not shown with the new theme. The adapter is dropped too, so a new view gets a new one.
        if (mAdapter != null) {
            mAdapter.changeCursor(null);
            mAdapter = null;
        }

        String theme = data.getString(Tables.FavTopic.THEME.fieldName);

        if (theme != null) {
            // The theme is upper-cased so it can match enum constant names; for example "grid" is
            // looked up as "GRID". A missing theme is passed as an empty string instead of null.
            theme = theme.toUpperCase(Locale.ENGLISH);
        } else {
            theme = "";
        }

        this.mTheme = Themes.parseEnum(Themes.ListTheme.class, theme);
        this.mSource = processSource(data.getString(Tables.FavTopic.HASHTAG.fieldName));

        // Online mode depends on whether a token is present. Offline mode shows only rows already
        // stored.
        if (accessToken != null) {
            loadData(true);
        } else {
            loadData(false);
        }
    }

    @Override
    protected Cursor getData(String source, boolean onlineMode) {

        // If the fetch, the JSON parse or an insert fails, the exception is only logged and commit
        // is skipped. The stored rows for the source are still queried and returned.
        if (onlineMode) {
            SQLiteTransaction queryGroup = DBManager.getInstance(getActivity()).newSQLiteTransaction();

            try {
                JSONObject json = new JSONObject(Utils.fetchUrlAsString(source));
                // The response must contain a "results" array; if it does not, a JSONException
                // goes to the catch above.
                JSONArray topicsArray = json.getJSONArray("results");

                addTopicsFromJSON(topicsArray, queryGroup, source);
                queryGroup.commit(SQLiteTransaction.FLAG_SILENT);
            } catch (Exception e) {
                Utils.showDebugMsg("Exception during parse! " + e);
            }
        }

        // The row limit grows with index. For example, with 20 items per page and index 2, up to
        // 40 rows come back.
        return DBManager.getInstance(getActivity()).getFavTopicDataFromHashTag(source, MAX_ITEMS_PER_PAGE * index);
    }

    /**
     * hashTag receives the full search URL, so the inserted rows use the same key that
     * getFavTopicDataFromHashTag queries by.
     */
    private void addTopicsFromJSON(JSONArray topicsArray, SQLiteTransaction queryGroup, String hashTag) throws JSONException {
        for (int i = 0; i < topicsArray.length(); i++) {
            JSONObject topicObject = topicsArray.getJSONObject(i);
            ContentValues values = Tables.getValuesFromJson(Tables.FavTopicData.class, topicObject, hashTag, false, false);

            // The date text is replaced by epoch milliseconds. If parsing fails, the original
            // string is kept and the insert still happens.
            String dateStr = values.getAsString(Tables.FavTopicData.DATE.fieldName);
            try {
                long time = DATE_FORMAT.parse(dateStr).getTime();
                values.put(Tables.FavTopicData.DATE.fieldName, time);
            } catch (ParseException e) {
                Utils.showDebugMsg(e.getLocalizedMessage());
            }
            // The insert is only queued in the transaction. Nothing is written until getData
            // commits.
            queryGroup.appendInsert("FAVTOPIC_DATA", null, values, true);
        }
    }

    @Override
    protected Cursor getNextData(String source, boolean onlineMode) {
        // Paging ignores onlineMode and only reads the database, with the same growing limit as
        // getData.
        return DBManager.getInstance(getActivity()).getFavTopicDataFromHashTag(source, MAX_ITEMS_PER_PAGE * index);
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
     * A null cursor is ignored. An empty one is closed and the current list is left as it is.
     */
    private void refreshData(Cursor data) {
        if (data != null) {
            if (data.moveToFirst()) {
                // Load results can arrive after the fragment has left its activity. In that case
                // the cursor is not shown, only closed.
                if (getActivity() != null) {
                    // This is read before the adapter is created, so it is true only for the first
                    // rows shown after initData or a new view.
                    boolean firstRows = mAdapter == null;
                    if (mAdapter == null) {
                        mAdapter = new TwitterListAdapter(getActivity(), data, tab, mTheme);
                        mPullableView.getRefreshableView().setAdapter(mAdapter);
                    } else {
                        // The theme may have changed in initData, so it is reapplied before the
                        // cursor is swapped.
                        mAdapter.setListType(mTheme);
                        mAdapter.notifyDataSetInvalidated();
                        mAdapter.changeCursor(data);
                    }

                    // On tablets, the first rows open the first row in the detail pane.
                    if (OctopusApplication.isTablet() && firstRows) {
                        ((OctopusActivity) getActivity()).addDetailFragment(
                                createDetailParams((Cursor) mAdapter.getItem(0)), false);
                    }
                } else {
                    data.close();
                }
            } else {
                if (!data.isClosed()) {
                    data.close();
                }
            }
        }
    }

    /**
     * Copies every column of the cursor's current row as a string, or null, into a nested bundle.
     * It then adds the detail source type and the originating tab, as TwitterDetailFragment
     * expects.
     */
    private Bundle createDetailParams(Cursor cur) {
        Bundle params = new Bundle();
        Bundle data = new Bundle();

        for (String column : cur.getColumnNames()) {
            data.putString(column, DBManager.getStringWithNull(cur, column));
        }
        // The row's hashtag column holds the search URL; the share text names the topic itself.
        data.putString(Tables.FavTopicData.HASHTAG.fieldName, getArguments().getString(Tables.FavTopic.HASHTAG.fieldName));

        params.putSerializable(TwitterDetailFragment.DATA_SOURCE, TwitterDetailFragment.DataSource.TOPIC);
        params.putParcelable(TwitterDetailFragment.DATA, data);
        params.putSerializable(OctopusActivity.FROM_TAB, tab);
        return params;
    }

    @Override
    protected void onListElementClick(AdapterView<?> parent, View view, int position, long id) {
        ((OctopusActivity) getActivity()).addDetailFragment(
                createDetailParams((Cursor) parent.getItemAtPosition(position)), false);
    }

    /**
     * Runs the token request. Its result is the only thing in this file that calls initData.
     */
    LoaderManager.LoaderCallbacks<String> mAuthenticationLoader = new LoaderManager.LoaderCallbacks<String>() {

        @Override
        public void onLoaderReset(Loader<String> loader) {
        }

        @Override
        public void onLoadFinished(Loader<String> loader, String accessToken) {
            // A null token means authentication failed. The failure is logged, and nothing is
            // loaded.
            if (accessToken != null) {
                MiTopicModuleFragment.this.accessToken = accessToken;
                initData(getArguments());
            } else {
                Log.e("TwitterModule", "Authentication failed");
            }
        }

        @Override
        public Loader<String> onCreateLoader(int id, Bundle params) {
            // The request sends the basic Authorization and Content-Type headers, with
            // grant_type=client_credentials as the body.
            return new TwitterAuthLoader(getActivity(), ACCESS_TOKEN_URL,
                    createAuthenticationHeaderParams(), createAuthenticationContentParams());
        }

    };

    private String processSource(String source) {
        if (!TextUtils.isEmpty(source)) {
            // A source starting with "http://" or "https://" is used as given. Null or empty input
            // is returned unchanged. Otherwise "#news" becomes FAV_TOPIC_URL + "%23news".
            if (!source.startsWith("http://") && !source.startsWith("https://")) {
                // a bare hashtag becomes a search query
                source = FAV_TOPIC_URL + Uri.encode(source);
            }
        }

        return source;
    }

    /**
     * Builds the bearer Authorization header from accessToken. If it is called before a token
     * arrives, the header reads "Bearer null".
     */
    Bundle createTokenHeaderParams() {
        Bundle params = new Bundle();
        params.putString(AUTHORIZATION_HEADER, String.format(AUTHORIZATION_BEARER, this.accessToken));
        return params;
    }

    Bundle createAuthenticationHeaderParams() {
        Bundle params = new Bundle();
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
            mAdapter.changeCursor(null);
            mAdapter = null;
        }

        // Destroying the loader here stops a token that arrives late from calling initData on a
        // destroyed fragment.
        getLoaderManager().destroyLoader(AUTH_LOADER);
        super.onDestroy();
    }

}
