/*
 * Requests Android runtime permissions that are not yet granted, through one eagerly created
 * singleton. askAndRequestPermission returns true when nothing needs asking, either below API 23
 * or when every listed permission is already granted. Otherwise it starts one system request for
 * the missing ones with the given request code and returns false, and the outcome arrives later
 * through the activity's permission result callback.
 */
package de.pelrivo.webapp.library.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.HashSet;

/**
 * Class managing runtime permissions for API 23 and above.
 */
public class PermissionHelper {

    private static final PermissionHelper instance = new PermissionHelper();

    private PermissionHelper() {
    }

    /**
     * The set drops repeated names, so the same permission passed twice is asked once, and the
     * requested array follows HashSet order, not argument order. Example: (CAMERA, CAMERA) with
     * camera not granted requests a single CAMERA entry and returns false.
     */
    private boolean requestMissingPermissions(Activity activity, int requestCode, String... permissions) {
        HashSet<String> permissionsUnique = new HashSet<>();
        for (String permission : permissions) {
            if (!permissionGranted(activity, permission) && !permissionsUnique.contains(permission)) {
                permissionsUnique.add(permission);
            }
        }
        if (permissionsUnique.size() > 0) {
            ActivityCompat.requestPermissions(activity, permissionsUnique.toArray(new String[permissionsUnique.size()]), requestCode);
            return false;
        } else {
            return true;
        }
    }

    /**
     * @return the singleton instance
     */
    public static PermissionHelper getInstance() {
        // instance is final and never null, so locking on it just returns the same object.
        synchronized (instance) {
            return instance;
        }
    }

    public boolean askAndRequestPermission(Activity activity, int requestCode, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return requestMissingPermissions(activity, requestCode, permissions);
        } else {
            return true;
        }
    }

    public boolean permissionGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
