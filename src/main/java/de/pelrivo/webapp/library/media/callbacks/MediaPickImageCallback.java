/*
 * Receives images chosen from the gallery and keeps only the first. Its original path is saved
 * under MediaManager's last-used key, then the image and the stored callback id go to the
 * JavaScript dispatcher's select-media handler.
 */
package de.pelrivo.webapp.library.media.callbacks;

import android.content.Context;

import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.api.callbacks.MediaPickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenImage;

import de.pelrivo.webapp.library.media.MediaManager;
import de.pelrivo.webapp.library.utils.SettingsHelper;
import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;

import java.util.List;

public class MediaPickImageCallback implements ImagePickerCallback {
    private static final String logTag = MediaPickerCallback.class.getSimpleName();
    Context     context;
    String      callbackId;

    public MediaPickImageCallback(Context context, String callbackId) {
        this.callbackId = callbackId;
        this.context    = context;
    }

    @Override
    public void onError(String s) {

    }

    @Override
    public void onImagesChosen(List<ChosenImage> list) {
         // An empty list does nothing; any images after the first are ignored.
         if (list.size() > 0) {
            SettingsHelper.set(context,
                    MediaManager.PREF_KEY_LAST_USED_MEDIA_FILE,
                    list.get(0).getOriginalPath()
            );

            // When no dispatcher instance exists, the dispatch is skipped, but the path has
            // already been saved.
            if (JavaScriptDispatcher.getInstance() != null ) {
                JavaScriptDispatcher.getInstance().dispatchSelectMediaClicked(
                        callbackId,
                        list.get(0)
                );
            }
        }
    }
}
