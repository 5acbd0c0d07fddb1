/*
 * Shows pictures from one of four photo services in a pull-to-refresh grid, backed by rows stored
 * in the database. initData reads the arguments bundle and picks the source, the feed URL held in
 * mSource, the share link and the grid column count, then starts two loads. In online mode getData
 * fetches the feed and stores each photo as a PICTURE_DATA row. Flickr and Twitpic JSON is parsed
 * here, and Picasa and Instagram XML goes to handlers. Either way getData ends with a database
 * query. refreshData puts the resulting cursor into the adapter and turns the share button back on
 * once rows exist, and taps (or the first load on a tablet) open a detail fragment for a grid
 * position.
 */
package com.syrovia.Sigue_En_LineaCom.ui.module;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.syrovia.Sigue_En_LineaCom.OctopusApplication;
import com.syrovia.Sigue_En_LineaCom.R;
import com.syrovia.Sigue_En_LineaCom.model.DBManager;
import com.syrovia.Sigue_En_LineaCom.model.Tables;
import com.syrovia.Sigue_En_LineaCom.model.Themes;
import com.syrovia.Sigue_En_LineaCom.ui.OctopusActivity;
import com.syrovia.Sigue_En_LineaCom.ui.detail.PictureDetailFragment;
import com.syrovia.Sigue_En_LineaCom.ui.detail.Shareable;
import com.syrovia.Sigue_En_LineaCom.ui.module.base.PullableViewModuleFragment;
import com.syrovia.Sigue_En_LineaCom.util.ConfigHelper;
import com.syrovia.Sigue_En_LineaCom.util.Utils;
import com.syrovia.Sigue_En_LineaCom.util.db.SQLiteTransaction;
import com.syrovia.Sigue_En_LineaCom.widget.adapter.ImageTypeAdapter;
import com.syrovia.Sigue_En_LineaCom.widget.handler.InstagramHandler;
import com.syrovia.Sigue_En_LineaCom.widget.handler.PicasaHandler;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PicturesModuleFragment extends PullableViewModuleFragment implements Shareable{

    /**
     * Matched against the upper-cased source argument by valueOf, so a source of "flickr" selects
     * FLICKR.
     */
    public static enum ImagesSource {
        PICASA,
        FLICKR,
        TWITPIC,
        INSTAGRAM
    }
    /**
     * Both share-link patterns take the user id first and the album id second; they are used only
     * for sharingContent, not for loading.
     */
    public static final String PICASA_PICTURES_URL = "https://plus.google.com/photos/%s/albums/%s";
    public static final String FLICKR_PICTURES_URL = "http://www.flickr.com/photos/%s/sets/%s";

    /**
     * getFlickrData fills this and the thumbnail pattern with farm, server, photo id and secret,
     * in that order.
     */
    public static final String FLICKR_PICTURE_PATTERN = "http://farm%s.staticflickr.com/%s/%s_%s_b.jpg";


    public static final String FLICKR_ORIGINAL_PATTERN = "http://farm%s.staticflickr.com/%s/%s_%s_o.%s";
    public static final String FLICKR_THUMBNAIL_PATTERN = "http://farm%s.staticflickr.com/%s/%s_%s_z.jpg";

    /**
     * The single placeholder takes the USER_ID argument, which is used here as a tag.
     */
    public static final String INSTAGRAM_PICTURE_LIST_TAG_URL =	     "http://instagram.com/tags/%s/feed/recent.rss";

    /**
     * Filled with a user name or a tag; getTwitpicData then appends TWITPIC_PAGE_TOKEN with the
     * current index, so index 3 adds "&page=3" after the existing query string.
     */
    public static final String TWITPIC_PICTURE_LIST_USER_URL = "http://api.twitpic.com/2/users/show.json?username=%s";
    public static final String TWITPIC_PICTURE_LIST_TAG_URL = "http://api.twitpic.com/2/tags/show.json?tag=%s";
    public static final String TWITPIC_PAGE_TOKEN = "&page=%d";
    /**
     * Takes the photo id and its "type" value from the JSON, the latter used as the file
     * extension.
     */
    public static final String TWITPIC_PICTURE_PATTERN = "http://d3j5vwomefv46c.cloudfront.net/photos/large/%s.%s";
    public static final String TWITPIC_THUMBNAIL_PATTERN = "http://d3j5vwomefv46c.cloudfront.net/photos/thumb/%s.%s";
    public static final String TWITPIC_PICTURES_TAG_URL =	     "http://twitpic.com/tag/%s";
    public static final String TWITPIC_PICTURES_USER_URL =	     "http://twitpic.com/photos/%s";
    /**
     * Turns feed timestamps of the form year-month-day hours:minutes:seconds, read in the device's
     * default time zone, into millisecond values that are stored as strings.
     */
    SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * relatedName goes into the share message; sharingContent is the link, and leaving it empty
     * turns share() into a no-op.
     */
    String relatedName;
    String sharingContent;

    private ImageTypeAdapter mAdapter;

    private Themes.ImageTheme mTheme;

    private GridView mGridView;

    /**
     * Stays null when the source argument is missing or unknown, in which case initData returns
     * before any loading.
     */
    private ImagesSource mImagesSource;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.gridview_fragment_module_layout, container, false);
        // The grid lives inside the pull-to-refresh wrapper; Mode.BOTH lets the user pull from
        // either end of the grid.
        PullToRefreshGridView pg = (PullToRefreshGridView) v.findViewById(R.id.fragmentGridView);
        mGridView = pg.getRefreshableView();
        mPullableView = (PullToRefreshBase) pg;
        mPullableView.setMode(PullToRefreshBase.Mode.BOTH);
        // initData sets mGridView's column count, so mGridView must already be assigned here.
        initData(getArguments());
        return v;
    }

    private void initData(Bundle data){
        // hide share button until we have data
        ((OctopusActivity)getActivity()).hideShareButton();
        try{
            // A missing key gives a null string and a NullPointerException; that and an unknown
            // name both land in the catch below.
            mImagesSource = ImagesSource.valueOf(data.getString(Tables.Picture.SOURCE.fieldName).toUpperCase());
        }
        catch(Exception e){
            Log.e("PicturesModule","Invalid source");
            return;
        }
        relatedName = data.getString(Tables.Picture.NAME.fieldName);
        String albumId = data.getString(Tables.Picture.ALBUM.fieldName);
        String id = data.getString(Tables.Picture.USER_ID.fieldName);
        switch (mImagesSource){
        // http://www.flickr.com/photos/user/sets/album
            case FLICKR:
                sharingContent = String.format(FLICKR_PICTURES_URL,id,albumId);
                mSource = data.getString(Tables.Picture.URL.fieldName); // original url
                break;
            case PICASA:
                sharingContent = String.format(PICASA_PICTURES_URL,id,albumId);
                mSource = data.getString(Tables.Picture.URL.fieldName); // original url
                break;
            case INSTAGRAM:
                // Currently not sharing from instagram
                sharingContent = "";
                mSource = String.format(INSTAGRAM_PICTURE_LIST_TAG_URL,id);
                break;
            case TWITPIC:
                // An album id of "tag", in any case, means id holds a tag; any other album id
                // treats id as a user name.
                if (albumId.equalsIgnoreCase("tag")){
                    mSource = String.format(TWITPIC_PICTURE_LIST_TAG_URL,id);
                    sharingContent = String.format(TWITPIC_PICTURES_TAG_URL,id);
                } else {
                    mSource = String.format(TWITPIC_PICTURE_LIST_USER_URL,id);
                    sharingContent = String.format(TWITPIC_PICTURES_USER_URL,id);
                }
                break;
            default:
                break;
        }

        String theme = data.getString(Tables.Picture.THEME.fieldName);
        // A missing theme becomes an empty string before parseEnum; upper-casing with a fixed
        // locale keeps the match independent of the device language.
        theme = theme != null ? theme.toUpperCase(Locale.ENGLISH) : "";
        mTheme = Themes.parseEnum(Themes.ImageTheme.class, theme);

        // There is no default branch, so other themes keep the column count set by the layout.
        switch (mTheme){
            case IMAGE1:
            case IMAGE3:
                mGridView.setNumColumns(2);
                break;
            case IMAGE2:
                mGridView.setNumColumns(3);
                break;
            case IMAGE4:
                mGridView.setNumColumns(1);
                break;
        }

        // The two calls differ only in the flag. In getData, onlineMode true adds a network fetch
        // into the database before the same query, so the stored copy can be shown without waiting
        // for the network.
        loadData(false);
        loadData(true);
    }

    @Override
    protected Cursor getData(String sourceUrl,boolean onlineMode) {
        if (onlineMode){
            try{
                // Each branch writes rows into the database; none of them returns data directly.
                switch (mImagesSource){
                    case FLICKR:
                        getFlickrData(sourceUrl);
                        break;
                    case PICASA:
                        Utils.parseXml(sourceUrl,new PicasaHandler(getActivity(),sourceUrl));
                        break;
                    case TWITPIC:
                        getTwitpicData(sourceUrl);
                        break;
                    case INSTAGRAM:
                        Utils.parseXml(sourceUrl,new InstagramHandler(getActivity(),sourceUrl));
                        break;
                    default:
                        break;
                }
            }
            catch(Exception e){
                // A failed fetch or parse is only logged. The query below still runs, so rows
                // stored earlier are returned.
                Utils.showDebugMsg("Exception during parse! " + e);
            }

        }
        // The second argument is index times MAX_ITEMS_PER_PAGE; for example, index 2 with 20 per
        // page passes 40.
        return DBManager.getInstance(getActivity()).getPictureDataFromUrl(sourceUrl, index * MAX_ITEMS_PER_PAGE);
    }

    private void getTwitpicData(String sourceUrl) throws JSONException, IOException {
        // All inserts are collected in one transaction and committed once after the loop. An
        // exception thrown before commit leaves this page unwritten by this method.
        SQLiteTransaction queryGroup = DBManager.getInstance(getActivity()).newSQLiteTransaction();
        // Uses the current index as the page number, so each next-page load asks for a different
        // page.
        String url = sourceUrl + String.format(TWITPIC_PAGE_TOKEN, index);

        String resp = Utils.fetchUrlAsString(url);
        // Convert the contents to a JSONObject
        JSONObject jObject = new JSONObject(resp);

        JSONArray jArray = jObject.getJSONArray("images");
        // since it's a flat list of photos, we'll get the user data once
        String author = jObject.optString("username");
        // sometimes user data comes under name
        if(TextUtils.isEmpty(author)){
            author = jObject.optString("name");
        }
        // Process each result in json array, decode and convert to business
        // object
        for (int i = 0; i < jArray.length(); i++) {
            JSONObject json_data = jArray.getJSONObject(i);
            // getString throws if a key is absent, which aborts the whole page before the commit.
            String id = json_data.getString("id");
            String type = json_data.getString("type");
            String title = json_data.getString("message");
            String date = json_data.getString("timestamp");
            try {
                // If parsing fails, the raw timestamp string is kept as the stored date.
                date = String.valueOf(DATE_FORMAT.parse(date).getTime());
            } catch (ParseException e) {
                Utils.showDebugMsg("Unparseable date");
            }
            // With id "abc" and type "jpg", the large picture path ends in photos/large/abc.jpg.
            String picture = String.format(TWITPIC_PICTURE_PATTERN,id,type);
            String thumbnail = String.format(TWITPIC_THUMBNAIL_PATTERN,id,type);
            ContentValues content = new ContentValues();
            content.put(Tables.PictureData.ID.fieldName, id);
            content.put(Tables.PictureData.PICTURE.fieldName, picture);
            content.put(Tables.PictureData.THUMBNAIL.fieldName, thumbnail);
            content.put(Tables.PictureData.AUTHOR.fieldName, author);
            content.put(Tables.PictureData.DATE.fieldName, date);
            content.put(Tables.PictureData.TITLE.fieldName, title);
            // Rows are tied to the list URL without the page token, which is the same value that
            // getData later passes to getPictureDataFromUrl.
            content.put(Tables.PictureData.ALBUM_URL.fieldName, sourceUrl);
            queryGroup.appendInsert("PICTURE_DATA", null, content,true);
        }
        queryGroup.commit();
    }


    @SuppressLint("SimpleDateFormat")
    private void getFlickrData(String sourceUrl) throws JSONException, IOException {
        // Declared outside the loop and reset at the end of each iteration, so a failed parse
        // stores null rather than the previous photo's date.
        String date = null;
        SQLiteTransaction queryGroup = DBManager.getInstance(getActivity()).newSQLiteTransaction();


        String response = Utils.fetchUrlAsString(sourceUrl);
        // Convert the contents to a JSONObject
        JSONObject jObject = new JSONObject(response);

        // The root object is replaced by its "photoset" object; if that object is absent,
        // getJSONObject throws and nothing is stored.
        jObject = jObject.getJSONObject("photoset");

        String author = jObject.getString("ownername");

        JSONArray jArray = jObject.getJSONArray("photo");

        // Process each result in json array, decode and convert to business
        // object
        for (int i = 0; i < jArray.length(); i++) {
            JSONObject json_data = jArray.getJSONObject(i);
            String id = json_data.getString("id");
            String title = json_data.getString("title");
            try {
                date = String.valueOf(DATE_FORMAT.parse(json_data.getString("datetaken")).getTime());
            } catch (ParseException e) {
                Utils.showDebugMsg("Unparseable date");
            }
            String farm = null;
            // the farm field may be missing from the response
            if(json_data.has("farm")){
                farm = json_data.getString("farm");
            }
            String server = json_data.getString("server");
            String secret =  json_data.getString("secret");

            // When farm is null, String.format writes the text "null" into both URLs; they are
            // replaced just below.
            String picture = String.format(FLICKR_PICTURE_PATTERN,farm,server,id,secret);
            String thumbnail = String.format(FLICKR_THUMBNAIL_PATTERN,farm,server,id,secret);

            // In case we were not able to generate the thumbnail or picture url
            // let's get it from the response
            if(TextUtils.isEmpty(farm)){
                // Without a farm, the response's media "m" URL serves as both thumbnail and
                // picture.
                thumbnail = json_data.getJSONObject("media").getString("m");
                picture = thumbnail;
            }
            ContentValues content = new ContentValues();
            content.put(Tables.PictureData.ID.fieldName, id);
            content.put(Tables.PictureData.PICTURE.fieldName, picture);
            content.put(Tables.PictureData.THUMBNAIL.fieldName, thumbnail);
            content.put(Tables.PictureData.AUTHOR.fieldName, author);
            content.put(Tables.PictureData.DATE.fieldName, date);
            content.put(Tables.PictureData.TITLE.fieldName, title);
            content.put(Tables.PictureData.ALBUM_URL.fieldName, sourceUrl);
            queryGroup.appendInsert("PICTURE_DATA", null, content,true);
            date = null;
        }
        queryGroup.commit();
    }

    @Override
    protected Cursor getNextData(String sourceUrl,boolean onlineMode) { return getData(sourceUrl, onlineMode);	}

    @Override
    protected void onFinishLoadData(Cursor data){ refreshData(data);}

    @Override
    protected void onFinishLoadNextData(Cursor data) { refreshData(data); }

    /**
     * Shared by both load callbacks. An empty cursor, or one that cannot be shown because the
     * activity is gone, is closed here; otherwise the adapter receives it.
     */
    private void refreshData(Cursor data){
        if (data != null){
            if (data.moveToFirst()){
                if (getActivity() != null) {
                    // Captured before the adapter is created, so it is true only for the first
                    // non-empty result.
                    boolean firstRows = mAdapter == null;
                    if (mAdapter == null) {
                        mAdapter = new ImageTypeAdapter(getActivity(), OctopusActivity.MainTab.PHOTOS, mTheme, data);
                        mPullableView.getRefreshableView().setAdapter(mAdapter);
                    } else {
                        // The theme is reapplied before swapping cursors so the adapter lays out
                        // the new rows with the current theme.
                        mAdapter.setListType(mTheme);
                        mAdapter.changeCursor(data);
                    }
                    // check for tablets and auto select the first detail data
                    if (OctopusApplication.isTablet() && firstRows){
                        ((OctopusActivity)getActivity()).addDetailFragment(createDetailParams(0), false);
                    }
                    // re-activate share button only when we have data
                    ((OctopusActivity)getActivity()).showShareButton();
                }
                else{
                    // The fragment has left its activity, so the cursor is not shown.
                    data.close();
                }
            }
            else{
                // data cursor is empty
                if (!data.isClosed()){
                    data.close();
                }
            }
        }
    }

    /**
     * The detail fragment gets the feed URL and a grid position rather than the row data, so it
     * has to look up the row from that URL itself.
     */
    private Bundle createDetailParams(int itemPosition){
        Bundle params = new Bundle();
        params.putString(PictureDetailFragment.DATA_KEY,mSource);
        params.putInt(PictureDetailFragment.SELECTED_ITEM_POSITION,itemPosition);
        params.putSerializable(PictureDetailFragment.FROM_MAINTAB, OctopusActivity.MainTab.PHOTOS);
        params.putSerializable(OctopusActivity.FROM_TAB,this.tab);
        return params;
    }

    @Override
    protected void onListElementClick(AdapterView<?> adapter, View view, int pos, long id) {
        Intent i = new Intent(getActivity(), OctopusActivity.class);
        // The Intent only carries the bundle; its extras go to addDetailFragment, and no activity
        // is started here.
        i.putExtras(createDetailParams(pos));
        ((OctopusActivity)getActivity()).addDetailFragment(i.getExtras(),false);
    }

    @Override
    public void onDestroy() {
        // Detaches the cursor from the adapter before the fragment goes away, and hides the share
        // button that refreshData turned on.
        if (mAdapter != null){
            mAdapter.changeCursor(null);
            mAdapter = null;
        }
        // hide sharing button
        ((OctopusActivity)getActivity()).hideShareButton();
        super.onDestroy();
    }

    @Override
    public void share() {
        // Does nothing for Instagram, which sets an empty link. Otherwise the message format takes
        // the related name, the app URL and the link, in that order.
        if (!TextUtils.isEmpty(sharingContent)){
            String messageText = String.format(getString(R.string.share_text_photo),relatedName, ConfigHelper.getInstance().getAppUrl(),sharingContent);
            String subject = getString(R.string.share_subject_photo);
            Utils.shareData(getActivity(), messageText, subject);
        }
    }

}
