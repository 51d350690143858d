/*
 * Implements SteadyAuth as a disabled variant: it reports not enabled, no consent key and invalid
 * credentials, stores nothing, and returns null for the credentials and their document id. Login,
 * logout and the config document id are delegated to SteadyAuthHelper.
 */
package de.pelrivo.webapp.library.interfaces.oauth;

import android.content.Context;

import java.util.Map;

public class SteadyAuthEmptyImpl implements SteadyAuth {

    @Override
    public void init(Context context) {
        // Do nothing
    }

    @Override
    public void cleanUp() {
        // Do nothing
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public void onSteadyLogin(Context context) {
        SteadyAuthHelper.handleLogin(this, context);
    }

    @Override
    public void onSteadyLogout(Context context) {
        SteadyAuthHelper.handleLogout(this, context);
    }

    @Override
    public boolean hasConsentPrefKey(Context context) {
        return false;
    }

    @Override
    public String getSteadyConfigDocId() {
        // Unlike the credentials document id, this is non-null: the helper's fixed string.
        return SteadyAuthHelper.defaultConfigDocId(this);
    }

    @Override
    public boolean areCredentialsValid(Map<String, Object> steadyCredentials) {
        return false;
    }

    @Override
    public String getSteadyCredentialsDocId() {
        return null;
    }

    @Override
    public void saveSteadyCredentials(Context context, Map<String, Object> steadyData) {
        // Do nothing
    }

    @Override
    public Map<String, Object> getSteadyCredentials(Context context, String docId) {
        // Returns null for every doc id, so callers must handle a null map.
        return null;
    }

    @Override
    public void setUserConsent(Context context, boolean value) {
        // Do nothing
    }
}
