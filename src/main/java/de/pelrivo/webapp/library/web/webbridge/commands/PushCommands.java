/*
 * Maps push-notification sub-commands onto the BreakingPush singleton and returns a reply map for
 * each. The commands that reach BreakingPush first check their text parameters through
 * convertToString, and only then check isInitialized. A missing parameter (400) therefore takes
 * precedence over "not initialised" (409), and both come before the call itself. Successful
 * subscribe, unsubscribe and setConfig reply with an empty map, while getConfig and hasSubscribed
 * return their value under a key.
 */
package de.pelrivo.webapp.library.web.webbridge.commands;

import com.pelrivo.breakingpush.BreakingPush;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class PushCommands extends SubCommandInterface {
    @Override
    public Map<String, Object> handleSubCommand(String subcommand, Map<String, Object> parameters) {


        Map<String, Object> result = null;
        // Lower-casing lets mixed-case names such as "isPushEnabled" match these lower-case
        // labels.
        switch (subcommand.toLowerCase()) {
            case "subscribe":
                result = this.subscribe(parameters);
                break;

            case "unsubscribe":
                result = this.unsubscribe(parameters);
                break;

            case "setconfig":
                result = this.setConfig(parameters);
                break;

            case "getconfig":
                result = this.getConfig(parameters);
                break;

            case "ispushenabled":
                result = this.isPushEnabled(parameters);
                break;

            case "ispushpermissionenabled":
                result = this.isPushPermissionEnabled(parameters);
                break;

            case "getlastnotification":
                result = this.getLastNotification(parameters);
                break;

            case "hassubscribed":
                result = this.hasSubscribed(parameters);
                break;

            default:
                result = SubCommandInterface.getResponseNotFound(subcommand);
                break;
        }

        return result;

    }

    private Map<String, Object> getConfig(Map<String, Object> parameters) {

        Map<String, Object> res = new HashMap<>();

        // The key is checked through convertToString, so a Boolean k (converted to "") or a
        // missing k fails with 400. A number such as 5 is accepted and looked up as "5".
        if (parameters != null &&
                StringUtils.isNotEmpty(SubCommandInterface.convertToString(parameters.get("k")))) {


            if (BreakingPush.getInstance().isInitialized()) {

                // The reply echoes the key as its own map key, and an absent setting gives an
                // empty string, e.g. {"lang": ""}, rather than null.
                String configValue = BreakingPush.getInstance().getConfiguration(String.valueOf(parameters.get("k")));

                if (configValue != null) {
                    res.put(String.valueOf(parameters.get("k")), configValue);
                } else {
                    res.put(String.valueOf(parameters.get("k")), "");
                }

                return res;
            } else {
                return getResponseNotInitialised();
            }

        } else {
            return getResponseMissingParameter();
        }
    }


    private Map<String, Object> getLastNotification(Map<String, Object> parameters) {
        return SubCommandInterface.getResponseSuccessful();
    }

    private Map<String, Object> hasSubscribed(Map<String, Object> parameters) {
        Map<String, Object> result = new HashMap<>();
        // The channel must be non-empty after conversion. Membership is tested with contains on
        // the subscribed channels and reported as 1 or 0 under "result".
        if (StringUtils.isNotEmpty(SubCommandInterface.convertToString(parameters.get("channel")))) {

            if (BreakingPush.getInstance().isInitialized()) {
                if (BreakingPush.getInstance().getSubscribedChannels().contains(String.valueOf(parameters.get("channel")))) {
                    result.put("result", 1);
                } else {
                    result.put("result", 0);
                }
                return result;
            } else {
                return getResponseNotInitialised();
            }

        } else {
            return getResponseMissingParameter();
        }
    }


    private Map<String, Object> isPushEnabled(Map<String, Object> parameters) {
        return SubCommandInterface.getResponseSuccessful();
    }

    private Map<String, Object> isPushPermissionEnabled(Map<String, Object> parameters) {
        return SubCommandInterface.getResponseSuccessful();
    }

    private Map<String, Object> setConfig(Map<String, Object> parameters) {

        Map<String, Object> res = new HashMap<>();

        // Both k and v must be non-empty after conversion: v = false becomes "" and is rejected,
        // while v = 0 passes as "0".
        if (StringUtils.isNotEmpty(SubCommandInterface.convertToString(parameters.get("k"))) &&
                StringUtils.isNotEmpty(SubCommandInterface.convertToString(parameters.get("v")))) {

            if (BreakingPush.getInstance().isInitialized()) {
                BreakingPush.getInstance().addConfiguration(String.valueOf(parameters.get("k")), String.valueOf(parameters.get("v")));


                // The success reply is an empty map with no status entry.
                return res;
            } else {
                return getResponseNotInitialised();
            }

        } else {
            return getResponseMissingParameter();
        }
    }

    private Map<String, Object> subscribe(Map<String, Object> parameters) {
        Map<String, Object> result = new HashMap<>();
        // The channel is the String.valueOf form of the parameter, so 12 subscribes to "12".
        if (StringUtils.isNotEmpty(SubCommandInterface.convertToString(parameters.get("channel")))) {

            if (BreakingPush.getInstance().isInitialized()) {
                BreakingPush.getInstance().subscribe(String.valueOf(parameters.get("channel")));
                return result;
            } else {
                return getResponseNotInitialised();
            }

        } else {
            return getResponseMissingParameter();
        }
    }

    /**
     * Success is an empty map, as in subscribe.
     */
    private Map<String, Object> unsubscribe(Map<String, Object> parameters) {
        Map<String, Object> result = new HashMap<>();
        if (StringUtils.isNotEmpty(SubCommandInterface.convertToString(parameters.get("channel")))) {

            if (BreakingPush.getInstance().isInitialized()) {
                BreakingPush.getInstance().unSubscribe(String.valueOf(parameters.get("channel")));
            } else {
                return getResponseNotInitialised();
            }


            return result;
        } else {
            return getResponseMissingParameter();
        }
    }

    /**
     * The reply while BreakingPush is not initialised: error "409".
     */
    private static Map<String, Object> getResponseNotInitialised() {
        Map<String, Object> result = new HashMap<>();
        result.put("error", "409");
        result.put("msg", "BREAKING PUSH NOT INITIALISED");
        return result;
    }
}
