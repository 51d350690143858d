/*
 * Handles one image URI from the CameraX gallery path. Its string form is saved as the last used
 * media file, then the URI and the callback id go to the dispatcher's CameraX select-media
 * handler.
 */
package de.pelrivo.webapp.library.media.callbacks;

import android.content.Context;
import android.net.Uri;

import com.kbeanie.multipicker.api.callbacks.MediaPickerCallback;

import de.pelrivo.webapp.library.media.MediaManager;
import de.pelrivo.webapp.library.utils.SettingsHelper;
import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;

/**
 * Implements no picker interface; imageChosen is its only entry point.
 */
public class MediaPickImageCameraXCallback {
    private static final String logTag = MediaPickerCallback.class.getSimpleName();
    Context     context;
    String      callbackId;

    public MediaPickImageCameraXCallback(Context context, String callbackId) {
        this.callbackId = callbackId;
        this.context    = context;
    }

    public void
    imageChosen(
        Uri uri
    ) {
        SettingsHelper.set(context,
                MediaManager.PREF_KEY_LAST_USED_MEDIA_FILE,
                uri.toString()
        );

        JavaScriptDispatcher.getInstance().dispatchSelectMediaClickedCameraX(
                callbackId,
                uri
        );
    }
}
