/*
 * Checks how the in-app browser's web view client treats a link once a page has loaded. The client
 * is created bare and driven through a page start and finish on a plain WebView. Two cases are run
 * on it: by default the link stays in the view, and after setOpenLinksExtern(true) the same link
 * is handed off as an external view intent.
 */
package de.pelrivo.webapp.library.views.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;

/**
 * The in-app browser's links: kept in the browser unless the web app asked for external links.
 * Without progress bar, header and callback (KonsoleDialogManager's browser) nothing fails.
 */
@RunWith(RobolectricTestRunner.class)
public class InAppWebViewClientTest {

    @Test
    public void linksOpenExternallyOnlyWhenAsked() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebView view = new WebView(activity);
        InAppWebViewClient client = new InAppWebViewClient();
        client.onPageStarted(view, "https://a.example/", null);
        client.onPageFinished(view, "https://a.example/");
        // False tells the WebView to load the link itself, and no activity may have been started
        // for it.
        assertFalse(client.shouldOverrideUrlLoading(view, "https://b.example/"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        client.setOpenLinksExtern(true);
        // True means the client took the link over, and the activity must have started an
        // ACTION_VIEW intent for exactly that URL.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://b.example/"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://b.example/", started.getDataString());
    }
}
