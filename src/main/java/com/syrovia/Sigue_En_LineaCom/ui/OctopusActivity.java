package com.syrovia.Sigue_En_LineaCom.ui;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrovia.Sigue_En_LineaCom.OctopusApplication;
import com.syrovia.Sigue_En_LineaCom.R;
import com.syrovia.Sigue_En_LineaCom.loader.TabCursorLoader;
import com.syrovia.Sigue_En_LineaCom.model.Tables;
import com.syrovia.Sigue_En_LineaCom.ui.detail.AudioDetailFragment;
import com.syrovia.Sigue_En_LineaCom.ui.detail.GenericDetailFragment;
import com.syrovia.Sigue_En_LineaCom.ui.detail.PictureDetailFragment;
import com.syrovia.Sigue_En_LineaCom.ui.detail.Reloadable;
import com.syrovia.Sigue_En_LineaCom.ui.detail.Shareable;
import com.syrovia.Sigue_En_LineaCom.ui.detail.TwitterDetailFragment;
import com.syrovia.Sigue_En_LineaCom.ui.detail.VideoDetailFragment;
import com.syrovia.Sigue_En_LineaCom.ui.main.OctopusMainBaseFragment;
import com.syrovia.Sigue_En_LineaCom.ui.menu.MenuCallback;
import com.syrovia.Sigue_En_LineaCom.ui.menu.OctopusMenuBaseFragment;
import com.syrovia.Sigue_En_LineaCom.ui.module.base.OctopusModuleFragment;
import com.syrovia.Sigue_En_LineaCom.util.ConfigHelper;
import com.syrovia.Sigue_En_LineaCom.util.Utils;
import com.syrovia.Sigue_En_LineaCom.util.db.Table;
import com.syrovia.Sigue_En_LineaCom.widget.view.MagicImageView;

import java.util.Locale;

/**
 * Hosts the main fragment, a slide-in menu and a detail container. A detail fragment is tagged
 * with its tab's name so it can be found again to reload or share it.
 */
public class OctopusActivity extends FragmentActivity {

    /**
     * Loader id for the menu-tab cursor. Restarting and destroying the loader must use this same
     * id.
     */
    public static final int TAB_LOADER = 4895433;
    /**
     * Bundle key under which a MainTab is stored as a Serializable; addDetailFragment requires it
     * to be present.
     */
    public static final String FROM_TAB = "from_tab_key";

    /** Magic image view button */
    ImageView mMenuButton;

    /** Container view of the menu */
    FrameLayout mMenuContainer;

    /** Container view of the secondary or detail fragment */
    FrameLayout mDetailContainer;

    /** The main fragment of the screens */
    OctopusMainBaseFragment mainFragment;

    /** Main view of the project */
    private View mMainView;

    /** Container view of the main fragment */
    private FrameLayout mMainContainer;

    /** The menu fragment */
    private OctopusMenuBaseFragment mMenuFragment;

    /**
     * Every fragment transaction in this activity goes through this one manager.
     */
    FragmentManager fm = getSupportFragmentManager();

    /** The user is checking the menu ? */
    private boolean menuOut = false;

    /** Initialize the first time menu view and handle events */
    MenuCallback mMenuCallback = new MenuCallback() {

        @Override
        public void onTabSelected(Cursor cursor, int tabPosition, final int sourcePosition) {
            final Bundle data = Utils.getBundleFromCursor(cursor);
            // Set right away rather than in the posted task, so getCurrentTab reports the new tab
            // before its content is loaded.
            mCurrentTab = tabPosition;

            //TODO should do less hacky thing
            mainFragment.getView().post(new Runnable() {
                @Override
                public void run() {
                    // Runs later on the main fragment's view queue: the menu is toggled and any
                    // detail fragment cleared before the new tab content loads.
                    switchMenuVisibility();
                    removeDetailFragment();
                    mainFragment.loadTabContent(data, sourcePosition);

                }
            });
        }

        @Override
        public void onMenuShown() {
            // While the menu is out the main view takes no clicks, and menuOut makes Back close
            // the menu (see onKeyUp).
            mMainView.setClickable(false);
            menuOut = true;
        }

        @Override
        public void onMenuHidden() {
            mMainView.setClickable(true);
            menuOut = false;
        }

        @Override
        public void forceLoadFirstTab() {

            // restartLoader rather than initLoader forces a new query even if this id already
            // delivered data; onLoadFinished then presents the first row.
            getSupportLoaderManager().restartLoader(TAB_LOADER, null, mOnTabDataLoader);
        }

        @Override
        public void requiresButton(boolean magicButton) {
            // Looked up on every call because the layout may have no such button, in which case
            // nothing happens.
            mMenuButton = (ImageView) findViewById(R.id.menu_button);
            if (mMenuButton != null) {
                // Tinted with the configured heading color, like the share button.
                mMenuButton.setColorFilter(ConfigHelper.getInstance().getHeadingColor(), PorterDuff.Mode.MULTIPLY);
                if(mMenuButton instanceof MagicImageView){
                    ((MagicImageView)mMenuButton).setMagicButton(magicButton);
                }

                mMenuButton.setVisibility(View.VISIBLE);
                mMenuButton.setOnClickListener(mOnMenuButtonClicked);
            }

        }

        @Override
        public void performExit() {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ConfigHelper config = ConfigHelper.getInstance();
        // The layout below is built from the configuration, so without it the splash screen is
        // started to load it and this activity is finished.
        if (!config.isDataLoaded()) {
            Log.d("OctopusActivity", "config not loaded");
            // Restart from the splash screen to load the configuration
            startActivity(new Intent(this, SplashActivity.class));
            finish();
            return;
        }

        Log.d("OctopusActivity", "config loaded");
        // Are we on tablet or smartphone ?
        if (OctopusApplication.isTablet()) {
            // On Tablet request the tablet layout
            setContentView(R.layout.master_layout_tablet);
        } else {
            // On smartphone, request the smartphone layout
            setContentView(R.layout.master_layout_smartphone);
        }

        mMainView = findViewById(R.id.master_content);

        final ImageView background = (ImageView) findViewById(R.id.master_bg);

        // The background can also be configured
        Bitmap bgBitmap = config.getBackgroundBitmap();
        // A configured background bitmap takes precedence over the background color.
        if (bgBitmap != null) {
            background.setImageBitmap(bgBitmap);
        } else {// get the color instead
            background.setBackgroundColor(config.getBackgroundColor());
        }
        //set header
        View topbar = findViewById(R.id.master_topbar);
        // Only some layouts contain the top-bar stub; it is inflated here once when present.
        if (topbar != null) {
            View header = ((ViewStub) topbar).inflate();
            TextView headerTitleTextView = (TextView) findViewById(R.id.header_title);

            header.setBackgroundColor(config.getMainColor());
            Bitmap navImage = config.getNavigationBitmap();
            // A navigation image replaces the text title; the title color and application name are
            // set only when no image is configured.
            if (navImage != null) {
                // We need to puth the Navigation image if available
                ImageView navigationImage = (ImageView) header.findViewById(R.id.master_topbar_nav_image);
                navigationImage.setImageBitmap(navImage);
            } else {
                // Instead we need to set the nave color and Text
                headerTitleTextView.setTextColor(config.getHeadingColor());
                headerTitleTextView.setText(config.getApplicationName());
            }

        }

        // Assign the share button and its action
        mShareButton = findViewById(R.id.share_button);
        ((ImageView) mShareButton).getDrawable().setColorFilter(config.getHeadingColor(), PorterDuff.Mode.MULTIPLY);
        mShareButton.setOnClickListener(mShareListener);

        mMainContainer = (FrameLayout) findViewById(R.id.master_main_container);
        mDetailContainer = (FrameLayout) findViewById(R.id.master_detail_container);
        mMenuContainer = (FrameLayout) findViewById(R.id.master_menu_container);
        // The main fragment is added before the menu is created, so mainFragment exists before any
        // menu callback uses it.
        setMainView();
        //Load logic to launch menu
        mMenuFragment = OctopusMenuBaseFragment.newInstance(this, mMenuContainer, fm, mMenuCallback);

    }

    /**
     * Splits the screen into main and detail columns on tablets.
     *
     * @param divided boolean true to do an adjustment, false to put back the original
     *             layout.
     */
    public void setDividedLayout(boolean divided) {
        // On tablets the main column gets a fixed width and a 1 dp right padding, and the detail
        // container is placed to its right. Otherwise the main column fills the width and RIGHT_OF
        // is reset with anchor 0.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mDetailContainer.getLayoutParams();
        if (divided && OctopusApplication.isTablet()) {

            mMainContainer.getLayoutParams().width = (int) getResources().getDimension(R.dimen.master_flow_width);
            mMainContainer.setPadding(0, 0, (int) Utils.dpToPx(1F, this), 0);
            lp.addRule(RelativeLayout.RIGHT_OF, mMainContainer.getId());
        } else {
            mMainContainer.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            mMainContainer.setPadding(0, 0, 0, 0);
            lp.addRule(RelativeLayout.RIGHT_OF, 0);
        }
    }

    @Override
    protected void onDestroy() {
        // Destroys the tab loader so that no cursor is delivered to a finished activity.
        getSupportLoaderManager().destroyLoader(TAB_LOADER);
        super.onDestroy();
    }

    private void setMainView() {
        FragmentTransaction ft = fm.beginTransaction();
        mainFragment = OctopusMainBaseFragment.newInstance();
        ft.add(mMainContainer.getId(), mainFragment);
        ft.commit();
    }

    /**
     * Creates a "big" detail view according to the parameters specified in the
     * original list.
     *
     * @param args           the bundle containing the required information
     * @param addToBackStack true if it is required to juke on top of another fragment.
     */
    public void addDetailFragment(Bundle args, boolean addToBackStack) {

        // args must carry a MainTab under FROM_TAB; if it is missing, tab.name() throws.
        MainTab tab = (MainTab) args.getSerializable(OctopusActivity.FROM_TAB);

        String tag = tab.name();
        // A fragment already under this tab's tag is reused with the new args when it is
        // Reloadable; otherwise it is removed and a new one is built.
        fm.executePendingTransactions();
        Fragment detailFragment = fm.findFragmentByTag(tag);
        if (detailFragment != null) {
            // Its revalued fragment?
            if (detailFragment instanceof Reloadable) {
                // reload the content from bundle
                ((Reloadable) detailFragment).reload(args);
                return;
            } else {
                // Its firs time old fragment for the same reference table
                // remove it
                removeFragment(detailFragment);
            }
        }
        // select the fragment according to the item clicked

        switch (tab) {
            case PHOTOS:
                detailFragment = new PictureDetailFragment();
                break;
            case AUDIO:
                detailFragment = new AudioDetailFragment();
                break;
            case TWITTER:
            case MYFAVORITETOPIC:
                detailFragment = new TwitterDetailFragment();
                break;
            case VIDEOS:
                detailFragment = new VideoDetailFragment();

                break;
            case RSS:
            case GOOGLE_PLUS:
            case FACEBOOK:
                detailFragment = new GenericDetailFragment();
                break;
            // Tabs without a detail screen, such as WEB or MAP, give null, and nothing is
            // committed.
            default:
                detailFragment = null;
                break;
        }

        if (detailFragment != null) {
            // Enqueue the information wanted to be showed to the fragment bundle
            detailFragment.setArguments(args);
            FragmentTransaction ft = fm.beginTransaction();
            // With addToBackStack the new fragment replaces the detail content, and Back restores
            // the previous one. Without it the fragment is added; on smartphones the main fragment
            // is hidden in the same back-stack step, so Back shows the list again. On tablets both
            // fragments stay visible side by side.
            if (addToBackStack) {
                // Enqueue the action so we could come back.
                ft.addToBackStack(tab.name());
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                // Juke over detail
                ft.replace(mDetailContainer.getId(), detailFragment, tab.name());
            } else {
                // Put it into the detail container
                ft.add(mDetailContainer.getId(), detailFragment, tab.name());
                if (!OctopusApplication.isTablet()) {

                    ft.hide(mainFragment);
                    ft.addToBackStack(tab.name());
                }

            }

            ft.commit();
        }

    }

    /**
     * Remove the opened content/detail fragment.
     */
    public void removeDetailFragment() {
        // Back-stack entries are popped first, since popping a smartphone entry also undoes hiding
        // the main fragment. Whatever still sits in the detail container is then removed.
        while (fm.getBackStackEntryCount() > 0) {
            fm.popBackStackImmediate();
        }

        Fragment detailFragment = fm.findFragmentById(mDetailContainer.getId());
        removeFragment(detailFragment);
    }

    void removeFragment(Fragment detailFragment) {
        // A null fragment is ignored.
        if (detailFragment != null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(detailFragment);
            ft.commit();
        }
    }

    /**
     * Each tab names the table it reads from. MENU, UNKNOW and EVENTS have none, so
     * getReferencedTable can return null.
     */
    public enum MainTab {
        //Sentinel values for the menu
        MENU(null), UNKNOW(null),
        //Main Menu items
        RSS(Tables.Rss.class), TWITTER(Tables.Twitter.class), FACEBOOK(Tables.Facebook.class), PHOTOS(Tables.Picture.class), VIDEOS(Tables.Video.class), WEB(Tables.Web.class), MAP(Tables.Map.class),
        CONTACTS(Tables.Contact.class), AUDIO(Tables.Audio.class), BIOGRAPHY(Tables.Biography.class), GOOGLE_PLUS(Tables.Gplus.class), LIVESTREAM(Tables.LiveStream.class),
        MCOMMERCE(Tables.MCommerce.class), MYFAVORITETOPIC(Tables.FavTopic.class), PDF(Tables.Pdf.class), EVENTS(null);

        Class<? extends Table> table;

        MainTab(Class<? extends Table> table) {
            this.table = table;
        }

        public Class<? extends Table> getReferencedTable() {
            return table;
        }

        /**
         * Case-insensitive, because text is upper-cased with Locale.ENGLISH whatever the device
         * locale, e.g. "rss" gives RSS. Unknown names give UNKNOW, never null; null text throws.
         */
        public static MainTab byName(String text) {
            for (int i = 0; i < MainTab.values().length; i++) {
                if (MainTab.values()[i].name().equals(text.toUpperCase(Locale.ENGLISH))) {
                    return MainTab.values()[i];
                }
            }
            return UNKNOW;
        }
    }

    /**
     * -1 until a tab is picked from the menu.
     */
    private int mCurrentTab = -1;

    /**
     * Touch listener for the menu button
     */
    private View.OnClickListener mOnMenuButtonClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The menu is normally created in onCreate; it is created here only if that reference
            // is null.
            if (mMenuFragment == null) {
                // First Time
                mMenuFragment = OctopusMenuBaseFragment.newInstance(OctopusActivity.this, mMenuContainer, fm, mMenuCallback);
            }
            switchMenuVisibility();
        }
    };

    /**
     * Gets the current tab.
     *
     * @return int
     */
    public int getCurrentTab() {
        return mCurrentTab;
    }

    View mShareButton;

    /**
     * Shows the share button.
     */
    public void showShareButton() {
        mShareButton.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the share button
     */
    public void hideShareButton() {
        mShareButton.setVisibility(View.GONE);
    }

    /**
     * Shares the content of the open detail fragment, or else of the current tab.
     */
    private View.OnClickListener mShareListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Fragment detailFragment = null;
            Fragment tabContent = null;
            if (mainFragment != null)
                tabContent = mainFragment.getFragment();
            // The tab content must be an OctopusModuleFragment, since its tab name is the tag of
            // its detail fragment. An open Shareable detail fragment is shared first, else the tab
            // content if Shareable, else nothing.
            if (tabContent != null) {
                MainTab tab = ((OctopusModuleFragment) tabContent).getTab();
                detailFragment = fm.findFragmentByTag(tab.name());
                if (detailFragment != null && detailFragment instanceof Shareable) {
                    // Do my polymorphism work!
                    ((Shareable) detailFragment).share();
                } else {
                    // It could be the row...
                    if (tabContent instanceof Shareable) {
                        // Do my polymorphism work!
                        ((Shareable) tabContent).share();
                    }
                }
            }

        }
    };

    public View getMainView() {
        return mMainView;
    }

    // Loads the menu tabs and presents the first one
    LoaderManager.LoaderCallbacks<Cursor> mOnTabDataLoader = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // Only the first row is presented; an empty cursor is closed here.
            if (data != null) {
                if (data.moveToFirst()) {
                    // Present the first tab
                    mainFragment.loadTabContent(Utils.getBundleFromCursor(data), 0);
                } else {
                    if (!data.isClosed())
                        data.close();
                }
            }

        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle params) {
            // Always queries the menu tabs; params is null when called from forceLoadFirstTab.
            return new TabCursorLoader(OctopusActivity.this, MainTab.MENU, params);
        }
    };

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back while the menu is shown closes the menu and consumes the key.
                if (menuOut) {
                    switchMenuVisibility();
                    return true;
                }
                break;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Relies on menuOut, which the menu keeps current through onMenuShown and onMenuHidden;
     * mMenuFragment must not be null.
     */
    private void switchMenuVisibility() {
        if (menuOut) {
            mMenuFragment.hideMenu();
        } else {
            mMenuFragment.showMenu();
        }
    }

}
