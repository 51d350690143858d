package de.pelrivo.webapp.library.web.webbridge.handler;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Handler for the general (non-player) bridge messages. It keeps the activity it was created
 * with, so the command groups can reach it through mContext.
 */
public class GeneralHandler extends Handler {

    public Context mContext;

    public GeneralHandler(Context context, Looper looper, Handler.Callback callback) {
        super(looper, callback);
        this.mContext = context;
    }
}
