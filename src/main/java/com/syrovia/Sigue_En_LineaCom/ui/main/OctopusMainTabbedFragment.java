/*
 * Shows the pages of one main tab as a horizontal strip of tabs above a frame holding the selected
 * page's fragment. loadTabContent restarts a cursor loader when the page id changes; each result
 * rebuilds the tab adapter if there is more than one row, hides the strip otherwise, and loads the
 * first row's fragment. Selecting another tab builds a fragment from that tab's row. Every
 * fragment swap goes through loadPageContent, which also resets the banner cycle of the base
 * class.
 */
package com.syrovia.Sigue_En_LineaCom.ui.main;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.syrovia.Sigue_En_LineaCom.R;
import com.syrovia.Sigue_En_LineaCom.loader.TabCursorLoader;
import com.syrovia.Sigue_En_LineaCom.model.Tables;
import com.syrovia.Sigue_En_LineaCom.ui.OctopusActivity;
import com.syrovia.Sigue_En_LineaCom.ui.module.base.OctopusModuleFragment;
import com.syrovia.Sigue_En_LineaCom.util.Utils;
import com.syrovia.Sigue_En_LineaCom.widget.adapter.TabHostAdapter;
import com.syrovia.Sigue_En_LineaCom.widget.view.HorizontialListView;

public class OctopusMainTabbedFragment extends OctopusMainBaseFragment {

    /**
     * Loader id for the page cursor in this fragment's LoaderManager, distinct from the base
     * class's banner loader id.
     */
    private static final int PAGE_LOADER = -1956885137;

    public static final String KEY_PAGE_ID = "key_page_id";

    // members
    private HorizontialListView mTabsView;
    private FrameLayout mFrameLayout;

    private Fragment mCurrentFragment;
    private TabHostAdapter mAdapter;
    private String mPageId;
    private OctopusActivity.MainTab mCurrentTab;

    LoaderManager.LoaderCallbacks<Cursor> mPageDataLoader = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return new TabCursorLoader(getActivity(), mCurrentTab, args);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // An empty cursor fails moveToFirst and leaves the current tabs and fragment
            // untouched.
            if (data != null && data.moveToFirst()) {
                // A fresh TabHostAdapter is built for each result, with the first tab marked
                // selected to match the first-row fragment loaded below.
                if (data.getCount() > 1) {
                    mAdapter = new TabHostAdapter(getActivity(), TabHostAdapter.Theme.TAB_HOST, data);
                    mTabsView.setVisibility(View.VISIBLE);
                    mAdapter.setSelectedItem(0);
                    mTabsView.setAdapter(mAdapter);
                    mTabsView.scrollToPosition(0);
                    mTabsView.setOnItemSelectedListener(onSelectTab);
                } else if (mTabsView != null) {
                    mTabsView.setVisibility(View.GONE);
                }
                // The cursor is still on its first row here, so the bundle, and thus the fragment,
                // comes from row 0.
                loadPageContent(OctopusModuleFragment.newInstance(mCurrentTab, Utils.getBundleFromCursor(data), getActivity()));
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }
    };

    private AdapterView.OnItemSelectedListener onSelectTab = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            Cursor data = (Cursor) parent.getItemAtPosition(position);
            // Selecting the tab that is already selected does nothing, so its fragment is not
            // rebuilt.
            if (position != mAdapter.getSelectedItem()) {
                mAdapter.setSelectedItem(position, view);
                mTabsView.scrollToPosition(position);
                loadPageContent(OctopusModuleFragment.newInstance(mCurrentTab, Utils.getBundleFromCursor(data), getActivity()));
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.main_tabbed_layout, container, false);
        mTabsView = (HorizontialListView) view.findViewById(R.id.horizontial);
        mFrameLayout = (FrameLayout) view.findViewById(R.id.fragmentContent);
        return view;
    }

    @Override
    public void loadTabContent(Bundle extras, int titlesPos) {
        String pageId = extras.getString(Tables.Page.PAGE_ID.fieldName);
        String tab = extras.getString(Tables.Page.TYPE.fieldName);
        // A call for the page already loaded does nothing; titlesPos is not used by this class.
        if (mPageId == null || !mPageId.equals(pageId)) {
            mPageId = pageId;
            mCurrentTab = OctopusActivity.MainTab.byName(tab);
            Bundle params = new Bundle();
            params.putString("page", mPageId);
            if (mCurrentTab == OctopusActivity.MainTab.MAP)
                params.putBoolean(TabCursorLoader.GROUP_SOURCES_KEY, true);
            getLoaderManager().restartLoader(PAGE_LOADER, params, mPageDataLoader);
        }
    }

    @Override
    public Fragment getFragment() {
        // Returns the fragment most recently passed to loadPageContent, or null before any, even
        // while its transaction is still waiting to commit.
        return mCurrentFragment;
    }

    private void loadPageContent(OctopusModuleFragment fragment) {
        mCurrentFragment = fragment;
        // Each new page content stops the banner timers and reloads the banner with the old one
        // hidden.
        stopAdTimers();
        loadAdBanner(true);
        // Posts the transaction to the strip's message queue, so the replace runs after the loader
        // or selection callback has returned; it reads mCurrentFragment at that moment, so the
        // latest of several quick loads is the one shown.
        mTabsView.post(new Runnable() {
            @Override
            public void run() {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.replace(mFrameLayout.getId(), mCurrentFragment);
                ft.commit();
            }
        });
    }

    @Override
    public void onDestroy() {
        getLoaderManager().destroyLoader(PAGE_LOADER);
        super.onDestroy();
    }
}
