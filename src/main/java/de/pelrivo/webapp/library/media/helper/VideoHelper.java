package de.pelrivo.webapp.library.media.helper;

import android.app.Activity;
import android.content.Intent;

import com.kbeanie.multipicker.api.VideoPicker;
import com.kbeanie.multipicker.api.callbacks.VideoPickerCallback;

/**
 * Picks one video from the gallery. The result comes back under Picker.PICK_VIDEO_DEVICE (5333)
 * and is handed in through setIntentData.
 */
public class VideoHelper {
    private final VideoPicker videoPicker;

    public VideoHelper(Activity activity, VideoPickerCallback callback) {
        videoPicker = new VideoPicker(activity);
        videoPicker.setVideoPickerCallback(callback);
    }

    public void pickVideoFromGallery() {
        videoPicker.pickVideo();
    }

    public void setIntentData(Intent data) {
        videoPicker.submit(data);
    }
}
