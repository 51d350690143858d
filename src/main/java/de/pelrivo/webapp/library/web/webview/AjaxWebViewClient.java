package de.pelrivo.webapp.library.web.webview;

import android.content.Context;
import android.content.ContextWrapper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import de.pelrivo.webapp.library.activity.MainActivity;
import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;

import org.apache.commons.lang3.StringUtils;

/**
 * Client of the main WebView. Every request is offered to MainActivity, which answers bridge calls
 * and files from the local stores; a finished page marks the JavaScript side as ready.
 */
public class AjaxWebViewClient extends WebViewClient {

    private final android.webkit.WebView webView;

    public AjaxWebViewClient(android.webkit.WebView webView) {
        this.webView = webView;
    }

    /**
     * The view's context may be wrapped, so walk down to the activity; null if there is none.
     */
    private MainActivity mainActivity() {
        Context context = webView.getContext();
        while (!(context instanceof MainActivity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof MainActivity ? (MainActivity) context : null;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(android.webkit.WebView view, WebResourceRequest request) {
        MainActivity activity = mainActivity();
        if (activity != null) {
            return activity.interceptRequest(request.getUrl().toString(), request.getMethod());
        }

        return super.shouldInterceptRequest(view, request);
    }

    /**
     * A link to a web site opens in the in-app browser; the app's own pages load here.
     */
    @Override
    public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
        MainActivity activity = mainActivity();
        if (activity == null || !StringUtils.startsWithAny(url, "http://", "https://")) {
            return false;
        }
        activity.showDefaultInAppWebView(url);
        return true;
    }

    @Override
    public void onPageFinished(android.webkit.WebView view, String url) {
        super.onPageFinished(view, url);

        if (!StringUtils.startsWithIgnoreCase(url, "javascript:") && JavaScriptDispatcher.getInstance() != null) {
            JavaScriptDispatcher.getInstance().setReady(true);
        }
    }
}
