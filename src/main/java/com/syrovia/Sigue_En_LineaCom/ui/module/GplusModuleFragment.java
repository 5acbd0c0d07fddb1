package com.syrovia.Sigue_En_LineaCom.ui.module;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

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

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google+ module fragment
 *
 */
public class GplusModuleFragment extends PullableViewModuleFragment {
    /**
     * Parses each activity's "updated" text into epoch milliseconds. The literal 'T' separates
     * date and time, and "S" reads the fraction after the dot. The times are UTC (they end in "Z").
     */
    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S");
    static {
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * The first %s takes the Google ID from the module arguments and the second takes the API key.
     * The query string already exists, so the page token is appended with "&".
     */
    public static final String GPLUS_URL = "https://www.googleapis.com/plus/v1/people/%s/activities/public?key=%s";
    /**
     * Appended only when a previous response supplied a token, so the first request always fetches
     * the first page.
     */
    public static final String GPLUS_PAGE_TOKEN = "&pageToken=";

    private ListTypeAdapter mAdapter;

    private Themes.ListTheme mTheme;

    private String gplusApiKey;

    private String nextPageToken;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gplusApiKey = getString(R.string.gplus_api_key);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.listview_fragment_module_layout, container, false);
        mPullableView = (PullToRefreshBase) v.findViewById(R.id.fragmentListView);
        // BOTH lets the list be pulled from its start and from its end.
        mPullableView.setMode(PullToRefreshBase.Mode.BOTH);
        initData(getArguments());
        return v;
    }

    /**
     * Resets the paging state, builds the source url and starts loading
     * @param data Module arguments
     */
    private void initData(Bundle data) {
        // Detaching the old cursor first keeps the list from showing rows of the previous source
        // while the new one loads. The adapter is dropped too, so a new view gets a new one.
        if (mAdapter != null) {
            mAdapter.changeCursor(null);
            mAdapter = null;
        }
        // Clearing the token makes the next online load start again from the first page.
        nextPageToken = null;
        // mSource holds the URL without a page token. It is also the value stored in each row's
        // GOOGLE_ID column and used to read the rows back.
        mSource = String.format(GPLUS_URL, data.getString(Tables.Gplus.GOOGLE_ID.fieldName), gplusApiKey);
        mTheme = Themes.ListTheme.LIST2;
        // Load the stored data first
        loadData(false);
        // and then refresh it from the Google+ API
        loadData(true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Cursor getData(String source, boolean onlineMode) {
        if (onlineMode) { // Fetch from the Google+ API
            SQLiteTransaction queryGroup = DBManager.getInstance(getActivity()).newSQLiteTransaction();
            String gplusUrl = source;
            try {
                // Generate the url with the page token
                if (!TextUtils.isEmpty(nextPageToken)) {
                    // For example, source + "&pageToken=" + token. Only the request URL changes,
                    // and the rows are still stored under the bare source.
                    gplusUrl += GPLUS_PAGE_TOKEN + nextPageToken;
                }
                JSONObject data = new JSONObject(Utils.fetchUrlAsString(gplusUrl));
                // Kept so the next online call, through getNextData, fetches the following page.
                this.nextPageToken = data.optString("nextPageToken", null); // absent on the last page
                JSONArray items = data.getJSONArray("items");
                addGplusItemsFromJSON(items, queryGroup, source);
                // All rows of the page are written in one transaction. A JSON or IO failure skips
                // the commit, and the read below still returns rows stored earlier.
                queryGroup.commit(SQLiteTransaction.FLAG_SILENT);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Both modes answer from the database. The second argument grows by 20 per page index, so
        // index 2 passes 40.
        return DBManager.getInstance(getActivity()).getGplusDataFromId(source, index * MAX_ITEMS_PER_PAGE);
    }

    /**
     * A load from the start (opening the page or a pull-down) fetches the newest activities, so
     * the stored page token is dropped first; only a pull-up follows it.
     */
    @Override
    protected void loadData(boolean onlineMode) {
        nextPageToken = null;
        super.loadData(onlineMode);
    }

    /**
     * Loads data more data from the Google+ API
     * @param gplusSource Source identifier
     * @param onlineMode Check if the data must be fetched from the Google+ API
     * @return Loaded cursor
     */
    @Override
    protected Cursor getNextData(final String gplusSource, boolean onlineMode) {
        // Paging reuses getData, and the stored nextPageToken decides which page is fetched.
        return getData(gplusSource, onlineMode);
    }

    /**
     * Creates a new row in the database for each item present in the JSON
     * @param items JSON array with the Google+ activities
     * @param queryGroup SQLlite transaction
     * @param source Source identifier
     * @throws JSONException Exception thrown when the JSON structure is not valid
     */
    private void addGplusItemsFromJSON(JSONArray items, SQLiteTransaction queryGroup, String source) throws JSONException {
        // Each item is parsed on its own. A malformed item is logged and skipped, so the rest of
        // the page is still inserted.
        int length = items.length();
        for (int i = 0; i < length; i++) {
            try {
                ContentValues values = new ContentValues();
                JSONObject item = items.getJSONObject(i);
                // Parse the ID
                values.put(Tables.GplusData.ID.fieldName, item.getString("id"));
                // Parse the url
                values.put(Tables.GplusData.URL.fieldName, item.getString("url"));
                // Parse the update date
                String date = item.getString("updated");
                try {
                    // On success the column holds epoch milliseconds as text. On a ParseException
                    // the raw string is stored instead.
                    date = String.valueOf(DATE_FORMAT.parse(date).getTime());
                } catch (ParseException ex) {
                    Log.e("DEBUG", "", ex);
                }
                values.put(Tables.GplusData.DATE.fieldName, date);

                // Parse the actor
                JSONObject actor = item.getJSONObject("actor");
                values.put(Tables.GplusData.ACTOR_ID.fieldName, actor.getString("id"));
                values.put(Tables.GplusData.ACTOR_NAME.fieldName, actor.getString("displayName"));
                values.put(Tables.GplusData.ACTOR_IMAGE.fieldName, actor.getJSONObject("image").getString("url"));
                JSONObject object = item.getJSONObject("object");

                // Parse the object
                String type = null;
                String content = null;
                String postImageUrl = null;

                // Parse the attachments (if any)
                JSONArray attachments = object.optJSONArray("attachments");
                if (attachments != null) {
                    int aLength = attachments.length();
                    // Stops at the first attachment with non-empty content. Type and image may be
                    // overwritten by each attachment visited before that.
                    for (int j = 0; j < aLength && TextUtils.isEmpty(content); j++) {
                        JSONObject attachment = attachments.getJSONObject(j);
                        type = attachment.optString("objectType");
                        content = attachment.optString("content");
                        JSONObject fullImage = attachment.optJSONObject("fullImage");
                        if (fullImage != null) {
                            // A fullImage takes priority over thumbnails.
                            postImageUrl = fullImage.optString("url");
                        } else {
                            JSONArray images = attachment.optJSONArray("thumbnails");
                            if (images != null) {
                                int iLength = images.length();
                                // Takes the first thumbnail that carries an image url.
                                for (int k = 0; k < iLength && TextUtils.isEmpty(postImageUrl); k++) {
                                    JSONObject image = images.getJSONObject(k).optJSONObject("image");
                                    if (image != null) {
                                        postImageUrl = image.getString("url");
                                    }
                                }
                            }
                        }
                    }
                }
                // If no attachment had content, parse the content directly
                if (TextUtils.isEmpty(content)) {
                    // Falls back to the object's own content and type. These are required: if they
                    // are absent, the outer catch drops the whole item. postImageUrl may still
                    // come from an attachment.
                    content = object.getString("content");
                    // Set the type as object type
                    type = object.getString("objectType");
                }

                values.put(Tables.GplusData.TYPE.fieldName, type);
                values.put(Tables.GplusData.CONTENT.fieldName, content);
                values.put(Tables.GplusData.POST_IMAGE.fieldName, postImageUrl);
                // Tagging rows with the source lets getData read only this feed's rows.
                values.put(Tables.GplusData.GOOGLE_ID.fieldName, source);
                // Insert the new parsed item
                queryGroup.appendInsert("GPLUS_DATA", null, values, true);
            } catch (Exception e) {
                // Catch and ignore exceptions while parsing the item
                Log.d("GplusModule", "Error while parsing gplus data, ignoring field");
            }
        }
    }

    /*
     * Callback on finish load data
     */
    @Override
    protected void onFinishLoadData(Cursor rawInfo) {
        refreshData(rawInfo);
    }

    /*
     * Callback on finish load next data
     */
    @Override
    protected void onFinishLoadNextData(Cursor rawInfo) {
        refreshData(rawInfo);
    }

    /**
     * Refreshes the adapter with the new data
     * @param rawInfo New cursor to be applied for the adapter
     */
    private void refreshData(Cursor rawInfo) {
    	// If the returned cursor is valid and contains information
        if (rawInfo!=null) {
        	// An empty cursor is never handed to the adapter, so it is closed here.
        	if (rawInfo.moveToFirst()) {
                if (getActivity() != null) {
                    // Bind the adapter to the cursor with the data
                    boolean firstRows = mAdapter == null;
                    if (mAdapter == null) {
                        // Generate the adapter and create a list fragment with the results
                        mAdapter = new ListTypeAdapter(getActivity(), OctopusActivity.MainTab.GOOGLE_PLUS, mTheme, rawInfo);
                        mPullableView.getRefreshableView().setAdapter(mAdapter);
                    } else {
                        mAdapter.setListType(mTheme);
                        mAdapter.changeCursor(rawInfo);
                    }
                    // On tablets the first row is opened in the detail pane straight away.
                    if (OctopusApplication.isTablet() && firstRows) {
                        ((OctopusActivity)getActivity()).addDetailFragment(createDetailParams((Cursor)mAdapter.getItem(0)), false);
                    }
                } else {
                    // The fragment has left its activity: the cursor is not shown, so it is closed here.
                    rawInfo.close();
                }
        	} else {
        		if (!rawInfo.isClosed()) {
        			rawInfo.close();
        		}
        	}
        }
    }

    @Override
    public void onDestroy() {
        // Changes the adapter cursor to null to ensure that the cursor is closed
        if (mAdapter != null) {
            mAdapter.changeCursor(null);
            mAdapter = null;
        }
        super.onDestroy();
    }

    /**
     * Creates the params for the detail fragment
     * @param cur Cursor to read the information
     * @return Bundle containing the detail data
     */
    private Bundle createDetailParams(Cursor cur) {
        Bundle params = new Bundle();
        Bundle data = new Bundle();
        // Copies every column of the current row as a string, so the detail fragment needs no
        // cursor.
        for(String columnName: cur.getColumnNames()) {
            data.putString(columnName, DBManager.getStringWithNull(cur, columnName));
        }
        params.putParcelable(GenericDetailFragment.DATA, data);
        params.putSerializable(OctopusActivity.FROM_TAB, tab);
        return params;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onListElementClick(AdapterView<?> parent, View view, int position, long id) {
        ((OctopusActivity)getActivity()).addDetailFragment(createDetailParams((Cursor)parent.getItemAtPosition(position)), false);
    }
}
