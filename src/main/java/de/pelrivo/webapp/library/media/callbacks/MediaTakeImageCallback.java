/*
 * Receives the photo taken with the camera. It saves the photo's original path as the last used
 * media file and reports it with the callback id through the dispatcher's take-picture handler,
 * not the select-media one used for gallery picks.
 */
package de.pelrivo.webapp.library.media.callbacks;

import android.content.Context;

import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenImage;

import de.pelrivo.webapp.library.media.MediaManager;
import de.pelrivo.webapp.library.utils.SettingsHelper;
import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;

import java.util.List;

public class MediaTakeImageCallback implements ImagePickerCallback {
    Context     context;
    String      callbackId;

    public MediaTakeImageCallback(Context context, String callbackId) {
        this.callbackId = callbackId;
        this.context    = context;
    }

    @Override
    public void onError(String s) {

    }

    @Override
    public void onImagesChosen(List<ChosenImage> list) {
         // Only the first image is used; an empty list changes nothing.
         if (list.size() > 0) {
            SettingsHelper.set(context,
                    MediaManager.PREF_KEY_LAST_USED_MEDIA_FILE,
                    list.get(0).getOriginalPath()
            );

            JavaScriptDispatcher.getInstance().dispatchTakePictureClicked(
                    callbackId,
                    list.get(0)
            );
        }
    }
}
