package de.pelrivo.webapp.library.testing;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * WebView shadow of the launcher and the tests. Robolectric's WebView neither loads pages nor calls
 * its client, and it takes "javascript:" URLs as page loads. Here a "javascript:" URL is recorded as
 * "JS[view id] ..." and keeps the page URL; any other URL is recorded as "LOAD[view id] url", a
 * reload as "RELOAD[view id] url", and then the client gets onPageStarted, shouldInterceptRequest
 * for file:/// pages and onPageFinished, on the main looper as a WebView would. The launcher prints
 * each line.
 */
@Implements(WebView.class)
public class PageWebViewShadow extends ShadowWebView {

    /** Every JS and LOAD line so far, in order. */
    public static final List<String> LINES = Collections.synchronizedList(new ArrayList<>());
    public static boolean print;

    private static void record(String line) {
        LINES.add(line);
        if (print) {
            System.out.println(line);
        }
    }

    @RealObject
    private WebView realView;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        loadUrl(url, null);
    }

    @Implementation
    @Override
    protected void loadUrl(final String url, Map<String, String> additionalHttpHeaders) {
        final String name = viewName(realView);
        if (url.startsWith("javascript:")) {
            record("JS[" + name + "] " + url.substring("javascript:".length()).trim());
            return;
        }
        super.loadUrl(url, additionalHttpHeaders);
        pushEntryToHistory(url);
        record("LOAD[" + name + "] " + url);
        load(url);
    }

    @Implementation
    @Override
    protected void reload() {
        super.reload();
        record("RELOAD[" + viewName(realView) + "] " + getUrl());
        load(getUrl());
    }

    private void load(String url) {
        new Handler(Looper.getMainLooper()).post(() -> {
            WebViewClient client = getWebViewClient();
            if (client == null) {
                return;
            }
            client.onPageStarted(realView, url, null);
            if (url.startsWith("file:///")) {
                record("  " + describe(intercept(realView, url), false));
            }
            client.onPageFinished(realView, url);
        });
    }

    public static String viewName(View view) {
        return view.getId() == View.NO_ID ? "webview" : view.getResources().getResourceEntryName(view.getId());
    }

    /**
     * Asks the view's client for the URL as the WebView does for each request.
     */
    public static WebResourceResponse intercept(WebView view, String url) {
        return ((ShadowWebView) Shadow.extract(view)).getWebViewClient().shouldInterceptRequest(view, request(url));
    }

    /**
     * The page follows a link as on a tap: the view's client may take it, else the view loads it.
     */
    public static void follow(WebView view, String url) {
        if (!((ShadowWebView) Shadow.extract(view)).getWebViewClient().shouldOverrideUrlLoading(view, request(url))) {
            view.loadUrl(url);
        }
    }

    private static WebResourceRequest request(String url) {
        final Uri uri = Uri.parse(url);
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return uri;
            }

            @Override
            public boolean isForMainFrame() {
                return true;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return false;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    /**
     * "mime size bytes", with the content when asked, or "not served".
     */
    public static String describe(WebResourceResponse response, boolean withContent) {
        if (response == null || response.getData() == null) {
            return "not served";
        }
        byte[] data;
        try (InputStream in = response.getData()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            data = out.toByteArray();
        } catch (IOException e) {
            return "error " + e;
        }
        String text = response.getMimeType() + " " + data.length + " bytes";
        return withContent ? text + "\n" + new String(data) : text;
    }
}
