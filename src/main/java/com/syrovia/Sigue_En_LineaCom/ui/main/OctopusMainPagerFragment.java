/*
 * Shows the pages of one main tab as swipeable fragments in a ViewPager with a circle indicator
 * and a title bar. loadTabContent receives the tab's extras and restarts a cursor loader only when
 * the page id changes; each result either builds a CursorPagerAdapter or swaps the cursor into the
 * existing one. mCurrentPage is shared by the indicator listener, the loader callback and
 * getFragment, and is clamped to the cursor's size when data arrives. Each page selection updates
 * the source title and icon and resets the banner cycle inherited from the base class.
 */
package com.syrovia.Sigue_En_LineaCom.ui.main;

import android.database.Cursor;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrovia.Sigue_En_LineaCom.R;
import com.syrovia.Sigue_En_LineaCom.loader.TabCursorLoader;
import com.syrovia.Sigue_En_LineaCom.model.Tables;
import com.syrovia.Sigue_En_LineaCom.ui.OctopusActivity.MainTab;
import com.syrovia.Sigue_En_LineaCom.ui.module.base.OctopusModuleFragment;
import com.syrovia.Sigue_En_LineaCom.util.ConfigHelper;
import com.syrovia.Sigue_En_LineaCom.util.Utils;
import com.syrovia.Sigue_En_LineaCom.widget.adapter.CursorPagerAdapter;
import com.syrovia.Sigue_En_LineaCom.widget.view.CustomViewPager;
import com.syrovia.Sigue_En_LineaCom.widget.view.NetworkedCacheableImageView;
import com.viewpagerindicator.CirclePageIndicator;

public class OctopusMainPagerFragment extends OctopusMainBaseFragment {

    /**
     * Loader id for the page cursor in this fragment's LoaderManager, distinct from the base
     * class's banner loader id.
     */
    private static final int PAGE_LOADER = 6534234;

    // members
    private TextView mSourceTitle;
    private TextView mModuleTitle;
    private View mPageBar;
    private View mSeparator;
    private CustomViewPager mPager;
    private CirclePageIndicator mIndicator;
    private NetworkedCacheableImageView mIcon;

    private CursorPagerAdapter mAdapter;
    private String mPageId;
    private MainTab mCurrentTab;

    private int mCurrentPage;

    /**
     * Registered on the indicator rather than on the pager, so selection changes arrive through
     * the CirclePageIndicator.
     */
    ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageSelected(int position) {
            mCurrentPage = position;
            // The adapter may not yet hold a fragment for this position; then only the page index
            // and the banner are updated.
            OctopusModuleFragment f = mAdapter.getItemFragment(position);
            if (f != null) {
                mSourceTitle.setText(f.getSourceTitle());
                if (!TextUtils.isEmpty(f.getSourceIcon())) {
                    mIcon.loadImage(f.getSourceIcon(), mIcon.getWidth(), mIcon.getHeight(), mOnImageLoaded);
                }
            }
            // Switching pages stops the running hide and reload timers and requests a fresh banner
            // with the old one hidden.
            OctopusMainPagerFragment.this.stopAdTimers();
            OctopusMainPagerFragment.this.loadAdBanner(true);
        }
    };

    LoaderManager.LoaderCallbacks<Cursor> mPageDataLoader = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return new TabCursorLoader(getActivity(), mCurrentTab, args);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            if (data != null) {
                // Clamps the remembered page to the last row, e.g. mCurrentPage 5 with 3 rows
                // becomes 2, while 1 with 3 rows stays 1.
                mCurrentPage = mCurrentPage > (data.getCount() - 1) ? data.getCount() - 1 : mCurrentPage;
                // With a single page there is nothing to swipe between, so the bar holding the
                // indicator and titles is hidden.
                if (data.getCount() == 1)
                    mPageBar.setVisibility(View.GONE);
                else
                    mPageBar.setVisibility(View.VISIBLE);
                // The first result builds the adapter and attaches the indicator at the current
                // page; later results reuse the adapter, updating its tab before swapping in the
                // new cursor.
                if (mAdapter == null) {
                    mAdapter = new CursorPagerAdapter(getActivity(), getFragmentManager(), mCurrentTab, data);
                    mPager.setAdapter(mAdapter);
                    mIndicator.setViewPager(mPager, mCurrentPage);
                } else {
                    mAdapter.setTab(mCurrentTab);
                    mAdapter.swapCursor(data, true);
                    mIndicator.setCurrentItem(mCurrentPage);
                }
                // Called directly so titles, icon and banner refresh for the current page even
                // when that item was already selected.
                mIndicator.onPageSelected(mCurrentPage);
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }
    };

    @Override
    public Fragment getFragment() {
        // Returns null before the first cursor has arrived, and otherwise whatever fragment the
        // adapter holds for the current page.
        return mAdapter != null ? mAdapter.getItemFragment(mCurrentPage) : null;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.main_pager_layout, container, false);
        mPageBar = view.findViewById(R.id.page_bar);
        mIndicator = (CirclePageIndicator) view.findViewById(R.id.page_indicator);
        mIndicator.setOnPageChangeListener(mOnPageChangeListener);
        mSeparator = view.findViewById(R.id.page_bar_title_separator);
        mPager = (CustomViewPager) view.findViewById(R.id.pager);
        mModuleTitle = (TextView) view.findViewById(R.id.page_bar_tab_title);
        mModuleTitle.setVisibility(View.GONE);
        mSourceTitle = (TextView) view.findViewById(R.id.page_bar_source_title);
        mIcon = (NetworkedCacheableImageView) view.findViewById(R.id.pager_bar_image);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ConfigHelper config = ConfigHelper.getInstance();
        int mainColor = config.getMainColor();
        mPageBar.setBackgroundColor(Utils.applyAlphaToColor(config.getHeadingColor(), 70));
        mSeparator.setBackgroundColor(mainColor);
        mModuleTitle.setTextColor(mainColor);
        mSourceTitle.setTextColor(config.getTextColor());
        mIndicator.setFillColor(mainColor);
        mIndicator.setPageColor(Utils.applyAlphaToColor(mainColor, 30));
    }

    NetworkedCacheableImageView.OnImageLoadedListener mOnImageLoaded = new NetworkedCacheableImageView.OnImageLoadedListener() {
        @Override
        public void onImageLoaded(NetworkedCacheableImageView iv) {
            // Multiplies the loaded icon by the configured text color so it matches the source
            // title.
            iv.setColorFilter(ConfigHelper.getInstance().getTextColor(), android.graphics.PorterDuff.Mode.MULTIPLY);
        }

        @Override
        public void onErrorLoadingImage(NetworkedCacheableImageView iv, String url) {
            // NO-OP
        }
    };

    @Override
    public void loadTabContent(Bundle extras, int titlesPos) {
        String pageId = extras.getString(Tables.Page.PAGE_ID.fieldName);
        String tab = extras.getString(Tables.Page.TYPE.fieldName);
        // Only a different page id reloads data; for the same page the indicator just moves to
        // titlesPos, and only once an adapter exists.
        if (mPageId == null || !mPageId.equals(pageId)) {
            mPageId = pageId;
            mCurrentTab = MainTab.byName(tab);
            mModuleTitle.setText(extras.getString(Tables.Page.NAME.fieldName));
            mIcon.loadImage(extras.getString(Tables.Page.ICON.fieldName), mIcon.getWidth(), mIcon.getHeight(), mOnImageLoaded);
            Bundle params = new Bundle();
            params.putString("page", mPageId);
            // Map tabs ask TabCursorLoader to group sources through its GROUP_SOURCES_KEY flag.
            if (mCurrentTab == MainTab.MAP)
                params.putBoolean(TabCursorLoader.GROUP_SOURCES_KEY, true);
            getLoaderManager().restartLoader(PAGE_LOADER, params, mPageDataLoader);
        } else if (mAdapter != null) {
            mIndicator.setCurrentItem(titlesPos);
            mIndicator.onPageSelected(titlesPos);
        }
        // Set in both branches; when a reload is pending, onLoadFinished afterwards clamps this
        // value to the new cursor's row count.
        mCurrentPage = titlesPos;
    }

    @Override
    public void onDestroyView() {
        // Releases the cursor from the adapter and stops the banner timers while the view is gone;
        // the loader itself lives on until onDestroy.
        if (mAdapter != null)
            mAdapter.swapCursor(null, false);
        stopAdTimers();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Destroys the page loader before dropping the adapter and views; the base class then
        // destroys the banner loader.
        getLoaderManager().destroyLoader(PAGE_LOADER);
        if (mAdapter != null) {
            mAdapter.swapCursor(null, false);
            mAdapter = null;
            mPager = null;
            mIndicator = null;
        }
        super.onDestroy();
    }
}
