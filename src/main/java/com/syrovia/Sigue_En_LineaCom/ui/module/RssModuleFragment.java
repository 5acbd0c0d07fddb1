/*
 * Shows an RSS feed as a pull-to-refresh list backed by the database. initData runs once the view
 * exists, reads the feed URL, the last-update time and the theme from the arguments, and starts
 * two loads. In online mode getData parses the feed with a SAX parser and an RssHandler that
 * receives the last-update time and page id, then queries the stored rows. getNextData only
 * queries the database, so later pages come from rows that earlier fetches stored. refreshData
 * hands cursors to a ListTypeAdapter; a tap, or the first load on a tablet, copies a row into a
 * detail bundle.
 */
package com.syrovia.Sigue_En_LineaCom.ui.module;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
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
import com.syrovia.Sigue_En_LineaCom.widget.adapter.ListTypeAdapter;
import com.syrovia.Sigue_En_LineaCom.widget.handler.RssHandler;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class RssModuleFragment extends PullableViewModuleFragment {

    private Themes.ListTheme mTheme;

    /**
     * Holds -1 until initData runs; arguments without a value set it to 0, and getData then passes
     * it to RssHandler.
     */
    private long mLastUpdated = -1;

    private ListTypeAdapter mAdapter;

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.listview_fragment_module_layout, container, false);
        // Only the list view is set up here. Loading waits for onViewCreated, so mPullableView is
        // already assigned when data arrives.
        mPullableView = (PullToRefreshBase)v.findViewById(R.id.fragmentListView);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        initData(getArguments());
    }

    private void initData(Bundle data){
        if (mAdapter != null){
            // Releases the previous cursor if the fragment is initialised again, and the adapter,
            // so a new view gets a new one.
            mAdapter.changeCursor(null);
            mAdapter = null;
        }
        // if no value is present set to 0
        String lastUpdated = data.getString(Tables.Rss.LASTUPDATED.fieldName);
        // The value is stored as a string in the arguments and parsed into milliseconds here.
        mLastUpdated = lastUpdated == null ? 0 : Long.parseLong(lastUpdated);
		mSource = data.getString(Tables.Rss.URL.fieldName);
        String theme = data.getString(Tables.Rss.THEME.fieldName);
        theme = theme != null ? theme.toUpperCase(Locale.ENGLISH) : "";
        mTheme = Themes.parseEnum(Themes.ListTheme.class, theme);

        loadData(false);
        // With onlineMode true, getData fetches and stores the feed before running the same
        // database query as the first call.
        loadData(true);
    }
		
	@Override
	protected Cursor getData(String sourceUrl,boolean onlineMode) {
        if (onlineMode){
            try{
                InputStream inputStream = Utils.fetchUrl(sourceUrl);

                // The stream is decoded as UTF-8, whatever the feed declares, and the InputSource
                // reports the same encoding.
                Reader reader = new InputStreamReader(inputStream,"UTF-8");
                InputSource isrc = new InputSource(reader);
                isrc.setEncoding("UTF-8");
                SAXParserFactory spf = SAXParserFactory.newInstance();
                // Namespace awareness lets the handler see namespaced elements with their URIs.
                spf.setNamespaceAware(true);
                SAXParser sp = spf.newSAXParser();
                XMLReader xr = sp.getXMLReader();
                // don't resolve external entities; go on if the parser doesn't support these features
                try{
                    xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                }
                catch(SAXException e){
                    Utils.showDebugMsg("Could not disable external entities: " + e);
                }
                // The handler receives the feed URL, the last-update time and the page id; rows
                // are written by the handler, not by this method.
                RssHandler sh = new RssHandler(getActivity(), sourceUrl, mLastUpdated,this.pageId);

                // Set the ContentHandler...
                xr.setContentHandler(sh);
                try {
                    xr.parse(isrc);
                } finally {
                    inputStream.close();
                }
            }
            catch(Exception e){
                // Any failure while fetching or parsing is only logged, and rows stored earlier
                // are still returned by the query below.
                Utils.showDebugMsg("Exception during parse! " + e);
            }
        }
        // The second argument is index times MAX_ITEMS_PER_PAGE; for example, index 3 with 20 per
        // page passes 60.
        return DBManager.getInstance(getActivity()).getRssDataFromUrl(sourceUrl,index*MAX_ITEMS_PER_PAGE);
	}

	@Override
	protected Cursor getNextData(String sourceUrl,boolean onlineMode)
	{
		// Unlike getData, this never goes online, even when onlineMode is true.
		return DBManager.getInstance(getActivity()).getRssDataFromUrl(sourceUrl,index*MAX_ITEMS_PER_PAGE);
	}
	
	@Override
	protected void onFinishLoadData(Cursor data){
		refreshData(data);
	}
	
	@Override
	protected void  onFinishLoadNextData(Cursor data){
		refreshData(data);
	}

	/**
	 * The cursor is given to the adapter when it has rows and the activity is present; otherwise
	 * it is closed here.
	 */
	private void refreshData(Cursor data){
        if (data != null){
            if (data.moveToFirst()){
                if (getActivity() != null){
                    // Captured before the adapter is created, so the tablet auto-selection happens
                    // only for the first non-empty result.
                    boolean firstRows = mAdapter == null;
                    if (mAdapter == null){
                        mAdapter = new ListTypeAdapter(getActivity(), OctopusActivity.MainTab.RSS, mTheme,data);
                        mPullableView.getRefreshableView().setAdapter(mAdapter);
                    }
                    else{
                        mAdapter.setListType(mTheme);
                        mAdapter.changeCursor(data);
                    }
                    // check for tablets and auto select the first detail data
                    if (OctopusApplication.isTablet() && firstRows){
                        ((OctopusActivity)getActivity()).addDetailFragment(createDetailParams((Cursor)mAdapter.getItem(0)), false);
                    }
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

    // get detail data from current selected cursor onto a bundle
    private Bundle createDetailParams(Cursor cur){
        Bundle params = new Bundle();
        Bundle data = new Bundle();
        // Each column of the cursor's current row is copied as a string, keyed by column name,
        // into the nested bundle.
        for (String column : cur.getColumnNames()){
            data.putString(column, DBManager.getStringWithNull(cur, column));
        }
        params.putParcelable(GenericDetailFragment.DATA, data);
        params.putSerializable(OctopusActivity.FROM_TAB, this.tab);
        return params;
    }


	// handles a tap on list item
	@Override
	protected void onListElementClick(AdapterView<?> adapter, View view, int pos, long id) {
        // we need to recreate a bundle with cursor's data
        Cursor cur = (Cursor)adapter.getItemAtPosition(pos);

        // The Intent only carries the bundle; its extras go to addDetailFragment, and no activity
        // is started.
        Intent detail = new Intent(getActivity(), OctopusActivity.class);
        detail.putExtras(createDetailParams(cur));
        ((OctopusActivity)getActivity()).addDetailFragment(detail.getExtras(), false);
	}

	@Override
	public void onDestroy() {
        if (mAdapter != null){
            // Detaches the current cursor so the adapter no longer holds it after the fragment is
            // destroyed.
            mAdapter.changeCursor(null);
            mAdapter = null;
        }
		super.onDestroy();
	}
}
