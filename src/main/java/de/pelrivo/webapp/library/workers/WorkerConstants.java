package de.pelrivo.webapp.library.workers;

public interface WorkerConstants {

    /**
     * Keys for the configuration Data
     */
    public static final String CONFIGURATION_KEY_DEVICE_KEY   = "dk";

    /**
     * App Secret
     */
    public static final String CONFIGURATION_KEY_APP_SECRET = "as";

    /**
     * Keys for data passed from Library to Console
     */
    public static final String CONSOLE_KEY_PUSH_ID = "pid";
    public static final String CONSOLE_KEY_STATE   = "state";

    /**
     * Keys for data passed to the workers
     */
    public static final String DATA_KEY_IMAGE_LOAD_STATUS = "image_load_status";
    public static final String DATA_KEY_NOTIFICATION_ID   = "notif_id";
    public static final String DATA_KEY_IMAGE_URL         = "image_url";
    public static final String DATA_KEY_APP_ID            = "app_id";
    /**
     * Holds, as a string array, the names of all request parameters copied into the worker input.
     */
    public static final String DATA_KEY_REQUEST_PARAM_KEYS       = "request_keys";

    /**
     * States for image load status
     */
    public static final String IMAGE_LOAD_STATUS_SUCCESS = "Success";
    public static final String IMAGE_LOAD_STATUS_FAILED  = "Failed";

    /**
     * Retry settings for the push state
     */
    public static final int PUSH_STATE_MAX_RETRY_COUNT = 10;
    /**
     * Given in seconds and used as the linear backoff step in KonsoleWorkManager, so waits grow by
     * five minutes per retry.
     */
    public static final long PUSH_STATE_RETRY_DELAY = 300;

}
