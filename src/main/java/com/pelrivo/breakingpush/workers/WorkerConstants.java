/*
 * Shared data keys and timing values for the workers package; as a package-private interface, its
 * constants are visible only inside that package.
 */
package com.pelrivo.breakingpush.workers;

interface WorkerConstants {

    // DATA keys for Worker.
    String DATA_KEY_REQUEST_PARAM_KEYS = "request_keys";
    String DATA_KEY_APP_ID = "app_id";
    String DATA_KEY_NOTIFICATION_ID = "notif_id";
    String DATA_KEY_IMAGE_URL = "image_url";
    String DATA_KEY_IMAGE_LOAD_STATUS = "image_load_status";
    String IMAGE_LOAD_STATUS_SUCCESS = "Success";
    String IMAGE_LOAD_STATUS_FAILED = "Failed";
    String CONFIGURATION_KEY_APP_SECRET = "as";
    String CONFIGURATION_KEY_DEVICE_KEY = "dk";
    String CONSOLE_KEY_PUSH_ID = "pid";
    String CONSOLE_KEY_STATE = "state";

    // Minimum delay for WorkRequest.
    int PUSH_STATE_MIN_DELAY = 10;
    // Max delay for WorkRequest.
    int PUSH_STATE_MAX_DELAY = 590;

    int PUSH_STATE_MAX_RETRY_COUNT = 12;
    /**
     * 15*60 = 900 seconds, the exponential backoff base that KonsoleWorkManager sets on push-state
     * work.
     */
    long PUSH_STATE_RETRY_DELAY = 15*60;
}
