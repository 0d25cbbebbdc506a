/*
 * Stand-in for Apache Cordova's ICordovaCookieManager. The real Cordova Android framework needs
 * androidx and the Android Gradle build, which these machines lack; this flushes the WebView's cookies.
 */
package org.apache.cordova;

import android.webkit.CookieManager;

public class ICordovaCookieManager {
    public void flush() {
        CookieManager.getInstance().flush();
    }
}
