package de.pelrivo.webapp.library.utils;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.ContextCompat;

import com.yalantis.ucrop.UCrop;

import de.pelrivo.webapp.library.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class CropImageUtil {


    /**
     * Crops in place, with source and destination the same Uri, so the result overwrites the input
     * image. "1:1" (any case) locks a square. Other values and null leave the ratio to UCrop's
     * default.
     */
    public static void cropImageForCamera(Uri imageUri, Activity activity,
                                          String ratio) {
        UCrop.Options options = new UCrop.Options();

        /*
         * This sets the quality of the compressed image    (<100 & >0)
         */
        options.setCompressionQuality(80);

        /*
         * This disables the free style crop
         */
        options.setFreeStyleCropEnabled(false);

        /*
         * This sets the aspect ratio lock for the output
         */
        if (ratio != null && ratio.equalsIgnoreCase("1:1")) {
            //square thumbnails for the media
            options.withAspectRatio(1,1);
        }
        /*
         * This will hide the control menu on the bottom layer
         */
        options.setHideBottomControls(true);

        /*
         * Max size of the bitmap
         */
        options.setMaxBitmapSize(4096);

        /*
         * This changes the color for the toolbar in the design
         */
        options.setToolbarColor(ContextCompat.getColor(activity,
                R.color.toolbarColor));

        options.setStatusBarColor(ContextCompat.getColor(activity, R.color.statusBarColor));

        options.setActiveWidgetColor(ContextCompat.getColor (activity, R.color.activeControlsWidgetColor));

        // UCrop delivers the result to this activity's onActivityResult.
        UCrop.of(imageUri, imageUri)
                .withOptions(options)
                .start(activity);
    }

    public static void cropImageForGallery(Uri originalUri, Activity activity) {
        File dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // The name uses only the current day, so two crops on the same day share one destination
        // file.
        String path = Uri.parse(dir.getAbsolutePath()) + "/" +
                new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(
                        System.currentTimeMillis()) + "_copy.jpg"; // current_date_copy.jpg

        Uri destinationUri = Uri.parse(path);

        // Expects a bare filesystem path such as getRealPathFromURI returns. The prefix turns it
        // into a file Uri.
        originalUri = Uri.parse("file://" + originalUri.toString());

        UCrop.Options options = new UCrop.Options();

        /*
         * This sets the quality of the compressed image    (<100 & >0)
         */
        options.setCompressionQuality(80);

        /*
         * This disables the freestyle crop
         */
        options.setFreeStyleCropEnabled(false);

        /*
         * This sets the aspect ratio lock for the output
         */
        options.withAspectRatio(1, 1);

        /*
         * This will hide the control menu on the bottom layer
         */
        options.setHideBottomControls(true);

        /*
         * This changes the color for the toolbar in the design
         */
        options.setToolbarColor(ContextCompat.getColor(activity,
                R.color.toolbarColor));

        options.setStatusBarColor(ContextCompat.getColor(activity, R.color.statusBarColor));

        options.setActiveWidgetColor(ContextCompat.getColor (activity, R.color.activeControlsWidgetColor));

        // Gallery crops are always square, unlike camera crops, where the caller chooses.
        UCrop.of(originalUri, destinationUri)
                .withOptions(options)
                .start(activity);
    }

    /**
     * Returns the MediaStore DATA path of the first row, parsed as a Uri with no scheme.
     */
    public static Uri getRealPathFromURI(Uri contentUri, Activity
            activity) {
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = activity.getContentResolver().query(contentUri,
                proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore
                .Images.Media.DATA);
        cursor.moveToFirst();
        String path = cursor.getString(column_index);
        cursor.close();
        return Uri.parse(path);
    }


}
