/*
 * Static helpers for SteadyAuth implementations: login and logout do nothing, and the config
 * document id is one fixed string whatever implementation is passed.
 */
package de.pelrivo.webapp.library.interfaces.oauth;

import android.content.Context;

public final class SteadyAuthHelper {

    public static void handleLogin(SteadyAuth impl, Context context) {}

    public static void handleLogout(SteadyAuth impl, Context context) {}

    public static String defaultConfigDocId(SteadyAuth impl) {
        return "baseCfg";
    }
}
