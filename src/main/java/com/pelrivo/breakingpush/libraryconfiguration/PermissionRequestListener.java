package com.pelrivo.breakingpush.libraryconfiguration;

/**
 * Asked by the library to request the given permissions from the user.
 */
public interface PermissionRequestListener {

    void onPermissionRequest(String[] permissions, int requestCode);
}
