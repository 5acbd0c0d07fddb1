/*
 * Shows a grid of videos from one YouTube or Vimeo source described by the fragment arguments, and
 * lets the user open or share them. initData parses those arguments into the service, source type,
 * theme and share link, then requests two loads, first with false and then with true. getData
 * fetches the feed only when onlineMode is true and stores the items in the database, Vimeo JSON
 * here and YouTube XML through YoutubeHandler. It then reads back a cursor for the source URL.
 * refreshData binds that cursor to the grid adapter, and clicks open the tablet detail pane or an
 * external player.
 */
package com.syrovia.Sigue_En_LineaCom.ui.module;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.google.android.youtube.player.YouTubeIntents;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.syrovia.Sigue_En_LineaCom.OctopusApplication;
import com.syrovia.Sigue_En_LineaCom.R;
import com.syrovia.Sigue_En_LineaCom.model.DBManager;
import com.syrovia.Sigue_En_LineaCom.model.Tables;
import com.syrovia.Sigue_En_LineaCom.model.Themes;
import com.syrovia.Sigue_En_LineaCom.ui.OctopusActivity;
import com.syrovia.Sigue_En_LineaCom.ui.detail.VideoDetailFragment;
import com.syrovia.Sigue_En_LineaCom.ui.detail.Shareable;
import com.syrovia.Sigue_En_LineaCom.ui.module.base.PullableViewModuleFragment;
import com.syrovia.Sigue_En_LineaCom.util.ConfigHelper;
import com.syrovia.Sigue_En_LineaCom.util.Utils;
import com.syrovia.Sigue_En_LineaCom.util.db.SQLiteTransaction;
import com.syrovia.Sigue_En_LineaCom.widget.adapter.ImageTypeAdapter;
import com.syrovia.Sigue_En_LineaCom.widget.handler.YoutubeHandler;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class VideoModuleFragment extends PullableViewModuleFragment implements Shareable {

    /**
     * Newest-update timestamp from the arguments, 0 when absent; it is passed to YoutubeHandler
     * only for the first page, and later pages pass 0 instead.
     */
    private long mLastUpdated = 0L;
    private VideoSource mVideoSource;
    private SourceType mSourceType;
    private GridView mGridView;
    private Themes.ImageTheme mTheme;

    private ImageTypeAdapter mAdapter;

    public static final String YT_THUMBNAIL_URL = "http://img.youtube.com/vi/%s/mqdefault.jpg";
    public static final String YT_VIDEO_URL = "http://www.youtube.com/embed/%s";
    private static final String VI_VIDEO_URL = "http://player.vimeo.com/video/%s";
    /**
     * Paging and ordering tokens appended to YouTube feed URLs for every source type except
     * PLAYLIST; each begins with '&', continuing an existing query.
     */
    private static final String YT_MAX_RESULTS_TOKEN = "&max-results=%d";
    private static final String YT_START_INDEX_TOKEN = "&start-index=%d";
    private static final String YT_ORDER_BY_UPDATED_TOKEN = "&orderby=updated";
    /**
     * Vimeo paging opens its own query with '?' and takes the page index as is.
     */
    private static final String VI_NEXT_PAGE = "?page=%d";

    /**
     * No time zone is set, so Vimeo upload_date strings are read in the device's default zone.
     */
    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat VIMEO_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Module name and public page link used by share(); sharingContent stays empty when no link
     * can be built.
     */
    String relatedName;
    String sharingContent;


    public enum VideoSource {
        YOUTUBE,
        VIMEO
    }

    /**
     * Public page URL templates per source type, one for each service; null marks a type with no
     * template for that service, as ACTIVITY has for both.
     */
    public enum SourceType {
        USER("http://www.vimeo.com/%s", "http://www.youtube.com/user/%s"),
        ALBUM("http://www.vimeo.com/album/%s", null),
        ACTIVITY(null, null),
        CHANNEL("http://www.vimeo.com/channels/%s", "http://www.youtube.com/channel/%s"),
        GROUP("http://www.vimeo.com/groups/%s", null),
        PLAYLIST(null, "http://www.youtube.com/playlist?list=%s");

        String vimeoUrl;
        String youtubeUrl;

        SourceType(String vimeoUrl, String youtubeUrl) {
            this.vimeoUrl = vimeoUrl;
            this.youtubeUrl = youtubeUrl;
        }

        /**
         * Returns the template for the given service, possibly null; initData then leaves
         * sharingContent empty.
         */
        String getUrl(VideoSource source) {
            String ret = null;
            switch (source) {
                case VIMEO:
                    ret = vimeoUrl;
                    break;
                case YOUTUBE:
                    ret = youtubeUrl;
                    break;
            }

            return ret;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.gridview_fragment_module_layout, container, false);
        PullToRefreshGridView pg = (PullToRefreshGridView) v.findViewById(R.id.fragmentGridView);
        mGridView = pg.getRefreshableView();
        // The base class works through mPullableView; Mode.BOTH allows pulling from both the top
        // and the bottom of the grid.
        mPullableView = (PullToRefreshBase) pg;

        mPullableView.setMode(PullToRefreshBase.Mode.BOTH);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs after the view exists because initData uses mPullableView and ends by loading data
        // into the grid.
        initData(getArguments());
    }

    private void initData(Bundle data) {
        String lastUpdated = data.getString(Tables.Video.LASTUPDATED.fieldName);
        mLastUpdated = lastUpdated == null ? 0 : Long.parseLong(lastUpdated);
        relatedName = data.getString(Tables.Video.NAME.fieldName);
        sharingContent = "";

        try {
            // SOURCE has the form service:type, matched case-insensitively, e.g. "vimeo:album"
            // gives VIMEO and ALBUM; any other number of parts falls back to YOUTUBE and USER.
            String[] parts = data.getString(Tables.Video.SOURCE.fieldName).split(":");
            if (parts.length == 2) {
                mVideoSource = VideoSource.valueOf(parts[0].toUpperCase(Locale.ENGLISH));
                mSourceType = SourceType.valueOf(parts[1].toUpperCase(Locale.ENGLISH));
            } else {
                mVideoSource = VideoSource.YOUTUBE;
                mSourceType = SourceType.USER;
            }

            String id = data.getString(Tables.Video.VIDEO_ID.fieldName);
            if (id != null) {
                String url = mSourceType.getUrl(mVideoSource);
                if (!TextUtils.isEmpty(url)) {
                    sharingContent = String.format(url, id);
                }
            }
        } catch (Exception e) {
            // A null SOURCE or an unknown service or type name lands here; the refresh indicator
            // is stopped and no source URL, theme or load is set up.
            mPullableView.onRefreshComplete();
            Log.e("VideoModule", "Invalid source");
            return;
        }
        mSource = data.getString(Tables.Video.URL.fieldName);
        String theme = data.getString(Tables.Video.THEME.fieldName);
        String themeKey = theme != null ? theme.toUpperCase(Locale.ENGLISH) : "";
        mTheme = Themes.parseEnum(Themes.ImageTheme.class, themeKey);

        // Called once with false and once with true, in that order.
        loadData(false);
        loadData(true);
    }

    @Override
    protected Cursor getData(String sourceUrl, boolean onlineMode) {
        if (onlineMode) {
            switch (mVideoSource) {
                case YOUTUBE:
                    parseYoutubeData(sourceUrl);
                    break;
                case VIMEO:
                    parseVimeoData(sourceUrl);
                    break;
            }
        }

        // The database read runs whether or not a fetch succeeded, so rows already stored for this
        // source are returned either way; the second argument grows with the page, e.g. index 3
        // with MAX_ITEMS_PER_PAGE of 20 passes 60.
        return DBManager.getInstance(getActivity()).getVideoDataFromUrl(sourceUrl, index * MAX_ITEMS_PER_PAGE);
    }

    private boolean parseVimeoData(String sourceUrl) {
        boolean success = false;
        try {
            SQLiteTransaction queryGroup = DBManager.getInstance(getActivity()).newSQLiteTransaction();
            JSONArray items;

            // For example, index 2 appends ?page=2 to the source URL.
            String fullSourceUrl = sourceUrl + String.format(VI_NEXT_PAGE, index);

            items = new JSONArray(Utils.fetchUrlAsString(fullSourceUrl));

            for (int i = 0; i < items.length(); i++) {
                JSONObject video = items.getJSONObject(i);
                ContentValues values = new ContentValues();
                String id = video.getString("id");
                values.put(Tables.VideoData.ID.fieldName, id);
                values.put(Tables.VideoData.THUMBNAIL.fieldName, video.getString("thumbnail_large"));
                values.put(Tables.VideoData.TITLE.fieldName, video.getString(Tables.VideoData.TITLE.fieldName));
                // Rows keep the base sourceUrl without the page suffix, the same value getData
                // later reads with, so every page's rows share one key.
                values.put(Tables.VideoData.SOURCE_URL.fieldName, sourceUrl);
                values.put(Tables.VideoData.LINK.fieldName, String.format(VI_VIDEO_URL, id));
                // DATE holds the upload time as epoch milliseconds in string form.
                String date = String.valueOf(VIMEO_DATE_FORMAT.parse(video.getString("upload_date")).getTime());
                values.put(Tables.VideoData.DATE.fieldName, date);
                queryGroup.appendInsert("VIDEO_DATA", null, values, true);
            }
            // Reached only when every item parsed; a network, JSON or date error jumps to the
            // catch and returns false before the commit.
            queryGroup.commit();

            success = true;
        } catch (Exception e) {
            Utils.showDebugMsg("Exception during parse! " + e);
        }

        return success;
    }

    private boolean parseYoutubeData(String sourceUrl) {
        String fullSourceUrl = sourceUrl;

        // Playlist URLs are fetched as given; other sources get ordering and 1-based paging, e.g.
        // with 20 per page index 1 starts at 1 and index 2 at 21.
        if (mSourceType != SourceType.PLAYLIST) {
            fullSourceUrl += YT_ORDER_BY_UPDATED_TOKEN;
            fullSourceUrl += String.format(YT_MAX_RESULTS_TOKEN, MAX_ITEMS_PER_PAGE);
            fullSourceUrl += String.format(YT_START_INDEX_TOKEN, (index - 1) * MAX_ITEMS_PER_PAGE + 1);
        }

        // The response is read by a SAX XML parser, so any &alt=json token is removed from the
        // URL.
        String url = fullSourceUrl.replace("&alt=json", "");
        boolean success = false;

        try (InputStream inputStream = Utils.fetchUrl(url)) {

            Reader reader = new InputStreamReader(inputStream, "UTF-8");
            InputSource isrc = new InputSource(reader);
            isrc.setEncoding("UTF-8");

            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();

            XMLReader xr = sp.getXMLReader();
            try {
                // Turns off resolving external entities; a parser without these features throws
                // SAXException, which is swallowed so parsing continues with its defaults.
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException e) {
                // feature not supported by this parser
            }

            // The handler gets the base sourceUrl rather than the paged URL, and mLastUpdated only
            // when index is 1.
            YoutubeHandler sh = new YoutubeHandler(getActivity(), sourceUrl, index > 1 ? 0 : mLastUpdated, pageId);
            xr.setContentHandler(sh);
            xr.parse(isrc);

            success = true;
        } catch (Exception e) {
            Utils.showDebugMsg("Exception during parse! " + e);
        }

        return success;
    }

    /**
     * Next pages take the same path; the page difference comes only from the inherited index used
     * in the fetch URLs and the read argument.
     */
    @Override
    protected Cursor getNextData(String sourceUrl, boolean onlineMode) {
        return this.getData(sourceUrl, onlineMode);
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
     * A cursor with rows becomes the adapter's data; an empty one is closed if still open and the
     * grid is left as it was; null is ignored.
     */
    private void refreshData(Cursor data) {
        if (data != null) {
            if (data.moveToFirst()) {
                // configure grid
                switch (mTheme) {
                    // Themes not listed here keep the grid's current column count.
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

                // getActivity() is null once the fragment is detached; the grid is then not updated
                // and the cursor is closed.
                if (getActivity() != null) {
                    boolean firstRows = mAdapter == null;
                    if (mAdapter == null) {
                        mAdapter = new ImageTypeAdapter(getActivity(), OctopusActivity.MainTab.VIDEOS, mTheme, data);
                        mPullableView.getRefreshableView().setAdapter(mAdapter);
                    } else {
                        mAdapter.setListType(mTheme);
                        mAdapter.changeCursor(data);
                    }
                    // On tablets the first video opens in the detail pane, with the first rows only,
                    // so a later refresh keeps the video the user chose.
                    if (OctopusApplication.isTablet() && firstRows) {
                        ((OctopusActivity) getActivity()).addDetailFragment(createDetailParams((Cursor) mAdapter.getItem(0)), false);
                    }
                    ((OctopusActivity) getActivity()).showShareButton();
                } else {
                    data.close();
                }
            } else if (!data.isClosed()) {
                data.close();
            }
        }
    }

    /**
     * Copies every column of the cursor's current row as a string or null into a nested bundle,
     * adds the service enum, and wraps it with the originating tab for OctopusActivity.
     */
    private Bundle createDetailParams(Cursor cur) {
        Bundle params = new Bundle();
        Bundle data = new Bundle();
        for (String column : cur.getColumnNames()) {
            data.putString(column, DBManager.getStringWithNull(cur, column));
        }

        data.putSerializable(VideoDetailFragment.VIDEO_SOURCE, mVideoSource);
        
        params.putParcelable(VideoDetailFragment.DATA, data);
        params.putSerializable(OctopusActivity.FROM_TAB, tab);
        return params;
    }

    @Override
    protected void onListElementClick(AdapterView<?> adapter, View view, int pos, long id) {
        // Tablets show the row in the detail pane; phones open YouTube's player with the stored
        // video ID, fullscreen and finishing at the end, or hand Vimeo's stored player link to any
        // app that views URLs.
        Cursor cur = (Cursor) adapter.getItemAtPosition(pos);
        if (OctopusApplication.isTablet()) {
            ((OctopusActivity) getActivity()).addDetailFragment(createDetailParams(cur), false);
        } else {
            Intent detail = null;

            switch (mVideoSource) {
                case YOUTUBE:
                    detail = YouTubeIntents.createPlayVideoIntentWithOptions(getActivity(),
                            DBManager.getStringWithNull(cur, Tables.VideoData.ID), true, true);
                    break;
                case VIMEO:
                    detail = new Intent(Intent.ACTION_VIEW);
                    detail.setData(Uri.parse(DBManager.getStringWithNull(cur, Tables.VideoData.LINK)));
                    break;
            }

            startActivity(detail);
        }
    }

    @Override
    public void onDestroy() {
        // The cursor is detached from the adapter before the adapter reference is dropped.
        if (mAdapter != null) {
            mAdapter.changeCursor(null);
            mAdapter = null;
        }

        ((OctopusActivity) getActivity()).hideShareButton();

        super.onDestroy();
    }

    @Override
    public void share() {
        // The share template takes three values in order: the module name, the app's URL and the
        // source page link, which may be empty.
        String message = String.format(getString(R.string.share_text_video), 
                relatedName,
                ConfigHelper.getInstance().getAppUrl(),
                sharingContent);
        String subject = getString(R.string.share_subject_video);

        Utils.shareData(getActivity(), message, subject);
    }
}
