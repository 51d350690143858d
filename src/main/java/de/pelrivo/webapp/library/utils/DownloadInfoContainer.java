package de.pelrivo.webapp.library.utils;

import android.os.Bundle;

import java.util.Map;

/**
 * Keeps a download request while the storage permission is asked for.
 */
public class DownloadInfoContainer {

    private final Map<String, Object> args;
    private final Bundle downloadBundle;

    public DownloadInfoContainer(Map<String, Object> args, Bundle downloadBundle) {
        this.args = args;
        this.downloadBundle = downloadBundle;
    }

    public Map<String, Object> getArgs() {
        return args;
    }

    public Bundle getDownloadBundle() {
        return downloadBundle;
    }
}
