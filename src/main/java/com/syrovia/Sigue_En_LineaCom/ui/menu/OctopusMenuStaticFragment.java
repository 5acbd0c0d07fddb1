/*
 * Shows a tab menu that stays in place instead of sliding. showMenu attaches it once and uses
 * RelativeLayout rules to place the menu frame and the activity's master_container side by side or
 * stacked, depending on the configured navigation. The layout and its backdrop depend on whether
 * the device is a tablet and on the configured colors. When the tabs cursor arrives, it fills the
 * list and selects the first tab straight away. Later taps on a different tab update the
 * selection, scroll to it, remove the detail fragment and report the new tab.
 */
package com.syrovia.Sigue_En_LineaCom.ui.menu;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.syrovia.Sigue_En_LineaCom.OctopusApplication;
import com.syrovia.Sigue_En_LineaCom.R;
import com.syrovia.Sigue_En_LineaCom.ui.OctopusActivity;
import com.syrovia.Sigue_En_LineaCom.util.ConfigHelper;
import com.syrovia.Sigue_En_LineaCom.util.Utils;
import com.syrovia.Sigue_En_LineaCom.widget.adapter.TabHostAdapter;
import com.syrovia.Sigue_En_LineaCom.widget.view.HorizontialListView;

public class OctopusMenuStaticFragment extends OctopusMenuBaseFragment {

    TabHostAdapter mTabsAdapter;
    AdapterView<ListAdapter> mTabsView;

    /**
     * Guards showMenu so the layout rules are added and the fragment attached only once; hideMenu
     * never resets it.
     */
    boolean mMenuLoaded;

    public OctopusMenuStaticFragment(Context context, FrameLayout layout, FragmentManager fm, MenuCallback listener) {
        super(context, layout, fm, listener);
    }

    @Override
    public void initMenu() {
        final ConfigHelper config = ConfigHelper.getInstance();

        // The menu is shown at once, except for lateral navigation on a phone, where a button is
        // requested instead and showMenu is left for later.
        if (config.getNavigation() != ConfigHelper.Navigation.NAV_LATERAL || OctopusApplication.isTablet()) {
            showMenu();
        } else {
            mMenuCallbackListener.requiresButton(true);
        }
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        if (OctopusApplication.isTablet()) {
            view = inflater.inflate(R.layout.menu_static_tablet, container, false);
        } else {
            view = inflater.inflate(R.layout.menu_static_smartphone, container, false);
        }

        // The cast lets one field serve both layouts; the click handler later checks whether it is
        // a HorizontialListView or a ListView.
        mTabsView = (AdapterView<ListAdapter>) view.findViewById(R.id.static_list);

        final ConfigHelper config = ConfigHelper.getInstance();

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(config.getMainColor());

        if (config.getBackgroundBitmap() != null) {
            // When a background bitmap is set, the menu color becomes partly see-through: 175 on
            // GradientDrawable's 0 to 255 alpha scale.
            bg.setAlpha(175);
        }

        Utils.setBackground(mTabsView, bg);

        ImageView appIcon = (ImageView) view.findViewById(R.id.app_icon);
        // Only some layouts contain an app icon, hence the null check.
        if (appIcon != null) {
            appIcon.setImageResource(R.drawable.ic_launcher);
            Utils.setBackground(appIcon, bg);
        }

        return view;
    }

    @Override
    public void showMenu() {
        if (!mMenuLoaded) {
            mMenuLoaded = true;

            final View container = ((OctopusActivity)mContext).getMainView().findViewById(R.id.master_container);

            RelativeLayout.LayoutParams menuLp = (RelativeLayout.LayoutParams) mFrameLayout.getLayoutParams();
            RelativeLayout.LayoutParams containerLp = (RelativeLayout.LayoutParams) container.getLayoutParams();

            // For NAV_TOP, the menu goes below the top bar and the content below the menu; for
            // NAV_LATERAL, the content goes right of the menu; for any other value, the menu sits
            // on the bottom edge with the content above it.
            switch (ConfigHelper.getInstance().getNavigation()) {
                case NAV_TOP:
                    menuLp.addRule(RelativeLayout.BELOW, R.id.master_topbar);
                    containerLp.addRule(RelativeLayout.BELOW, mFrameLayout.getId());
                    break;
                case NAV_LATERAL:
                    containerLp.addRule(RelativeLayout.RIGHT_OF, mFrameLayout.getId());
                    break;
                default:
                    containerLp.addRule(RelativeLayout.ABOVE, mFrameLayout.getId());
                    menuLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }

            mFrameLayout.setLayoutParams(menuLp);
            container.setLayoutParams(containerLp);

            addFragment(false, null);
        }
    }

    @Override
    public void hideMenu() {
        // Nothing to do
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mTabsAdapter != null) {
            mTabsAdapter.changeCursor(null);
            mTabsAdapter = null;
        }
    }

    @Override
    protected void onTabsLoaded(Cursor data) {
        if (mTabsView != null) {
            mTabsAdapter = new TabHostAdapter(getActivity(), TabHostAdapter.Theme.NAV_STATIC, data);
            mTabsView.setAdapter(mTabsAdapter);

            mTabsView.setOnItemClickListener(onSelectTab);
        }
        // The first tab is reported even when there is no list view, so content still loads.
        mMenuCallbackListener.onTabSelected(data, 0, 0);
    }

    private AdapterView.OnItemClickListener onSelectTab = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, final View view, final int position, final long id) {
            Cursor cursor = (Cursor) parent.getItemAtPosition(position);

            if (cursor != null) {
                // Tapping the tab that is already selected does nothing; otherwise the detail
                // fragment is removed before the new tab is reported, so no detail from the
                // previous tab is left behind.
                if (mTabsAdapter.getSelectedItem() != position) {

                    mTabsAdapter.setSelectedItem(position, view);

                    // Each list type has its own scroll call; any other AdapterView is not
                    // scrolled.
                    if (mTabsView instanceof HorizontialListView) {
                        ((HorizontialListView) mTabsView).scrollToPosition(position);
                    } else if (mTabsView instanceof ListView) {
                        ((ListView) mTabsView).smoothScrollToPosition(position);
                    }

                    // Remove detail fragment
                    ((OctopusActivity)getActivity()).removeDetailFragment();

                    // Set new tab content
                    mMenuCallbackListener.onTabSelected(cursor, position, 0);
                }
            }
        }
    };

}
