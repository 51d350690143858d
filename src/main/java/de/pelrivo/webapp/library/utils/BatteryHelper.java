package de.pelrivo.webapp.library.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.PowerManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the energy saving and data saving modes of the device.
 */
public class BatteryHelper {

    public static final String KEY_ENERGY_SAVING = "energySaving";
    public static final String KEY_DATA_SAVING = "dataSaving";

    /**
     * @return map with "energySaving" (power save mode on) and "dataSaving" (background data
     * restricted for this app)
     */
    public static Map<String, Object> getEnergyAndDataSavingsStatus(Context context) {
        Map<String, Object> result = new HashMap<>();

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        result.put(KEY_ENERGY_SAVING, powerManager != null && powerManager.isPowerSaveMode());

        boolean dataSaving = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Data saver exists since Android 7.0
        if (connectivityManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            dataSaving = connectivityManager.getRestrictBackgroundStatus()
                    == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
        }
        result.put(KEY_DATA_SAVING, dataSaving);
        return result;
    }
}
