package com.calrelia.milmaagents;

import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bridge that exposes these methods to WebView JavaScript. Each call is delegated to the supplied
 * CFWebIntentInterface.
 */
public class CFWebIntentJSInterface {

    private final CFWebIntentInterface cfWebIntentInterface;

    public CFWebIntentJSInterface(CFWebIntentInterface cfWebIntentInterface) {
        this.cfWebIntentInterface = cfWebIntentInterface;
    }

    /**
     * Returns the list of apps which can perform the given action
     *
     * @param action - Intent action to query.
     * @return json string of list of apps that can perform the action
     */
    @android.webkit.JavascriptInterface
    public String getAppList(final String action) {

        // Page JavaScript calls this on a WebView background thread, not the UI thread, so the
        // interface must handle that.
        final List<ResolveInfo> intentList = cfWebIntentInterface.getAppList(action);

        final JSONArray jsonArray = new JSONArray();

        // Any exception, including a null list, ends the loop and returns the entries gathered so
        // far. At worst the result is "[]".
        try {
            for (ResolveInfo info : intentList) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("appName", cfWebIntentInterface.getAppName(info.activityInfo.applicationInfo));
                jsonObject.put("appPackage", info.activityInfo.packageName);
                jsonArray.put(jsonObject);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return jsonArray.toString();
    }

    /**
     * Opens the given app for which package name is passed
     *
     * @param packageName - Package for the app.
     * @return true - After opening the app
     */
    @android.webkit.JavascriptInterface
    public boolean openApp(final String action, final String packageName) {

        // Exceptions from openApp reach the caller. If none is thrown, true is returned whether or
        // not an app actually opened.
        cfWebIntentInterface.openApp(action, packageName);

        return true;
    }

    public interface CFWebIntentInterface {
        List<ResolveInfo> getAppList(String action);

        void openApp(String action, String packageName);

        String getAppName(ApplicationInfo applicationInfo);
    }


}
