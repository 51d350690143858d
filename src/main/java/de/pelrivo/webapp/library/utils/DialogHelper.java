package de.pelrivo.webapp.library.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Shows the native system dialogs. A button whose label is null is left out.
 */
public class DialogHelper {

    /**
     * Dialog with one button.
     */
    public static void showCustomSystemInfoDialog(Activity activity, String title, String text,
                                                  String btn, DialogInterface.OnClickListener listener) {
        showCustomSystemInfoDialog(activity, title, text, btn, listener, null, null, null, null);
    }

    /**
     * Dialog with up to three buttons: positive, negative and neutral.
     */
    public static void showCustomSystemInfoDialog(Activity activity, String title, String text,
                                                  String positive, DialogInterface.OnClickListener positiveListener,
                                                  String negative, DialogInterface.OnClickListener negativeListener,
                                                  String neutral, DialogInterface.OnClickListener neutralListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(text);
        if (positive != null) {
            builder.setPositiveButton(positive, positiveListener);
        }
        if (negative != null) {
            builder.setNegativeButton(negative, negativeListener);
        }
        if (neutral != null) {
            builder.setNeutralButton(neutral, neutralListener);
        }
        builder.show();
    }

    /**
     * Dialog with a single OK button that only closes it.
     */
    public static void showDefaultSystemInfoDialog(Activity activity, String title, String text) {
        showCustomSystemInfoDialog(activity, title, text, activity.getString(android.R.string.ok), null);
    }
}
