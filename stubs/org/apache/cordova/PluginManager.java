/*
 * Stand-in for Apache Cordova's PluginManager. The real Cordova Android framework needs androidx
 * and the Android Gradle build, which these machines lack; this loads plugins by service name and
 * passes the page's calls and messages to them.
 */
package org.apache.cordova;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class PluginManager {
    private static final String LOG_TAG = "PluginManager";

    private final Map<String, CordovaPlugin> plugins = new LinkedHashMap<String, CordovaPlugin>();
    private final CordovaWebView webView;
    private final CordovaInterface cordova;

    public PluginManager(CordovaWebView webView, CordovaInterface cordova) {
        this.webView = webView;
        this.cordova = cordova;
    }

    public void addService(String service, CordovaPlugin plugin) {
        plugin.webView = webView;
        plugin.cordova = cordova;
        plugins.put(service, plugin);
        plugin.pluginInitialize();
    }

    public CallbackContext exec(String service, String action, String callbackId, String rawArgs) {
        CordovaPlugin plugin = plugins.get(service);
        if (plugin == null) {
            Log.d(LOG_TAG, "exec() call to unknown plugin: " + service);
            // Cordova sends a class-not-found error instead.
            return null;
        }
        CallbackContext callbackContext = new CallbackContext(callbackId);
        try {
            if (!plugin.execute(action, new JSONArray(rawArgs), callbackContext)) {
                callbackContext.error("Invalid action");
            }
        } catch (JSONException e) {
            callbackContext.error(e.getMessage());
        }
        return callbackContext;
    }

    public void postMessage(String id, Object data) {
        for (CordovaPlugin plugin : plugins.values()) {
            // Cordova stops at the first non-null result and returns it.
            plugin.onMessage(id, data);
        }
    }
}
