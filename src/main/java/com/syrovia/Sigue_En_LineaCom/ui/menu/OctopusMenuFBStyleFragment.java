/*
 * Slides a navigation menu in from the left, pushing the rest of the main view aside, and lists
 * the loaded tabs in a grouped list that stays expanded. showMenu attaches the menu fragment,
 * places the menu frame one menu width off the left edge, and starts 300 ms translations on every
 * child of the main view. When the frame's animation ends, its listener replaces the temporary
 * translation with real margins and toggles mMenuOut. hideMenu runs the reverse slide, and the
 * same listener removes the fragment once the menu is back in. While a slide is running,
 * mAnimating makes further show or hide calls do nothing.
 */
package com.syrovia.Sigue_En_LineaCom.ui.menu;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrovia.Sigue_En_LineaCom.R;
import com.syrovia.Sigue_En_LineaCom.ui.OctopusActivity;
import com.syrovia.Sigue_En_LineaCom.util.ConfigHelper;
import com.syrovia.Sigue_En_LineaCom.util.Utils;
import com.syrovia.Sigue_En_LineaCom.widget.adapter.ExpandableMenuCursorAdapter;

public class OctopusMenuFBStyleFragment extends OctopusMenuBaseFragment {

    private ExpandableListView mList;
    private ExpandableMenuCursorAdapter mAdapter;

    /**
     * Main view whose children are slid; it is assigned only in showMenu but is also read by
     * hideMenu and the listener, so showMenu must run before either of them.
     */
    private RelativeLayout mMainView;
    /**
     * Menu width in pixels, read from R.dimen.menu_fb_width; every offset in this class is this
     * value or its negative.
     */
    private int mMenuWidth;

    /**
     * True from the start of a show or hide until onAnimationEnd, so calls made mid-slide are
     * ignored.
     */
    private boolean mAnimating;
    /**
     * Changed only in onAnimationEnd, so it describes where the last finished slide left the menu.
     */
    private boolean mMenuOut;

    public OctopusMenuFBStyleFragment(Context context, FrameLayout layout, FragmentManager fm, MenuCallback listener) {
        super(context, layout, fm, listener);
    }

    @Override
    public void initMenu() {
        // The first tab is loaded here rather than on a menu click, so content appears before the
        // menu is ever opened.
        mMenuCallbackListener.forceLoadFirstTab();
        mMenuCallbackListener.requiresButton(false);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.menu_fb_style, container, false);
        mList = (ExpandableListView) view.findViewById(R.id.menu_fb_list);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ConfigHelper config = ConfigHelper.getInstance();

        View header = view.findViewById(R.id.menu_fb_header);
        header.setBackgroundColor(config.getMainColor());

        Bitmap navImage = config.getNavigationBitmap();
        // A navigation bitmap takes the header's place; without one the header shows the
        // application name in the heading color.
        if (navImage != null) {
            ImageView navigationImage = (ImageView) header.findViewById(R.id.menu_fb_header_image);
            navigationImage.setImageBitmap(navImage);
        } else {
            TextView headerTitle = (TextView) header.findViewById(R.id.menu_fb_header_text);
            headerTitle.setTextColor(config.getHeadingColor());
            headerTitle.setText(config.getApplicationName());
        }

        View content = view.findViewById(R.id.menu_fb_content);
        content.setBackgroundColor(Utils.applyAlphaToColor(config.getMainColor(), 30));

        View gap = view.findViewById(R.id.menu_gap);
        gap.setOnClickListener(mOnGapClickListener);
    }

    @Override
    public void showMenu() {
        if (!mAnimating) {
            mAnimating = true;

            mMenuCallbackListener.onMenuShown();

            mMenuWidth = (int) mContext.getResources().getDimension(R.dimen.menu_fb_width);
            mMainView = (RelativeLayout) ((OctopusActivity)mContext).getMainView();

            addFragment(false);

            RelativeLayout.LayoutParams menuLp = (RelativeLayout.LayoutParams) mFrameLayout.getLayoutParams();
            // A negative left margin parks the frame just off the left edge; with a 240 px width
            // it sits at -240, and the +240 slide below brings it to 0.
            menuLp.setMargins(-mMenuWidth, 0, 0, 0);
            mFrameLayout.setLayoutParams(menuLp);

            // Every other child slides right by the same width, so the content moves along with
            // the menu.
            for (int i = 0; i < mMainView.getChildCount(); i++) {
                View child = mMainView.getChildAt(i);

                if (child != mFrameLayout) {
                    TranslateAnimation animation = new TranslateAnimation(0, mMenuWidth, 0, 0);
                    animation.setDuration(300);
                    child.startAnimation(animation);
                }
            }
            TranslateAnimation animation = new TranslateAnimation(0, mMenuWidth, 0, 0);
            animation.setDuration(300);
            // Only the frame's animation has the listener, so the final margin update runs once
            // per slide and covers all children.
            animation.setAnimationListener(mAnimationListener);
            mFrameLayout.startAnimation(animation);
        }
    }

    @Override
    public void hideMenu() {
        if (!mAnimating) {
            mAnimating = true;

            for (int i = 0; i < mMainView.getChildCount(); i++) {
                View child = mMainView.getChildAt(i);

                if (child != mFrameLayout) {
                    TranslateAnimation animation = new TranslateAnimation(0, -mMenuWidth, 0, 0);
                    animation.setDuration(300);
                    child.startAnimation(animation);
                }
            }
            TranslateAnimation animation = new TranslateAnimation(0, -mMenuWidth, 0, 0);
            animation.setDuration(300);
            animation.setAnimationListener(mAnimationListener);
            mFrameLayout.startAnimation(animation);

            // onMenuShown fires before the show slide starts, while this fires just after the hide
            // slide starts, not when it ends.
            mMenuCallbackListener.onMenuHidden();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mAdapter != null) {
            mAdapter.changeCursor(null);
            mAdapter = null;
        }
    }

    Animation.AnimationListener mAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            mMenuOut = !mMenuOut;

            for (int i = 0; i < mMainView.getChildCount(); i++) {
                View child = mMainView.getChildAt(i);

                // The translation moves the child only visually, so it is cleared and the same
                // offset is applied as real margins.
                child.clearAnimation();

                RelativeLayout.LayoutParams childLp = (RelativeLayout.LayoutParams) child.getLayoutParams();

                if (mMenuOut) {
                    if (child == mFrameLayout) {
                        childLp.setMargins(0, 0, 0, 0);
                    } else {
                        // Content gets a left margin of +width and a right margin of -width, so it
                        // keeps its full width while shifted, for example 240 and -240.
                        childLp.setMargins(mMenuWidth, 0, -mMenuWidth, 0);
                    }
                } else {
                    if (child == mFrameLayout) {
                        childLp.setMargins(-mMenuWidth, 0, 0, 0);
                    } else {
                        childLp.setMargins(0, 0, 0, 0);
                    }
                }

                child.setLayoutParams(childLp);
            }

            if (!mMenuOut) {
                // The fragment is removed only after the hide slide finishes, so it stays visible
                // while it slides out.
                removeFragment(false);
            }

            mAnimating = false;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    @Override
    protected void onTabsLoaded(Cursor data) {
        mAdapter = new ExpandableMenuCursorAdapter(getActivity(), data);

        mList.setOnGroupClickListener(mOnGroupClickListener);
        mList.setOnChildClickListener(mOnChildClickListener);
        mList.setAdapter(mAdapter);

        // Every group is expanded as soon as the tabs load, and the group click listener keeps
        // them that way.
        int groupCount = mAdapter.getGroupCount();
        for (int i = 0; i < groupCount; i++){
            mList.expandGroup(i);
        }
    }

    ExpandableListView.OnGroupClickListener mOnGroupClickListener = new ExpandableListView.OnGroupClickListener() {
        @Override
        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
            // Returning true consumes the click, so tapping an expanded group cannot collapse it;
            // a collapsed group still expands through the default handling.
            return parent.isGroupExpanded(groupPosition);
        }
    };

    ExpandableListView.OnChildClickListener mOnChildClickListener = new ExpandableListView.OnChildClickListener() {
        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            // The callback receives the group's cursor plus both positions, and returning true
            // marks the click as handled.
            Cursor cur = mAdapter.getGroup(groupPosition);
            mMenuCallbackListener.onTabSelected(cur, groupPosition, childPosition);
            return true;
        }
    };

    View.OnClickListener mOnGapClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideMenu();
        }
    };

}
