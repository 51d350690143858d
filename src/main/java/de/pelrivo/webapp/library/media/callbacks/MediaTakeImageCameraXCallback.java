package de.pelrivo.webapp.library.media.callbacks;

import android.content.Context;
import android.net.Uri;

import de.pelrivo.webapp.library.media.MediaManager;
import de.pelrivo.webapp.library.utils.SettingsHelper;
import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;

/**
 * For CameraX shots. Implements no picker interface: callers invoke imageChosen directly with the
 * cropped picture's URI, which goes to dispatchTakePictureClickedCameraX.
 */
public class MediaTakeImageCameraXCallback {
    Context     context;
    String      callbackId;

    public MediaTakeImageCameraXCallback(Context context, String callbackId) {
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

        JavaScriptDispatcher.getInstance().dispatchTakePictureClickedCameraX(
                callbackId,
                uri
        );
    }
}
