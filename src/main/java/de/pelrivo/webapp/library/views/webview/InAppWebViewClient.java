/*
 * All settings come from optional setters, and the callbacks skip any view or callback that was
 * not set. shouldOverrideUrlLoading sends links to an external app when openLinksExtern is on.
 * onPageStarted shows the progress bar and reports the new URL to the web app through
 * JavaScriptDispatcher. onPageFinished hides the progress bar and writes either the fixed title or
 * the page's own title into the header.
 */
package de.pelrivo.webapp.library.views.webview;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;

/**
 * WebViewClient of the in-app browser: shows the loading progress and the title, tells the web app
 * about new URLs and opens links externally if wanted. Every setter is optional.
 */
public class InAppWebViewClient extends WebViewClient {

    /**
     * False by default, so links load inside this WebView.
     */
    private boolean openLinksExtern = false;
    /**
     * Name of a JavaScript callback; while it is null or empty, no URL reports are sent.
     */
    private String urlChangedCallback;
    private ProgressBar progressBar;
    private TextView header;
    private String appBrowserTitle;

    public void setOpenLinksExtern(boolean openLinksExtern) {
        this.openLinksExtern = openLinksExtern;
    }

    public void setUrlChangedCallback(String urlChangedCallback) {
        this.urlChangedCallback = urlChangedCallback;
    }

    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    public void setHeader(TextView header) {
        this.header = header;
    }

    public void setAppBrowserTitle(String appBrowserTitle) {
        this.appBrowserTitle = appBrowserTitle;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (!openLinksExtern) {
            // Returning false lets the WebView load the URL itself.
            return false;
        }
        try {
            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException ex) {
            // no activity can handle the url
        }
        // Returns true even when no app can open the URL, so the WebView does not load it and the
        // link does nothing.
        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        // The callback receives a JSON object of the form {"url": <started url>} for each page
        // start.
        if (StringUtils.isNotEmpty(urlChangedCallback)) {
            try {
                JavaScriptDispatcher.getInstance().dispatchCallback(urlChangedCallback,
                        new JSONObject().put("url", url).toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        if (header != null) {
            // A non-empty appBrowserTitle takes precedence over the page's own title.
            header.setText(StringUtils.isNotEmpty(appBrowserTitle) ? appBrowserTitle : view.getTitle());
        }
    }
}
