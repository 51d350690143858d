/*
 * Stand-in for Google Play services' cast framework (play-services-cast-framework): the
 * process-wide cast entry point. Like the real one it loads the OptionsProvider the manifest
 * names; instead of scanning the network it adds the stand-in cast device to the MediaRouter.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.mediarouter.media.MediaRouter;

public class CastContext {
    private static final String OPTIONS_PROVIDER_CLASS_NAME_KEY = "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME";
    private static CastContext sharedInstance;

    private final CastOptions castOptions;
    private final SessionManager sessionManager;

    private CastContext(Context appContext, CastOptions castOptions) {
        this.castOptions = castOptions;
        this.sessionManager = new SessionManager(appContext);
        MediaRouter.getInstance(appContext).addProvider(new StandInCastDevice(appContext, sessionManager));
    }

    /**
     * Must run on the main thread, as MediaRouter requires.
     *
     * @throws IllegalStateException if the manifest names no OptionsProvider or it cannot be
     *                               created
     */
    public static CastContext getSharedInstance(Context context) {
        if (sharedInstance == null) {
            Context appContext = context.getApplicationContext();
            OptionsProvider optionsProvider = loadOptionsProvider(appContext);
            sharedInstance = new CastContext(appContext, optionsProvider.getCastOptions(appContext));
        }
        return sharedInstance;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    private static OptionsProvider loadOptionsProvider(Context appContext) {
        String className = null;
        try {
            ApplicationInfo info = appContext.getPackageManager()
                    .getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData != null) {
                className = metaData.getString(OPTIONS_PROVIDER_CLASS_NAME_KEY);
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Failed to initialize CastContext.", e);
        }
        if (className == null) {
            throw new IllegalStateException("The fully qualified name of the implementation of OptionsProvider must be"
                    + " provided as a metadata in the AndroidManifest.xml with key " + OPTIONS_PROVIDER_CLASS_NAME_KEY + ".");
        }
        try {
            return (OptionsProvider) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalStateException("Failed to initialize CastContext.", e);
        }
    }
}
