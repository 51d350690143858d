package de.pelrivo.webapp.library.web.webbridge.commands;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import com.pelrivo.breakingpush.BreakingPush;

import de.pelrivo.webapp.library.Application;
import de.pelrivo.webapp.library.datasources.DocumentStoreManager;
import de.pelrivo.webapp.library.player.Player;
import de.pelrivo.webapp.library.utils.BatteryHelper;
import de.pelrivo.webapp.library.utils.Constants;
import de.pelrivo.webapp.library.utils.NetworkConnectionHelper;
import de.pelrivo.webapp.library.utils.Utils;
import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;
import de.pelrivo.webapp.library.web.webbridge.util.JSONUtils;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.crypto.SecretKey;

import kotlin.Pair;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sub-Commands regarding the OS such as dialogs etc.
 */
@SuppressWarnings("unused")
public class SystemCommands extends SubCommandInterface {

    private static final String logTag = "SystemCommands";

    // region keys and flags
    public static final int REQUEST_WRITE_PERMISSION = 786;

    public static final String INFO_KEY_TITLE = "title";
    public static final String INFO_KEY_TEXT = "text";
    public static final String INFO_KEY_CALLBACK = "callback";
    public static final String INFO_KEY_BTN = "btn";
    public static final String INFO_KEY_BTN_POSITIVE = "btn_positive";
    public static final String INFO_KEY_BTN_NEGATIVE = "btn_negative";
    public static final String INFO_KEY_BTN_NEUTRAL = "btn_neutral";


    public static final String READ_FROM_CLIPBOARD_TEXT = "text";
    public static final String SAVE_TO_CLIPBOARD_TEXT = "text";
    public static final String GET_INIT_KEY_OS = "os";
    public static final String GET_INIT_KEY_OS_VER = "osver";
    public static final String GET_INIT_KEY_IS_PLAYING = "isPlaying";
    public static final String GET_INIT_KEY_LAST_SYNC = "lastSync";
    public static final String GET_INIT_KEY_APP_BUNDLE_ID = "appBundleId";
    public static final String GET_INIT_KEY_APP_VER = "appVer";
    public static final String GET_INIT_KEY_FRAMEWORK_VER = "fwver";
    public static final String GET_INIT_KEY_PUSH_KEY = "pushKey";
    public static final String GET_INIT_KEY_DEV_KEY = "devKey";
    public static final String GET_INIT_KEY_USER_CODE = "userCode";
    public static final String GET_INIT_KEY_USER_LANGUAGE = "lang";
    public static final String NATIVE_VIEW_KEY_NAME = "name";
    public static final String JWT_KEY_PAYLOAD = "payload";

    // region open browser keys
    public static final String EXTERNAL_BROWSER_KEY_URL = "url";

    // region network status keys
    public static final String GET_NETWORK_STATUS_KEY = "status";

    // get network status return values
    public static final String GET_NETWORK_STATUS_WIFI = "wifi";
    public static final String GET_NETWORK_STATUS_CELLULAR = "cellular";
    public static final String GET_NETWORK_STATUS_NONE = "none";

    // region sub command share url
    public static final String SHARE_KEY_URL = "url";
    public static final String SHARE_KEY_IMAGE = "image";
    public static final String SHARE_KEY_MAIL = "mail";
    public static final String SHARE_KEY_TITLE = "title";
    public static final String SHARE_KEY_TEXT = "text";
    public static final String SHARE_KEY_PHONE = "phone";
    public static final String SHARE_KEY_AUDIO = "audio";
    public static final String SHARE_KEY_BITMAP = "bitmap";

    public static final String APP_BROWSER_KEY_URL = "url";
    public static final String APP_BROWSER_KEY_SHOW_NAVI = "showNavi";
    public static final String APP_BROWSER_KEY_SHOW_REFRESH = "showRefresh";
    public static final String APP_BROWSER_KEY_SHOW_HOME = "showHome";
    public static final String APP_BROWSER_KEY_SHOW_SHARE = "showShare";
    public static final String APP_BROWSER_KEY_SHOW_CLOSE = "showClose";
    public static final String APP_BROWSER_KEY_OPEN_LINKS_EXTERN = "openLinksExtern";
    public static final String APP_BROWSER_KEY_CALLBACK = "callback";
    public static final String APP_BROWSER_KEY_CLOSED_CALLBACK = "appBrowserClosedCallback";
    public static final String APP_BROWSER_KEY_URL_CHANGED_CALLBACK = "urlChangedCallback";
    public static final String APP_BROWSER_KEY_TITLE = "title";
    public static final String APP_BROWSER_KEY_CUSTOM_HEADER = "customHeader";
    public static final String APP_BROWSER_KEY_USERAGENT = "useragent";

    public static final Boolean APP_BROWSER_DEFAULT_SHOW_NAVI = true;
    public static final Boolean APP_BROWSER_DEFAULT_SHOW_REFRESH = true;
    public static final Boolean APP_BROWSER_DEFAULT_SHOW_HOME = true;
    public static final Boolean APP_BROWSER_DEFAULT_SHOW_SHARE = true;
    public static final Boolean APP_BROWSER_DEFAULT_SHOW_CLOSE = true;
    public static final Boolean APP_BROWSER_DEFAULT_OPEN_LINKS_EXTERN = false;

    // region HTTP client
    private static final OkHttpClient httpClient = new OkHttpClient.Builder().connectTimeout(5000L, TimeUnit.MILLISECONDS).readTimeout(4000L, TimeUnit.MILLISECONDS).build();

    private static final OkHttpClient noRedirectHttpClient = new OkHttpClient.Builder().followRedirects(false).connectTimeout(5000L, TimeUnit.MILLISECONDS).readTimeout(4000L, TimeUnit.MILLISECONDS).build();

    // endregion HTTP Client

    public SystemCommands() {
        super();
    }

    @Override
    public Map<String, Object> handleSubCommand(String command, Map<String, Object> params) {
        switch (command.toLowerCase()) {
            case "alert":
            case "showdialog":
                return showDialog(params);
            case "savetoclipboard":
                return saveToClipboard(params);
            case "readfromclipboard":
                return readFromClipboard(params);
            case "openbrowser":
                return openBrowser(params);
            case "openappbrowser":
                return openAppBrowser(params);
            case "closeappbrowser":
                return closeAppBrowser(params);
            case "opennativeview":
                return openNativeView(params);
            case "exit":
                return exit(params);
            case "getinit":
                return getInit(params);
            case "sharesheet":
                return shareSheet(params);
            case "getsystemtheme":
                return getSystemTheme(params);
            case "getnetworkstatus":
                return getNetworkStatus(params);
            case "sendcustomget":
                return sendCustomGet(params);
            case "sendcustompost":
                return sendCustomPost(params);
            case "openusercentrics":
                return openUsercentrics(params);
            case "sendstorereview":
                return sendStoreReview(params);
            case "closekeyboard":
                return closeKeyboard(params);
            case "openappsettings":
                return openAppSettings(params);
            case "createjwt":
                return createJwt(params);
            case "getbatteryanddatasaversettings":
                return getBatteryAndDataSaverSettings(params);
        }
        return SubCommandInterface.getResponseNotFound(command);
    }

    // region sub-commands

    /**
     * Create a json web token signed with the app's JWT key
     *
     * @param params the parameter map
     * @return the result map
     */
    private Map<String, Object> createJwt(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<>();

        if (!(params.containsKey(JWT_KEY_PAYLOAD))) {
            return getResponseMissingParameter();
        }

        if (Application.getResourceHelper().getJWTKeyResource() <= 0) {
            return getResponseMissingParameter();
        }

        String key = generalHandler.mContext.getString(Application.getResourceHelper().getJWTKeyResource());

        String payload = convertToString(params.get(JWT_KEY_PAYLOAD));

        // Generate the JWT with the provided payload
        SecretKey secretKey = Keys.hmacShaKeyFor(key.getBytes(StandardCharsets.UTF_8));

        // Create the JWT with the header and payload
        String jwt = Jwts.builder().setHeaderParam("alg", "HS256").setHeaderParam("typ", "JWT").setPayload(payload).signWith(secretKey).compact();

        result.put("payload", jwt);

        return result;
    }

    /**
     * Open app settings
     *
     * @param params the parameter map
     * @return the result map
     */
    private Map<String, Object> openAppSettings(Map<String, Object> params) {

        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + generalHandler.mContext.getPackageName()));
        if (intent.resolveActivity(generalHandler.mContext.getPackageManager()) != null) {
            // Open the app settings if supported
            try {
                generalHandler.mContext.startActivity(intent);
            } catch (ActivityNotFoundException exception){
                exception.printStackTrace();
                generalHandler.mContext.startActivity(new Intent(Settings.ACTION_SETTINGS));
            }
        } else {
            // Open the general settings if not supported
            generalHandler.mContext.startActivity(new Intent(Settings.ACTION_SETTINGS));
        }

        return getResponseSuccessful();
    }

    /**
     * Close keyboard
     *
     * @param params the parameter map
     * @return the result map
     */
    private Map<String, Object> closeKeyboard(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<>();

        String data = convertToString(params.get("closeKeyboard"));
        if (StringUtils.isNotEmpty(data)) {
            result.put("action", "close_keyboard");
        } else {
            result.put("error", String.valueOf(400));
        }

        // close keyboard event
        Message handleMessage = Message.obtain(generalHandler);
        handleMessage.what = Constants.ACTION_SYSTEM_CLOSE_KEYBOARD;
        generalHandler.sendMessage(handleMessage);

        return result;
    }

    /**
     * Send User to Store Review
     *
     * @param params the parameter map
     * @return the result map
     */
    private Map<String, Object> sendStoreReview(Map<String, Object> params) {
        // store review event
        generalHandler.sendEmptyMessage(Constants.ACTION_SYSTEM_OPEN_STORE_REVIEW);

        return getEmptyResponse();
    }

    /**
     * Open usercentrics.
     *
     * @param params the parameter map
     * @return the result map
     */
    private Map<String, Object> openUsercentrics(Map<String, Object> params) {
        HashMap<String, Object> result = new HashMap<>();

        // Handle open usercentrics
        generalHandler.sendEmptyMessage(Constants.ACTION_SYSTEM_OPEN_USERCENTRICS);

        return result;
    }

    /**
     * Sends a custom post request to a url. The response is sent back to the Web-App.
     *
     * @param params the parameter map
     * @return the result map
     */
    private Map<String, Object> sendCustomPost(Map<String, Object> params) {
        String content = "";

        Map<String, Object> result = new HashMap<>();

        if (!params.containsKey("url")) {
            return getResponseMissingParameter();
        }

        // get url destination
        final String url = convertToString(params.get("url"));

        // create builder and set url
        Request.Builder builder = new Request.Builder().url(url);

        // set headers from parameter
        if (params.containsKey("header") && params.get("header") instanceof Map) {
            Map<String, String> headerMap = (Map<String, String>) params.get("header");
            if (headerMap != null && headerMap.size() > 0) {
                builder.headers(Headers.of(headerMap));
            }
        }

        // add body if available or create empty body
        RequestBody body = RequestBody.create(new byte[0], null);
        if (params.containsKey("body") && params.get("body") instanceof Map) {
            Map<String, Object> bodyParams = (Map<String, Object>) params.get("body");

            String contentType = convertToString(params.get("contentType"), "json");
            if (StringUtils.equalsIgnoreCase(contentType, "json")) {
                body = RequestBody.create(JSONUtils.mapToJSON(bodyParams), MediaType.parse("application/json"));
            } else if (StringUtils.equalsIgnoreCase(contentType, "x-www-form-urlencoded")) {
                FormBody.Builder bodyBuilder = new FormBody.Builder();

                // convert map to form body
                if (bodyParams != null && bodyParams.size() > 0) {
                    for (String bodyKey : bodyParams.keySet()) {
                        bodyBuilder.add(bodyKey, convertToString(bodyParams.get(bodyKey)));
                    }
                }

                body = bodyBuilder.build();
            } else {
                return getResponseWrongParameterType();
            }
        }
        builder.post(body);

        // build request
        Request requestCall = builder.build();

        // get call object
        Call call = httpClient.newCall(requestCall);

        // check if callback is provided for sending the result to the web
        if (params.containsKey("callback") && params.get("callback") instanceof String) {
            final String callbackName = convertToString(params.get("callback"));
            call.enqueue(new Callback() {
                @Override
                public void onFailure(@NotNull Call call, @NotNull IOException e) {
                    Log.e(logTag, "CustomPOST Request :: " + e.getMessage());

                    // is there a JavaScriptDispatcher available?
                    if (JavaScriptDispatcher.getInstance() != null) {
                        // post to js-bridge
                        JavaScriptDispatcher.getInstance().dispatchCustomRequestResponseDataCallback(callbackName, "", 400, "");
                    }
                }

                @Override
                public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                    // get body if available
                    String bodyString = "";
                    if (response.body() != null) {
                        bodyString = response.body().string();
                    }

                    // get headers if available
                    String headerString = "";
                    if (response.headers().size() > 0) {
                        JSONObject headersObject = new JSONObject();
                        for (Pair<? extends String, ? extends String> header : response.headers()) {
                            try {
                                putHeader(headersObject, header);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Log.d(logTag, e.getMessage());
                            }
                        }

                        headerString = headersObject.toString();
                    }

                    // is there a JavaScriptDispatcher available?
                    if (JavaScriptDispatcher.getInstance() != null) {
                        // post to js-bridge
                        JavaScriptDispatcher.getInstance().dispatchCustomRequestResponseDataCallback(callbackName, bodyString, response.code(), headerString);
                    }
                }
            });
            return getResponseSuccessful();
        }

        // synchronous call - response is returned directly to web
        try {
            Response response = call.execute();

            result.put("status", String.valueOf(response.code()));
            if (response.body() != null) {
                content = response.body().string();
            }
        } catch (IOException e) {
            e.printStackTrace();

            result.put("status", String.valueOf(400));
        }

        result.put("content", content);

        return result;
    }

    /**
     * Sends a custom get request to a url. The response is sent back to the Web-App.
     *
     * @param params the parameter map
     * @return the result map
     */
    private Map<String, Object> sendCustomGet(Map<String, Object> params) {
        String content = "";

        Map<String, Object> result = new HashMap<>();

        if (!params.containsKey("url")) {
            return getResponseMissingParameter();
        }

        // get url destination
        final String url = convertToString(params.get("url"));

        // create builder and set url
        Request.Builder builder = new Request.Builder().url(url);

        // set headers from parameter
        if (params.containsKey("header") && params.get("header") instanceof Map) {
            Map<String, String> headerMap = (Map<String, String>) params.get("header");
            if (headerMap != null && headerMap.size() > 0) {
                builder.headers(Headers.of(headerMap));
            }
        }

        Request requestCall = builder.get().build();

        Call call;

        // use the HTTP-Client without redirects if redirects are disabled
        if (params.containsKey("redirectEnabled") && !convertToBoolean(params.get("redirectEnabled"), true)) {
            call = noRedirectHttpClient.newCall(requestCall);
        } else {
            call = httpClient.newCall(requestCall);
        }

        // check if callback is provided for sending the result to the web
        if (params.containsKey("callback") && params.get("callback") instanceof String) {
            final String callbackName = convertToString(params.get("callback"));
            call.enqueue(new Callback() {
                @Override
                public void onFailure(@NotNull Call call, @NotNull IOException e) {
                    Log.e(logTag, "CustomGET Request :: " + e.getMessage());

                    // is there a JavaScriptDispatcher available?
                    if (JavaScriptDispatcher.getInstance() != null) {
                        // post to js-bridge
                        JavaScriptDispatcher.getInstance().dispatchCustomRequestResponseDataCallback(callbackName, "", 400, "");
                    }
                }

                @Override
                public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                    // get body if available
                    String bodyString = "";
                    if (response.body() != null) {
                        bodyString = response.body().string();
                    }

                    // get headers if available
                    String headerString = "";
                    if (response.headers().size() > 0) {
                        JSONObject headersObject = new JSONObject();
                        for (Pair<? extends String, ? extends String> header : response.headers()) {
                            try {
                                putHeader(headersObject, header);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Log.d(logTag, e.getMessage());
                            }
                        }

                        headerString = headersObject.toString();
                    }

                    // is there a JavaScriptDispatcher available?
                    if (JavaScriptDispatcher.getInstance() != null) {
                        // post to js-bridge
                        JavaScriptDispatcher.getInstance().dispatchCustomRequestResponseDataCallback(callbackName, bodyString, response.code(), headerString);
                    }
                }
            });
            return getResponseSuccessful();
        }

        // synchronous call - response is returned directly to web
        try {
            Response response = call.execute();

            result.put("status", String.valueOf(response.code()));
            if (response.body() != null) {
                content = response.body().string();
            }
        } catch (IOException e) {
            e.printStackTrace();

            result.put("status", String.valueOf(400));
        }

        result.put("content", content);
        return result;
    }

    /**
     * Puts a response header of the custom requests into their headers object. A repeated header's
     * values are joined with ", ", as HTTP combines them.
     */
    private static void putHeader(JSONObject headersObject, Pair<? extends String, ? extends String> header) throws JSONException {
        headersObject.put(header.getFirst(), headersObject.has(header.getFirst())
                ? headersObject.getString(header.getFirst()) + ", " + header.getSecond() : header.getSecond());
    }

    /**
     * Get the network status (wifi, cellular or none)
     *
     * @param params the parameter map
     * @return the result map
     */
    private Map<String, Object> getNetworkStatus(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<>();

        String networkStatus = GET_NETWORK_STATUS_NONE;

        if (NetworkConnectionHelper.isConnected(generalHandler.mContext)) {
            if (NetworkConnectionHelper.isConnectedViaWiFi(generalHandler.mContext)) {
                networkStatus = GET_NETWORK_STATUS_WIFI;
            } else {
                networkStatus = GET_NETWORK_STATUS_CELLULAR;
            }
        }

        result.put(GET_NETWORK_STATUS_KEY, networkStatus);

        return result;
    }


    /**
     * Get system theme
     *
     * @param params the parameter map
     * @return the result map
     */
    private Map<String, Object> getSystemTheme(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<>();

        result.put("theme", "light");
        Log.d(logTag, "getSystemTheme: " + generalHandler.mContext.getResources().getConfiguration().uiMode);
        boolean isDark = (generalHandler.mContext.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        if (isDark) {
            result.put("theme", "dark");
        }

        return result;
    }

    /**
     * Create intent to open url in the systems default browser
     *
     * @param params Parameter Map with the following fields:
     *               <ul>
     *               <li>url - link to open in the browser</li>
     *               </ul>
     */
    private Map<String, Object> openBrowser(Map<String, Object> params) {
        if (params == null || !params.containsKey(EXTERNAL_BROWSER_KEY_URL)) {
            return getResponseMissingParameter();
        } else if (!(params.get(EXTERNAL_BROWSER_KEY_URL) instanceof String)) {
            return getResponseWrongParameterType();
        }

        // Handle open browser
        Message handleMessage = Message.obtain(generalHandler);
        handleMessage.what = Constants.ACTION_SYSTEM_OPEN_BROWSER;

        Bundle messageBundle = new Bundle();
        messageBundle.putString(EXTERNAL_BROWSER_KEY_URL, convertToString(params.get(EXTERNAL_BROWSER_KEY_URL)));

        handleMessage.setData(messageBundle);
        generalHandler.sendMessage(handleMessage);

        return getResponseSuccessful();
    }

    /**
     * Create intent to open url in the app's AppBrowser
     *
     * @param params Parameter Map with the following fields:
     *               <ul>
     *               <li>url - link to open in the browser</li>
     *               <li>showNavi - display the navigation bar to navigate through the history, reload the webview or return to the Web-App</li>
     *               </ul>
     */
    private Map<String, Object> openAppBrowser(Map<String, Object> params) {
        if (params == null || !params.containsKey(APP_BROWSER_KEY_URL)) {
            return getResponseMissingParameter();
        } else if (!(params.get(APP_BROWSER_KEY_URL) instanceof String)) {
            return getResponseWrongParameterType();
        }

        // Handle open app browser
        Message handleMessage = Message.obtain(generalHandler);
        handleMessage.what = Constants.ACTION_SYSTEM_OPEN_INAPP_BROWSER;

        Bundle messageBundle = new Bundle();
        messageBundle.putString(APP_BROWSER_KEY_URL, convertToString(params.get(APP_BROWSER_KEY_URL)));

        // SHOW NAVI PARAM
        if (params.containsKey(APP_BROWSER_KEY_SHOW_NAVI)) {
            messageBundle.putBoolean(APP_BROWSER_KEY_SHOW_NAVI, convertToBoolean(params.get(APP_BROWSER_KEY_SHOW_NAVI), APP_BROWSER_DEFAULT_SHOW_NAVI));
        } else {
            messageBundle.putBoolean(APP_BROWSER_KEY_SHOW_NAVI, APP_BROWSER_DEFAULT_SHOW_NAVI);
        }

        // SHOW REFRESH PARAM
        if (params.containsKey(APP_BROWSER_KEY_SHOW_REFRESH)) {
            messageBundle.putBoolean(APP_BROWSER_KEY_SHOW_REFRESH, convertToBoolean(params.get(APP_BROWSER_KEY_SHOW_REFRESH), APP_BROWSER_DEFAULT_SHOW_REFRESH));
        } else {
            messageBundle.putBoolean(APP_BROWSER_KEY_SHOW_REFRESH, APP_BROWSER_DEFAULT_SHOW_REFRESH);
        }

        // SHOW HOME PARAM
        if (params.containsKey(APP_BROWSER_KEY_SHOW_HOME)) {
            messageBundle.putBoolean(APP_BROWSER_KEY_SHOW_HOME, convertToBoolean(params.get(APP_BROWSER_KEY_SHOW_HOME), APP_BROWSER_DEFAULT_SHOW_HOME));
        } else {
            messageBundle.putBoolean(APP_BROWSER_KEY_SHOW_HOME, APP_BROWSER_DEFAULT_SHOW_HOME);
        }

        // SHOW SHARE PARAM
        if (params.containsKey(APP_BROWSER_KEY_SHOW_SHARE)) {
            messageBundle.putBoolean(APP_BROWSER_KEY_SHOW_SHARE, convertToBoolean(params.get(APP_BROWSER_KEY_SHOW_SHARE), APP_BROWSER_DEFAULT_SHOW_SHARE));
        } else {
            messageBundle.putBoolean(APP_BROWSER_KEY_SHOW_SHARE, APP_BROWSER_DEFAULT_SHOW_SHARE);
        }

        // SHOW CLOSE PARAM
        if (params.containsKey(APP_BROWSER_KEY_SHOW_CLOSE)) {
            messageBundle.putBoolean(APP_BROWSER_KEY_SHOW_CLOSE, convertToBoolean(params.get(APP_BROWSER_KEY_SHOW_CLOSE), APP_BROWSER_DEFAULT_SHOW_CLOSE));
        } else {
            messageBundle.putBoolean(APP_BROWSER_KEY_SHOW_CLOSE, APP_BROWSER_DEFAULT_SHOW_CLOSE);
        }

        // OPEN LINKS PARAM
        if (params.containsKey(APP_BROWSER_KEY_OPEN_LINKS_EXTERN)) {
            messageBundle.putBoolean(APP_BROWSER_KEY_OPEN_LINKS_EXTERN, convertToBoolean(params.get(APP_BROWSER_KEY_OPEN_LINKS_EXTERN), APP_BROWSER_DEFAULT_OPEN_LINKS_EXTERN));
        } else {
            messageBundle.putBoolean(APP_BROWSER_KEY_OPEN_LINKS_EXTERN, APP_BROWSER_DEFAULT_OPEN_LINKS_EXTERN);
        }

        // CALLBACK PARAM
        if (params.containsKey(APP_BROWSER_KEY_CALLBACK)) {
            messageBundle.putString(APP_BROWSER_KEY_CALLBACK, convertToString(params.get(APP_BROWSER_KEY_CALLBACK)));
        }

        // CLOSED CALLBACK PARAM
        if (params.containsKey(APP_BROWSER_KEY_CLOSED_CALLBACK)) {
            messageBundle.putString(APP_BROWSER_KEY_CLOSED_CALLBACK, convertToString(params.get(APP_BROWSER_KEY_CLOSED_CALLBACK)));
        }

        // URL CHANGED CALLBACK PARAM
        if (params.containsKey(APP_BROWSER_KEY_URL_CHANGED_CALLBACK)) {
            messageBundle.putString(APP_BROWSER_KEY_URL_CHANGED_CALLBACK, convertToString(params.get(APP_BROWSER_KEY_URL_CHANGED_CALLBACK)));
        }

        // TITLE PARAM
        if (params.containsKey(APP_BROWSER_KEY_TITLE)) {
            messageBundle.putString(APP_BROWSER_KEY_TITLE, convertToString(params.get(APP_BROWSER_KEY_TITLE)));
        }

        // CUSTOM HEADER PARAM
        if (params.containsKey(APP_BROWSER_KEY_CUSTOM_HEADER) && params.get(APP_BROWSER_KEY_CUSTOM_HEADER) instanceof Map) {
            messageBundle.putBundle(APP_BROWSER_KEY_CUSTOM_HEADER, Utils.convertMapToBundle((Map) params.get(APP_BROWSER_KEY_CUSTOM_HEADER)));
        }

        // USERAGENT PARAM
        if (params.containsKey(APP_BROWSER_KEY_USERAGENT)) {
            messageBundle.putString(APP_BROWSER_KEY_USERAGENT, convertToString(params.get(APP_BROWSER_KEY_USERAGENT)));
        }

        handleMessage.setData(messageBundle);
        generalHandler.sendMessage(handleMessage);

        return getResponseSuccessful();
    }

    /**
     * Close the app's AppBrowser
     *
     * @param params the parameter map
     * @return the result map
     */
    private Map<String, Object> closeAppBrowser(Map<String, Object> params) {

        // Handle close app browser
        generalHandler.sendEmptyMessage(Constants.ACTION_SYSTEM_CLOSE_INAPP_BROWSER);

        return getResponseSuccessful();
    }

    private Map<String, Object> openNativeView(Map<String, Object> params) {
        if (params == null || !params.containsKey(NATIVE_VIEW_KEY_NAME)) {
            return getResponseMissingParameter();
        } else if (!(params.get(NATIVE_VIEW_KEY_NAME) instanceof String)) {
            return getResponseWrongParameterType();
        }

        Message handleMessage = Message.obtain(generalHandler);
        handleMessage.what = Constants.ACTION_SYSTEM_SHOW_NATIVE_VIEW;
        Bundle messageBundle = new Bundle();
        messageBundle.putString(NATIVE_VIEW_KEY_NAME, convertToString(params.get(NATIVE_VIEW_KEY_NAME)));
        handleMessage.setData(messageBundle);
        generalHandler.sendMessage(handleMessage);

        return getResponseSuccessful();
    }

    /**
     * Get battery and data saver settings
     * @param params the parameter map
     * @return the result map
     */
    private Map<String, Object> getBatteryAndDataSaverSettings(Map<String, Object> params){
        return BatteryHelper.getEnergyAndDataSavingsStatus(generalHandler.mContext);
    }

    private Map<String, Object> getInit(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<>();

        result.put(GET_INIT_KEY_OS, "android");
        result.put(GET_INIT_KEY_OS_VER, String.valueOf(Build.VERSION.SDK_INT));
        result.put(GET_INIT_KEY_IS_PLAYING, String.valueOf(Player.getInstance().isPlaying() || Player.getInstance().isBuffering()));
        result.put(GET_INIT_KEY_LAST_SYNC, String.valueOf(DocumentStoreManager.getLastSuccessfullSyncTS()));
        result.put(GET_INIT_KEY_APP_BUNDLE_ID, String.valueOf(Application.getInstance().getApplicationID()));
        result.put(GET_INIT_KEY_APP_VER, String.valueOf(Application.getInstance().getVersionCode()));
        result.put(GET_INIT_KEY_FRAMEWORK_VER, "2.15");
        result.put(GET_INIT_KEY_PUSH_KEY, BreakingPush.getInstance().getConfiguration("pk"));
        result.put(GET_INIT_KEY_DEV_KEY, BreakingPush.getInstance().getConfiguration("dk"));
        result.put(GET_INIT_KEY_USER_CODE, BreakingPush.getInstance().getConfiguration("uc"));
        result.put(GET_INIT_KEY_USER_LANGUAGE, Locale.getDefault().getLanguage());

        // permission check event, delayed by one second
        Message handleMessage = Message.obtain(generalHandler);
        handleMessage.what = Constants.ACTION_FETCH_ADVERTISING_ID;
        handleMessage.setData(new Bundle());
        generalHandler.sendMessageDelayed(handleMessage, 1000L);

        return result;
    }

    /**
     * Exit the app
     *
     * @param params the parameter map
     * @return the result map
     */
    private Map<String, Object> exit(Map<String, Object> params) {

        Message handleMessage = Message.obtain(generalHandler);
        handleMessage.what = Constants.ACTION_SYSTEM_EXIT_APP;

        Bundle messageBundle = new Bundle();
        handleMessage.setData(messageBundle);
        generalHandler.sendMessage(handleMessage);

        return getResponseSuccessful();
    }

    /**
     * Display a small OS native dialog with a given title and text and with or without custom buttons.
     * The "btn" parameter can be a single label string or a list of up to three labels
     * (positive, negative, neutral).
     *
     * @param params Parameter Map with the following fields:
     *               <ul>
     *               <li>title - dialog title</li>
     *               <li>text - dialog text</li>
     *               <li>btn - button label or list of button labels</li>
     *               <li>callback - callback to be called by the dialog</li>
     *               </ul>
     */
    private Map<String, Object> showDialog(Map<String, Object> params) {
        if (params == null || params.size() <= 0) {
            return getResponseMissingParameter();
        }

        Bundle messageBundle = new Bundle();

        // TEXT PARAM
        if (params.containsKey(INFO_KEY_TEXT)) {
            messageBundle.putString(INFO_KEY_TEXT, convertToString(params.get(INFO_KEY_TEXT)));
        }

        // TITLE PARAM
        if (params.containsKey(INFO_KEY_TITLE)) {
            messageBundle.putString(INFO_KEY_TITLE, convertToString(params.get(INFO_KEY_TITLE)));
        }

        // BUTTON PARAM
        if (params.containsKey(INFO_KEY_BTN)) {
            if (params.get(INFO_KEY_BTN) instanceof String) {
                messageBundle.putString(INFO_KEY_BTN, convertToString(params.get(INFO_KEY_BTN)));
            } else if (params.get(INFO_KEY_BTN) instanceof List) {
                List btnList = (List) params.get(INFO_KEY_BTN);
                if (btnList != null) {
                    if (btnList.size() > 0) {
                        messageBundle.putString(INFO_KEY_BTN_POSITIVE, (String) btnList.get(0));
                    }

                    if (btnList.size() > 1) {
                        messageBundle.putString(INFO_KEY_BTN_NEGATIVE, (String) btnList.get(1));
                    }

                    if (btnList.size() > 2) {
                        messageBundle.putString(INFO_KEY_BTN_NEUTRAL, (String) btnList.get(2));
                    }

                    if (btnList.size() > 3) {
                        Log.d(logTag, "showDialog function with too many btn parameters: " + btnList.toString());
                    }
                }
            }
        }


        // CALLBACK PARAM
        if (params.containsKey(INFO_KEY_CALLBACK)) {
            messageBundle.putString(INFO_KEY_CALLBACK, convertToString(params.get(INFO_KEY_CALLBACK)));
        }

        if (messageBundle.isEmpty()) {
            return getResponseMissingParameter();
        }

        Message handleMessage = Message.obtain(generalHandler);
        handleMessage.what = Constants.ACTION_SYSTEM_SHOW_DIALOG;
        handleMessage.setData(messageBundle);
        generalHandler.sendMessage(handleMessage);

        return getResponseSuccessful();
    }

    /**
     * Write the given parameter text to the clipboard
     *
     * @param params Parameter Map with the following fields:
     *               <ul>
     *               <li>text - string to put on the clipboard</li>
     *               </ul>
     */
    private Map<String, Object> saveToClipboard(Map<String, Object> params) {
        if (!(params.containsKey(SAVE_TO_CLIPBOARD_TEXT) && params.get(SAVE_TO_CLIPBOARD_TEXT) instanceof String)) {
            return getResponseMissingParameter();
        }

        ClipboardManager clipboard = (ClipboardManager) ((Activity) generalHandler.mContext).getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("jsbridge", (String) params.get(SAVE_TO_CLIPBOARD_TEXT));
        clipboard.setPrimaryClip(clip);

        return getResponseSuccessful();
    }

    /**
     * Read from clipboard
     *
     * @param params the parameter map
     * @return the result map
     */
    private Map<String, Object> readFromClipboard(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<>();

        ClipboardManager clipboard = (ClipboardManager) ((Activity) generalHandler.mContext).getSystemService(Context.CLIPBOARD_SERVICE);

        // Check that the clipboard has data and correct type
        if (!clipboard.hasPrimaryClip()) {
            result.put("error", "NO_TEXT");
        } else if (!clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
            result.put("error", "NO_PLAIN_TEXT");
        } else {
            // Get clip data
            String pasteData = "";
            if (clipboard.getPrimaryClip().getItemCount() > 0) {
                pasteData = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
                result.put("text", pasteData);
            } else {
                result.put("error", "NO_TEXT");
            }
        }

        return result;
    }


    /**
     * Opens the share sheet with the given values.
     * <p>
     * The supported keys are: url, image, mail, title, text, phone, bitmap, audio
     *
     * @param params Parameter Map with the following fields:
     *               <ul>
     *               <li>url - String with the URL to share</li>
     *               <li>image - String with the image to share</li>
     *               <li>mail - String formatted email address</li>
     *               <li>title - String title to share</li>
     *               <li>text- String text to be shared</li>
     *               <li>phone - String for the phone number</li>
     *               <li>bitmap - String with the bitmap picture</li>
     *               <li>audio - String with the audio file</li>
     *               </ul>
     */
    private Map<String, Object> shareSheet(Map<String, Object> params) {
        if (params == null || params.size() <= 0) {
            return getResponseMissingParameter();
        }

        Bundle messageBundle = new Bundle();

        if (params.containsKey(SHARE_KEY_URL)) {
            messageBundle.putString(SHARE_KEY_URL, convertToString(params.get(SHARE_KEY_URL)));
        }

        if (params.containsKey(SHARE_KEY_IMAGE)) {
            messageBundle.putString(SHARE_KEY_IMAGE, convertToString(params.get(SHARE_KEY_IMAGE)));
        }

        if (params.containsKey(SHARE_KEY_MAIL)) {
            messageBundle.putString(SHARE_KEY_MAIL, convertToString(params.get(SHARE_KEY_MAIL)));
        }

        if (params.containsKey(SHARE_KEY_TITLE)) {
            messageBundle.putString(SHARE_KEY_TITLE, convertToString(params.get(SHARE_KEY_TITLE)));
        }

        if (params.containsKey(SHARE_KEY_TEXT)) {
            messageBundle.putString(SHARE_KEY_TEXT, convertToString(params.get(SHARE_KEY_TEXT)));
        }

        if (params.containsKey(SHARE_KEY_PHONE)) {
            messageBundle.putString(SHARE_KEY_PHONE, convertToString(params.get(SHARE_KEY_PHONE)));
        }

        if (params.containsKey(SHARE_KEY_BITMAP)) {
            messageBundle.putString(SHARE_KEY_BITMAP, convertToString(params.get(SHARE_KEY_BITMAP)));
        }

        if (params.containsKey(SHARE_KEY_AUDIO)) {
            messageBundle.putString(SHARE_KEY_AUDIO, convertToString(params.get(SHARE_KEY_AUDIO)));
        }

        if (messageBundle.isEmpty()) {
            return getResponseMissingParameter();
        }

        Message handleMessage = Message.obtain(generalHandler);
        handleMessage.what = Constants.ACTION_SYSTEM_SHARE_SHEET;

        handleMessage.setData(messageBundle);
        generalHandler.sendMessage(handleMessage);

        return getResponseSuccessful();
    }
    // endregion sub commands
}
