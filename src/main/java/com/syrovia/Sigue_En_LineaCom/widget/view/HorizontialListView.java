package com.syrovia.Sigue_En_LineaCom.widget.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.ArrayList;

/**
 * Horizontally scrolling list. Rows keep the width they measure to (WRAP_CONTENT unless their
 * layout params say otherwise); only the rows in view are attached, and rows that leave it are
 * reused as convertViews.
 * <p>
 * A tap on a row is reported both as an item click and as an item selection, with the row view and
 * its position.
 */
public class HorizontialListView extends AdapterView<ListAdapter> {

	private ListAdapter mAdapter;
	private boolean mDataChanged;

	/**
	 * Measured width of every row, filled on a data change and kept up to date for attached rows.
	 */
	private int[] mWidths = new int[0];
	private int mMaxChildHeight;

	/**
	 * How far the rows are scrolled left, in pixels.
	 */
	private int mOffset;
	private int mFirstPosition;
	private int mSelectedPosition = INVALID_POSITION;
	private int mPendingPosition = INVALID_POSITION;

	/**
	 * Reusable rows, by adapter view type.
	 */
	private ArrayList<ArrayList<View>> mScrap = new ArrayList<ArrayList<View>>();

	private final Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private final int mTouchSlop, mMinFling, mMaxFling;
	private float mDownX, mLastX;
	private boolean mDragging;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mDataChanged = true;
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	private final OnClickListener mRowClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			int position = getPositionForView(v);
			if (position != INVALID_POSITION && mAdapter != null && position < mAdapter.getCount())
				onRowTapped(v, position);
		}
	};

	private final Runnable mFlingStep = new Runnable() {
		@Override
		public void run() {
			if (mScroller.computeScrollOffset()) {
				setOffset(mScroller.getCurrX());
				postDelayed(this, 16);
			}
		}
	};

	public HorizontialListView(Context context) {
		this(context, null);
	}

	public HorizontialListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		ViewConfiguration vc = ViewConfiguration.get(context);
		mTouchSlop = vc.getScaledTouchSlop();
		mMinFling = vc.getScaledMinimumFlingVelocity();
		mMaxFling = vc.getScaledMaximumFlingVelocity();
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null)
			mAdapter.unregisterDataSetObserver(mObserver);
		mAdapter = adapter;
		mScrap.clear();
		removeAllViewsInLayout();
		mOffset = 0;
		mFirstPosition = 0;
		mSelectedPosition = INVALID_POSITION;
		mScroller.forceFinished(true);
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mObserver);
			for (int i = 0; i < mAdapter.getViewTypeCount(); i++)
				mScrap.add(new ArrayList<View>());
		}
		mDataChanged = true;
		requestLayout();
		invalidate();
	}

	@Override
	public int getCount() {
		return mAdapter != null ? mAdapter.getCount() : 0;
	}

	@Override
	public int getFirstVisiblePosition() {
		return mFirstPosition;
	}

	@Override
	public int getLastVisiblePosition() {
		return mFirstPosition + getChildCount() - 1;
	}

	@Override
	public int getPositionForView(View view) {
		// AdapterView's version counts from its own first position, which this list never sets.
		View row = view;
		while (row != null && row.getParent() != this) {
			if (!(row.getParent() instanceof View))
				return INVALID_POSITION;
			row = (View) row.getParent();
		}
		int index = row != null ? indexOfChild(row) : -1;
		return index >= 0 ? mFirstPosition + index : INVALID_POSITION;
	}

	@Override
	public int getSelectedItemPosition() {
		return mSelectedPosition;
	}

	@Override
	public View getSelectedView() {
		int index = mSelectedPosition - mFirstPosition;
		return index >= 0 && index < getChildCount() ? getChildAt(index) : null;
	}

	/**
	 * Records the selection and brings it into view; the selection listener is not called.
	 */
	@Override
	public void setSelection(int position) {
		mSelectedPosition = position;
		scrollToPosition(position);
	}

	/**
	 * Scrolls so that the row at position is centred, as far as the ends allow, at the next
	 * layout: callers still hold the adapter's cursor on that row, which building rows now would
	 * move.
	 */
	public void scrollToPosition(int position) {
		mScroller.forceFinished(true);
		mPendingPosition = position;
		requestLayout();
	}

	private void centreOn(int position) {
		if (position < 0 || position >= mWidths.length)
			return;
		int left = 0;
		for (int i = 0; i < position; i++)
			left += mWidths[i];
		setOffset(left + mWidths[position] / 2 - innerWidth() / 2);
	}

	private void onRowTapped(View row, int position) {
		long id = mAdapter.getItemId(position);
		mSelectedPosition = position;
		performItemClick(row, position, id);
		OnItemSelectedListener listener = getOnItemSelectedListener();
		if (listener != null)
			listener.onItemSelected(this, row, position, id);
	}

	private int innerWidth() {
		return getWidth() - getPaddingLeft() - getPaddingRight();
	}

	private int totalWidth() {
		int total = 0;
		for (int w : mWidths)
			total += w;
		return total;
	}

	/**
	 * Scrolls to offset, kept between the two ends, and repositions the rows.
	 */
	private void setOffset(int offset) {
		int max = Math.max(0, totalWidth() - innerWidth());
		mOffset = Math.max(0, Math.min(offset, max));
		fillRows();
		invalidate();
	}

	/* Rows */

	private View obtainRow(int position) {
		int type = mAdapter.getItemViewType(position);
		View convertView = null;
		if (type >= 0 && type < mScrap.size()) {
			ArrayList<View> scrap = mScrap.get(type);
			if (!scrap.isEmpty())
				convertView = scrap.remove(scrap.size() - 1);
		}
		View row = mAdapter.getView(position, convertView, this);
		if (row.getLayoutParams() == null)
			row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		row.setOnClickListener(mRowClick);
		return row;
	}

	private void recycleRow(View row, int position) {
		int type = position < getCount() ? mAdapter.getItemViewType(position) : -1;
		if (type >= 0 && type < mScrap.size())
			mScrap.get(type).add(row);
	}

	private void measureRow(View row, int heightSpec) {
		ViewGroup.LayoutParams lp = row.getLayoutParams();
		int widthSpec = lp.width >= 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		row.measure(widthSpec, getChildMeasureSpec(heightSpec,
				getPaddingTop() + getPaddingBottom(), lp.height));
	}

	/**
	 * After a data change: drops the attached rows into the scrap and measures every row once.
	 */
	private void handleDataChanged(int heightSpec) {
		for (int i = 0; i < getChildCount(); i++)
			recycleRow(getChildAt(i), mFirstPosition + i);
		removeAllViewsInLayout();
		mFirstPosition = 0;
		int count = getCount();
		mWidths = new int[count];
		mMaxChildHeight = 0;
		for (int i = 0; i < count; i++) {
			View row = obtainRow(i);
			measureRow(row, heightSpec);
			mWidths[i] = row.getMeasuredWidth();
			mMaxChildHeight = Math.max(mMaxChildHeight, row.getMeasuredHeight());
			recycleRow(row, i);
		}
		if (mSelectedPosition >= count)
			mSelectedPosition = INVALID_POSITION;
		mDataChanged = false;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mAdapter != null && mDataChanged)
			handleDataChanged(heightMeasureSpec);
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int mode = MeasureSpec.getMode(heightMeasureSpec);
		if (mode != MeasureSpec.EXACTLY) {
			int wanted = mMaxChildHeight;
			for (int i = 0; i < getChildCount(); i++) {
				View row = getChildAt(i);
				measureRow(row, heightMeasureSpec);
				wanted = Math.max(wanted, row.getMeasuredHeight());
			}
			wanted += getPaddingTop() + getPaddingBottom();
			wanted = Math.max(wanted, getSuggestedMinimumHeight());
			height = mode == MeasureSpec.AT_MOST ? Math.min(wanted, height) : wanted;
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (mAdapter == null) {
			removeAllViewsInLayout();
			return;
		}
		if (mDataChanged)
			handleDataChanged(MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
		if (mPendingPosition != INVALID_POSITION) {
			int position = mPendingPosition;
			mPendingPosition = INVALID_POSITION;
			centreOn(position);
		}
		setOffset(mOffset);
	}

	/**
	 * Attaches the rows that are in view at the current offset, recycles the others, and lays
	 * them out side by side.
	 */
	private void fillRows() {
		if (mAdapter == null || mDataChanged)
			return;
		final int count = mWidths.length;
		final int start = getPaddingLeft() - mOffset;
		final int end = getPaddingLeft() + innerWidth();

		// Visible range [first, last] from the known widths.
		int first = 0, x = start;
		while (first < count - 1 && x + mWidths[first] <= getPaddingLeft()) {
			x += mWidths[first];
			first++;
		}
		final int firstLeft = x;
		int last = first;
		x += count > 0 ? mWidths[first] : 0;
		while (last < count - 1 && x < end) {
			last++;
			x += mWidths[last];
		}
		if (count == 0) {
			first = 0;
			last = -1;
		}

		// Drop rows outside the range; those kept stay attached, in order.
		final int oldFirst = mFirstPosition;
		for (int i = getChildCount() - 1; i >= 0; i--) {
			int position = oldFirst + i;
			if (position < first || position > last) {
				View row = getChildAt(i);
				removeViewInLayout(row);
				recycleRow(row, position);
			}
		}
		int keptFirst = getChildCount() > 0 ? Math.max(oldFirst, first) : first;
		for (int position = keptFirst - 1; position >= first; position--)
			{
			View row = obtainRow(position);
			addViewInLayout(row, 0, row.getLayoutParams(), true);
		}
		mFirstPosition = first;
		for (int position = first + getChildCount(); position <= last; position++)
			{
			View row = obtainRow(position);
			addViewInLayout(row, -1, row.getLayoutParams(), true);
		}

		// Position the rows, keeping the widths up to date (an icon loading can change one).
		final int heightSpec = MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY);
		final int top = getPaddingTop();
		x = firstLeft;
		for (int i = 0; i < getChildCount(); i++) {
			View row = getChildAt(i);
			measureRow(row, heightSpec);
			int w = row.getMeasuredWidth();
			mWidths[first + i] = w;
			row.layout(x, top, x + w, top + row.getMeasuredHeight());
			x += w;
		}
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
	}

	/* Touch: a drag beyond the touch slop scrolls the rows; a shorter touch reaches the row. */

	private void trackVelocity(MotionEvent ev) {
		if (mVelocityTracker == null)
			mVelocityTracker = VelocityTracker.obtain();
		mVelocityTracker.addMovement(ev);
	}

	private void endDrag() {
		mDragging = false;
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		trackVelocity(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = ev.getX();
			// A touch during a fling stops it and holds the rows.
			mDragging = !mScroller.isFinished();
			mScroller.forceFinished(true);
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mDragging && Math.abs(ev.getX() - mDownX) > mTouchSlop) {
				mDragging = true;
				mLastX = ev.getX();
				if (getParent() != null)
					getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			endDrag();
			break;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mAdapter == null)
			return false;
		trackVelocity(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = ev.getX();
			mScroller.forceFinished(true);
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!mDragging && Math.abs(ev.getX() - mDownX) > mTouchSlop) {
				mDragging = true;
				if (getParent() != null)
					getParent().requestDisallowInterceptTouchEvent(true);
			}
			if (mDragging) {
				setOffset(mOffset + (int) (mLastX - ev.getX()));
				mLastX = ev.getX();
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (mDragging && mVelocityTracker != null) {
				mVelocityTracker.computeCurrentVelocity(1000, mMaxFling);
				int velocity = (int) mVelocityTracker.getXVelocity();
				if (Math.abs(velocity) > mMinFling) {
					mScroller.fling(mOffset, 0, -velocity, 0, 0,
							Math.max(0, totalWidth() - innerWidth()), 0, 0);
					postDelayed(mFlingStep, 16);
				}
			}
			endDrag();
			return true;
		case MotionEvent.ACTION_CANCEL:
			endDrag();
			return true;
		}
		return true;
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(mFlingStep);
		mScroller.forceFinished(true);
		super.onDetachedFromWindow();
	}
}
