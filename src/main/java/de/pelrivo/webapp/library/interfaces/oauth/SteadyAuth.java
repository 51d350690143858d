/*
 * Declares the Steady login contract: setup and teardown, login and logout handling, the consent
 * preference, and saving, reading and checking credentials kept under document ids.
 */
package de.pelrivo.webapp.library.interfaces.oauth;

import android.content.Context;

import java.util.Map;

/**
 * Login with Steady and the credentials and consent it keeps.
 */
public interface SteadyAuth {

    void init(Context context);

    void cleanUp();

    boolean isEnabled();

    void onSteadyLogin(Context context);

    void onSteadyLogout(Context context);

    boolean hasConsentPrefKey(Context context);

    String getSteadyConfigDocId();

    boolean areCredentialsValid(Map<String, Object> steadyCredentials);

    String getSteadyCredentialsDocId();

    void saveSteadyCredentials(Context context, Map<String, Object> steadyData);

    Map<String, Object> getSteadyCredentials(Context context, String docId);

    void setUserConsent(Context context, boolean value);
}
