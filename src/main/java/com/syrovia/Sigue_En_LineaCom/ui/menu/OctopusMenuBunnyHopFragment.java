/*
 * A menu that lists the tabs in a horizontal list laid over a container stretched to fill its
 * parent. The base class loader delivers the tab cursor to onTabsLoaded, which wraps it in an
 * adapter for the list. showMenu adds the fragment with a back stack entry and a from-right slide,
 * and hideMenu pops that entry. Tapping a list item reports the adapter's cursor to the callback,
 * and tapping the gap view hides the menu.
 */
package com.syrovia.Sigue_En_LineaCom.ui.menu;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.syrovia.Sigue_En_LineaCom.R;
import com.syrovia.Sigue_En_LineaCom.widget.adapter.TabHostAdapter;
import com.syrovia.Sigue_En_LineaCom.widget.view.HorizontialListView;

public class OctopusMenuBunnyHopFragment extends OctopusMenuBaseFragment{
	
	
	private HorizontialListView mList;
	private TabHostAdapter mAdapter;
	
	AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {

			// The adapter item is cast to a Cursor, and the same list position goes to the
			// callback.
			Cursor cur = (Cursor) parent.getAdapter().getItem(position);
			// The source position is always 0 for this style.
			mMenuCallbackListener.onTabSelected(cur, position, 0);
		}
		
	};

	public OctopusMenuBunnyHopFragment(Context context,
			FrameLayout frameLayout, FragmentManager fm, MenuCallback listener) {
		super(context, frameLayout, fm, listener);
	}

	@Override
	public void initMenu() {
		// newInstance calls this right after construction, before the fragment is attached, so it
		// can reach only the callback.
		mMenuCallbackListener.requiresButton(true);
		mMenuCallbackListener.forceLoadFirstTab();
	}
	
	
	View.OnClickListener mOnGapClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			hideMenu();
		}
		
	};

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.menu_bunny_hop_style, container, false);
		mList = (HorizontialListView) view.findViewById(R.id.menu_bunny_list);

		// The cast requires the container's parent to be a RelativeLayout. Stretching the
		// container to fill it lets the gap view cover the space around the list.
		RelativeLayout.LayoutParams frameLp = (RelativeLayout.LayoutParams) mFrameLayout.getLayoutParams();
		frameLp.width = ViewGroup.LayoutParams.MATCH_PARENT;
		frameLp.height = ViewGroup.LayoutParams.MATCH_PARENT;
		mFrameLayout.setLayoutParams(frameLp);
		
		
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The gap view comes from the layout inflated in createView, so it exists by the time this
		// runs.
		view.findViewById(R.id.menu_gap).setOnClickListener(mOnGapClickListener);
	}

	@Override
	public void showMenu() {
		mMenuCallbackListener.onMenuShown();
		addFragment(true, FragmentAnimation.FROM_RIGHT);
	}

	@Override
	public void hideMenu() {
		// Popping from the back stack matches showMenu, which added the fragment with
		// addToBackStack set to true.
		removeFragment(true);
		mMenuCallbackListener.onMenuHidden();
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mAdapter != null) {
			// The cursor is detached from the adapter before the adapter is dropped, so no list
			// keeps the loader's cursor once the fragment is destroyed.
			mAdapter.changeCursor(null);
			mAdapter = null;
		}
	}

	@Override
	protected void onTabsLoaded(Cursor data) {
		mAdapter = new TabHostAdapter(getActivity(), TabHostAdapter.Theme.TAB_HOST, data);
		// onTabsLoaded runs only for a non-empty cursor, and after createView has set mList,
		// because the loader starts only once the view exists.
		mList.setOnItemClickListener(mOnItemClickListener);
		mList.setAdapter(mAdapter);
		
	}

}
