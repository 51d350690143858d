/*
 * Keeps the push configuration and the subscribed channel list in the library's preferences and
 * sends changes on. addConfiguration writes only a changed value, makes sure a device key exists,
 * hands that one change to the registered PushConfigurationUpdateListeners and posts it to the
 * console through ConsoleManager. Every channel method rewrites the stored list and then queues
 * the whole list with the device key through KonsoleWorkManager, even when the list did not
 * change. Locale and time zone changes collect in pendingUpdates until notifyListeners delivers
 * them; initialize runs that sequence and then posts the whole stored map.
 */
package com.pelrivo.breakingpush;


import com.pelrivo.breakingpush.console.ConsoleManager;
import com.pelrivo.breakingpush.libraryconfiguration.PermissionRequestListener;
import com.pelrivo.breakingpush.libraryconfiguration.PushConfigurationUpdateListener;
import com.pelrivo.breakingpush.utils.PreferencesHelper;
import com.pelrivo.breakingpush.utils.PushLog;
import com.pelrivo.breakingpush.workers.KonsoleWorkManager;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the push configuration (string map "configuration") and the subscribed channels (list
 * "subscribed_channels") in the library's preferences. Changed values go to the registered
 * listeners and to the console. Holds no Context: the preferences are opened on BreakingPush's
 * context per call.
 */
public class ConfigurationManager {

    private static final String TAG = "ConfigurationManager";

    private static final String PREF_KEY_CONFIGURATION = "configuration";
    private static final String PREF_KEY_SUBSCRIBED_CHANNELS = "subscribed_channels";

    private static final String CONFIGURATION_KEY_PUSH_KEY = "pk";
    private static final String CONFIGURATION_KEY_DEVICE_KEY = "dk";
    private static final String CONFIGURATION_KEY_LOCALE = "lc";
    private static final String CONFIGURATION_KEY_TIME_ZONE = "tz";
    private static final String CONSOLE_KEY_CHANNELS = "channels";

    private static ConfigurationManager instance;

    /**
     * Copy-on-write, so a listener can unregister itself while notifyListeners is looping.
     */
    private final List<PushConfigurationUpdateListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Changes waiting for the next notifyListeners: updateDeviceValue adds to it, and
     * addConfiguration replaces it with only its own change.
     */
    private Map<String, String> pendingUpdates = new HashMap<>();
    private PermissionRequestListener permissionRequestListener;

    public static ConfigurationManager getInstance() {
        if (instance == null) {
            instance = new ConfigurationManager();
        }
        return instance;
    }

    public static String getAppID() {
        return BreakingPush.getInstance().getAppID();
    }

    public static String getAppSecret() {
        return BreakingPush.getInstance().getAppSecret();
    }

    public static String getConfigurationKeyPushKey() {
        return CONFIGURATION_KEY_PUSH_KEY;
    }

    private PreferencesHelper preferences() {
        return PreferencesHelper.with(BreakingPush.getInstance().getContext());
    }

    /**
     * Stores the value; a changed value goes to the listeners and to the console.
     */
    public void addConfiguration(String key, String value) {
        // An unchanged value returns here, so no listener call and no console post happen: storing
        // the same token twice sends nothing the second time.
        if (!putConfiguration(key, value)) {
            return;
        }
        // Runs before the console post because ConsoleManager reads the stored "dk" to send with
        // every update.
        ensureDeviceKey();
        pendingUpdates = new HashMap<>(Collections.singletonMap(key, value));
        notifyListeners();
        ConsoleManager.getInstance().sendUpdatesToConsole(Collections.singletonMap(key, value));
    }

    /**
     * @return the value, null if absent
     */
    public String getConfiguration(String key) {
        return preferences().getStringMap(PREF_KEY_CONFIGURATION).get(key);
    }

    public void removeConfiguration(String key) {
        Map<String, String> configuration = preferences().getStringMap(PREF_KEY_CONFIGURATION);
        // The map is written back only when remove returns a non-null value; no listener or
        // console call is made either way.
        if (configuration.remove(key) != null) {
            preferences().putStringMap(PREF_KEY_CONFIGURATION, configuration);
        }
    }

    /**
     * @return true if the stored value changed
     */
    private boolean putConfiguration(String key, String value) {
        Map<String, String> configuration = preferences().getStringMap(PREF_KEY_CONFIGURATION);
        // containsKey separates an absent key from one stored as null: with value null and the key
        // absent, the null is stored and true is returned, while a present null matches because
        // StringUtils.equals(null, null) is true.
        if (configuration.containsKey(key) && StringUtils.equals(configuration.get(key), value)) {
            return false;
        }
        configuration.put(key, value);
        preferences().putStringMap(PREF_KEY_CONFIGURATION, configuration);
        return true;
    }

    /**
     * The device key is created once and then kept.
     */
    private String ensureDeviceKey() {
        String deviceKey = getConfiguration(CONFIGURATION_KEY_DEVICE_KEY);
        // isEmpty treats both null and "" as missing, so either is replaced by a random UUID;
        // storing it through putConfiguration reaches no listener and no console.
        if (StringUtils.isEmpty(deviceKey)) {
            deviceKey = UUID.randomUUID().toString();
            putConfiguration(CONFIGURATION_KEY_DEVICE_KEY, deviceKey);
        }
        return deviceKey;
    }

    public void subscribe(String channel) {
        List<String> channels = getAllSubscribedChannels();
        // A channel already present leaves the stored list untouched, but the list is still sent
        // below.
        if (!channels.contains(channel)) {
            channels.add(channel);
            preferences().putListString(PREF_KEY_SUBSCRIBED_CHANNELS, channels);
        }
        // Sent even when nothing changed, so calling again resends the current list.
        updateChannels(channels);
    }

    public void unSubscribe(String channel) {
        List<String> channels = getAllSubscribedChannels();
        // Removing a channel that is not subscribed skips the write but the list is still
        // reported.
        if (channels.remove(channel)) {
            preferences().putListString(PREF_KEY_SUBSCRIBED_CHANNELS, channels);
        }
        updateChannels(channels);
    }

    public void unSubscribeAll() {
        List<String> channels = getAllSubscribedChannels();
        channels.clear();
        preferences().putListString(PREF_KEY_SUBSCRIBED_CHANNELS, channels);
        updateChannels(channels);
    }

    public void subscribeToDefaultChannels(List<String> channelList) {
        List<String> channels = getAllSubscribedChannels();
        for (String channel : channelList) {
            // contains checks the growing list, so duplicates in the input are added once: stored
            // [a] with input [b, a, b] gives [a, b].
            if (!channels.contains(channel)) {
                channels.add(channel);
            }
        }
        preferences().putListString(PREF_KEY_SUBSCRIBED_CHANNELS, channels);
        updateChannels(channels);
    }

    /**
     * @return a copy of the subscribed channels
     */
    public List<String> getAllSubscribedChannels() {
        return preferences().getListString(PREF_KEY_SUBSCRIBED_CHANNELS);
    }

    /**
     * Sends the whole channel list (a JSON array) with the device key to the console.
     */
    private void updateChannels(List<String> channels) {
        Map<String, String> params = new HashMap<>();
        // The list travels as one JSON string, for example ["news","sport"]; an empty list gives
        // "[]".
        params.put(CONSOLE_KEY_CHANNELS, new JSONArray(channels).toString());
        params.put(CONFIGURATION_KEY_DEVICE_KEY, ensureDeviceKey());
        KonsoleWorkManager.getInstance().addChannelUpdateWork(params, 0);
    }

    /**
     * @return the changed locale, null if unchanged
     */
    public Map<String, String> updateDeviceLocals() {
        // Locale.toString gives values such as "de_DE".
        return updateDeviceValue(CONFIGURATION_KEY_LOCALE, Locale.getDefault().toString());
    }

    /**
     * @return the changed time zone, null if unchanged
     */
    public Map<String, String> updateDeviceTimeZone() {
        return updateDeviceValue(CONFIGURATION_KEY_TIME_ZONE, TimeZone.getDefault().getID());
    }

    private Map<String, String> updateDeviceValue(String key, String value) {
        // The device key is ensured even when the value below turns out unchanged.
        ensureDeviceKey();
        if (!putConfiguration(key, value)) {
            return null;
        }
        Map<String, String> changed = new HashMap<>();
        changed.put(key, value);
        // Adds to the pending map, so a changed locale and time zone both wait for one
        // notifyListeners call.
        pendingUpdates.putAll(changed);
        return changed;
    }

    /**
     * Hands the pending changes to every listener, on the calling thread.
     */
    public void notifyListeners() {
        // The map is taken and replaced before delivery, so changes made while listeners run wait
        // for the next call.
        Map<String, String> updates = pendingUpdates;
        pendingUpdates = new HashMap<>();
        if (updates.isEmpty()) {
            return;
        }
        for (PushConfigurationUpdateListener listener : listeners) {
            // Each listener gets a read-only view of the same map.
            listener.onConfigurationUpdated(Collections.unmodifiableMap(updates));
        }
    }

    public void registerListener(PushConfigurationUpdateListener listener) {
        // Null and already registered listeners are ignored; listeners are called in registration
        // order.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregister(PushConfigurationUpdateListener listener) {
        listeners.remove(listener);
    }

    /**
     * Updates locale and time zone and registers the device with its whole configuration at the
     * console.
     */
    public void initialize() {
        ensureDeviceKey();
        updateDeviceLocals();
        updateDeviceTimeZone();
        // Delivers the locale and time zone in one map when either changed; nothing is delivered
        // if neither did.
        notifyListeners();
        // Posts the whole stored map, changed or not, so the console gets every value including
        // the device key.
        ConsoleManager.getInstance().sendUpdatesToConsole(preferences().getStringMap(PREF_KEY_CONFIGURATION));
    }

    public void onTokenRefresh(String token) {
        // The token is stored as "pk" through addConfiguration, so a repeated token posts nothing.
        addConfiguration(CONFIGURATION_KEY_PUSH_KEY, token);
    }

    public void setPermissionRequestListener(PermissionRequestListener listener) {
        this.permissionRequestListener = listener;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only logs the request code, permissions and grant results.
        PushLog.d(TAG, "onRequestPermissionsResult - requestCode: " + requestCode
                + " permissions: " + Arrays.toString(permissions)
                + " grantResults: " + Arrays.toString(grantResults));
    }
}
