/*
 * Fragment that shows a fixed PDF in a WebView by loading it through an online viewer page, with a
 * progress dialog covering each page load. init builds the dialog and starts the load, and
 * listener then attaches the client that shows and dismisses the dialog; both run in onCreateView
 * before the view is returned. Any download the page starts is handed to another app.
 */
package com.calrelia.milmaagents;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class openpdf extends Fragment {
    WebView webview;
    ProgressDialog pDialog;
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.activity_openpdf, container, false);
        webview = (WebView) view.findViewById(R.id.webview);
        webview.getSettings().setJavaScriptEnabled(true);

        // loadUrl in init only queues the load, so the client that listener sets right after is in
        // place before the page callbacks arrive.
        init();
        listener();

        return view;
    }

    private void init() {
        pDialog = new ProgressDialog(getActivity());
        pDialog.setTitle("Opening PDF");
        pDialog.setMessage("Loading...");
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);
        String pdf ="http://www.adobe.com/devnet/acrobat/pdfs/pdf_open_parameters.pdf";
        // The document address becomes the url query value of the viewer address, so the WebView
        // opens the viewer page rather than the file itself.
        pdf = "https://drive.google.com/viewerng/viewer?embedded=true&url=" + pdf;
        webview.loadUrl(pdf);
    }

    private void listener() {
        webview.setWebViewClient(new WebViewClient(){

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Called at each page start, so the dialog can be shown more than once;
                // onPageFinished hides it again.
                pDialog.show();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                pDialog.dismiss();
            }
        });

        webview.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // A download is opened with ACTION_VIEW by whichever app handles that URL; if no
                // app can handle it, startActivity throws ActivityNotFoundException.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });

    }
}
