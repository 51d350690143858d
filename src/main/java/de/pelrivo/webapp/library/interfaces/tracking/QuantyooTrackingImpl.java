/*
 * Implements QuantyooTracking as a disabled variant: it reports not enabled and no consent key,
 * rejects every credential map, fires no events, stores nothing, and returns null for the
 * credentials document id and credentials. Login, logout and the config document id go through
 * QuantyooTrackingHelper.
 */
package de.pelrivo.webapp.library.interfaces.tracking;

import android.content.Context;

import java.util.Map;

public class QuantyooTrackingImpl implements QuantyooTracking {

    @Override
    public void init(Context context) {
        // Do nothing
    }

    @Override
    public void cleanUp() {
        // Do nothing
    }

    @Override
    public void onQuantyooLogin(Context context) {
        QuantyooTrackingHelper.handleLogin(this, context);
    }

    @Override
    public void onQuantyooLogout(Context context) {
        QuantyooTrackingHelper.handleLogout(this, context);
    }

    @Override
    public boolean hasConsentPrefKey(Context context) {
        return false;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public String getQuantyooConfigDocId() {
        // Gives the same fixed id string as the SteadyAuth helper's default, taken here from the
        // tracking helper.
        return QuantyooTrackingHelper.defaultConfigDocId(this);
    }

    @Override
    public void fireGenericTrackingEvent(Context context, Map<String, Object> payload) {
        // Do nothing
    }

    @Override
    public void fireAppTrackingEvent(Context context, String eventType) {
        // Do nothing
    }

    @Override
    public void fireStreamSettingEvent(Context context, String settingType, String settingValue) {
        // Do nothing
    }

    @Override
    public void fireMediaTrackingEvent(Context context, String actionEventName, Map<String, Object> params) {
        // Do nothing
    }

    @Override
    public boolean areCredentialsValid(Map<String, Object> quantyooCredentials) {
        // Returns false for any map, including null or empty.
        return false;
    }

    @Override
    public String getQuantyooCredentialsDocId() {
        return null;
    }

    @Override
    public void saveQuantyooCredentials(Context context, Map<String, Object> quantyooData) {
        // Do nothing
    }

    @Override
    public Map<String, Object> getQuantyooCredentials(Context context, String quantyooDocKey) {
        // Returns null for every key, so callers must handle a null map.
        return null;
    }

    @Override
    public void setUserConsent(Context context, boolean value) {
        // Do nothing
    }
}
