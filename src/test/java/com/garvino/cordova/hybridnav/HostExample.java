/*
 * Wires HybridNav and SpinnerPlugin into one Robolectric activity and web view, then drives
 * HybridNav through its page actions in order and prints each answer. start must run before exec
 * or any link check, because it creates the interface, web view and plugin manager they all use.
 * HybridNavTest reuses start, exec and the view and webView fields. run sets the append preference
 * before start so the user agent calls have a base value to change. It resumes the plugin before
 * the calls and pauses it afterwards, so isAppActive can be seen to change.
 */
package com.garvino.cordova.hybridnav;

import android.app.Activity;
import android.webkit.WebView;

import com.garvino.cordova.spinner.SpinnerPlugin;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does Cordova's part for HybridNav: builds the activity and web view, loads the plugins by name
 * and passes the page's calls to them. Run it with: mvn test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    Activity activity;
    WebView view;
    CordovaInterface cordova;
    CordovaWebView webView;
    /**
     * JUnit builds a new test instance per test method, so each test gets fresh plugin objects.
     */
    final HybridNav hybridNav = new HybridNav();
    final SpinnerPlugin spinner = new SpinnerPlugin();

    void start(Activity activity, CordovaPreferences preferences) {
        this.activity = activity;
        cordova = new CordovaInterface(activity);
        view = new WebView(activity);
        webView = new CordovaWebView(view, preferences, cordova);
        // addService gives the plugin the web view and interface and then calls pluginInitialize,
        // so HybridNav is initialized before SpinnerPlugin is registered.
        webView.getPluginManager().addService("HybridNav", hybridNav);
        // postMessage visits plugins in registration order, so HybridNav gets each message before
        // SpinnerPlugin.
        webView.getPluginManager().addService("SpinnerPlugin", spinner);
    }

    /** Sends one page call to HybridNav, as Cordova's bridge does, and waits for its file tasks. */
    CallbackContext exec(String action, String rawArgs) throws Exception {
        // The callback id is the service name plus the action, for example "HybridNavisAppActive".
        // rawArgs must parse as a JSON array, or the answer is an error carrying the parse
        // message.
        CallbackContext callbackContext = webView.getPluginManager().exec("HybridNav", action, "HybridNav" + action, rawArgs);
        // The pool has one thread and runs tasks in order, so waiting on this empty task returns
        // only after every task queued before it has run. That makes the answer final even when
        // the plugin finishes it in the background.
        cordova.getThreadPool().submit(new Runnable() {
                    public void run() {
                    }
                }).get();
        return callbackContext;
    }

    @Test
    public void run() throws Exception {
        CordovaPreferences preferences = new CordovaPreferences();
        preferences.set("AppendUserAgent", "QAMentor");
        start(Robolectric.buildActivity(Activity.class).setup().get(), preferences);
        hybridNav.onResume(false);
        // Same directory name used for the file passed to addFilesInDownloadApp below, so that
        // path lies inside the app's downloads folder.
        String downloads = activity.getExternalFilesDir("Download").getAbsolutePath();
        // Each row is an action name and its raw JSON argument text, run top to bottom; the host
        // and list setters take an array nested in the argument array.
        String[][] calls = {
            {"setDefaultHostChr", "[[\"intranet.example\"]]"},
            {"setChrDefaultWhitelistHosts", "[[\"docs.example\"]]"},
            {"setChrDefaultWhitelistPatterns", "[[\"/shared/\"]]"},
            {"getDownloadPath", "[\"report.pdf\"]"},
            {"addFilesInDownloadApp", "[\"" + downloads + "/report.pdf\"]"},
            {"isAppActive", "[]"},
            {"setIABUserAgentAppendString", "[]"},
            {"resetUserAgentAppendString", "[]"},
            {"resetDefaultHostChr", "[]"},
        };
        for (String[] call : calls) {
            CallbackContext answer = exec(call[0], call[1]);
            System.out.println(call[0] + " " + call[1] + " -> "
                    + (answer.isFinished() ? (answer.isSuccess() ? "success " : "error ") + answer.getMessage() : "no answer"));
            if (call[0].endsWith("UserAgentAppendString")) {
                System.out.println("  AppendUserAgent = " + preferences.getString("AppendUserAgent", null));
            }
        }
        hybridNav.onPause(false);
        System.out.println("isAppActive after onPause -> " + exec("isAppActive", "[]").getMessage());
        String[] links = {"https://portal.alpha.example/home", "https://portal.alpha.example/ck_pictures/a.png", "https://news.example/", "mailto:help@example.com"};
        for (String link : links) {
            System.out.println("onOverrideUrlLoading " + link + " -> " + (hybridNav.onOverrideUrlLoading(link) ? "in-app browser" : "web view"));
        }
        // Reaches every registered plugin; SpinnerPlugin dismisses any dialog it is showing.
        webView.getPluginManager().postMessage("onPageFinished", null);
        System.out.println("page finished, cookies flushed");
    }
}
