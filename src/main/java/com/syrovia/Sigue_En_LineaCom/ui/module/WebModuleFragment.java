/*
 * Shows web content in a JavaScript-enabled WebView, either inline HTML from CONTENT or a page
 * loaded from URL, and offers it for sharing. initData chooses the source and a matching share
 * text template. MyWebViewClient shows a loading overlay while each page loads and keeps followed
 * links inside the same view, and share formats the chosen template with mSource.
 */
package com.syrovia.Sigue_En_LineaCom.ui.module;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syrovia.Sigue_En_LineaCom.R;
import com.syrovia.Sigue_En_LineaCom.model.Tables;
import com.syrovia.Sigue_En_LineaCom.ui.OctopusActivity;
import com.syrovia.Sigue_En_LineaCom.ui.detail.Shareable;
import com.syrovia.Sigue_En_LineaCom.ui.module.base.OctopusModuleFragment;
import com.syrovia.Sigue_En_LineaCom.util.Utils;

public class WebModuleFragment extends OctopusModuleFragment implements Shareable {
    WebView mWebView;
    View mLoadingView;

    /**
     * Holds the inline HTML when CONTENT is non-empty, otherwise the URL; share() inserts
     * whichever one it holds.
     */
    private String mSource;
    String shareText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.web_fragment_module_layout, container, false);
        mLoadingView = v.findViewById(R.id.loadingLayout);
        mWebView = (WebView) v.findViewById(R.id.fragmentWebView);
        mWebView.getSettings().setJavaScriptEnabled(true);

        mWebView.setWebViewClient(new MyWebViewClient());

        // Called before returning the view because initData loads into mWebView, which exists only
        // after inflation.
        initData(getArguments());

        return v;
    }

    public void initData(Bundle data) {
        String content = data.getString(Tables.Web.CONTENT.fieldName);

        if (!TextUtils.isEmpty(content)) {
            mSource = content;
            // Given with a base URL, so '#', '%' and '?' in the HTML are not read as URL syntax.
            mWebView.loadDataWithBaseURL(null, mSource, "text/html", "UTF-8", null);
            shareText = getString(R.string.share_text_web_content);
        } else {
            mSource = data.getString(Tables.Web.URL.fieldName);
            mWebView.loadUrl(mSource);
            shareText = getString(R.string.share_text_web);
        }
       
        ((OctopusActivity) getActivity()).showShareButton();
    }

    private class MyWebViewClient extends WebViewClient {

        public MyWebViewClient() { }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The overlay appears at every page start and hides at every finish, including links
            // followed inside the view.
            mLoadingView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            mLoadingView.setVisibility(View.GONE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Each link loads in this same WebView, and returning true marks the load as handled
            // here, so no other app is asked to open it.
            mWebView.loadUrl(url);
            return true;
        }
    }

    @Override
    public void onDestroy() {
        // Releases the WebView's resources; the field is then cleared so the destroyed view is not
        // reused.
        mWebView.destroy();
        mWebView = null;

        ((OctopusActivity) getActivity()).hideShareButton();

        super.onDestroy();
    }

    @Override
    public void share() {
        // With inline content the message gets the HTML itself, otherwise the page URL.
        String message = String.format(shareText, mSource);
        String subject = getString(R.string.share_subject_web);

        Utils.shareData(getActivity(), message, subject);
    }
}
