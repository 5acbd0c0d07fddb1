/*
 * Shows a timed advertising banner in a WebView inside the views built by the subclasses, and
 * picks which subclass to use. A subclass inflates its layout through createView, the banner
 * WebView is then looked up by id, and loadAdBanner restarts a loader whose result is loaded into
 * that WebView. When a banner page finishes loading, two timers start: one hides the banner after
 * ten seconds, and the other reloads it after thirty seconds, which repeats the cycle.
 * stopAdTimers cancels both timers; it runs before each new pair is scheduled and is called by
 * subclasses when their content changes.
 */
package com.syrovia.Sigue_En_LineaCom.ui.main;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syrovia.Sigue_En_LineaCom.OctopusApplication;
import com.syrovia.Sigue_En_LineaCom.R;
import com.syrovia.Sigue_En_LineaCom.loader.AdBannerLoader;
import com.syrovia.Sigue_En_LineaCom.model.Holder;
import com.syrovia.Sigue_En_LineaCom.util.ConfigHelper;
import com.syrovia.Sigue_En_LineaCom.util.Utils;

import java.util.Timer;
import java.util.TimerTask;

public abstract class OctopusMainBaseFragment extends Fragment {

    /**
     * Loader id used with this fragment's LoaderManager both to restart and to destroy the banner
     * loader.
     */
    private static final int ADBANNER_LOADER = 8140026;

    private WebView mAdBannerWebView;
    Timer mAdBannerReloaderTimer;
    Timer mAdBannerHideTimer;
    /**
     * A null result leaves the WebView as it was; a non-null one loads its banner_url and keeps
     * the holder as the view's tag, which the touch listener reads back on a tap.
     */
    private LoaderManager.LoaderCallbacks<Holder.BannerHolder> mAdBannerLoader = new LoaderManager.LoaderCallbacks<Holder.BannerHolder>() {

        // Both timers fire on Timer background threads, so each task posts its work onto the
        // WebView to change the view on the UI thread.
        private WebViewClient mWClient = new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                view.setVisibility(View.VISIBLE);
                // Cancels any earlier pair, so only one hide and one reload are pending at a time.
                stopAdTimers();
                mAdBannerHideTimer = new Timer();
                mAdBannerHideTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        mAdBannerWebView.post(new Runnable() {
                            @Override
                            public void run() {
                                mAdBannerWebView.setVisibility(View.GONE);
                                mAdBannerWebView.setOnClickListener(null);
                                mAdBannerWebView.setTag(null);
                            }
                        });
                    }
                }, 10000);
                // Reloads without force-clean, so after the hide timer has fired the banner stays
                // hidden until the next page finishes and shows it again.
                mAdBannerReloaderTimer = new Timer();
                mAdBannerReloaderTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        mAdBannerWebView.post(new Runnable() {
                            @Override
                            public void run() {
                                loadAdBanner(false);
                            }
                        });
                    }
                }, 30000);
            }
        };


        @Override
        public Loader<Holder.BannerHolder> onCreateLoader(int id, Bundle bundle) {
            return new AdBannerLoader(getActivity());
        }

        @Override
        public void onLoadFinished(Loader<Holder.BannerHolder> loader, Holder.BannerHolder data) {
            if (data != null) {
                mAdBannerWebView.loadUrl(data.banner_url);
                mAdBannerWebView.setTag(data);
                mAdBannerWebView.setOnTouchListener(listener);
                mAdBannerWebView.setWebViewClient(mWClient);
            }
        }

        // Returns true, consuming the event, for every action except ACTION_UP; on ACTION_UP it
        // opens click_url in a viewer activity if present, fires a GET request to pixel_url if
        // present, and returns false.
        private View.OnTouchListener listener = new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean result = false;

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Holder.BannerHolder bannerHolder = (Holder.BannerHolder) v.getTag();
                    if (!TextUtils.isEmpty(bannerHolder.click_url)) {
                        Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(bannerHolder.click_url));
                        startActivity(in);
                    }
                    if (!TextUtils.isEmpty(bannerHolder.pixel_url))
                        new Utils.AsyncHttpGetRequest().execute(bannerHolder.pixel_url);
                } else {
                    result = true;
                }
                return result;
            }
        };

        @Override
        public void onLoaderReset(Loader<Holder.BannerHolder> loader) {
        }
    };

    /**
     * With NAV_LATERAL on a phone this returns the pager fragment; on a tablet NAV_LATERAL falls
     * through to default and, like every other navigation value, gives the tabbed fragment.
     */
    public static OctopusMainBaseFragment newInstance() {
        OctopusMainBaseFragment mainFragment;
        switch (ConfigHelper.getInstance().getNavigation()) {
            case NAV_LATERAL:
                if (!OctopusApplication.isTablet()) {
                    mainFragment = new OctopusMainPagerFragment();
                    break;
                }
            default:
                mainFragment = new OctopusMainTabbedFragment();
            break;
        }
        return mainFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = createView(inflater, container, savedInstanceState);
        // Subclass layouts must contain a WebView with id banner; the lookup runs after createView
        // so the subclass view already exists.
        mAdBannerWebView = (WebView) view.findViewById(R.id.banner);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        GradientDrawable bgBanner = new GradientDrawable();
        // GradientDrawable alpha runs from 0 to 255, so 204 paints the black banner background at
        // 204/255 = 80% opacity.
        bgBanner.setAlpha(204);
        bgBanner.setColor(Color.BLACK);
        Utils.setBackground(view.findViewById(R.id.banner_container), bgBanner);
    }

    public abstract View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    public abstract void loadTabContent(Bundle data, int sourcePosition);

    public abstract Fragment getFragment();

    /**
     * forceClean hides the banner and drops its tag at once, so the old ad is gone while the new
     * one loads; false keeps whatever is currently shown.
     */
    protected void loadAdBanner(boolean forceClean) {
        if (forceClean) {
            mAdBannerWebView.setVisibility(View.GONE);
            mAdBannerWebView.setOnClickListener(null);
            mAdBannerWebView.setTag(null);
        }
        getLoaderManager().restartLoader(ADBANNER_LOADER, null, mAdBannerLoader);
    }

    protected void stopAdTimers() {
        if (mAdBannerReloaderTimer != null) {
            mAdBannerReloaderTimer.cancel();
            mAdBannerReloaderTimer = null;
        }
        if (mAdBannerHideTimer != null) {
            mAdBannerHideTimer.cancel();
            mAdBannerHideTimer = null;
        }
    }

    @Override
    public void onDestroy() {
        // Destroys the banner loader together with the fragment; subclasses destroy their own page
        // loader first and then call this.
        getLoaderManager().destroyLoader(ADBANNER_LOADER);
        super.onDestroy();
    }
}
