/*
 * Stand-in for Google Play services' cast framework (play-services-cast-framework): the app's
 * options, named in the manifest and read by CastContext.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;

import java.util.List;

public interface OptionsProvider {

    CastOptions getCastOptions(Context context);

    List<SessionProvider> getAdditionalSessionProviders(Context context);
}
