/*
 * Drives pull-to-refresh list modules. Once the activity is created, it wires item clicks and the
 * two pull gestures of mPullableView to the subclass click handler, loadData and loadNextData.
 * Each load runs a RefreshDataTask, which fetches a Cursor from the subclass's getData or
 * getNextData in doInBackground. The task then posts the result back through onFinishLoadData or
 * onFinishLoadNextData on the view. index counts pages for next-page loads. Subclasses must assign
 * mPullableView before onActivityCreated; onStop and onDestroyView cancel pending tasks, and
 * onDestroyView also drops the view.
 */
package com.syrovia.Sigue_En_LineaCom.ui.module.base;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.syrovia.Sigue_En_LineaCom.R;
import com.syrovia.Sigue_En_LineaCom.util.AsyncTask;
import com.syrovia.Sigue_En_LineaCom.util.ConfigHelper;

/**
 * Subclass this fragment for tabs displaying pull to refresh adapter views
 */
public abstract class PullableViewModuleFragment extends OctopusModuleFragment {

    /**
     * Page size constant for subclasses; this class does not read it.
     */
    public static final int MAX_ITEMS_PER_PAGE = 20;

    /**
     * Source used for fetching data which will be displayed in the list view.
     */
    protected String mSource;
    /**
     * Left to subclasses to set; when it is null at onActivityCreated, no listeners are attached
     * and no label is recoloured.
     */
    protected PullToRefreshBase<AdapterView<Adapter>> mPullableView;
    /**
     * Current page number, starting at 1. loadNextData raises it and a cancelled next-page task
     * lowers it again, so after two pull-ups it is 3 unless one of them was cancelled.
     */
    protected int index = 1;
    /**
     * Only the latest task of each kind is kept, which is the one stopTasks can cancel.
     */
    private AsyncTask<Boolean, Void, Cursor> mRefreshDataTask;
    private AsyncTask<Boolean, Void, Cursor> mLoadNextDataTask;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if (mPullableView != null) {
            AdapterView<Adapter> adapterView = mPullableView
                    .getRefreshableView();

            adapterView
                    .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent,
                                View view, int position, long id) {
                            onListElementClick(parent, view, position, id);
                        }
                    });

            // The library's loading label takes the text colour from ConfigHelper, which is 0
            // until its config has been loaded.
            TextView loadingLabel = (TextView) mPullableView
                    .findViewById(R.id.pull_to_refresh_text);
            loadingLabel.setTextColor(ConfigHelper.getInstance()
                    .getTextColor());

            // Pull-down reloads through getData; pull-up asks for the next page. Both pass true,
            // so gestures always run in online mode.
            mPullableView
                    .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<AdapterView<Adapter>>() {

                        @Override
                        public void onPullDownToRefresh(PullToRefreshBase<AdapterView<Adapter>> refreshView) {
                            loadData(true);
                        }

                        @Override
                        public void onPullUpToRefresh(PullToRefreshBase<AdapterView<Adapter>> refreshView) {
                            loadNextData(true);
                        }
                    });
        }

        super.onActivityCreated(savedInstanceState);
    }

    /**
     * A null or empty mSource makes this a no-op: no task is started and the refresh indicator is
     * not switched on.
     */
    protected void loadData(boolean onlineMode) {
        if (!TextUtils.isEmpty(mSource)) {
            mRefreshDataTask = new RefreshDataTask(RefreshDataTask.REFRESH_DATA);
            mRefreshDataTask.execute(onlineMode);
        }
    }

    protected void loadNextData(boolean onlineMode) {
        if (!TextUtils.isEmpty(mSource)) {
            // Incremented before the task runs, so a failed load still advances the page; a
            // cancelled one steps it back in onCancelled.
            index++;
            mLoadNextDataTask = new RefreshDataTask(RefreshDataTask.NEXT_DATA);
            mLoadNextDataTask.execute(onlineMode);
        }
    }

    /**
     * Cancels both tasks and ends the indicator, so the list is not left spinning once the
     * fragment stops.
     */
    @Override
    public void onStop() {
        stopTasks();
        if (mPullableView != null) {
            mPullableView.onRefreshComplete();
        }
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // The view is nulled after the tasks are cancelled, so the null checks in onPostExecute
        // skip posting for any task that still finishes.
        super.onDestroyView();
        stopTasks();
        mPullableView = null;
    }

    private void stopTasks() {
        if (mRefreshDataTask != null) {
            mRefreshDataTask.cancel(true);
            mRefreshDataTask = null;
        }
        if (mLoadNextDataTask != null) {
            mLoadNextDataTask.cancel(true);
            mLoadNextDataTask = null;
        }
    }

    /**
     * mode chooses between getData and getNextData; onlineMode keeps the execute argument so
     * onPostExecute can decide whether to end the indicator.
     */
    private class RefreshDataTask extends AsyncTask<Boolean, Void, Cursor> {

        public static final int REFRESH_DATA = 1;
        public static final int NEXT_DATA = 2;
        int mode;
        boolean onlineMode;

        public RefreshDataTask(int mode) {
            this.mode = mode;
            // The indicator is switched on at construction on the calling thread, so mPullableView
            // must be non-null whenever a task is created.
            mPullableView.setRefreshing(true);
        }

        @Override
        protected Cursor doInBackground(Boolean... params) {
            // Exactly one Boolean is expected: the onlineMode passed to execute.
            onlineMode = params[0];
            Cursor c = null;
            // A mode other than the two constants leaves c null.
            switch (mode) {
            case REFRESH_DATA:
                c = getData(mSource, onlineMode);
                break;
            case NEXT_DATA:
                c = getNextData(mSource, onlineMode);
                break;
            }
            if (c != null)
                c.getCount(); // runs the query here, before a later pass can change the rows
            return c;
        }

        @Override
        protected void onPostExecute(final Cursor result) {
            // A task cancelled by stopTasks delivers nothing, even if its work had finished.
            if (!isCancelled()) {
                switch (mode) {
                case REFRESH_DATA:
                    if (mPullableView != null) {
                        // Delivery is posted to the view's queue rather than run inline, so the
                        // subclass callback runs after this method returns; the cursor is not
                        // closed on this path.
                        mPullableView.post(new Runnable() {

                            @Override
                            public void run() {
                                onFinishLoadData(result);
                            }
                        });
                    }
                    break;
                case NEXT_DATA:
                    if (mPullableView != null) {
                        mPullableView.post(new Runnable() {

                            @Override
                            public void run() {
                                onFinishLoadNextData(result);
                            }
                        });
                    }
                    break;
                }

                // Offline loads leave the indicator as it is.
                if (onlineMode) {
                    mPullableView.onRefreshComplete();
                }
            }

            super.onPostExecute(result);
        }

        @Override
        protected void onCancelled(Cursor cursor) {
            super.onCancelled(cursor);
            // The page was never delivered, so the next pull-up asks for it again.
            if (mode == NEXT_DATA)
                index--;
            // A cursor produced before cancellation is closed here, because no callback receives
            // it.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Runs in doInBackground; a null result is passed on to onFinishLoadData unchanged.
     */
    protected abstract Cursor getData(String source, boolean online);

    /**
     * When pulling list to refresh to get next data items
     */
    protected abstract Cursor getNextData(String source, boolean online);

    /**
     * Both finish callbacks run through View.post and may receive a null cursor.
     */
    protected abstract void onFinishLoadData(Cursor data);

    protected abstract void onFinishLoadNextData(Cursor data);

    /**
     * Forwarded from the adapter view's item click listener set in onActivityCreated.
     */
    protected abstract void onListElementClick(AdapterView<?> parent,
            View view, int position, long id);
}
