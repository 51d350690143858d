/*
 * Receives the video just recorded with the camera. It saves the video's original path as the last
 * used media file and reports it through the dispatcher's take-video handler, not the select-media
 * handler used for gallery picks.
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

public class MediaRecordVideoCallback implements VideoPickerCallback {
    private static final String logTag = MediaPickerCallback.class.getSimpleName();
    Context     context;
    String      callbackId;

    public MediaRecordVideoCallback(Context context, String callbackId) {
        this.callbackId = callbackId;
        this.context    = context;
    }

    @Override
    public void onError(String s) {

    }

    @Override
    public void onVideosChosen(List<ChosenVideo> list) {
         // Only the first entry is used; an empty list leaves settings and the script side
         // unchanged.
         if (list.size() > 0) {
            SettingsHelper.set(context,
                    MediaManager.PREF_KEY_LAST_USED_MEDIA_FILE,
                    list.get(0).getOriginalPath()
            );

            JavaScriptDispatcher.getInstance().dispatchTakeVideoClicked(
                    callbackId,
                    list.get(0)
            );
        }
    }
}
