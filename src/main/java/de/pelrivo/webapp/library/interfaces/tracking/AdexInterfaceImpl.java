package de.pelrivo.webapp.library.interfaces.tracking;

import android.app.Activity;

/**
 * Adex tracking is not used: the call is ignored.
 */
public class AdexInterfaceImpl implements AdexInterface {

    @Override
    public void fetchAndroidAdvertisingId(Activity activity) {
        // Do nothing
    }
}
