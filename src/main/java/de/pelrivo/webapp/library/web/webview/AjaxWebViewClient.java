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

    @Override
    public WebResourceResponse shouldInterceptRequest(android.webkit.WebView view, WebResourceRequest request) {
        // The view's context may be wrapped, so walk down to the activity.
        Context context = webView.getContext();
        while (!(context instanceof MainActivity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }

        if (context instanceof MainActivity) {
            return ((MainActivity) context).interceptRequest(request.getUrl().toString(), request.getMethod());
        }

        return super.shouldInterceptRequest(view, request);
    }

    @Override
    public void onPageFinished(android.webkit.WebView view, String url) {
        super.onPageFinished(view, url);

        if (!StringUtils.startsWithIgnoreCase(url, "javascript:") && JavaScriptDispatcher.getInstance() != null) {
            JavaScriptDispatcher.getInstance().setReady(true);
        }
    }
}
