/*
 * Shows a PDF in a WebView through a web document viewer, and lets the user share it. onCreateView
 * builds the view and calls initData with the fragment arguments. initData builds the viewer
 * address, loads it and shows the activity's share button. onDestroy releases the WebView and
 * hides that button. MyWebViewClient shows the loading layout while a page loads and keeps each
 * followed link inside the same WebView.
 */
package com.syrovia.Sigue_En_LineaCom.ui.module;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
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

public class PdfModuleFragment extends OctopusModuleFragment implements Shareable {

    public static final String GOOGLE_PDF_WEB_VIEWER_URL = "https://docs.google.com/gview?embedded=true&url=";

    String mSourceUrl;
    View mLoadingView;
    WebView mWebView;

    /**
     * Holds the publication name, which is used only in the share text.
     */
    String pubTitle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.web_fragment_module_layout, container, false);
        this.mLoadingView = v.findViewById(R.id.loadingLayout);
        this.mWebView = (WebView) v.findViewById(R.id.fragmentWebView);
        this.mWebView.getSettings().setJavaScriptEnabled(true);
        this.mWebView.setWebViewClient(new MyWebViewClient());

        // initData needs mWebView, so it must run after the view fields above are set.
        initData(getArguments());

        return v;
    }

    public void initData(Bundle data) {

        this.pubTitle = data.getString(Tables.Pdf.NAME.fieldName);
        // The PDF address is appended encoded, so its own parameters stay in it. mSourceUrl, which
        // is also shared, is the viewer link, not the raw PDF link.
        this.mSourceUrl = GOOGLE_PDF_WEB_VIEWER_URL + Uri.encode(data.getString(Tables.Pdf.URL.fieldName));

        this.mWebView.loadUrl(this.mSourceUrl);
        ((OctopusActivity) getActivity()).showShareButton();
    }

    @Override
    public void onDestroy() {
        this.mWebView.destroy();
        this.mWebView = null;
        ((OctopusActivity) getActivity()).hideShareButton();
        super.onDestroy();
    }

    @Override
    public void share() {
        // The message gets the title first, then the viewer link in place of the raw PDF link.
        String message = String.format(getString(R.string.share_text_pdf), pubTitle, mSourceUrl);
        String subject = getString(R.string.share_subject_pdf);
        Utils.shareData(getActivity(), message, subject);
    }


    private class MyWebViewClient extends WebViewClient {

        public MyWebViewClient() {
            super();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The loading layout stays visible from the start of a page load until onPageFinished
            // hides it.
            PdfModuleFragment.this.mLoadingView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            PdfModuleFragment.this.mLoadingView.setVisibility(View.GONE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The link is loaded in this fragment's WebView. Returning true tells the WebView the
            // load has already been handled, so it does not load the link again itself.
            PdfModuleFragment.this.mWebView.loadUrl(url);
            return true;
        }

    }

}
