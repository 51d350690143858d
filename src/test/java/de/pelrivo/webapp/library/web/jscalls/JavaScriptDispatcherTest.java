package de.pelrivo.webapp.library.web.jscalls;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import de.pelrivo.webapp.library.testing.AppRun;
import de.pelrivo.webapp.library.testing.PageWebViewShadow;

/**
 * Native code to page: dispatches from any thread reach MainActivity's web view as "javascript:"
 * calls, in the order sent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebViewShadow.class)
public class JavaScriptDispatcherTest {

    @Test
    public void eventsAndCallbacksReachThePageInOrder() throws Exception {
        AppRun.launch();
        PageWebViewShadow.LINES.clear();
        JavaScriptDispatcher dispatcher = JavaScriptDispatcher.getInstance();
        Thread sender = new Thread(() -> {
            dispatcher.dispatchNetworkStatusChanged("none");
            dispatcher.dispatchCallback("cb1", "{\"a\":1}");
            dispatcher.dispatchDataChangedFunction("news");
            dispatcher.dispatchDialogButtonClicked("cb2", DialogInterface.BUTTON_NEGATIVE);
            dispatcher.dispatchOnAppBrowserClosed("cb3", "");
        });
        sender.start();
        sender.join();
        AppRun.idle(200);

        List<String> sent = List.of(
                "JS[local_webview] AppEventBridge.networkStatusChanged({\"status\":\"none\"})",
                "JS[local_webview] cb1({\"a\":1})",
                "JS[local_webview] AppEventBridge.dataChanged({\"typ\":\"news\"})",
                "JS[local_webview] cb2({\"btn\":1})",
                "JS[local_webview] cb3({})");
        // the app's own events (player position, cast devices) may come in between
        List<String> calls = new ArrayList<>(PageWebViewShadow.LINES);
        calls.retainAll(sent);
        assertEquals(sent, calls);
    }

    @Test
    public void callbackWithNullOrEmptyResultPassesNoArgument() {
        // equalsAnyIgnoreCase once had no string to compare, so "null" was passed on as the argument
        assertEquals("javascript:cb({\"a\":1})", new PlayerJSCalls().createCallbackMessage("cb", "{\"a\":1}").obj);
        assertEquals("javascript:cb()", new PlayerJSCalls().createCallbackMessage("cb", "null").obj);
        assertEquals("javascript:cb()", new PlayerJSCalls().createCallbackMessage("cb", "").obj);
    }
}
