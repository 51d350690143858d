/*
 * Fills in the library Application's hooks with this app's helpers, upload namespace and version
 * data. getVersionCode and getVersionName each look the own package up again through the
 * PackageManager and fall back to 0 or null when that lookup fails.
 */
package de.pelrivo.webapp.app;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import net.gotev.uploadservice.UploadService;

import de.pelrivo.chromecast.KonsoleCast;
import de.pelrivo.webapp.library.Application;
import de.pelrivo.webapp.library.R;
import de.pelrivo.webapp.library.utils.ResourceHelper;
import de.pelrivo.webapp.library.utils.SettingsHelper;
import de.pelrivo.webapp.library.utils.UIHelper;

/**
 * The app's Application: resources from KonsoleResourceHelper, the cast feature from the
 * resources. WorkManager takes its default configuration from here when it is first used.
 */
public class KonsoleApplication extends Application implements Configuration.Provider {

    @Override
    public void onCreate() {
        // The base class's start-up runs before the cast flag is read and applied.
        super.onCreate();
        KonsoleCast.enableCastFeature(getResources().getBoolean(R.bool.cast_feature_enabled));
    }

    @Override
    protected void firstAppStartSettings() {
        // The default true means an install without the key counts as a first start; writing false
        // means later starts skip this branch, and nothing else happens on a first start.
        if (SettingsHelper.getBoolean(this, PREF_KEY_FIRST_START, true)) {
            SettingsHelper.set(this, PREF_KEY_FIRST_START, false);
        }
    }

    @Override
    protected ResourceHelper getResourceHelperInternal() {
        return new KonsoleResourceHelper(this);
    }

    @Override
    protected UIHelper getUiHelperInternal() {
        // An anonymous subclass that overrides nothing, so every call gets UIHelper's own
        // behaviour.
        return new UIHelper() {
        };
    }

    @Override
    protected void initUploadService() {
        // Same value as getApplicationID, so uploads run under the package name.
        UploadService.NAMESPACE = getPackageName();
    }

    @Override
    public String getApplicationID() {
        return getPackageName();
    }

    @Override
    public int getVersionCode() {
        PackageInfo info = getPackageInfo();
        // 0 stands for a failed package lookup.
        return info != null ? info.versionCode : 0;
    }

    @Override
    public String getVersionName() {
        PackageInfo info = getPackageInfo();
        return info != null ? info.versionName : null;
    }

    private PackageInfo getPackageInfo() {
        // Flags 0 ask for the basic package info only; a NameNotFoundException is printed and
        // turned into null for both version getters.
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        // Nothing is set on the builder, so WorkManager runs with its default settings.
        return new Configuration.Builder().build();
    }
}
