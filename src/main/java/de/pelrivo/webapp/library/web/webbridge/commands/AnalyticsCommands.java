/*
 * Handles one sub command, matomopageview, matched in any case. The page's title and path are
 * copied as strings into a Bundle, which is posted to the general handler. The answer is success
 * as soon as the message is queued, without waiting for it to be handled.
 */
package de.pelrivo.webapp.library.web.webbridge.commands;

import android.os.Bundle;
import android.os.Message;

import de.pelrivo.webapp.library.utils.Constants;

import java.util.Map;

/**
 * Analytics calls from the web app. A page view is handed to the Matomo tracker on the main
 * thread.
 */
public class AnalyticsCommands extends SubCommandInterface {

    public static final String ANALYTICS_KEY_TITLE = "title";
    public static final String ANALYTICS_KEY_PATH = "path";

    @Override
    public Map<String, Object> handleSubCommand(String subcommand, Map<String, Object> parameters) {

        Map<String, Object> result = null;
        switch (subcommand.toLowerCase()) {
            case "matomopageview":
                result = this.matomoPageView(parameters);
                break;
            default:
                result = SubCommandInterface.getResponseNotFound(subcommand);
                break;
        }

        return result;
    }

    private Map<String, Object> matomoPageView(Map<String, Object> parameters) {
        Bundle bundle = new Bundle();
        // Keys the page left out stay out of the bundle rather than being stored as null.
        if (parameters.containsKey(ANALYTICS_KEY_TITLE)) {
            bundle.putString(ANALYTICS_KEY_TITLE, convertToString(parameters.get(ANALYTICS_KEY_TITLE)));
        }
        if (parameters.containsKey(ANALYTICS_KEY_PATH)) {
            bundle.putString(ANALYTICS_KEY_PATH, convertToString(parameters.get(ANALYTICS_KEY_PATH)));
        }

        // Message.obtain sets the general handler as target; a null handler makes sendMessage
        // throw, which the manager turns into the generic error.
        Message msg = Message.obtain(this.generalHandler);
        msg.what = Constants.ACTION_ANALYTICS_MATOMO_PAGEVIEW;
        msg.setData(bundle);
        this.generalHandler.sendMessage(msg);

        return getResponseSuccessful();
    }
}
