package de.pelrivo.webapp.library.utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;

/**
 * Screen related helpers.
 */
public class UIUtils {

    private static final int TABLET_SMALLEST_WIDTH_DP = 600;

    /**
     * Phones are locked to portrait, tablets may rotate.
     */
    public static void orientationConfigs(Activity activity) {
        if (activity.getResources().getConfiguration().smallestScreenWidthDp < TABLET_SMALLEST_WIDTH_DP) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }
}
