package com.syrovia.Sigue_En_LineaCom.ui.menu;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.syrovia.Sigue_En_LineaCom.OctopusApplication;
import com.syrovia.Sigue_En_LineaCom.R;
import com.syrovia.Sigue_En_LineaCom.loader.TabCursorLoader;
import com.syrovia.Sigue_En_LineaCom.ui.OctopusActivity;
import com.syrovia.Sigue_En_LineaCom.util.ConfigHelper;

/**
 * Base for every menu style. It loads the menu tabs through a loader and adds or removes itself in
 * the host's frame. Subclasses supply the view and draw the tabs.
 */
public abstract class OctopusMenuBaseFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>{

	private static final int DATA_LOADER = 15850538;
	/**
	 * Every menu style uses this one tag for lookup, adding and the back stack, so only one menu
	 * can be found by tag at a time.
	 */
	private static final String TAG = OctopusActivity.MainTab.MENU.name();
	public enum FragmentAnimation { FROM_LEFT, FROM_RIGHT, TO_LEFT, TO_RIGHT}
	protected MenuCallback mMenuCallbackListener;
	protected Context mContext;
	protected FrameLayout mFrameLayout;
	protected FragmentManager fm;
	
	public OctopusMenuBaseFragment(Context context, FrameLayout frameLayout, FragmentManager fm, MenuCallback listener) {
		super();
		mContext = context;
		mMenuCallbackListener = listener;
		mFrameLayout = frameLayout;
		mMenuCallbackListener = listener;
		this.fm = fm;
	}
	
	
	/**
	 * Picks the subclass from the configured navigation. initMenu runs before the fragment is
	 * returned, so its callbacks reach the listener while the fragment is still being set up.
	 */
	public static OctopusMenuBaseFragment newInstance(Context context, FrameLayout frameLayout, FragmentManager fm, MenuCallback menuCallback) {
		OctopusMenuBaseFragment menuFragment = null;
		
		switch (ConfigHelper.getInstance().getNavigation()) {
		case NAV_MENU:
			menuFragment = new OctopusMenuCentralFragment(context, frameLayout, fm, menuCallback);
			break;
		case NAV_BHOP:
			menuFragment = new OctopusMenuBunnyHopFragment(context, frameLayout, fm, menuCallback);
			break;
		case NAV_MADONNA:
			menuFragment = new OctopusMenuMadonnaFragment(context, frameLayout, fm, menuCallback);
			break;
		case NAV_LATERAL:
			if (!OctopusApplication.isTablet()) {
				menuFragment = new OctopusMenuFBStyleFragment(context, frameLayout, fm, menuCallback);
				break;
			}
			// On tablets the lateral menu falls back to the static one
		default:
			menuFragment = new OctopusMenuStaticFragment(context, frameLayout, fm, menuCallback);
			break;
		}
		
		menuFragment.initMenu();
		
		return menuFragment;
	}
	
	public abstract void initMenu();
	public abstract void showMenu();
	
	public abstract void hideMenu();
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mainView = createView(inflater, container, savedInstanceState);
		
		if (mainView != null) {
			// The tab loader is started only when the subclass built a view. The generic fallback
			// layout never receives tabs.
			getLoaderManager().initLoader(DATA_LOADER, null, this);

		}
		
		// If there is no view, create it
		if (mainView == null) {
			mainView = inflater.inflate(R.layout.generic_module_view, container, false);
		}
		
		return mainView;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dropping the loader here stops a late load from calling onTabsLoaded on a destroyed
		// fragment.
		getLoaderManager().destroyLoader(DATA_LOADER);
	}
	
	/**
	 * Add the current fragment to the container view
	 * @param addToBackStack Specifies if it should add current fragment to the back stack
	 */
	public synchronized void addFragment(boolean addToBackStack){
		addFragment(addToBackStack, null);
	}
	
	/**
	 * Add the current fragment to the container view
	 * @param addToBackStack Specifies if it should add current fragment to the back stack
	 * @param anim Which animation should be applied for going to this fragment
	 */
	public synchronized void addFragment(boolean addToBackStack, FragmentAnimation anim){
		addFragment(addToBackStack, anim, FragmentTransaction.TRANSIT_NONE);
	}
	
	
	/**
	 * Add the current fragment to the container view
	 * @param addToBackStack Specifies if it should add current fragment to the back stack
	 * @param anim Which animation should be applied for going to this fragment
	 * @param transition Which transition should it use
	 */
	public synchronized void addFragment(boolean addToBackStack, FragmentAnimation anim, Integer transition){
		// A separate transaction, committed inside removeFragment, clears any menu already holding
		// TAG first. Without it, two fragments would share the tag.
		FragmentTransaction ft = fm.beginTransaction();
		Fragment f = fm.findFragmentByTag(TAG);
		removeFragment(f);
		
		ft.setTransition(transition);
		if (anim != null) {
			addAnimation(ft, anim);
		}
		if (addToBackStack) {
			// removeFragment(true) can only pop this entry when it was added here with
			// addToBackStack.
			ft.addToBackStack(TAG);
		} 

		ft.add(mFrameLayout.getId(), this, TAG);
		
		ft.commit();
		
		
	}
	
	/**
	 * Remove given fragment
	 * @param f Fragment to be removed
	 */
	private void removeFragment(Fragment f) {
		if (f != null) {
			FragmentTransaction ft = fm.beginTransaction();
			ft.setTransition(FragmentTransaction.TRANSIT_NONE);
			ft.remove(f);
			ft.commit();
		}
	}

	/**
	 * Remove the current Fragment
	 * @param fromBackStack if true it will try to pop the last fragment from the backstack. That means TAG must be the tag on the last item in the backstack.
	 */
	public void removeFragment(boolean fromBackStack) {
		removeFragment(fromBackStack, null);
	}
	
	/**
	 * Remove the current Fragment
	 * @param fromBackStack if true it will try to pop the last fragment from the backstack. That means TAG must be the tag on the last item in the backstack.
	 * @param anim Animation to apply on transaction
	 */
	public void removeFragment(boolean fromBackStack, FragmentAnimation anim) {
		if (fromBackStack) {
			// POP_BACK_STACK_INCLUSIVE pops the TAG entry itself and anything above it, so TAG
			// must be on the back stack.
			fm.popBackStack(TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		} else {
			FragmentTransaction ft = fm.beginTransaction();
			if (anim != null) {
				addAnimation(ft, anim);
			}
			ft.remove(this);
			ft.commit();
		}
	}
	
	/**
	 * Add given animation to the transaction
	 * @param ft FragmentTransaction
	 * @param anim type of animation to apply
	 */
	private void addAnimation(FragmentTransaction ft, FragmentAnimation anim) {
		// Sets the enter, exit, pop-enter and pop-exit animations. FROM_LEFT matches TO_RIGHT, and
		// FROM_RIGHT matches TO_LEFT.
		switch (anim) {
		case FROM_LEFT:
			ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_left);
			break;
		case FROM_RIGHT:
			ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
			break;
		case TO_LEFT:
			ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
			
			break;
		case TO_RIGHT:
			ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_left);
			break;
		}
	}
	
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle params) {
		return new TabCursorLoader(getActivity(), OctopusActivity.MainTab.MENU, params);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// A cursor with rows goes to the subclass, which keeps it. An empty one is closed here,
		// and nothing is drawn.
		if (data != null) {
			if (data.moveToFirst()) {
				onTabsLoaded(data);
			} else if (!data.isClosed()){
				data.close();
			}
		}
		
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		
	}
	
	
	
	/**
	 * May return null. The generic layout is then shown and no tabs are loaded.
	 */
	protected abstract View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

	
	/**
	 * Called with the cursor already on its first row.
	 */
	protected abstract void onTabsLoaded(Cursor data);
	
}
