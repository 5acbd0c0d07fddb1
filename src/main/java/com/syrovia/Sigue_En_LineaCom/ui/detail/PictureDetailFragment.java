/*
 * Shows a swipeable picture gallery whose pages come from a Cursor loaded by PicturesDataLoader,
 * using the data key and origin tab read from the fragment arguments. onCreateView wires the page
 * listener and calls initData, which stores the arguments and restarts the loader. onCreateLoader
 * builds the loader from those stored fields, and onLoadFinished feeds the cursor to a
 * PictureDetailPagerAdapter and jumps to the requested page. The title and link of the shown page
 * are kept in fields that share() formats into a message, and reload repeats initData with new
 * arguments.
 */
package com.syrovia.Sigue_En_LineaCom.ui.detail;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syrovia.Sigue_En_LineaCom.R;
import com.syrovia.Sigue_En_LineaCom.loader.PicturesDataLoader;
import com.syrovia.Sigue_En_LineaCom.model.DBManager;
import com.syrovia.Sigue_En_LineaCom.model.Tables;
import com.syrovia.Sigue_En_LineaCom.ui.OctopusActivity;
import com.syrovia.Sigue_En_LineaCom.util.ConfigHelper;
import com.syrovia.Sigue_En_LineaCom.util.Utils;
import com.syrovia.Sigue_En_LineaCom.widget.adapter.PictureDetailPagerAdapter;

public class PictureDetailFragment extends Fragment implements Reloadable, Shareable, LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Argument keys read by initData: a string key for the loader, the page index to open, and a
     * serialized OctopusActivity.MainTab.
     */
    public static final String DATA_KEY = "data";
    public static final String SELECTED_ITEM_POSITION = "selectedItemPosition";
    public static final String FROM_MAINTAB = "from_maintab";
    /**
     * One loader id serves restartLoader and destroyLoader, so each restart replaces the previous
     * load instead of adding a second one.
     */
    private static final int PICTURES_LOADER = 124476493;
    private ViewPager mPager;
    private PictureDetailPagerAdapter mAdapter;
    /**
     * Applied after every finished load, not only the first, so a reload with a new position moves
     * the pager there.
     */
    private int currentPosition;
    private OctopusActivity.MainTab from;
    private String key;
    private String pictureTitle;
    private String pictureLink;

    private final ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Keeps the share fields in step with the page in view, so share() sends the picture
            // the user is looking at.
            Bundle current = mAdapter.getItemData(position);
            pictureTitle = current.getString(Tables.PictureData.TITLE.fieldName);
            pictureLink = current.getString(Tables.PictureData.PICTURE.fieldName);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.detail_picture_fragment, container, false);
        mPager = (ViewPager) view.findViewById(R.id.photoGallery);
        mPager.setOnPageChangeListener(mOnPageChangeListener);

        initData(getArguments());

        return view;
    }

    private void initData(Bundle params) {
        // With null params the fields keep their old values and no load starts.
        if (params != null) {
            key = params.getString(DATA_KEY);
            currentPosition = params.getInt(SELECTED_ITEM_POSITION);
            from = (OctopusActivity.MainTab) params.getSerializable(FROM_MAINTAB);

            // key and from must be stored before this call because onCreateLoader reads them from
            // the fields; the args bundle passed here is null.
            getLoaderManager().restartLoader(PICTURES_LOADER, null, this);
        }

    }

    @Override
    public void onDestroy() {
        // The loader goes first so it cannot deliver a new cursor into an adapter that is being
        // released; detaching the cursor and nulling the adapter leaves nothing holding it.
        getLoaderManager().destroyLoader(PICTURES_LOADER);
        if (mAdapter != null) {
            mAdapter.changeCursor(null);
            mAdapter = null;
        }
        super.onDestroy();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle params) {
        return new PicturesDataLoader(getActivity(), key, from);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (data != null) {
            if (data.moveToFirst()) {
                //Retrieve first item info for sharing
                pictureTitle = DBManager.getStringWithNull(data, Tables.PictureData.TITLE.fieldName);
                pictureLink = DBManager.getStringWithNull(data, Tables.PictureData.PICTURE.fieldName);

                // The first non-empty load creates the adapter and attaches it to the pager; later
                // loads only swap the cursor into the same adapter.
                if (mAdapter == null) {
                    mAdapter = new PictureDetailPagerAdapter(getActivity(), data, from);
                    mPager.setAdapter(mAdapter);
                } else {
                    mAdapter.changeCursor(data);
                }

                mPager.setCurrentItem(currentPosition);

            } else if (!data.isClosed()) {
                data.close();
            }

        }
    }

    /**
     * Nothing is released on reset; the adapter's cursor is only detached in onDestroy.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void reload(Bundle params) {
        // Same path as the first load: new arguments replace the stored ones and the loader
        // restarts.
        initData(params);
    }

    @Override
    public void share() {
        // Format arguments are title, picture link and app URL, in that order.
        String shareMsg = String.format(getString(R.string.share_text_detail_photo),
                pictureTitle, pictureLink, ConfigHelper.getInstance().getAppUrl());

        String subject = getString(R.string.share_subject_detail_photo);
        Utils.shareData(getActivity(), shareMsg, subject);
    }
}
