package de.pelrivo.webapp.library.media.helper;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;

import com.kbeanie.multipicker.api.MediaPicker;
import com.kbeanie.multipicker.api.callbacks.MediaPickerCallback;

import de.pelrivo.webapp.library.media.MediaManager;

/**
 * Picks an image or a video from the gallery through MediaPicker (result under Picker.PICK_MEDIA,
 * 10888), or, built without a picker, opens the image gallery for the CameraX flow (result under
 * MediaManager.REQUEST_CODE_SELECT_IMAGE_CAMERA_X).
 */
public class MediaHelper {
    private MediaPicker mediaPicker;

    public MediaHelper(Activity activity, MediaPickerCallback callback) {
        mediaPicker = new MediaPicker(activity);
        mediaPicker.setMediaPickerCallback(callback);
    }

    public MediaHelper() {
    }

    public void pickMediaFromGallery() {
        mediaPicker.pickMedia();
    }

    public void chooseImageFromGallery(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        activity.startActivityForResult(intent, MediaManager.REQUEST_CODE_SELECT_IMAGE_CAMERA_X);
    }

    public void setIntentData(Intent data) {
        if (mediaPicker != null) {
            mediaPicker.submit(data);
        }
    }
}
