package de.pelrivo.webapp.library.media.helper;

import android.app.Activity;
import android.content.Intent;

import com.kbeanie.multipicker.api.CameraVideoPicker;
import com.kbeanie.multipicker.api.callbacks.VideoPickerCallback;

/**
 * Records a video with the camera app. The result comes back under Picker.PICK_VIDEO_CAMERA (6444)
 * and is handed in through setIntentData.
 */
public class CameraVideoHelper {
    private final CameraVideoPicker cameraVideoPicker;
    /**
     * Output file the camera app writes to, kept so the picker can be pointed at it again.
     */
    private String path;

    public CameraVideoHelper(Activity activity, VideoPickerCallback callback) {
        cameraVideoPicker = new CameraVideoPicker(activity);
        cameraVideoPicker.setVideoPickerCallback(callback);
    }

    public void recordVideo() {
        path = cameraVideoPicker.pickVideo();
    }

    public void setIntentData(Intent data) {
        cameraVideoPicker.reinitialize(path);
        cameraVideoPicker.submit(data);
    }
}
