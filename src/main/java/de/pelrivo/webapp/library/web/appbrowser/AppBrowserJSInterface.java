package de.pelrivo.webapp.library.web.appbrowser;

import android.webkit.JavascriptInterface;

import org.apache.commons.lang3.StringUtils;

import de.pelrivo.webapp.library.activity.MainActivity;
import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;

/**
 * "KonsoleWebview" object of the in-app browser: lets the loaded page send data to the web app
 * and close the browser.
 */
public class AppBrowserJSInterface {

    private final MainActivity activity;
    private final String callback;
    private final String appBrowserClosedCallback;

    public AppBrowserJSInterface(MainActivity activity, String callback, String appBrowserClosedCallback) {
        this.activity = activity;
        this.callback = callback;
        this.appBrowserClosedCallback = appBrowserClosedCallback;
    }

    /**
     * Hands the JSON to the web app's callback.
     */
    @JavascriptInterface
    public void sendData(String json) {
        if (StringUtils.isNotEmpty(callback)) {
            JavaScriptDispatcher.getInstance().dispatchCallback(callback, json);
        }
    }

    /**
     * Closes the in-app browser and hands the JSON to the web app's closed callback.
     */
    @JavascriptInterface
    public void close(String json) {
        if (StringUtils.isNotEmpty(appBrowserClosedCallback)) {
            JavaScriptDispatcher.getInstance().dispatchOnAppBrowserClosed(appBrowserClosedCallback, json);
        }
        // Runs on the UI thread by itself
        activity.closeAppBrowser();
    }
}
