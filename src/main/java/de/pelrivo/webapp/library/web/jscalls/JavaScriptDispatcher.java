/*
 * Process-wide singleton created by init with a Looper and a Handler.Callback. Every dispatch
 * method asks PlayerJSCalls for a Message and enqueues it on that handler, so the calls run later
 * on the looper's thread in the order they were sent. The instance also holds two volatile flags,
 * ready and allowJSFuncCalls, which only setters and getters touch; send itself does not consult
 * them. clean drops the instance and clears its queue, after which getInstance returns null until
 * init runs again.
 */
package de.pelrivo.webapp.library.web.jscalls;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.kbeanie.multipicker.api.entity.ChosenFile;
import com.kbeanie.multipicker.api.entity.ChosenImage;
import com.kbeanie.multipicker.api.entity.ChosenVideo;

import de.pelrivo.chromecast.model.DiscoveredDevice;
import de.pelrivo.chromecast.model.KonsoleCastDevice;

import java.util.List;
import java.util.Map;

import net.gotev.uploadservice.ServerResponse;
import net.gotev.uploadservice.UploadInfo;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends "javascript:" calls to the web app. Each dispatch builds its Message with PlayerJSCalls and
 * posts it to the handler given to init, whose callback loads it into the WebView. Dispatch methods
 * may be called from any thread.
 */
public class JavaScriptDispatcher {

    /**
     * Volatile so that an instance set by init or cleared by clean is seen at once by dispatchers
     * on other threads.
     */
    private static volatile JavaScriptDispatcher instance;

    private final Handler handler;
    private final PlayerJSCalls playerJSCalls = new PlayerJSCalls();

    /**
     * Volatile because the flags are written and read from different threads.
     */
    private volatile boolean ready = false;
    private volatile boolean allowJSFuncCalls = false;

    private JavaScriptDispatcher(Looper looper, Handler.Callback callback) {
        // The handler is bound to the given looper, so the callback runs on that looper's thread.
        this.handler = new Handler(looper, callback);
    }

    public static void init(Looper looper, Handler.Callback callback) {
        // Calling init again replaces the instance, but the old handler's pending messages are not
        // removed and still reach the old callback.
        instance = new JavaScriptDispatcher(looper, callback);
    }

    /**
     * Null before init and after clean.
     */
    public static JavaScriptDispatcher getInstance() {
        return instance;
    }

    public static void clean() {
        // Reading into a local first means the queue that gets cleared belongs to the instance
        // just removed, even if init runs at the same moment.
        JavaScriptDispatcher dispatcher = instance;
        instance = null;

        if (dispatcher != null) {
            // A null token removes every pending callback and message, so queued JavaScript calls
            // are dropped.
            dispatcher.handler.removeCallbacksAndMessages(null);
        }
    }

    private void send(Message message) {
        // A null message from PlayerJSCalls is ignored.
        if (message != null) {
            handler.sendMessage(message);
        }
    }

    // region state

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public void onWebViewPause() {
        // Pausing only clears the flag; it is set again only by an explicit
        // allowJSFuncCalls(true).
        allowJSFuncCalls = false;
    }

    public void allowJSFuncCalls(boolean allow) {
        allowJSFuncCalls = allow;
    }

    public boolean isAllowJSFuncCalls() {
        return allowJSFuncCalls;
    }

    public void removeHandlerMessages() {
        // Only pending messages whose what code is 1 are removed; queued messages with other codes
        // are still delivered.
        handler.removeMessages(1);
    }

    // endregion state

    // region app events

    public void onBackPressed() {
        send(playerJSCalls.createOnBackPressedMessage());
    }

    public void dispatchOnAppResumeMessage() {
        send(playerJSCalls.createOnAppResumeMessage());
    }

    public void dispatchNotificationMessage(String payload, boolean fromPush) {
        send(playerJSCalls.createNotificationMessage(payload, fromPush));
    }

    public void dispatchOnConfigChangedMessage(Map<String, String> properties) {
        send(playerJSCalls.createOnConfigChangedMessage(properties));
    }

    public void dispatchDeeplinkReceived(String deeplink) {
        send(playerJSCalls.createDeeplinkReceivedMessage(deeplink));
    }

    public void dispatchNetworkStatusChanged(String networkStatus) {
        send(playerJSCalls.createNetworkStatusChangedMessage(networkStatus));
    }

    public void dispatchBatteryAndSaverStatusChangedMessage(Map<String, Object> status) {
        send(playerJSCalls.createBatteryAndSaverStatusChangedMessage(status));
    }

    public void dispatchStreamVolumeChangedMessage(double streamVolume) {
        send(playerJSCalls.createStreamVolumeChangedMessage(streamVolume));
    }

    public void dispatchDataChangedFunction(String typ) {
        send(playerJSCalls.createDataChangedMessage(typ));
    }

    public void dispatchOnSyncSuccessfulFunction() {
        send(playerJSCalls.createOnSyncSuccessfulMessage());
    }

    // endregion app events

    // region callbacks

    /**
     * The argument is run as it is, e.g. "javascript: openFullscreenPlayer()".
     */
    public void dispatchCustomJSCallback(String javascript) {
        send(playerJSCalls.createRawJavascriptMessage(javascript));
    }

    public void dispatchCallback(String callback, String json) {
        send(playerJSCalls.createCallbackMessage(callback, json));
    }

    /**
     * Without data the callback receives an empty object.
     */
    public void dispatchOnAppBrowserClosed(String callback, String data) {
        // For example, both null and "" become "{}".
        send(playerJSCalls.createCallbackMessage(callback, StringUtils.isEmpty(data) ? "{}" : data));
    }

    public void dispatchDialogButtonClicked(String callback, int buttonCode) {
        send(playerJSCalls.createButtonMessage(callback, buttonCode));
    }

    public void dispatchCustomRequestResponseDataCallback(String callback, String body, int code, String headers) {
        send(playerJSCalls.createCustomRequestResponseMessage(callback, body, code, headers));
    }

    // endregion callbacks

    // region player

    public void dispatchPlayerStateChangeFunction(PlayerState currentState, PlayerState previousState, long length, long position,
                                                  long bufferedLength, long bufferedPosition, String tag, boolean hasNext, boolean hasPrevious) {
        send(playerJSCalls.createPlayerStateChangedMessage(currentState, previousState, length, position, bufferedLength,
                bufferedPosition, tag, hasNext, hasPrevious));
    }

    public void dispatchPlayerPositionFunction(long position, long duration, boolean hasNext, boolean hasPrevious) {
        // This short form sends an empty tag and zeros for the buffer values and posDTTS.
        send(playerJSCalls.createPlayerPositionMessage(position, duration, "", 0L, 0L, hasNext, hasPrevious, 0L, null));
    }

    public void dispatchPlayerPositionFunction(long position, long duration, String tag, long bufferLength, long bufferPosition,
                                               boolean hasNext, boolean hasPrevious, long posDTTS) {
        send(playerJSCalls.createPlayerPositionMessage(position, duration, tag, bufferLength, bufferPosition, hasNext, hasPrevious,
                posDTTS, null));
    }

    public void dispatchPlayerSleepTimerMessage(String sleepTimerID, long expiresInMilliSeconds) {
        send(playerJSCalls.createSleepTimerMessage(sleepTimerID, expiresInMilliSeconds));
    }

    public void dispatchPlayerConnectedFunction() {
        send(playerJSCalls.createPlayerConnectedMessage());
    }

    public void dispatchCurrentPlayerItemChangedMessage(Bundle itemBundle, boolean hasNext, boolean hasPrevious) {
        send(playerJSCalls.createPlayerNextItemStartedMessage(itemBundle, hasNext, hasPrevious));
    }

    public void dispatchPlayerFinishedFunction(String reason, String tag) {
        send(playerJSCalls.createPlayerFinishedMessage(reason, tag));
    }

    public void dispatchPlayerErrorFunction(String error) {
        send(playerJSCalls.createPlayerErrorMessage(error));
    }

    public void dispatchPlayerMetaFunction(String streamTitle) {
        send(playerJSCalls.createPlayerMetaMessage(streamTitle));
    }

    // endregion player

    // region cast

    public void dispatchDeviceConnectedMessage(KonsoleCastDevice device) {
        // Connect and disconnect share one builder and differ only in the event name; the device's
        // friendlyName is sent as the name.
        send(playerJSCalls.createCastDeviceMessage("castDeviceConnected", device.deviceId, device.friendlyName));
    }

    public void dispatchDeviceDisconnectedMessage(KonsoleCastDevice device) {
        send(playerJSCalls.createCastDeviceMessage("castDeviceDisconnected", device.deviceId, device.friendlyName));
    }

    public void dispatchCastDevicesAvailableMessage(List<DiscoveredDevice> devices) {
        // Each device becomes {"id": deviceId, "name": name}, so two devices give a two-element
        // array, and an empty list still sends an empty array.
        JSONArray deviceList = new JSONArray();
        for (DiscoveredDevice device : devices) {
            JSONObject item = new JSONObject();
            try {
                item.put("id", device.deviceId);
                item.put("name", device.name);
            } catch (JSONException e) {
                // A failed put leaves the item incomplete, but it is still added to the array.
                e.printStackTrace();
            }
            deviceList.put(item);
        }
        send(playerJSCalls.createCastDevicesAvailableMessage(deviceList));
    }

    // endregion cast

    // region downloads

    public void dispatchDownloadCompleteFunction(String callback, String downloadId) {
        send(playerJSCalls.createDownloadCompleteMessage(callback, downloadId));
    }

    public void dispatchDownloadFailedFunction(String callback, String downloadId) {
        send(playerJSCalls.createDownloadFailedMessage(callback, downloadId));
    }

    public void dispatchDownloadProgressFunction(String callback, String downloadId, String progress) {
        send(playerJSCalls.createDownloadProgressMessage(callback, downloadId, progress));
    }

    // endregion downloads

    // region media

    public void dispatchMediaUploadCanceled(String callback, UploadInfo uploadInfo) {
        send(playerJSCalls.createMediaUploadCanceledMessage(callback, uploadInfo));
    }

    public void dispatchMediaUploadOnProgress(String callback, UploadInfo uploadInfo) {
        send(playerJSCalls.createMediaUploadProgressMessage(callback, uploadInfo));
    }

    public void dispatchMediaUploadCompleted(String callback, UploadInfo uploadInfo, ServerResponse serverResponse) {
        send(playerJSCalls.createMediaUploadCompletedMessage(callback, uploadInfo, serverResponse));
    }

    public void dispatchMediaUploadError(String callback, UploadInfo uploadInfo, ServerResponse serverResponse) {
        send(playerJSCalls.createMediaUploadErrorMessage(callback, uploadInfo, serverResponse));
    }

    public void dispatchSelectMediaClicked(String callback, ChosenFile chosenFile) {
        send(playerJSCalls.createChosenFileMessage(callback, chosenFile));
    }

    public void dispatchSelectMediaClickedCameraX(String callback, Uri imageUri) {
        send(playerJSCalls.createPickedPictureMessage(callback, imageUri));
    }

    public void dispatchTakePictureClicked(String callback, ChosenImage chosenImage) {
        send(playerJSCalls.createChosenImageMessage(callback, chosenImage));
    }

    public void dispatchTakePictureClickedCameraX(String callback, Uri imageUri) {
        send(playerJSCalls.createPictureUriMessage(callback, imageUri));
    }

    public void dispatchTakeVideoClicked(String callback, ChosenVideo chosenVideo) {
        send(playerJSCalls.createChosenVideoMessage(callback, chosenVideo));
    }

    // endregion media
}
