package de.pelrivo.webapp.library.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebSettings;
import android.widget.TextView;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowWebView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import de.pelrivo.webapp.library.R;
import de.pelrivo.webapp.library.datasources.DocumentStoreManager;
import de.pelrivo.webapp.library.player.Player;
import de.pelrivo.webapp.library.testing.AppRun;
import de.pelrivo.webapp.library.testing.DeviceDownloadManagerShadow;
import de.pelrivo.webapp.library.testing.PageWebViewShadow;
import stubserver.StubServer;

/**
 * The main screen's jobs, each from its start: the launcher intent, a page's AppBridge request
 * through the web view client, an intent, a broadcast or a touch.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageWebViewShadow.class, DeviceDownloadManagerShadow.class})
public class MainActivityTest {

    // Read once in setUp. Used for strings, system services and the shadow's record of started
    // activities.
    private Application app;
    // Null until launch or a direct build. tearDown checks for that.
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // The line list is static and shared, so lines from an earlier test would otherwise match
        // here.
        PageWebViewShadow.LINES.clear();
        // stores another test left open would point into that test's folders
        DocumentStoreManager.cleanUp();
        // Read after the stores are cleaned, in the same order for every test.
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Closes the stores and handlers the activity keeps in static state, for the next test.
     */
    @After
    public void tearDown() {
        // A test that failed before launching leaves no controller to destroy.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private void launch() throws Exception {
        controller = AppRun.launch();
        activity = controller.get();
    }

    private String bridge(String command, String json) throws Exception {
        // After the bridge reply, 300 ms of idle time let asynchronous callbacks and dialogs
        // appear before the caller checks them.
        String reply = AppRun.bridge(activity, command, json);
        AppRun.idle(300);
        return reply;
    }

    private int visibility(int id) {
        // The visibility constant of a view found by id in the activity.
        return activity.findViewById(id).getVisibility();
    }

    /**
     * Waits up to ms for a JS or LOAD line that contains the text.
     */
    private boolean sent(String text, long ms) throws Exception {
        // With ms of 0 the do-while still scans the list once, so a check with a timeout of 0 asks
        // whether the text has already arrived.
        long end = System.currentTimeMillis() + ms;
        do {
            // The scan holds the list's lock, so lines added during the loop do not interleave
            // with it.
            synchronized (PageWebViewShadow.LINES) {
                for (String line : PageWebViewShadow.LINES) {
                    if (line.contains(text)) {
                        return true;
                    }
                }
            }
            // 50 ms of idle time between scans let the looper post further lines.
            AppRun.idle(50);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    private void assertSent(String text, long ms) throws Exception {
        // The message includes the whole list, so a failure shows what was sent instead.
        assertTrue("no " + text + " in " + PageWebViewShadow.LINES, sent(text, ms));
    }

    private void newIntent(Intent intent) throws Exception {
        // The order in which the system hands a new intent to an activity that is already running.
        controller.pause().newIntent(intent).resume();
        AppRun.idle(300);
    }

    private AlertDialog latestDialog() {
        // The alert dialog the shadow saw shown most recently. It is compared with an earlier one
        // to prove a new dialog was created.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private Intent nextStarted() {
        // Each call takes one intent off the shadow's queue, so a call with no use of its result
        // discards a pending start.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void firstStartSyncsAndShowsOnboardingAndConsent_laterStartLoadsAtOnce() throws Exception {
        launch();
        String mainUrl = app.getString(R.string.main_url);
        // The first load in the main web view must be the main URL itself.
        assertEquals("LOAD[local_webview] " + mainUrl, first("LOAD[local_webview]"));
        // Timeout 0: the resume event must already be among the lines.
        assertSent("AppEventBridge.onAppResume({})", 0);
        assertEquals(View.GONE, visibility(R.id.syncScreen));
        assertEquals(View.VISIBLE, visibility(R.id.local_webview));
        // the page from the file store may reach its own files and the bridge, no other origin
        WebView page = activity.findViewById(R.id.local_webview);
        // File pages may not reach other origins, and mixed content is refused.
        assertFalse(page.getSettings().getAllowUniversalAccessFromFileURLs());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, page.getSettings().getMixedContentMode());
        // On a first start, onboarding and the tracking consent dialog are both visible, with the
        // consent texts from resources.
        assertEquals(View.VISIBLE, visibility(R.id.onboarding));
        assertEquals(View.VISIBLE, visibility(R.id.konsole_dialog));
        assertEquals(app.getString(R.string.konsole_dialog_tracking_link),
                ((TextView) activity.findViewById(R.id.konsole_dialog_link)).getText().toString());
        assertEquals(app.getString(R.string.konsole_dialog_tracking_main_btn),
                ((TextView) activity.findViewById(R.id.konsole_dialog_main_btn)).getText().toString());

        // the web app's files come from the stores, AppBridge requests get JSON
        WebView webView = AppRun.webView(activity);
        // The main URL is served from the store as HTML, an image path as image/png, and a path
        // the store lacks as not served.
        assertTrue(PageWebViewShadow.describe(PageWebViewShadow.intercept(webView, mainUrl), true).contains("<html>"));
        assertTrue(PageWebViewShadow.describe(PageWebViewShadow.intercept(webView, "file:///img/logo.png"), false)
                .startsWith("image/png"));
        assertEquals("not served", PageWebViewShadow.describe(PageWebViewShadow.intercept(webView, "file:///missing.js"), false));
        // an image the image store lacks comes from the seed's altImgUrl + document id
        assertTrue(PageWebViewShadow.describe(PageWebViewShadow.intercept(webView, "file:///img/other.png"), false)
                .startsWith("image/png"));
        // The stub server saw exactly one request under that key, the fallback fetch for the
        // missing image.
        assertEquals(1, StubServer.start().requests("/img|img|other.png").size());
        assertEquals("application/json", PageWebViewShadow.intercept(webView, "file:///AppBridge/system/getsystemtheme?").getMimeType());

        // closing the consent dialog and the onboarding, then a later start
        activity.findViewById(R.id.konsole_dialog_close_btn).performClick();
        activity.findViewById(R.id.article_gallery_close_text).performClick();
        // The activity is destroyed and the list cleared, so first() below sees only the second
        // start's lines.
        controller.pause().stop().destroy();
        PageWebViewShadow.LINES.clear();
        Intent launchIntent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Built straight from the launcher intent, as a later start from the home screen would be.
        controller = Robolectric.buildActivity(MainActivity.class, launchIntent).setup();
        activity = controller.get();
        // The second start loads the main URL without the sync screen, the onboarding or the
        // consent dialog.
        assertEquals("LOAD[local_webview] " + mainUrl, first("LOAD[local_webview]"));
        assertEquals(View.GONE, visibility(R.id.syncScreen));
        assertEquals(View.GONE, visibility(R.id.onboarding));
        assertEquals(View.GONE, visibility(R.id.konsole_dialog));
        // The second start gets a second of idle time before tearDown destroys it.
        AppRun.idle(1000);
    }

    @Test
    public void offlineFirstStartWaitsForTheNetwork_networkChangesReachThePage() throws Exception {
        // The activity is built directly below rather than through launch, so the servers and the
        // player service are set up by hand first, with the network reported as none.
        AppRun.startServers();
        AppRun.registerPlayerService();
        AppRun.setNetwork("none");
        Intent launchIntent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, launchIntent).setup();
        activity = controller.get();
        AppRun.idle(500);
        // Offline on a first start, the sync screen with its no-internet icon stays up and the
        // page is not loaded.
        assertEquals(View.VISIBLE, visibility(R.id.syncScreen));
        assertEquals(View.VISIBLE, visibility(R.id.no_internet_icon));
        assertFalse(sent("LOAD[local_webview]", 0));

        AppRun.setNetwork("wifi");
        // The connectivity broadcast after switching to wifi leads to the page load. The wait
        // allows up to 60 s for it.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertSent("LOAD[local_webview] " + app.getString(R.string.main_url), 60_000);
        // After loading, the page receives the network status, and the no-internet icon goes away.
        assertSent("networkStatusChanged({\"status\":\"wifi\"})", 0);
        assertEquals(View.GONE, visibility(R.id.no_internet_icon));

        AppRun.setNetwork("cellular");
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Each further change, to cellular and then to none, reaches the page as its own
        // networkStatusChanged call.
        assertSent("networkStatusChanged({\"status\":\"cellular\"})", 2000);
        AppRun.setNetwork("none");
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertSent("networkStatusChanged({\"status\":\"none\"})", 2000);
        // By now the page has also been told that neither data saving nor energy saving is on.
        assertSent("batteryAndDataSaverChanged({\"dataSaving\":false,\"energySaving\":false})", 0);
        AppRun.setNetwork("wifi");
    }

    @Test
    public void systemCommandsReachTheSystem() throws Exception {
        launch();
        // Discards whatever the launch itself started, so the nextStarted calls below see only the
        // bridge's intents.
        nextStarted();

        // dialogs: labelled buttons only, the click goes to the callback
        bridge("system/showdialog", "{\"title\":\"T\",\"text\":\"X\",\"btn\":[\"Ja\",\"Nein\"],\"callback\":\"dlgCb\"}");
        // A dialog with two labels shows positive and negative buttons and hides the neutral one.
        AlertDialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("X", shadowOf(dialog).getMessage().toString());
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
        // The negative button carries the second label, Nein, which the callback reports as btn 1.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppRun.idle(200);
        assertSent("JS[local_webview] dlgCb({\"btn\":1})", 0);
        // A dialog without button labels gets a new dialog object with a single OK button from the
        // platform strings.
        bridge("system/showdialog", "{\"text\":\"Y\"}");
        assertNotSame(dialog, latestDialog());
        assertEquals(app.getString(android.R.string.ok), latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        // clipboard
        assertEquals("{\"status\":\"ok\"}", bridge("system/savetoclipboard", "{\"text\":\"hallo\"}"));
        assertEquals("hallo", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip()
                .getItemAt(0).getText().toString());
        assertEquals("{\"text\":\"hallo\"}", bridge("system/readfromclipboard", null));

        // external browser, share sheet, app settings
        bridge("system/openbrowser", "{\"url\":\"https://example.org/a\"}");
        Intent view = nextStarted();
        // openbrowser becomes a plain ACTION_VIEW on the given URL.
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/a", view.getDataString());
        bridge("system/sharesheet", "{\"url\":\"https://x.example/\",\"title\":\"T\"}");
        // The share sheet is a chooser wrapping a send intent, with the title as subject and the
        // URL in the text.
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("T", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("https://x.example/"));
        // audio the server sends chunked, without a length, is shared as a file
        HttpServer chunked = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        chunked.createContext("/a.wav", ex -> {
            ex.sendResponseHeaders(200, 0);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(new byte[3000]);
            }
        });
        chunked.start();
        bridge("system/sharesheet", "{\"audio\":\"http://127.0.0.1:" + chunked.getAddress().getPort() + "/a.wav\"}");
        // The download of the audio is asynchronous, so the test idles before the server is
        // stopped and the shared intent checked.
        AppRun.idle(1500);
        chunked.stop(0);
        // The shared intent carries a stream extra, and the file on disk is the full 3000 bytes,
        // even though no length was sent.
        assertTrue(((Intent) nextStarted().getParcelableExtra(Intent.EXTRA_INTENT)).hasExtra(Intent.EXTRA_STREAM));
        assertEquals(3000, new File(app.getExternalFilesDir(null), "share/a.wav").length());
        bridge("system/openappsettings", null);
        String settings = nextStarted().getAction();
        // Either the app details screen or the general settings screen is accepted.
        assertTrue(settings, settings.equals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS) || settings.equals(Settings.ACTION_SETTINGS));

        // onboarding view, keyboard, store review (no Play Store: quiet), exit
        activity.findViewById(R.id.article_gallery_close_text).performClick();
        bridge("system/opennativeview", "{\"name\":\"onboarding\"}");
        assertEquals(View.VISIBLE, visibility(R.id.onboarding));
        assertEquals("{\"action\":\"close_keyboard\"}", bridge("system/closekeyboard", "{\"closeKeyboard\":\"1\"}"));
        // Without a store available, the review request answers an empty object and leaves the
        // activity running.
        assertEquals("{}", bridge("system/sendstorereview", null));
        AppRun.idle(500);
        assertFalse(activity.isFinishing());
        bridge("system/exit", null);
        // exit finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void infoCommandsAndCustomRequests() throws Exception {
        launch();
        JSONObject init = new JSONObject(bridge("system/getinit", null));
        assertEquals("android", init.getString("os"));
        assertEquals(app.getPackageName(), init.getString("appBundleId"));
        // lastSync is a positive timestamp, so the launch's sync has stored its time.
        assertTrue(init.getLong("lastSync") > 0);
        // the advertising id is asked for a second later
        AppRun.idle(1200);
        assertEquals("{\"theme\":\"light\"}", bridge("system/getsystemtheme", null));
        assertEquals("{\"status\":\"wifi\"}", bridge("system/getnetworkstatus", null));
        // Power saving turned on shows up as energySaving true. It is turned off again so later
        // checks see the default.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsPowerSaveMode(true);
        assertEquals("{\"dataSaving\":false,\"energySaving\":true}", bridge("system/getbatteryanddatasaversettings", null));
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsPowerSaveMode(false);

        // createjwt: HS256 over the payload with the app's key
        String jwt = new JSONObject(bridge("system/createjwt", "{\"payload\":\"{\\\"sub\\\":\\\"x\\\"}\"}")).getString("payload");
        // The token is split into header, payload and signature.
        String[] parts = jwt.split("\\.");
        // The middle part, decoded as URL-safe Base64, is the payload unchanged.
        assertEquals("{\"sub\":\"x\"}", new String(Base64.decode(parts[1], Base64.URL_SAFE), StandardCharsets.UTF_8));
        // The signature is recomputed as HMAC-SHA256 over header.payload with the bytes of the
        // jwt_key resource, and compared in URL-safe Base64 without padding or line breaks.
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(app.getString(R.string.jwt_key).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        byte[] signature = mac.doFinal((parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8));
        assertEquals(Base64.encodeToString(signature, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), parts[2]);

        // custom GET and POST: the reply, or the callback
        JSONObject get = new JSONObject(bridge("system/sendcustomget", "{\"url\":\"http://127.0.0.1:8750/echo?a=1\",\"header\":{\"X-A\":\"b\"}}"));
        assertEquals("200", get.getString("status"));
        JSONObject echo = new JSONObject(get.getString("content"));
        assertEquals("GET", echo.getString("method"));
        assertEquals("b", echo.getJSONObject("headers").getString("x-a"));
        // Without a content type, the JSON body is posted as it is.
        JSONObject post = new JSONObject(new JSONObject(bridge("system/sendcustompost",
                "{\"url\":\"http://127.0.0.1:8750/echo\",\"body\":{\"a\":\"1\"}}")).getString("content"));
        assertEquals("POST", post.getString("method"));
        assertEquals("{\"a\":\"1\"}", post.getString("body"));
        // With the form content type and a callback, the reply goes to cbP and the body reaches
        // the server as a=1.
        bridge("system/sendcustompost", "{\"url\":\"http://127.0.0.1:8750/echo\",\"body\":{\"a\":\"1\"},"
                + "\"contentType\":\"x-www-form-urlencoded\",\"callback\":\"cbP\"}");
        assertSent("cbP({\"status\":\"200\"", 5000);
        assertSent("a=1", 0);

        // a server that is not there: status 400, for the reply and the callback
        assertEquals("400", new JSONObject(bridge("system/sendcustomget", "{\"url\":\"http://127.0.0.1:9/x\"}")).getString("status"));
        bridge("system/sendcustomget", "{\"url\":\"http://127.0.0.1:9/x\",\"callback\":\"cbG\"}");
        assertSent("cbG({\"status\":\"400\"", 5000);
        // no form of body other than json and x-www-form-urlencoded
        assertTrue(bridge("system/sendcustompost", "{\"url\":\"http://127.0.0.1:8750/echo\",\"body\":{\"a\":\"1\"},\"contentType\":\"xml\"}")
                .contains("error"));
    }

    @Test
    public void inAppBrowserShowsThePageAndReportsBack() throws Exception {
        launch();
        String url = "http://127.0.0.1:8750/files/a.html";
        // Refresh, home and navigation are turned off. Three callbacks are named: for data, for
        // closing and for URL changes.
        bridge("system/openappbrowser", "{\"url\":\"" + url + "\",\"callback\":\"cbA\",\"appBrowserClosedCallback\":\"cbC\","
                + "\"urlChangedCallback\":\"cbU\",\"title\":\"Titel\",\"showRefresh\":false,\"showHome\":false,\"showNavi\":false}");
        assertEquals(View.VISIBLE, visibility(R.id.app_browser));
        assertSent("LOAD[web_alt_webview] " + url, 0);
        // The URL-changed callback receives the loaded URL, with its slashes escaped as \/ in the
        // JSON.
        assertSent("cbU({\"url\":\"http:\\/\\/127.0.0.1:8750\\/files\\/a.html\"})", 0);
        TextView header = activity.findViewById(R.id.web_alt_header_text);
        assertEquals("Titel", header.getText().toString());
        // With showRefresh false the refresh button is gone, while sharing stays available.
        assertEquals(View.GONE, visibility(R.id.web_alt_progress));
        assertEquals(View.GONE, visibility(R.id.web_alt_refresh));
        assertEquals(View.VISIBLE, visibility(R.id.web_alt_share));

        // the page's KonsoleWebview object
        WebView browser = activity.findViewById(R.id.web_alt_webview);
        // The interface the browser web view registered under KonsoleWebview is fetched from the
        // shadow and called by reflection, as the page's script would call it.
        Object konsoleWebview = ((ShadowWebView) org.robolectric.shadow.api.Shadow.extract(browser)).getJavascriptInterface("KonsoleWebview");
        konsoleWebview.getClass().getMethod("sendData", String.class).invoke(konsoleWebview, "{\"a\":1}");
        AppRun.idle(200);
        // Data the browser page sends goes to cbA in the main web view.
        assertSent("JS[local_webview] cbA({\"a\":1})", 0);

        // share button, then the close button tells both callbacks
        activity.findViewById(R.id.web_alt_share).performClick();
        // The share button puts the browser's URL into the text of a send intent.
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(url, send.getStringExtra(Intent.EXTRA_TEXT));
        activity.findViewById(R.id.web_alt_close).performClick();
        AppRun.idle(200);
        // Closing calls the data callback with an empty object, then the closed callback, and
        // hides the browser.
        assertSent("cbA({})", 0);
        assertSent("cbC({})", 0);
        assertEquals(View.GONE, visibility(R.id.app_browser));

        // without a close button the back key keeps it open; closeappbrowser closes it
        bridge("system/openappbrowser", "{\"url\":\"http://127.0.0.1:8750/files/b.html\",\"showClose\":false}");
        // With showClose false, back leaves the browser open, and only closeappbrowser hides it.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, visibility(R.id.app_browser));
        bridge("system/closeappbrowser", null);
        assertEquals(View.GONE, visibility(R.id.app_browser));

        // with a close button the back key closes it
        bridge("system/openappbrowser", "{\"url\":\"http://127.0.0.1:8750/files/c.html\"}");
        // With a close button, back closes the browser and is not passed on to the page as
        // onbackpressed.
        activity.onBackPressed();
        assertEquals(View.GONE, visibility(R.id.app_browser));
        assertFalse(sent("onbackpressed", 300));

        // a link of the web app opens in it with the default settings, the app's own pages load in place
        WebView page = AppRun.webView(activity);
        // An external link from the main page opens in the browser with default settings, so the
        // close button shows, and the main page's URL does not change.
        PageWebViewShadow.follow(page, "https://example.org/d.html");
        assertEquals(View.VISIBLE, visibility(R.id.app_browser));
        assertEquals(View.VISIBLE, visibility(R.id.web_alt_close));
        assertSent("LOAD[web_alt_webview] https://example.org/d.html", 0);
        assertEquals(app.getString(R.string.main_url), page.getUrl());
        PageWebViewShadow.follow(page, "file:///other.html");
        assertEquals("file:///other.html", page.getUrl());
    }

    @Test
    public void downloadReportsProgressAndCompletion_theFilePlays() throws Exception {
        launch();
        // The wav mapping is added so that the extension lookup gives an audio type in this
        // environment.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("wav", "audio/x-wav");
        bridge("download/downloadfile", "{\"url\":\"http://127.0.0.1:8750/media/tone.wav\",\"downloadID\":\"ep1\",\"callback\":\"dlCb\"}");
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        String destination = shadowOf(downloads.getRequest(0)).getDestination().getPath();
        // Audio goes to Download/audio under a name of hex digits and dashes, keeping the .wav
        // extension.
        assertTrue(destination, destination.matches(".*/Download/audio/[0-9a-f-]+\\.wav"));
        assertSent("dlCb({\"downloadID\":\"ep1\",\"state\":\"PROGRESS\"", 4000);
        // While the download runs, isdownloaded answers 0.
        assertEquals("{\"result\":0}", bridge("download/isdownloaded", "{\"downloadID\":\"ep1\"}"));

        // The shadow marks request 0 as succeeded, which leads to READY and to a file path equal
        // to the destination.
        DeviceDownloadManagerShadow.finish(0, true);
        assertSent("dlCb({\"downloadID\":\"ep1\",\"state\":\"READY\"", 8000);
        JSONObject done = new JSONObject(bridge("download/isdownloaded", "{\"downloadID\":\"ep1\"}"));
        assertEquals(1, done.getInt("result"));
        assertEquals(destination, done.getString("filePath"));

        // playing the downloaded file
        PageWebViewShadow.LINES.clear();
        bridge("player/play", "{\"downloadID\":\"ep1\"}");
        assertSent("currentPlayerItemChanged({\"playlistItem\":{\"", 10_000);
        // The current playlist item names the download it was played from.
        assertTrue(last("currentPlayerItemChanged"), last("currentPlayerItemChanged").contains("\"downloadID\":\"ep1\""));
        bridge("player/stop", null);

        // a failed download, its name with a bare percent sign filtered as it is
        bridge("download/downloadfile", "{\"url\":\"http://127.0.0.1:8750/media/tone.wav\",\"downloadID\":\"ep2\",\"name\":\"b 5%\",\"callback\":\"dlCb\"}");
        // The name "b 5%" becomes the file b_5_ under others: the space and the percent sign each
        // turn into an underscore.
        assertTrue(shadowOf(downloads.getRequest(1)).getDestination().getPath().endsWith("/others/b_5_"));
        // A failed download is reported as ERROR, and isdownloaded stays at 0.
        DeviceDownloadManagerShadow.finish(1, false);
        assertSent("dlCb({\"downloadID\":\"ep2\",\"state\":\"ERROR\"", 8000);
        assertEquals("{\"result\":0}", bridge("download/isdownloaded", "{\"downloadID\":\"ep2\"}"));
    }

    private static String first(String text) {
        // The first line containing the text, or null. The lock keeps the scan consistent with
        // lines being added.
        synchronized (PageWebViewShadow.LINES) {
            for (String line : PageWebViewShadow.LINES) {
                if (line.contains(text)) {
                    return line;
                }
            }
        }
        return null;
    }

    private static String last(String text) {
        // Unlike first(), this keeps overwriting the match, so the most recent line wins, or null
        // if none matches.
        String found = null;
        synchronized (PageWebViewShadow.LINES) {
            for (String line : PageWebViewShadow.LINES) {
                if (line.contains(text)) {
                    found = line;
                }
            }
        }
        return found;
    }

    @Test
    public void intentsAndSystemEventsReachThePage() throws Exception {
        launch();
        PageWebViewShadow.LINES.clear();
        // A VIEW deep link reaches the page with its slashes escaped, and the resume afterwards
        // sends onAppResume.
        newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://deep.example/x?y=1")));
        assertSent("deeplinkReceived({\"deeplink\":\"https:\\/\\/deep.example\\/x?y=1\"})", 0);
        assertSent("onAppResume({})", 0);
        // The push app id used as a scheme, with a payload extra, is passed to the page as an
        // opened push.
        newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.breaking_push_app_id) + "://push"))
                .putExtra("payload", "{\"title\":\"Hi\"}"));
        assertSent("pushNotification({\"payload\":\"{\\\"title\\\":\\\"Hi\\\"}\",\"opened\":true})", 0);
        // The player action makes the page open its fullscreen player.
        newIntent(new Intent("webview.open.player"));
        assertSent("JS[local_webview] openFullscreenPlayer()", 0);
        // cast links start a cast session, other paths of the cast scheme are deep links
        PageWebViewShadow.LINES.clear();
        // A cast link with a cast path does not become a deep link, while another path of the same
        // scheme does.
        newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.cast_intent_scheme) + "://h/cast/1")));
        assertFalse(sent("deeplinkReceived", 0));
        newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.cast_intent_scheme) + "://h/other")));
        assertSent("deeplinkReceived", 0);
        // an intent without action is not kept: nothing new on resume
        PageWebViewShadow.LINES.clear();
        // An intent with data but no action leads to nothing new on resume.
        newIntent(new Intent().setData(Uri.parse("https://deep.example/no-action")));
        assertFalse(sent("deeplinkReceived", 0));

        // Back goes to the page as onbackpressed, and the activity is not finished.
        activity.onBackPressed();
        assertSent("JS[local_webview] AppEventBridge.onbackpressed({})", 500);
        assertFalse(activity.isFinishing());

        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsPowerSaveMode(true);
        // The power-save broadcast makes the page receive energySaving true.
        app.sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        AppRun.idle(200);
        assertSent("batteryAndDataSaverChanged({\"dataSaving\":false,\"energySaving\":true})", 0);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsPowerSaveMode(false);

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Volume is set to the maximum and the settings URI is notified, so the page hears the
        // volume as 1.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        app.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        AppRun.idle(200);
        assertSent("streamVolumeChanged({\"volume\":1", 0);
    }

    @Test
    public void twoFingerDoubleTapStopsOrResumesThePlayer() throws Exception {
        launch();
        bridge("player/play", "{\"url\":\"http://127.0.0.1:8750/media/tone.wav\"}");
        assertSent("\"state\":\"PLAYING\"", 10_000);
        AppRun.idle(500);
        // the tone may have played to its end already (Robolectric's clock)
        boolean playing = Player.getInstance().isPlaying();
        // A single two-finger tap leaves the player as it was.
        twoFingerTap(0);
        assertEquals(playing, Player.getInstance().isPlaying());
        PageWebViewShadow.LINES.clear();
        // A second tap 100 ms after the first makes a double tap. It pauses a playing player, or
        // restarts a finished one, which goes from FINISHED to BUFFERING.
        twoFingerTap(100);
        if (playing) {
            assertFalse(Player.getInstance().isPlaying());
        } else {
            assertSent("\"state\":\"BUFFERING\",\"oldstate\":\"FINISHED\"", 3000);
        }
        bridge("player/stop", null);
    }

    // Fixed when the test object is created, so both taps share one timeline: offsets 0 and 100
    // ms.
    private long tapBase = SystemClock.uptimeMillis();

    /**
     * A two-finger tap of 50 ms on the activity, starting at the given offset.
     */
    private void twoFingerTap(long at) {
        // The gesture runs from down to up over 50 ms: the first finger at +0, the second finger
        // down at +10 and up at +40, the first finger up at +50.
        long down = tapBase + at;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            // The two fingers sit at x 100 and 150, both at y 100.
            coords[i].x = 100 + 50 * i;
            coords[i].y = 100;
        }
        List<MotionEvent> events = new ArrayList<>();
        events.add(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        // The pointer index 1 is packed into the action, and these events carry two pointers,
        // while ACTION_DOWN and ACTION_UP carry one.
        events.add(MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        events.add(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        events.add(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 1, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        for (MotionEvent event : events) {
            // Sent to the activity's dispatchTouchEvent, so the activity sees the events before
            // any view.
            activity.dispatchTouchEvent(event);
        }
    }
}
