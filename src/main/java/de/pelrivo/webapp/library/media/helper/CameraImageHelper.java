package de.pelrivo.webapp.library.media.helper;

import android.app.Activity;
import android.content.Intent;

import com.kbeanie.multipicker.api.CameraImagePicker;
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;

/**
 * Takes a picture with the camera app. The result comes back under Picker.PICK_IMAGE_CAMERA (4222)
 * and is handed in through setIntentData.
 */
public class CameraImageHelper {
    private final CameraImagePicker cameraImagePicker;
    /**
     * Output file the camera app writes to, kept so the picker can be pointed at it again.
     */
    private String path;

    public CameraImageHelper(Activity activity, ImagePickerCallback callback) {
        cameraImagePicker = new CameraImagePicker(activity);
        cameraImagePicker.setImagePickerCallback(callback);
    }

    public void takePicture() {
        path = cameraImagePicker.pickImage();
    }

    public void setIntentData(Intent data) {
        cameraImagePicker.reinitialize(path);
        cameraImagePicker.submit(data);
    }
}
