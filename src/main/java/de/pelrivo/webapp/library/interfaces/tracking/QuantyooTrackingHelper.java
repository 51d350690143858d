/*
 * Static helpers for QuantyooTracking implementations: login and logout have empty bodies, and
 * defaultConfigDocId returns the same fixed string for any implementation passed, null included.
 */
package de.pelrivo.webapp.library.interfaces.tracking;

import android.content.Context;

public final class QuantyooTrackingHelper {

    public static void handleLogin(QuantyooTracking impl, Context context) {
    }

    public static void handleLogout(QuantyooTracking impl, Context context) {
    }

    public static String defaultConfigDocId(QuantyooTracking impl) {
        return "baseCfg";
    }
}
