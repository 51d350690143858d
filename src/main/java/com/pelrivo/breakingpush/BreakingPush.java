package com.pelrivo.breakingpush;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;

import com.pelrivo.breakingpush.console.ConsoleManager;
import com.pelrivo.breakingpush.console.UserActivityManager;
import com.pelrivo.breakingpush.libraryconfiguration.PermissionRequestListener;
import com.pelrivo.breakingpush.libraryconfiguration.PushConfigurationUpdateListener;
import com.pelrivo.breakingpush.smartnotification.InteractionManager;
import com.pelrivo.breakingpush.smartnotification.NotificationConstants;
import com.pelrivo.breakingpush.smartnotification.SmartNotificationManager;
import com.pelrivo.breakingpush.smartnotification.listeners.KonsolePushListener;
import com.pelrivo.breakingpush.utils.NotificationChannel;
import com.pelrivo.breakingpush.utils.NotificationChannelConfigParser;
import com.pelrivo.breakingpush.utils.NotificationData;
import com.pelrivo.breakingpush.utils.PreferencesHelper;
import com.pelrivo.breakingpush.utils.PushLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Singleton entry point of the library. Most public calls only log an error and do nothing until
 * onApplicationCreate has completed without an exception.
 */
public class BreakingPush {

    public static final String TAG = "BreakingPush";

    //Shared Preferences
    public static final String CURRENT_PUSH_SERVICE = "current_push_service";

    // KEYS FOR PAYLOAD DELIVERY
    public static final String KEY_PAYLOAD = "payload";

    //Broadcast Actions to receive push-payload | notifications
    public static final String PAYLOAD_BROADCAST_ACTION = "com.pelrivo.breakingpush.RECEIVE_PAYLOAD";
    //Intent Extras to use while receiving push payload
    public static final String EXTRA_KEY_TITLE = NotificationConstants.DATA_KEY_TITLE;
    public static final String EXTRA_KEY_MESSAGE = NotificationConstants.DATA_KEY_MESSAGE;
    public static final String EXTRA_KEY_NOTIFICATION_TYPE = "type";
    public static final String EXTRA_KEY_ACTION = "action";
    public static final String EXTRA_KEY_REFERENCE = NotificationConstants.DATA_KEY_REFERENCE;
    public static final String EXTRA_KEY_ACTION_DATA = "action_data";
    public static final String EXTRA_KEY_VIDEO_URL = "videoURL";
    public static final String EXTRA_KEY_PAYLOAD = "payload";

    //Push service type available [First Added value will be Default]
    public static final int SERVICE_TYPE_FIREBASE_PUSH = 0;
    public static final int SERVICE_TYPE_HUAWEI_PUSH = 1;

    private static final String DEFAULT_CHANNEL = "DEF";

    private static BreakingPush instance;

    private boolean isInitialized, sendUserActivityEnabled, sendStateEnabled;
    private Context context;
    private String appID, appSecret, appVersion;
    private boolean registerDevicesIfInactive, disableLocationTracking, saveLastReceivedNotification;
    /**
     * Defaults to Firebase unless the two-argument onApplicationCreate sets another type.
     */
    private int locationUpdateInterval, serviceType = SERVICE_TYPE_FIREBASE_PUSH;
    private List<NotificationChannel> notificationChannels;
    private String notificationImgPlaceholder = null;

    /**
     * Created lazily on the first call; later calls return the same instance.
     */
    public static BreakingPush getInstance() {
        if (instance == null) {
            instance = new BreakingPush();
        }
        return instance;
    }


    /**
     * Add key value pair to the push configuration
     *
     * @param key   Key for configuration
     * @param value Value for the key
     */
    public void addConfiguration(String key, String value) {
        if (isInitialized) {
            ConfigurationManager.getInstance().addConfiguration(key, value);
        } else {
            PushLog.e(TAG, "Can not add configuration for  key=\"" + key + "\" and  value=\"" + value + "\". Library is not initialized");
        }
    }

    public void deleteNotificationFromPreferences(Context context, NotificationData data) {

        String notificationStr = PreferencesHelper.with(context).getString("last_notification_data");
        PushLog.v(TAG, "Available Notification Data :: " + notificationStr);

        // If notification is empty do nothing
        if (StringUtils.isEmpty(notificationStr)) {
            PushLog.e(TAG, "No Notification Data available!");
            return;
        }


        // The stored record is pipe-separated with the notification id first. split takes a regex,
        // so the pipe must be escaped; an unescaped "|" would split between every character.
        String[] parsedString = notificationStr.split("\\|");

        // Deletes only when the stored id matches the given one. A different id means a newer
        // notification has been saved over it, and that one is kept.
        if (StringUtils.equals(parsedString[0], data.getNotificationId())) {

            //Delete the notification from the Preferences
            PreferencesHelper.with(context).remove("last_notification_data");

            PushLog.i(TAG, "Notification Deleted from Preferences");
        } else {

            PushLog.e(TAG, "Unable to delete Notification Data, the notification might have already got updated");
        }

    }

    String getAppID() {
        return appID;
    }

    String getAppSecret() {
        return appSecret;
    }

    String getAppVersion() {
        return appVersion;
    }

    /**
     * Get configuration Value bundled with given key.
     *
     * @param key Key of the configuration
     * @return Value of the configuration bundled with given key
     */
    public String getConfiguration(String key) {
        // Returns null when not initialized.
        String value = null;
        if (isInitialized) {
            value = ConfigurationManager.getInstance().getConfiguration(key);
        } else {
            PushLog.e(TAG, "Can not get configuration for key=\"" + key + "\". Library is not initialized");
        }
        return value;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Stored in minutes and returned in milliseconds. For example, 10 minutes gives 600000.
     */
    int getLocationUpdateInterval() {
        // we get time in minute. So make it millisecond
        return locationUpdateInterval * 60 * 1000;
    }

    public List<NotificationChannel> getNotificationChannels() {
        return notificationChannels;
    }

    String getNotificationImgPlaceholder() {
        return notificationImgPlaceholder;
    }

    /**
     * Fetches recent push-notification received by the app from the local storage
     */
    public NotificationData getRecentNotificationForApp(Context context) {
        String notificationStr = PreferencesHelper.with(context).getString("last_notification_data");
        PushLog.v(TAG, "Recent Notification Data :: " + notificationStr);

        // If notification is empty return null
        if (StringUtils.isEmpty(notificationStr)) return null;

        // Field order is
        // id|deviceId|state|additionalData|timestamp|receivedTime|actionData|landingURL. A "-"
        // field reads as null and an absent trailing field reads as "". For example, "a|-|s|-|5"
        // gives deviceId null, state "s", timestamp 5 and receivedTime "". split drops trailing
        // empty fields, so "a|b|" has length 2.
        String[] values = notificationStr.split("\\|");

        String notificationId = (values.length > 0) ? values[0] : "";
        String notificationDeviceId = (values.length > 1) ? (values[1].equalsIgnoreCase("-")) ? null : values[1] : "";
        String notificationState = (values.length > 2) ? (values[2].equalsIgnoreCase("-")) ? null : values[2] : "";
        String additionalData = (values.length > 3) ? (values[3].equalsIgnoreCase("-")) ? null : values[3] : "";
        long notificationTimestamp = 0;
        if (values.length > 4) {
            try {
                notificationTimestamp = Long.parseLong(values[4]);
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }
        }

        //No need to export this data - Timestamp should be 0 in that case!
        if (notificationTimestamp <= 0) return null;

        String receivedTime = (values.length > 5) ? (values[5].equalsIgnoreCase("-")) ? null : values[5] : "";
        String actionData = (values.length > 6) ? (values[6].equalsIgnoreCase("-")) ? null : values[6] : "";
        String landingURL = (values.length > 7) ? (values[7].equalsIgnoreCase("-")) ? null : values[7] : "";

        return new NotificationData(notificationId,
                notificationDeviceId,
                notificationState,
                additionalData,
                notificationTimestamp,
                receivedTime,
                actionData,
                landingURL);

    }

    boolean getRegisterDevicesIfInactive() {
        return registerDevicesIfInactive;
    }

    /**
     * Returns an empty list rather than null when not initialized.
     */
    public List<String> getSubscribedChannels() {
        List<String> subscribedChannels = new ArrayList<>();
        if (isInitialized) {
            subscribedChannels = ConfigurationManager.getInstance().getAllSubscribedChannels();
        } else {
            PushLog.e(TAG, "Can not unSubscribeAll channels. Library is not initialized");
        }
        return subscribedChannels;
    }

    boolean isDisableLocationTracking() {
        return disableLocationTracking;
    }

    /**
     * @return true if the push library was initialized
     */
    public boolean isInitialized() {
        return isInitialized;
    }

    boolean isSaveLastReceivedNotification() {
        return saveLastReceivedNotification;
    }

    public boolean isSendStateEnabled() {
        return sendStateEnabled;
    }

    public boolean isSendUserActivityEnabled() {
        return sendUserActivityEnabled;
    }

    /**
     * Gated on the user-activity flag only, not on initialization.
     */
    public void onApplicationClose() {
        if (sendUserActivityEnabled)
            UserActivityManager.getInstance().onApplicationClose();
    }

    /**
     * Initializes the library using the given push service type.
     */
    public void onApplicationCreate(@NonNull final Context context, int serviceType) throws InitializationException {
        // Assigned before delegating so the saved preference reflects it. It stays set even if
        // initialization then throws.
        this.serviceType = serviceType;
        onApplicationCreate(context);
    }

    /**
     * This is the root method to initialize library from within library.
     * This is also should be called by library user before any other method to initiate library
     *
     * @param context Context
     * @throws InitializationException Invalid basic data
     */
    public void onApplicationCreate(@NonNull final Context context) throws InitializationException {
        // The context is stored before any check, so getContext returns it even when
        // initialization throws or fails.
        final String METHOD_TAG = "initialize";
        PushLog.d(TAG, METHOD_TAG + " - Started");
        setContext(context);
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Absence and emptiness are checked separately. A present key with a non-string value
            // makes getString return null, which then fails the empty check.
            if (ai.metaData == null || !ai.metaData.containsKey(context.getString(R.string.metadata_key_app_id))) {
                throw new InitializationException("Application ID is missing the metadata");
            }
            this.appID = ai.metaData.getString(context.getString(R.string.metadata_key_app_id));

            if (StringUtils.isEmpty(appID)) {
                throw new InitializationException("Application ID is empty the metadata");
            }

            if (!ai.metaData.containsKey(context.getString(R.string.metadata_key_app_secret))) {
                throw new InitializationException("Application Secret is missing the metadata");
            }
            this.appSecret = ai.metaData.getString(context.getString(R.string.metadata_key_app_secret));

            if (StringUtils.isEmpty(appSecret)) {
                throw new InitializationException("Application Secret is empty the metadata");
            }

            // get the channels from the xml file
            this.notificationChannels=NotificationChannelConfigParser.parse(context,R.xml.channel_config);

            final PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            this.appVersion = packageInfo.versionName;

            this.locationUpdateInterval = ai.metaData.getInt(context.getString(R.string.metadata_key_update_interval));
            // A missing key makes getInt return 0, so an unset interval also ends up as 10
            // minutes.
            if (locationUpdateInterval <= 10) {
                //minimum is 10 min
                this.locationUpdateInterval = 10;
            }

            // Logging before this point uses the previous level, since the configured level is
            // only applied here.
            if (ai.metaData.containsKey(context.getString(R.string.metadata_key_log_level))) {
                //if we are receiving log level meta then change it
                int logLevel = ai.metaData.getInt(context.getString(R.string.metadata_key_log_level));
                PushLog.setLogLevel(logLevel);
            } else {
                PushLog.i(TAG, METHOD_TAG + " - Log level set to INFO by default");
            }

            // The optional flags below are only assigned when their key exists. Otherwise they
            // keep their current value, which is false or null on a first run.
            if (ai.metaData.containsKey(context.getString(R.string.metadata_key_register_inactive_devices)))
                registerDevicesIfInactive = ai.metaData.getBoolean(context.getString(R.string.metadata_key_register_inactive_devices));

            if (ai.metaData.containsKey(context.getString(R.string.metadata_key_disable_location_tracking)))
                disableLocationTracking = ai.metaData.getBoolean(context.getString(R.string.metadata_key_disable_location_tracking));

            if (ai.metaData.containsKey(context.getString(R.string.metadata_key_save_last_received_notification_data)))
                saveLastReceivedNotification = ai.metaData.getBoolean(context.getString(R.string.metadata_key_save_last_received_notification_data));

            if (ai.metaData.containsKey(context.getString(R.string.metadata_key_notif_img_placeholder)))
                notificationImgPlaceholder = ai.metaData.getString(context.getString(R.string.metadata_key_notif_img_placeholder));

            // Read from resources on every initialization, so any earlier setSendStateEnabled or
            // setSendUserActivityEnabled call is overwritten.
            sendStateEnabled = context.getResources().getBoolean(R.bool.enable_push_state);
            sendUserActivityEnabled = context.getResources().getBoolean(R.bool.enable_user_activity);

            //On App Create, save the current push service in Preferences
            PreferencesHelper.with(context).putInt(CURRENT_PUSH_SERVICE, this.serviceType);


            // Set last, so any throw above leaves the library uninitialized and the guarded
            // methods keep refusing calls.
            isInitialized = true;

            PushLog.d(TAG, METHOD_TAG + " - Complete");
        } catch (PackageManager.NameNotFoundException e) {
            PushLog.d(TAG, METHOD_TAG + " - error : " + e.getMessage());
            e.printStackTrace();
        }
    }

    public void onLocalesChanged() {
        Map<String, String> changedParameters = ConfigurationManager.getInstance().updateDeviceLocals();
        // The locale update runs even when uninitialized. Listeners and the console are notified
        // only for a non-null result once initialized.
        if (changedParameters != null && isInitialized) {
            ConfigurationManager.getInstance().notifyListeners();
            ConsoleManager.getInstance().sendUpdatesToConsole(changedParameters);
        }
    }

    public void onMainActivityStart() {
        // Ignored silently when not initialized, with no error log.
        if (isInitialized)
            ConfigurationManager.getInstance().initialize();
    }

    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        if (isInitialized)
            ConfigurationManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
        else
            PushLog.e(TAG, "Can not handle permission request result. Library is not initialized");
    }

    public void onTimeZoneChanged() {
        // Same rule as onLocalesChanged: the update always runs, and only the notifications are
        // gated.
        Map<String, String> changedParameters = ConfigurationManager.getInstance().updateDeviceTimeZone();
        if (changedParameters != null && isInitialized) {
            ConfigurationManager.getInstance().notifyListeners();
            ConsoleManager.getInstance().sendUpdatesToConsole(changedParameters);
        }
    }

    /**
     * This method will be called whenever there is a Token refresh in Push Service.
     *
     * @param token Push service registration token
     */
    public void onTokenRefresh(final String token) {
        // Any exception while handling the token is logged and not rethrown to the caller.
        try {
            PushLog.v(TAG, "onTokenRefresh - Token received");
            if (isInitialized) {
                ConfigurationManager.getInstance().onTokenRefresh(token);
            } else {
                PushLog.e(TAG, "Token refreshed but can not handle it. BreakingPush Library is not initialized");
            }
        } catch (Exception e) {
            PushLog.e(TAG, "Error getting token: " + e.getMessage());
        }

    }

    /**
     * Register to receive callbacks about configuration changes
     *
     * @param listener Listener interface to receive callbacks about configuration changes
     */
    public void registerConfigurationChangeListener(PushConfigurationUpdateListener listener) {
        if (isInitialized)
            ConfigurationManager.getInstance().registerListener(listener);
        else
            PushLog.e(TAG, "Can not register configuration change listener. Library is not initialized");
    }

    /**
     * Register to receive notification clicks
     *
     * @param pushListener Listener interface to receive notification click callbacks
     */
    public void registerPushListener(KonsolePushListener pushListener) {
        if (isInitialized) {
            InteractionManager.getInstance().registerListener(pushListener);
        } else {
            PushLog.e(TAG, "Can not register for push. BreakingPush Library is not initialized");
        }
    }

    /**
     * Remove configuration bundled with given key
     *
     * @param key Key for the configuration to remove
     */
    public void removeConfiguration(String key) {
        if (isInitialized)
            ConfigurationManager.getInstance().removeConfiguration(key);
        else
            PushLog.e(TAG, "Can not remove configuration for  key=\"" + key + "\" . Library is not initialized");
    }

    public void setContext(Context context) {
        // A null context is ignored and the previous one is kept.
        if (context != null) this.context = context;
    }

    /**
     * Set a listener in order to asserts permission request calls
     *
     * @param listener Listener implementation
     */
    public void setPermissionRequestListener(PermissionRequestListener listener) {
        if (isInitialized)
            ConfigurationManager.getInstance().setPermissionRequestListener(listener);
        else
            PushLog.e(TAG, "Can not set permission request listener. Library is not initialized");
    }

    /**
     * Set whether to send user state
     *
     * @param sendState Assert whether to send state
     */
    public void setSendStateEnabled(boolean sendState) {
        // Not gated on initialization. The next onApplicationCreate replaces this value with the
        // resource setting.
        sendStateEnabled = sendState;
    }

    /**
     * Set whether to send user activity
     *
     * @param sendUserActivityEnabled Assert whether to send user activity
     */
    public void setSendUserActivityEnabled(boolean sendUserActivityEnabled) {
        // Not gated on initialization. The next onApplicationCreate replaces this value with the
        // resource setting.
        this.sendUserActivityEnabled = sendUserActivityEnabled;
    }

    /**
     * Not gated on isInitialized. It only needs SmartNotificationManager to return an instance for
     * this context.
     */
    public void simulateNotification(Context context, Map<String, String> data) {

        // create notification if service is ready
        if (SmartNotificationManager.getInstance(context) != null) {

            SmartNotificationManager.getInstance(context).createNotificationFromData(context, data, -1);

        } else {
            PushLog.w(TAG, "onMessageReceived - Message received but could not create notification because Service is not created");

        }

    }

    /**
     * Subscribe to a channel. An empty channel falls back to the generic "DEF" channel.
     *
     * @param channel Channel to subscribe to
     */
    public void subscribe(String channel) {
        if (isInitialized) {
            // A null or empty channel name becomes DEF.
            if (StringUtils.isEmpty(channel)) channel = DEFAULT_CHANNEL;

            ConfigurationManager.getInstance().subscribe(channel);
        } else {
            PushLog.e(TAG, "Can not subscribe for channel=\"" + channel + "\". Library is not initialized");
        }
    }

    /**
     * Store and subscribe to a list of channels/topics handled at server side.
     *
     * @param channelList List of Strings
     */
    public void subscribeToPushChannels(String[] channelList) {
        // A null or empty array is ignored silently, without the uninitialized error log.
        if (channelList != null && channelList.length > 0) {
            subscribeToPushChannels(Arrays.asList(channelList));
        }
    }

    /**
     * Unsubscribe from a channel. An empty channel falls back to the generic "DEF" channel.
     *
     * @param channel Channel to unsubscribe from
     */
    public void unSubscribe(String channel) {
        if (isInitialized) {
            // A null or empty channel name becomes DEF, matching subscribe.
            if (StringUtils.isEmpty(channel)) channel = DEFAULT_CHANNEL;
            ConfigurationManager.getInstance().unSubscribe(channel);
        } else {
            PushLog.e(TAG, "Can not unsubscribe for channel=\"" + channel + "\". Library is not initialized");
        }
    }

    /**
     * Unsubscribe the channel/topic stored, from server
     *
     */
    public void unSubscribeAll() {
        if (isInitialized) {
            ConfigurationManager.getInstance().unSubscribeAll();
        } else {
            PushLog.e(TAG, "Can not unSubscribeAll channels. Library is not initialized");
        }
    }

    /**
     * Unregister from receiving callbacks about configuration changes
     *
     * @param listener Listener interface to remove from configuration change listeners
     */
    public void unregisterConfigurationChangeListener(PushConfigurationUpdateListener listener) {
        if (isInitialized)
            ConfigurationManager.getInstance().unregister(listener);
        else
            PushLog.e(TAG, "Can not unregister configuration change listener. Library is not initialized");
    }

    /**
     * Deregister previously registered to receive notification clicks
     *
     * @param pushListener Listener interface to remove from push click listeners
     */
    public void unregisterPushListener(KonsolePushListener pushListener) {
        if (isInitialized) {
            InteractionManager.getInstance().unregisterListener(pushListener);
        } else {
            PushLog.e(TAG, "Can not unregister for push. BreakingPush Library is not initialized");
        }
    }

    /**
     * Store and subscribe to a list of channels/topics handled at server side.
     *
     * @param channelList List of Strings
     */
    public void subscribeToPushChannels(List<String> channelList) {

        if (isInitialized) {
            // A null or empty list is ignored. Empty entries become DEF, so duplicates can result:
            // ["", "DEF"] is sent as ["DEF", "DEF"].
            if (channelList != null && channelList.size() > 0) {
                // Entries go into a new list, so the caller's list is never modified. It may be a
                // fixed-size Arrays.asList view.
                List<String> channels = new ArrayList<>();
                for (String s : channelList) {
                    if (StringUtils.isEmpty(s)) s = DEFAULT_CHANNEL;
                    channels.add(s);
                }
                ConfigurationManager.getInstance().subscribeToDefaultChannels(channels);
            }
        } else {
            PushLog.e(TAG, "Can not subscribe for channels=\"" + channelList + "\". Library is not initialized");
        }

    }

}
