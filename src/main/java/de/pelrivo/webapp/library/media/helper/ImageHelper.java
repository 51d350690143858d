package de.pelrivo.webapp.library.media.helper;

import android.app.Activity;
import android.content.Intent;

import com.kbeanie.multipicker.api.ImagePicker;
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;

/**
 * Picks one image from the gallery. The result comes back under Picker.PICK_IMAGE_DEVICE (3111)
 * and is handed in through setIntentData.
 */
public class ImageHelper {
    private final ImagePicker imagePicker;

    public ImageHelper(Activity activity, ImagePickerCallback callback) {
        imagePicker = new ImagePicker(activity);
        imagePicker.setImagePickerCallback(callback);
    }

    public void pickImageFromGallery() {
        imagePicker.pickImage();
    }

    public void setIntentData(Intent data) {
        imagePicker.submit(data);
    }
}
