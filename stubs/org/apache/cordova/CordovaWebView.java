/*
 * Stand-in for Apache Cordova's CordovaWebView. The real Cordova Android framework needs androidx
 * and the Android Gradle build, which these machines lack; this wraps an android.webkit.WebView.
 */
package org.apache.cordova;

import android.webkit.WebView;

public class CordovaWebView {
    private final WebView view;
    private final CordovaPreferences preferences;
    private final ICordovaCookieManager cookieManager = new ICordovaCookieManager();
    private final PluginManager pluginManager;

    public CordovaWebView(WebView view, CordovaPreferences preferences, CordovaInterface cordova) {
        this.view = view;
        this.preferences = preferences;
        this.pluginManager = new PluginManager(this, cordova);
    }

    public CordovaPreferences getPreferences() {
        return preferences;
    }

    public ICordovaCookieManager getCookieManager() {
        return cookieManager;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public void loadUrl(String url) {
        view.loadUrl(url);
    }
}
