/*
 * A Cordova plugin that decides, for each URL the web view is about to load, whether to open it in
 * an in-app browser through a JavaScript call or let the web view load it. The decision uses
 * built-in host and path lists merged with lists that JavaScript sets through execute. Other
 * actions pick a free file path in the app's Downloads directory and register a finished file with
 * the system download manager; both run on Cordova's thread pool. Lifecycle callbacks track
 * whether the activity is in the foreground, and a saved user agent suffix can be switched to an
 * "IAB" variant and back.
 */
package com.garvino.cordova.hybridnav;

import android.app.DownloadManager;
import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HybridNav extends CordovaPlugin {
    private static final String LOG_TAG = "HybridNav";
    private static final String APPEND_USER_AGENT_KEY = "AppendUserAgent";

    /**
     * Set by setDefaultHostChr. While it is null the host check in onOverrideUrlLoading is
     * skipped, so only pattern matches go to the in-app browser. It is static, so every instance
     * shares it, and volatile and replaced whole, so a reader sees either the old list or the
     * complete new one.
     */
    public static volatile ArrayList<String> defaultChrHosts;
    /**
     * Extra hosts merged into the built-in whitelist on each URL check; null means the built-in
     * list alone.
     */
    public static volatile ArrayList<String> defaultWhitelistHosts;
    /**
     * Extra path fragments merged with the built-in patterns; each is matched case-insensitively
     * as a substring of the whole URL.
     */
    public static volatile ArrayList<String> defaultWhitelistPatterns;

    /**
     * Set true only by onResume and false by onPause and onDestroy, so isAppActive reports false
     * until the first resume.
     */
    private boolean appActive = false;
    private String defaultUserAgentAppendString;

    @Override
    public void pluginInitialize() {
        super.pluginInitialize();

        // Read and store any initial value for AppendUserAgent configured in the preferences
        defaultUserAgentAppendString = webView.getPreferences().getString(APPEND_USER_AGENT_KEY, null);

        // Remove FLAG_SECURE applied to application window
        cordova.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("setDefaultHostChr")) {
            setDefaultHostChr(args);
            return true;
        } else if (action.equals("resetDefaultHostChr")) {
            resetDefaultHostChr();
            return true;
        } else if (action.equals("setChrDefaultWhitelistHosts")) {
            setChrDefaultWhitelistHosts(args);
            return true;
        } else if (action.equals("setChrDefaultWhitelistPatterns")) {
            setChrDefaultWhitelistPatterns(args);
            return true;
        } else if (action.equals("getDownloadPath")) {
            // The argument is read on the calling thread, so a missing or non-string argument
            // throws JSONException to Cordova before any work is queued.
            final String fileName = args.getString(0);
            // The file system checks run on Cordova's thread pool instead of the thread that
            // called execute.
            cordova.getThreadPool().execute(new Runnable() {
                        public void run() {
                            getDownloadPath(fileName,callbackContext);
                        }
                    });
            return true;
        } else if (action.equals("addFilesInDownloadApp")) {
            final String filePath = args.getString(0);
            cordova.getThreadPool().execute(new Runnable() {
                        public void run() {
                            addFilesInDownloadApp(filePath);
                        }
                    });

            return true;
        } else if(action.equals("isAppActive")) {
            isAppActive(callbackContext);
            return true;
        }
        else if(action.equals("setIABUserAgentAppendString")) {
            setIABUserAgentAppendString();
            return true;
        }
        else if(action.equals("resetUserAgentAppendString")) {
            resetUserAgentAppendString();
            return true;
        }
        return false;
    }

    @Override
    public Object onMessage(String id, Object data) {
        // Other message ids are ignored, and null is returned for every id.
        if("onPageFinished".equals(id)) {
            // Flush persisted cookies as soon as page is finished loading.
            webView.getCookieManager().flush();
        }
        return null;
    }
    
    private void setDefaultHostChr(JSONArray args) {
        try {
            JSONArray hosts = args.getJSONArray(0);
            // The list is replaced, not merged, and only once it is filled. If the argument is not
            // an array, the previous list is left unchanged.
            ArrayList<String> chrHosts = new ArrayList<String>();
            for(int i = 0; i < hosts.length(); i++) {
                chrHosts.add(hosts.getString(i));
            }
            defaultChrHosts = chrHosts;
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Unable to extract json array from args");
        }
    }

    private void resetDefaultHostChr() {
        // The list is replaced by an empty one, so it stays non-null. Host checks therefore still
        // run, against the built-in whitelist alone.
        if(defaultChrHosts != null) {
            defaultChrHosts = new ArrayList<String>();
        }
    }

    private void setIABUserAgentAppendString() {
        // For example, a saved suffix "App" becomes "AppIAB"; resetUserAgentAppendString restores
        // "App".
        webView.getPreferences().set(APPEND_USER_AGENT_KEY, defaultUserAgentAppendString+"IAB");
    }

    private void resetUserAgentAppendString() {
        webView.getPreferences().set(APPEND_USER_AGENT_KEY, defaultUserAgentAppendString);
    }

    private void setChrDefaultWhitelistHosts(JSONArray args) {
        try {
            JSONArray hosts = args.getJSONArray(0);
            ArrayList<String> whitelistHosts = new ArrayList<String>();
            for (int i = 0; i < hosts.length(); i++) {
                whitelistHosts.add(hosts.getString(i));
            }
            defaultWhitelistHosts = whitelistHosts;
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Unable to extract json array from args");
        }
    }

    private void setChrDefaultWhitelistPatterns(JSONArray args) {
        try {
            JSONArray patterns = args.getJSONArray(0);
            ArrayList<String> whitelistPatterns = new ArrayList<String>();
            for (int i = 0; i < patterns.length(); i++) {
                whitelistPatterns.add(patterns.getString(i));
            }
            defaultWhitelistPatterns = whitelistPatterns;
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Unable to extract json array from args");
        }
    }
    
    private void getDownloadPath(String fileName, CallbackContext callbackContext) {
        try {
            JSONObject obj = new JSONObject();
            // The regex splits at the last dot followed by at least one non-dot character.
            // "a.b.pdf" gives "a.b" and extension ".pdf"; ".env" gives "" and ".env"; "x." has no
            // match, so its whole name is kept and the extension is "".
            String fileNameWithoutEx = fileName.split("\\.(?=[^\\.]+$)")[0];
            // The extension keeps its dot. A name with no extension, such as "report", gives "".
            String ex = fileName.substring(fileNameWithoutEx.length());
            File downloadDir = cordova.getActivity().getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            // getExternalFilesDir returns null when shared storage is unavailable.
            if (downloadDir == null) {
                Log.e(LOG_TAG, "Download directory is unavailable");
                callbackContext.error("Download directory is unavailable");
                return;
            }
            String defaultDownloadDirPath = downloadDir.getAbsolutePath();
            String fileDownloadPath = defaultDownloadDirPath+"/"+fileName;
            // Numbering starts at 1 and stops at the first name that does not exist: if "a.pdf"
            // and "a-1.pdf" exist, the result is "a-2.pdf".
            int i = 1;
            boolean fileStatus = new File(fileDownloadPath).exists();
            while(fileStatus) {
                fileDownloadPath = defaultDownloadDirPath+"/"+fileNameWithoutEx+"-"+Integer.toString(i)+ex;
                fileStatus = new File(fileDownloadPath).exists();
                i++;
            }
            // Checked on the final path after numbering, so a name that contains "../" and
            // resolves elsewhere is rejected even when no collision occurred.
            if (!isInDirectory(new File(defaultDownloadDirPath), new File(fileDownloadPath))) {
                Log.e(LOG_TAG, "File name resolves outside the download directory");
                callbackContext.error("Invalid file name");
                return;
            }
            obj.put("fileDownloadPath",fileDownloadPath);
            callbackContext.success(obj);
        } catch(JSONException e) {
            Log.e(LOG_TAG, "Json error getDownloadPath");
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links. Appending the separator stops a sibling
     * such as "Download2" from matching the prefix "Download", and the directory itself does not
     * count as inside. An IOException counts as outside.
     */
    private boolean isInDirectory(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private void addFilesInDownloadApp(String filePath) {
        File fileObj = new File(filePath);
        File downloadDir = cordova.getActivity().getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // A path that fails the check is dropped with only a log line; the JavaScript side gets no
        // result either way.
        if (downloadDir == null || !isInDirectory(downloadDir, fileObj)) {
            Log.e(LOG_TAG, "File path is outside the download directory");
            return;
        }
        // May return null when the extension is unknown; that value is passed on as the MIME type.
        String mimeType = URLConnection.guessContentTypeFromName(fileObj.getName());
        DownloadManager mgr = (DownloadManager) cordova.getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
        // Arguments are title, description, media-scannable, MIME type, path, length and
        // show-notification. File.length returns 0 for a file that does not exist.
        mgr.addCompletedDownload(fileObj.getName(), "Acme", true, mimeType, filePath, fileObj.length(), true);
    }
    
    private void isAppActive(CallbackContext callbackContext) {
        try {
            Log.d("HybridNav plugin", "Application Active  = "+appActive);
            JSONObject obj = new JSONObject();
            obj.put("isAppActive",appActive);
            callbackContext.success(obj);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "json error isAppActive");
        }
    }
    
    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);
        appActive = false;
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        appActive = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        appActive = false;
    }
    /*
    ** Cordova calls this for each URL the webView is about to load.
    ** Return true to stop the webView from loading it; the link is then opened in the in-app browser.
    ** Return false to let the webView load the link.
    */
    @Override
    public boolean onOverrideUrlLoading (String url) {
            // 1 means the web view loads the URL; 0 means it goes to the in-app browser.
            Integer internalURL = 1;
            try {
                // A string with no protocol or an unknown one throws MalformedURLException, and
                // the catch lets the web view load it.
                URL linkurl = new URL(url);
                // JSONObject.quote makes the URL a valid quoted JavaScript string, so its quotes
                // and backslashes cannot break out of the IAB.open call. The web view
                // percent-decodes a javascript: URL, so each "%" is sent as "%25".
                String iabString = String.format("IAB.open(%s, '_blank', '%s');", JSONObject.quote(url), "location=yes,hardwareback=no");
                // Empty for URLs without a host, so such a URL only stays in the web view if "" is
                // in the whitelist.
                String fullHost = linkurl.getHost();
                String[] schemes = {"http", "https", "ftp"};
                // Rebuilt on every call, so merging the JavaScript lists into it never accumulates
                // between URLs.
                ArrayList<String> whitelistHosts = new ArrayList<String>(Arrays.asList("portal.devhost.example", "portal.alpha.example", "portal.gamma.example", "portalgov.alpha.example", "portal.beta.example", "portal.delta.example", "portalgov.beta.example", "portalstandby.beta.example", "login.devhost.example", "login.alpha.example", "login.gamma.example", "login.beta.example", "login.delta.example", "loginstaginggc.beta.example", "logintraining.beta.example", "loginstandby.beta.example", "loginscanner.alpha.example", "loginreleasestaging2.beta.example", "loginreleasestaging1.beta.example", "loginproductioneu.alpha.example", "loginopstesting.beta.example", "loginportalnch.alpha.example", "loginportalgov.alpha.example", "logindemo.alpha.example", "loginscannereu.alpha.example", "loginproductionau.alpha.example"));
                ArrayList<String> whitelistPatterns = new ArrayList<String>(Arrays.asList("/ck_pictures/", "/ck_attachments/"));
                
                // The HashSet union drops duplicates. Order is lost, but the list is only used for
                // contains.
                if(defaultWhitelistHosts != null) {
                    Set<String> whitelistHostsSet = new HashSet<String>();
                    whitelistHostsSet.addAll(whitelistHosts);
                    whitelistHostsSet.addAll(defaultWhitelistHosts);
                    whitelistHosts.clear();
                    whitelistHosts.addAll(whitelistHostsSet);
                }
                
                if(defaultWhitelistPatterns != null) {
                    Set<String> whitelistPatternsSet = new HashSet<String>();
                    whitelistPatternsSet.addAll(whitelistPatterns);
                    whitelistPatternsSet.addAll(defaultWhitelistPatterns);
                    whitelistPatterns.clear();
                    whitelistPatterns.addAll(whitelistPatternsSet);
                }
                
                // URLs matching a whitelisted pattern are opened in the in-app browser
                for(String pattern: whitelistPatterns) {
                    if(url.toLowerCase().contains(pattern.toLowerCase())) {
                        internalURL = 0;
                        break;
                    }
                }
                
                // If no pattern matched, web links to hosts outside the whitelist are opened in the in-app browser
                if(internalURL == 1 && defaultChrHosts != null) {
                    whitelistHosts.addAll(defaultChrHosts);
                    if(Arrays.asList(schemes).contains(linkurl.getProtocol()) && !whitelistHosts.contains(fullHost)){
                        internalURL = 0;
                    }
                }
                
                // Open the link in the in-app browser, otherwise let the webView load it
                if(internalURL == 0){
                    // Returning true stops the web view from loading the URL itself.
                    this.webView.loadUrl("javascript:"+iabString.replace("%", "%25"));
                    return true;
                }
                else{
                    // Calls the showSpinner action of the plugin registered as "SpinnerPlugin"
                    // with an empty callback id and an empty JSON array as arguments, then lets
                    // the web view load the URL.
                    this.webView.getPluginManager().exec("SpinnerPlugin", "showSpinner", "", new JSONArray().toString());            
                    return false;
                }
            }
            catch(MalformedURLException e){
                Log.e(LOG_TAG, "Unable to convert string into url");
                return false;
            }
    }
    
}
