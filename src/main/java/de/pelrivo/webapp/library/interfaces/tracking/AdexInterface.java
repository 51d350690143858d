package de.pelrivo.webapp.library.interfaces.tracking;

import android.app.Activity;

/**
 * Adex tracking, which needs the Android advertising id.
 */
public interface AdexInterface {

    void fetchAndroidAdvertisingId(Activity activity);
}
