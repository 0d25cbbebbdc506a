/*
 * Stand-in for Apache Cordova's CordovaPlugin. The real Cordova Android framework needs androidx
 * and the Android Gradle build, which these machines lack; this holds only what HybridNav uses.
 */
package org.apache.cordova;

import org.json.JSONArray;
import org.json.JSONException;

public class CordovaPlugin {
    public CordovaWebView webView;
    public CordovaInterface cordova;

    public void pluginInitialize() {
    }

    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        return false;
    }

    public Object onMessage(String id, Object data) {
        return null;
    }

    public void onPause(boolean multitasking) {
    }

    public void onResume(boolean multitasking) {
    }

    public void onDestroy() {
    }

    public boolean onOverrideUrlLoading(String url) {
        return false;
    }
}
