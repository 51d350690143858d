/*
 * Relays a dialog button press to the web page, sending the callback id given at construction
 * together with the pressed button's index.
 */
package de.pelrivo.webapp.library.utils;

import android.content.DialogInterface;

import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;

public class AppBridgeOnClickListener implements DialogInterface.OnClickListener {

    String callbackId;

    public AppBridgeOnClickListener(String callbackId) {
        this.callbackId = callbackId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        JavaScriptDispatcher.getInstance().dispatchDialogButtonClicked(callbackId, which);
    }
}
