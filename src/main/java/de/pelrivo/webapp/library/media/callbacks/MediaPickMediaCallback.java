/*
 * Takes the result of a mixed gallery pick, which may hold images, videos or both, and reports a
 * single item. That item is the first image, or the first video if there is no image. Its original
 * path is saved as the last used media file, and the item is dispatched to the JavaScript side
 * under the callback id.
 */
package de.pelrivo.webapp.library.media.callbacks;

import android.content.Context;

import com.kbeanie.multipicker.api.callbacks.MediaPickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenImage;
import com.kbeanie.multipicker.api.entity.ChosenVideo;

import de.pelrivo.webapp.library.media.MediaManager;
import de.pelrivo.webapp.library.utils.SettingsHelper;
import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;

import java.util.List;

public class MediaPickMediaCallback implements MediaPickerCallback {
    private static final String logTag = MediaPickerCallback.class.getSimpleName();
    Context     context;
    String      callbackId;

    public MediaPickMediaCallback(Context context, String callbackId) {
        this.callbackId = callbackId;
        this.context    = context;
    }

    @Override
    public void onError(String s) {

    }

    @Override
    public void onMediaChosen(
        List<ChosenImage> chosenImages,
        List<ChosenVideo> chosenVideos
    ) {

        // Images win: when at least one image exists, videos are ignored. If both lists are null
        // or empty, settings and the script side stay untouched.
        if (chosenImages != null && chosenImages.size() > 0) {
            SettingsHelper.set(context,
                    MediaManager.PREF_KEY_LAST_USED_MEDIA_FILE,
                    chosenImages.get(0).getOriginalPath()
            );

            // Each dispatch needs an existing dispatcher; the path is saved regardless.
            if (JavaScriptDispatcher.getInstance() != null ) {
                JavaScriptDispatcher.getInstance().dispatchSelectMediaClicked(
                        callbackId,
                        chosenImages.get(0)
                );
            }
        } else if (chosenVideos != null && chosenVideos.size() > 0) {
            SettingsHelper.set(context,
                    MediaManager.PREF_KEY_LAST_USED_MEDIA_FILE,
                    chosenVideos.get(0).getOriginalPath()
            );

            if (JavaScriptDispatcher.getInstance() != null ) {
                JavaScriptDispatcher.getInstance().dispatchSelectMediaClicked(
                        callbackId,
                        chosenVideos.get(0)
                );
            }
        }
    }
}
