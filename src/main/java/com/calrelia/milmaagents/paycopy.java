package com.calrelia.milmaagents;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calrelia.milmaagents.Settings.commonFn;
import com.calrelia.milmaagents.Webservices.WebServiceConstants;

import java.util.HashMap;
import java.util.Map;

public class paycopy extends Fragment {
    View toastView;
    TextView tv_toast;
    Fragment fragment = null;
    private static String JSON_URL, JSON_URL_CART;
    private static String JSON_URL_PAY_INIT = WebServiceConstants.PAY_INIT;
    public static final String MyPREFERENCES = "MyPrefs";
    public static final String Name = "nameKey";
    public static final String Environment = "envKey";
    double balance;
    String token,environment;
    EditText amt;
    Button pay,cancel;
    int amount;
    String amts;
    String payflag = "0";
    private static ProgressDialog mProgressDialog;
    ProgressDialog pdLoading;
    WebView mWebView;
    SharedPreferences sharedpreferences;
    ProgressDialog pd;
    commonFn fn;
    String gateway1ref;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_pay, container, false);
        ImageView backbtn = (ImageView) getActivity().findViewById(R.id.backbtn);
        backbtn.setVisibility(View.VISIBLE);
        toastView = getLayoutInflater().inflate(R.layout.activity_toast_custom_view, null);
        tv_toast = (TextView) toastView.findViewById(R.id.customToastText);
        sharedpreferences = getActivity().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        // Without the Name key, token and environment stay null and the headers are built from
        // null.
        if (sharedpreferences.contains(Name)) {
            token = sharedpreferences.getString(Name, "");
            environment = sharedpreferences.getString(Environment, "");
        }

        // Built after the preferences are read because the helper takes token and environment.
        fn = new commonFn(getFragmentManager(), fragment, toastView, getContext(), token, environment);
        fn.getmax_cal();
        // Read right after getmax_cal(), so it holds whatever that call left in gateway1referer.
        gateway1ref=fn.gateway1referer;
        if (getArguments() != null) {
            // Without arguments payflag keeps its default "0" and balance stays 0.0.
            payflag = getArguments().getString("payflag");
            balance = getArguments().getDouble("balance");
            Log.d("payflag", payflag);
        }

        mWebView = (WebView) v.findViewById(R.id.webview);
        // Cache and history are cleared so each visit starts without pages left from an earlier
        // one.
        mWebView.clearCache(true);
        mWebView.clearHistory();

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setDatabaseEnabled(true);
        // Replaced by the client installed in call_Url before the first load.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // Shown before loading starts; the navigation client shows and dismisses it per page.
        pd = ProgressDialog.show(getActivity(), "", "Loading...", true);

        call_Url();
        return v;
    }

    public void call_Url() {


        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Accept", "application/json");
        headers.put("Authorization", "Bearer " + token);
        headers.put("environment", environment);


        Map<String, String> extraHeaders = new HashMap<String, String>();

        SharedPreferences sharedpreferences = getActivity().getSharedPreferences("patient", Context.MODE_PRIVATE);
        // Logs only whether a session ID exists and its expires value (0 when absent), not the ID.
        Log.i("TAG", "sessionID -- "+(sharedpreferences.getString("sessionID", null) != null ? "set" : "none") + " expiry "+sharedpreferences.getLong("expires",0));
        extraHeaders.put("Authorization", token);
        // Replaces the previous Authorization entry, so the header sent is "Bearer " plus the
        // token.
        extraHeaders.put("Authorization", "Bearer " + token);
        extraHeaders.put("environment", environment);

        mWebView.setWebViewClient(new WebViewClient() {


            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Log.d("TAG", "Error loading URL: " + request.getUrl().toString() + " Error: " + error.getDescription());
                }
                Toast.makeText(getActivity(), error.getDescription(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.d("TAG", "Page started loading: " + url);
                Log.d("test", "alden");
                Log.d("on page started", url);
                // Each page start, redirects included, shows the dialog again.
                pd.show();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d("TAG", "Page finished loading: " + url);
                super.onPageFinished(view, url);

                // Order matters: paymentsuccess is tested first, and fail matches any URL
                // containing it, such as one with "failure".
                if (url.contains("paymentsuccess")) {
                    fn.toast_mesg( "Transaction Successful");
                    fragment = new Transactions();
                    fn.make_fragment(fragment);
                } else if (url.contains("fail")) {
                    fn.toast_mesg( "Transaction Failed");
                    fragment = new Transactions();
                    fn.make_fragment(fragment);
                } else if (url.contains("pending")) {
                    fn.toast_mesg( "Transaction Pending");
                    fragment = new Transactions();
                    fn.make_fragment(fragment);
                }

                // Dismissed after every finished page, whether or not the screen changed.
                pd.dismiss();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String urlNewString = request.getUrl().toString();
                Log.d("TAG", "Loading URL: " + request.getUrl().toString());
                Map<String, String> headers = new HashMap<>();
                // Headers are copied into a new map and logged one per line, followed by a
                // separator line.
                headers.putAll(request.getRequestHeaders());
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    Log.d("TAG", "XYZ Headers " + entry.getKey() + ": " + entry.getValue());
                }
                Log.d("---------------------", "------------------------------");

                // upi links open in whatever app handles the scheme; returning true keeps the
                // WebView from loading it.
                if (urlNewString.startsWith("upi://")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(urlNewString));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // no app on the device handles the upi scheme
                        e.printStackTrace();
                    }
                    return true;
                }

                Map<String, String> noCacheHeaders = new HashMap<>();
                Log.d("webview url ", urlNewString);
                // Every non-upi URL, gateway redirects included, is reloaded without extra
                // headers, so only the first pay request carries Authorization; returning true
                // cancels the WebView's own navigation.
                view.loadUrl(urlNewString);


                return true;

            }


        });


        String url = WebServiceConstants.PAY_URL;
        // With payflag other than "0" and balance 150.0 the URL gets "?balance=150.0" appended.
        if (payflag.equals("0"))
            mWebView.loadUrl(url, extraHeaders);
        else
            mWebView.loadUrl(url+"?balance="+balance, extraHeaders);
    }

    public void send_pay() {


    }

    /**
     * Logs each URL with its request headers, page start and finish, and load errors, then defers
     * to WebViewClient so default behaviour is kept.
     */
    private class DebugWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Log.d("TAG", "Loading URL: " + request.getUrl().toString());
            Map<String, String> headers = new HashMap<>();
            headers.putAll(request.getRequestHeaders());
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                Log.d("TAG", "XYZ Headers " + entry.getKey() + ": " + entry.getValue());
            }
            Log.d("---------------------", "------------------------------");

            // The base class returns false, so the WebView loads the URL itself.
            return super.shouldOverrideUrlLoading(view, request);
        }


        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d("TAG", "Page started loading: " + url);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d("TAG", "Page finished loading: " + url);
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Log.d("TAG", "Error loading URL: " + request.getUrl().toString() + " Error: " + error.getDescription());
            }
            // The base class receives the error after logging.
            super.onReceivedError(view, request, error);
        }
    }

    /**
     * Logs load progress as a percentage from 0 to 100 before passing it to the base class.
     */
    private class DebugWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            Log.d("TAG", "Loading progress: " + newProgress + "%");
            super.onProgressChanged(view, newProgress);
        }
    }
}
