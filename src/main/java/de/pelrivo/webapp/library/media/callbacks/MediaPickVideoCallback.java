/*
 * Receives videos chosen from the gallery. The first one's original path is saved as the last used
 * media file, and that video goes with the callback id to the dispatcher's select-media handler,
 * the same one used for picked images.
 */
package de.pelrivo.webapp.library.media.callbacks;

import android.content.Context;

import com.kbeanie.multipicker.api.callbacks.MediaPickerCallback;
import com.kbeanie.multipicker.api.callbacks.VideoPickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenVideo;

import de.pelrivo.webapp.library.media.MediaManager;
import de.pelrivo.webapp.library.utils.SettingsHelper;
import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;

import java.util.List;

public class MediaPickVideoCallback implements VideoPickerCallback {
    private static final String logTag = MediaPickerCallback.class.getSimpleName();
    Context     context;
    String      callbackId;

    public MediaPickVideoCallback(Context context, String callbackId) {
        this.callbackId = callbackId;
        this.context    = context;
    }

    @Override
    public void onError(String s) {

    }

    @Override
    public void onVideosChosen(List<ChosenVideo> list) {
         // An empty list does nothing; videos after the first are ignored.
         if (list.size() > 0) {
            SettingsHelper.set(context,
                    MediaManager.PREF_KEY_LAST_USED_MEDIA_FILE,
                    list.get(0).getOriginalPath()
            );

            // Skipped when no dispatcher instance exists; the saved path stays.
            if (JavaScriptDispatcher.getInstance() != null ) {
                JavaScriptDispatcher.getInstance().dispatchSelectMediaClicked(
                        callbackId,
                        list.get(0)
                );
            }
        }
    }
}
