/*
 * Android WebView subclass whose two constructors pass through to the platform view and also keep
 * the given Context in a private field.
 */
package de.pelrivo.webapp.library.web.webview;

import android.content.Context;
import android.util.AttributeSet;

public class WebView extends android.webkit.WebView {

    private Context context;

    public WebView(Context context) {
        super(context);
        this.context = context;
    }

    public WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

}
