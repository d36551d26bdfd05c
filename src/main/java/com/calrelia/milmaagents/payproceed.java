/*
 * Prepares a WebView screen with JavaScript enabled and reads the stored token and environment.
 * onCreateView makes the activity's back button visible, sets up the WebView, reads preferences
 * and then calls call_Url. call_Url builds Authorization and environment header values from those
 * fields in a local map.
 */
package com.calrelia.milmaagents;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.Map;

public class payproceed extends Fragment {
    public static final String MyPREFERENCES = "MyPrefs";
    public static final String Name = "nameKey";
    public static final String Environment = "envKey";
    String token, environment;
    private static ProgressDialog mProgressDialog;
    SharedPreferences sharedpreferences;
    WebView mWebView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_payproceed, container, false);
        ImageView backbtn = (ImageView) getActivity().findViewById(R.id.backbtn);
        backbtn.setVisibility(View.VISIBLE);
        mWebView = (WebView) v.findViewById(R.id.webview);
        // Cache and history are cleared so the screen starts without pages from an earlier visit.
        mWebView.clearCache(true);
        mWebView.clearHistory();

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        sharedpreferences = getActivity().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        // Token and environment are set only when the Name key exists; otherwise they stay null.
        if (sharedpreferences.contains(Name)) {
            token = sharedpreferences.getString(Name, "");
            environment = sharedpreferences.getString(Environment, "");
        }
        call_Url();


        return v;
    }

    /**
     * Depends on onCreateView having read token and environment first; the Authorization value is
     * "Bearer " followed by the token.
     */
    public void call_Url() {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", "Bearer " + token);
        headers.put("environment", environment);
    }

}
