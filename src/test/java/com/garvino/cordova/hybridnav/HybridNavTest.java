/*
 * Checks HybridNav's behaviour through HostExample. Each test builds a fresh host with both
 * plugins on a new Robolectric activity. It then calls actions through exec or the link handler
 * and reads the results from several places: the callback answer, the web view's last loaded URL,
 * Robolectric's dialog and DownloadManager shadows, and the shared preferences. The three static
 * HybridNav lists are cleared first because static fields outlive a test instance, so a list set
 * in one test would otherwise change link decisions in the next.
 */
package com.garvino.cordova.hybridnav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.view.WindowManager;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPreferences;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HybridNavTest {
    private final HostExample host = new HostExample();
    private final CordovaPreferences preferences = new CordovaPreferences();
    private Activity activity;

    @Before
    public void setUp() {
        HybridNav.defaultChrHosts = null;
        HybridNav.defaultWhitelistHosts = null;
        HybridNav.defaultWhitelistPatterns = null;
        // Set before start, because the plugin reaches these preferences through the web view
        // built there.
        preferences.set("AppendUserAgent", "QAMentor");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Added before start so that pluginInitialize, which runs inside start, is what has to
        // clear it.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        host.start(activity, preferences);
    }

    /**
     * True means the link is expected to open in the in-app browser, false that it stays in the
     * web view.
     */
    private boolean link(String url) {
        return host.hybridNav.onOverrideUrlLoading(url);
    }

    private String downloadPath(String fileName) throws Exception {
        CallbackContext answer = host.exec("getDownloadPath", new JSONArray().put(fileName).toString());
        // Success messages are JSON objects holding fileDownloadPath. Errors come back as the
        // message prefixed with "error ", for example "error Invalid file name", so one
        // assertEquals covers both cases.
        return answer.isSuccess() ? ((JSONObject) answer.getMessage()).getString("fileDownloadPath") : "error " + answer.getMessage();
    }

    @Test
    public void pluginInitializeClearsFlagSecure() {
        // A zero result after masking means the flag was cleared by the time start returned.
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Test
    public void patternLinksOpenInTheInAppBrowser() throws Exception {
        // The apostrophe and the percent sign have to reach the script unchanged, which the
        // decoded comparison below checks.
        String url = "https://portal.alpha.example/x?file=/CK_Attachments/a'b%20c.pdf";
        assertTrue(link(url));
        // The web view percent-decodes a javascript: URL before running it.
        assertEquals("javascript:IAB.open(" + JSONObject.quote(url) + ", '_blank', 'location=yes,hardwareback=no');",
                Uri.decode(shadowOf(host.view).getLastLoadedUrl()));
        // Before any host is set, hosts are not checked.
        assertFalse(link("https://news.example/shared/a"));
        // The single list is wrapped in the argument array.
        host.exec("setChrDefaultWhitelistPatterns", "[[\"/shared/\"]]");
        assertTrue(link("https://news.example/shared/a"));
        // ck_pictures links are still expected in the in-app browser after a pattern list is set,
        // as they are before any list is set.
        assertTrue(link("https://news.example/ck_pictures/a.png"));
        // A non-array argument leaves the previous list.
        host.exec("setChrDefaultWhitelistPatterns", "[\"/other/\"]");
        assertTrue(link("https://news.example/shared/a"));
        // Text that does not parse as a URL is expected to stay in the web view.
        assertFalse(link("not a url"));
    }

    @Test
    public void hostChecksFollowTheSetHosts() throws Exception {
        // Once a default host is set, http and ftp links to other hosts are expected in the in-app
        // browser. File links, login.beta.example and the set host itself are expected to stay in
        // the web view.
        host.exec("setDefaultHostChr", "[[\"intranet.example\"]]");
        assertTrue(link("http://news.example/"));
        assertTrue(link("ftp://news.example/a"));
        assertFalse(link("file://news.example/a"));
        assertFalse(link("https://login.beta.example/"));
        assertFalse(link("https://intranet.example/"));
        // A whitelisted host is expected to stay in the web view even though it differs from the
        // set host.
        host.exec("setChrDefaultWhitelistHosts", "[[\"docs.example\"]]");
        assertFalse(link("https://docs.example/"));
        assertFalse(link("https://login.beta.example/"));
        // This argument is not nested, so the list is expected to keep intranet.example.
        host.exec("setDefaultHostChr", "[\"other.example\"]");
        assertFalse(link("https://intranet.example/"));
        // After the reset, intranet.example is expected to open in the in-app browser while
        // login.beta.example still stays in the web view.
        host.exec("resetDefaultHostChr", "[]");
        assertTrue(link("https://intranet.example/"));
        assertFalse(link("https://login.beta.example/"));
    }

    @Test
    public void keptLinksShowTheSpinnerUntilThePageFinishes() {
        // An in-app browser link is expected to open no dialog.
        assertTrue(link("https://news.example/ck_pictures/a.png"));
        assertNull(ShadowDialog.getLatestDialog());
        // A link kept in the web view is expected to show the spinner.
        assertFalse(link("https://portal.alpha.example/home"));
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner.isShowing());
        // The test runs on the main thread, so SpinnerPlugin's runOnUiThread dismisses the dialog
        // before this call returns.
        host.webView.getPluginManager().postMessage("onPageFinished", null);
        assertFalse(spinner.isShowing());
    }

    @Test
    public void downloadPathsAvoidClashesAndStayInTheDownloadsDir() throws Exception {
        File downloads = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // Only the last extension is split off, so a clash on "a.b.pdf" gives "a.b-1.pdf" and then
        // "a.b-2.pdf".
        assertEquals(downloads.getAbsolutePath() + "/a.b.pdf", downloadPath("a.b.pdf"));
        new File(downloads, "a.b.pdf").createNewFile();
        assertEquals(downloads.getAbsolutePath() + "/a.b-1.pdf", downloadPath("a.b.pdf"));
        new File(downloads, "a.b-1.pdf").createNewFile();
        assertEquals(downloads.getAbsolutePath() + "/a.b-2.pdf", downloadPath("a.b.pdf"));
        // A name holding a path part is expected to be refused rather than resolved outside the
        // folder.
        assertEquals("error Invalid file name", downloadPath("../x.pdf"));
        new File(downloads, "report").createNewFile();
        // Without an extension the counter goes at the end, for example "report" becomes
        // "report-1".
        assertEquals(downloads.getAbsolutePath() + "/report-1", downloadPath("report"));
        // With external storage unavailable, the action is expected to answer with an error
        // instead of a path.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
        assertEquals("error Download directory is unavailable", downloadPath("a.pdf"));
    }

    @Test
    public void onlyFilesInTheDownloadsDirAreRegistered() throws Exception {
        File downloads = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        host.exec("addFilesInDownloadApp", new JSONArray().put(downloads + "/report.pdf").toString());
        // The ".." path points outside the downloads folder, so only the first call is expected to
        // add a completed download.
        host.exec("addFilesInDownloadApp", new JSONArray().put(downloads + "/../report.pdf").toString());
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getCompletedDownloadsCount());
    }

    @Test
    public void isAppActiveFollowsResumeAndPause() throws Exception {
        // False at first because start never resumes the plugin.
        assertEquals("{\"isAppActive\":false}", host.exec("isAppActive", "[]").getMessage().toString());
        host.hybridNav.onResume(false);
        assertEquals("{\"isAppActive\":true}", host.exec("isAppActive", "[]").getMessage().toString());
        host.hybridNav.onPause(false);
        assertEquals("{\"isAppActive\":false}", host.exec("isAppActive", "[]").getMessage().toString());
        host.hybridNav.onResume(false);
        // onDestroy after a resume is expected to report the app inactive again.
        host.hybridNav.onDestroy();
        assertEquals("{\"isAppActive\":false}", host.exec("isAppActive", "[]").getMessage().toString());
    }

    @Test
    public void userAgentAppendStringIsSetAndReset() throws Exception {
        // Expected to append "IAB" to the preference's current value; the reset restores the value
        // set in setUp.
        host.exec("setIABUserAgentAppendString", "[]");
        assertEquals("QAMentorIAB", preferences.getString("AppendUserAgent", null));
        host.exec("resetUserAgentAppendString", "[]");
        assertEquals("QAMentor", preferences.getString("AppendUserAgent", null));
    }
}
