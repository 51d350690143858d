/*
 * Builds Android Message objects that each carry a "javascript:" URL string calling one function
 * with one JSON argument. Most methods fill a JSONObject with event data, insert it into a call to
 * either a caller-named function or a fixed AppEventBridge function, and wrap the string in a
 * pooled Message with what set to 1 and the URL in obj. The class keeps no state, so methods can
 * be called in any order. Most builders return null when no key ended up in the JSON object, so
 * callers must check the result before sending it.
 */
package de.pelrivo.webapp.library.web.jscalls;

import android.net.Uri;
import android.os.Bundle;
import android.os.Message;

import com.kbeanie.multipicker.api.entity.ChosenFile;
import com.kbeanie.multipicker.api.entity.ChosenImage;
import com.kbeanie.multipicker.api.entity.ChosenVideo;

import de.pelrivo.webapp.library.utils.Utils;

import java.io.File;
import java.util.Map;

import net.gotev.uploadservice.ServerResponse;
import net.gotev.uploadservice.UploadInfo;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerJSCalls {
	/**
	 * Package-private, so only code in this package can create an instance.
	 */
	PlayerJSCalls() {
	}

	/**
	 * The code is sent shifted and negated as -(buttonCode + 1), so 0 becomes -1 and 4 becomes -5.
	 * Any non-negative code therefore arrives as a value of -1 or less.
	 */
	Message createButtonMessage(String method, int buttonCode) {
		JSONObject json = new JSONObject();
		try {
			json.put("btn", -(buttonCode + 1));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Null is returned only if the put above failed and the object stayed empty, so every
		// caller must handle a null Message.
		if (json.length() <= 0) {
			return null;
		}
		// The method name becomes part of the format pattern, so it must not contain '%', or
		// String.format would read it as a format specifier.
		String url = String.format("javascript:" + method + "(%s)", json.toString());

		Message m = Message.obtain();
		// Every builder in this class uses what = 1 and puts the finished URL string in obj, so
		// one handler case can process all of them.
		m.what = 1;
		m.obj = url;
		return m;

	}

	/**
	 * The string is sent unchanged, with no "javascript:" prefix and no JSON, so the caller must
	 * pass a complete URL.
	 */
	Message createRawJavascriptMessage(String method) {
		Message m = Message.obtain();
		m.what = 1;
		m.obj = method;
		return m;
	}

	/**
	 * An image yields typ "picture" and picurl from its query URI. A video yields typ "video" and
	 * videourl, plus picurl only when a thumbnail path exists. Any other ChosenFile subtype gets
	 * only state and filesize, with no typ key.
	 */
	Message createChosenFileMessage(String method, ChosenFile chosenFile) {
		JSONObject json = new JSONObject();
		try {
			json.put("state", "OK");
			if (chosenFile instanceof ChosenImage) {
				json.put("typ", "picture");
				json.put("picurl", chosenFile.getQueryUri());
			} else if (chosenFile instanceof ChosenVideo) {
				if (StringUtils.isNotEmpty(((ChosenVideo) chosenFile).getPreviewThumbnail())) {
					json.put("picurl", ((ChosenVideo) chosenFile).getPreviewThumbnail());
				}
				json.put("videourl", ((ChosenVideo) chosenFile).getQueryUri());
				json.put("typ", "video");
			}
			json.put("filesize", chosenFile.getSize());
			json.put("state", "OK");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// State is put first, so the object is empty only if that first put threw.
		if (json.length() <= 0) {
			return null;
		}

		String url = String.format("javascript:" + method + "(%s)", json.toString());

		Message m = Message.obtain();
		m.what = 1;
		m.obj = url;
		return m;
	}

	/**
	 * sends a received deeplink to the webapp
	 * 
	 * @param deeplink
	 *            the deeplink
	 */
	public Message createDeeplinkReceivedMessage(String deeplink) {
		JSONObject json = new JSONObject();

		try {
			json.put("deeplink", deeplink);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// On Android, JSONObject.put with a null value removes the key, so a null deeplink leaves
		// the object empty and no message is built.
		if (json.length() <= 0) {
			return null;
		}

		String url = String.format("javascript:AppEventBridge.deeplinkReceived(%s)", json.toString());
		Message m = Message.obtain();
		m.what = 1;
		m.obj = url;
		return m;
	}

	/**
	 * The four download builders that follow share this shape: downloadID plus one state word,
	 * here CANCELLED. The READY, ERROR, PAUSED and PROGRESS variants differ only in that word and
	 * in the optional "p" field.
	 */
	public Message createDownloadCanceledMessage(String method, String jsonDownloadId) {
		JSONObject json = new JSONObject();
		try {
			json.put("downloadID", jsonDownloadId);
			json.put("state", "CANCELLED");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (json.length() <= 0) {
			return null;
		}

		String url = String.format("javascript:" + method + "(%s)", json.toString());

		Message m = Message.obtain();
		m.what = 1;
		m.obj = url;
		return m;

	}

	public Message createDownloadCompleteMessage(String method, String jsonDownloadId) {
		JSONObject json = new JSONObject();
		try {
			json.put("downloadID", jsonDownloadId);
			json.put("state", "READY");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (json.length() <= 0) {
			return null;
		}

		String url = String.format("javascript:" + method + "(%s)", json.toString());

		Message m = Message.obtain();
		m.what = 1;
		m.obj = url;
		return m;

	}

	public Message createDownloadFailedMessage(String method, String jsonDownloadId) {
		JSONObject json = new JSONObject();
		try {
			json.put("downloadID", jsonDownloadId);
			json.put("state", "ERROR");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (json.length() <= 0) {
			return null;
		}

		String url = String.format("javascript:" + method + "(%s)", json.toString());

		Message m = Message.obtain();
		m.what = 1;
		m.obj = url;
		return m;

	}

	public Message createDownloadPausedMessage(String method, String jsonDownloadId, String progress) {
		JSONObject json = new JSONObject();
		try {
			json.put("downloadID", jsonDownloadId);
			json.put("state", "PAUSED");
			// Progress is passed through as the caller's string, with no parsing or range check.
			json.put("p", progress);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (json.length() <= 0) {
			return null;
		}

		String url = String.format("javascript:" + method + "(%s)", json.toString());

		Message m = Message.obtain();
		m.what = 1;
		m.obj = url;
		return m;

	}

	public Message createDownloadProgressMessage(String method, String jsonDownloadId, String progress) {
		JSONObject json = new JSONObject();
		try {
			json.put("downloadID", jsonDownloadId);
			json.put("state", "PROGRESS");
			json.put("p", progress);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (json.length() <= 0) {
			return null;
		}

		String url = String.format("javascript:" + method + "(%s)", json.toString());

		Message m = Message.obtain();
		m.what = 1;
		m.obj = url;
		return m;

	}

	/**
	 * A user cancel is reported as an ERROR state with a fixed message, so the script sees it
	 * through the same error path as a failed upload.
	 */
	public Message createMediaUploadCanceledMessage(String method, UploadInfo uploadInfo) {
		JSONObject json = new JSONObject();
		try {
			json.put("state", "ERROR");
			json.put("message", "UPLOAD CANCELED BY USER");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (json.length() <= 0) {
			return null;
		}

		String url = String.format("javascript:" + method + "(%s)", json.toString());

		Message m = Message.obtain();
		m.what = 1;
		m.obj = url;
		return m;

	}

	public Message createMediaUploadCompletedMessage(String method, UploadInfo uploadInfo,
			ServerResponse serverResponse) {
		JSONObject json = new JSONObject();
		try {
			json.put("state", "READY");
			// Unlike the error builder, this one does not check serverResponse for null before
			// using it. An empty body omits responseBody, leaving only the state.
			String responseBody = serverResponse.getBodyAsString();
			if (StringUtils.isNotEmpty(responseBody)) {
				json.put("responseBody", responseBody);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (json.length() <= 0) {
			return null;
		}

		// Backslashes are removed only from the pattern built from the method name, before the
		// JSON is inserted. For example, "a\\b" becomes "ab", while escapes inside the response
		// body stay intact.
		String url = StringUtils.replace("javascript:" + method + "(%s)", "\\", "");
		url = String.format(url, json.toString());

		Message m = Message.obtain();
		m.what = 1;
		m.obj = url;
		return m;

	}

	public Message createMediaUploadErrorMessage(String method, UploadInfo uploadInfo, ServerResponse serverResponse) {
		JSONObject json = new JSONObject();
		try {
			json.put("state", "ERROR");
			// With a null response or a null body, only state ERROR is sent.
			if (serverResponse != null) {
				if (serverResponse.getBodyAsString() != null) {
					json.put("message", serverResponse.getBodyAsString());
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (json.length() <= 0) {
			return null;
		}

		String url = String.format("javascript:" + method + "(%s)", json.toString());

		Message m = Message.obtain();
		m.what = 1;
		m.obj = url;
		return m;

	}

	public Message createMediaUploadProgressMessage(String method, UploadInfo uploadInfo) {
		JSONObject json = new JSONObject();
		try {
			json.put("state", "PROGRESS");
			// The percentage is converted to a string, so 42 arrives as "42" rather than a number.
			json.put("p", String.valueOf(uploadInfo.getProgressPercent()));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (json.length() <= 0) {
			return null;
		}

		String url = String.format("javascript:" + method + "(%s)", json.toString());

		Message m = Message.obtain();
		m.what = 1;
		m.obj = url;
		return m;

	}

	/**
	 * inform the app about network status changes
	 */
	public Message createNetworkStatusChangedMessage(String networkStatus) {
		JSONObject json = new JSONObject();

		try {
			json.put("status", networkStatus);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (json.length() <= 0) {
			return null;
		}

		String url = String.format("javascript:AppEventBridge.networkStatusChanged(%s)", json.toString());
		Message m = Message.obtain();
		m.what = 1;
		m.obj = url;
		return m;
	}

	/**
	 * sends the payload that was received by a pushnotification to the webapp
	 * 
	 * @param topic
	 *            the topic
	 * @param fromPush
	 *            {@code true} if the app is opened by clicking on a push notification
	 */
	public Message createNotificationMessage(String topic, boolean fromPush) {
		JSONObject json = new JSONObject();

		try {
			json.put("payload", topic);
			// The payload is sent as the topic string. "opened" tells the script whether a tap on
			// the notification opened the app.
			json.put("opened", fromPush);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (json.length() <= 0) {
			return null;
		}

		String url = String.format("javascript:AppEventBridge.pushNotification(%s)", json.toString());
		Message m = Message.obtain();
		m.what = 1;
		m.obj = url;
		return m;
	}

	/**
	 * notify the app that the app resumes and we are on the foreground
	 */
	public Message createOnAppResumeMessage() {
		JSONObject json = new JSONObject();

		// An empty JSONObject serializes to "{}", giving
		// "javascript:AppEventBridge.onAppResume({})". That is why this builder needs no null
		// check.
		String url = String.format("javascript:AppEventBridge.onAppResume(%s)", json.toString());
		Message m = Message.obtain();
		m.what = 1;
		m.obj = url;
		return m;
	}

	/**
	 * sends the onbackpressed event to the webapp
	 */
	public Message createOnBackPressedMessage() {
		JSONObject json = new JSONObject();

		String url = String.format("javascript:AppEventBridge.onbackpressed(%s)", json.toString());

		Message m = Message.obtain();
		m.what = 1;
		m.obj = url;
		return m;
	}

	/**
	 * sends a notification about config changes to the web app for the given properties.
	 */
	public Message createOnConfigChangedMessage(Map<String, String> properties) {
		JSONObject json = new JSONObject();
		try {
			// Each map entry becomes one string field. An empty map, or one whose values are all
			// null, leaves the object empty, and null is returned.
			for (String key : properties.keySet()) {
				json.put(key, properties.get(key));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (json.length() <= 0) {
			return null;
		}

		String url = String.format("javascript:AppEventBridge.onConfigChanged(%s)", json.toString());
		Message m = Message.obtain();
		m.what = 1;
		m.obj = url;
		return m;
	}

	/**
	 * sends the currentPlayerItemChanged event to the webapp
	 */
	public Message createPlayerNextItemStartedMessage(Bundle itemBundle, boolean hasNext, boolean hasPrevious) {
		JSONObject json = new JSONObject();
		try {
			// The bundle is converted by Utils.bundleToJSON and nested under playlistItem next to
			// the two navigation flags.
			json.put("playlistItem", Utils.bundleToJSON(itemBundle));
			json.put("hasNext", hasNext);
			json.put("hasPrevious", hasPrevious);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (json.length() <= 0) {
			return null;
		}

		String url = String.format("javascript:AppEventBridge.currentPlayerItemChanged(%s)", json.toString());

		Message m = Message.obtain();
		m.what = 1;
		m.obj = url;
		return m;
	}

	/**
	 * sends the streamVolumeChanged event to the webapp
	 * 
	 * @param streamVolume
	 *            the new volume level
	 */
	public Message createStreamVolumeChangedMessage(double streamVolume) {
		JSONObject json = new JSONObject();

		try {
			// Android's put(String, double) throws for NaN or infinite values. The exception is
			// caught, the object stays empty and null is returned.
			json.put("volume", streamVolume);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (json.length() <= 0) {
			return null;
		}

		String url = String.format("javascript:AppEventBridge.streamVolumeChanged(%s)", json.toString());

		Message m = Message.obtain();
		m.what = 1;
		m.obj = url;
		return m;
	}

	Message createPickedPictureMessage(String method, Uri imageUri) {

		JSONObject json = new JSONObject();
		try {
			json.put("state", "OK");
			json.put("typ", "picture");
			json.put("picurl", imageUri.toString());
			// File.length() returns 0 when the path does not name an existing file, so such a URI
			// is reported with filesize 0 instead of failing.
			json.put("filesize", new File(imageUri.getPath()).length());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (json.length() <= 0) {
			return null;
		}

		String url = String.format("javascript:" + method + "(%s)", json.toString());

		Message m = Message.obtain();
		m.what = 1;
		m.obj = url;
		return m;
	}

	Message createCallbackMessage(String methodName, String jsonResultString) {
		// This no-argument form is the default, for example "javascript:cb()".
		String url = "javascript:" + methodName + "()";

		if (StringUtils.isNotEmpty(jsonResultString)) {
			// An empty result, or the text "null" in any letter case such as "NULL", keeps the
			// no-argument call. Any other string is inserted as is, without validation, so
			// '{"a":1}' gives "javascript:cb({"a":1})".
			if (!StringUtils.equalsAnyIgnoreCase(jsonResultString, "null")) {
				url = String.format("javascript:" + methodName + "(%s)", jsonResultString);
			}
		}

		Message m = Message.obtain();
		m.what = 1;
		m.obj = url;
		return m;
	}

	Message createPlayerConnectedMessage() {

		JSONObject json = new JSONObject();

		// This always sends an empty object, so a Message is always returned.
		String url = String.format("javascript:AppEventBridge.onPlayerConnected(%s)", json.toString());

		Message m = Message.obtain();
		m.what = 1;
		m.obj = url;
		return m;
	}

	Message createPlayerErrorMessage(String error) {
		JSONObject json = new JSONObject();

		try {
			json.put("error", error);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (json.length() <= 0) {
			return null;
		}

		String url = String.format("javascript:AppEventBridge.playerError(%s)", json.toString());
		Message m = Message.obtain();
		m.what = 1;
		m.obj = url;
		return m;
	}

	Message createPlayerFinishedMessage(String reason, String tag) {
		JSONObject json = new JSONObject();

		try {
			// A null reason or tag simply drops that key. Null is returned only when both are
			// null.
			json.put("reason", reason);
			json.put("tag", tag);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (json.length() <= 0) {
			return null;
		}

		String url = String.format("javascript:AppEventBridge.playerFinished(%s)", json.toString());
		Message m = Message.obtain();
		m.what = 1;
		m.obj = url;
		return m;
	}

	Message createPlayerMetaMessage(String streamTitle) {
		JSONObject json = new JSONObject();

		try {
			json.put("StreamTitle", streamTitle);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (json.length() <= 0) {
			return null;
		}

		String url = String.format("javascript:AppEventBridge.playerMeta(%s)", json.toString());
		Message m = Message.obtain();
		m.what = 1;
		m.obj = url;
		return m;
	}

	Message createPlayerPositionMessage(long position, long duration, String tag, long bufferLength, long bufferPos, boolean hasNext, boolean hasPrev,
			long posDTTS, JSONObject liveStreamExtras) {

		JSONObject json = new JSONObject();
		try {
			// Milliseconds are converted to seconds and negative values are clamped to 0. For
			// example, 90500 becomes 90.5, and -1, which may mark an unknown time, becomes 0.0.
			json.put("position", Math.max(0, position / 1000d));
			json.put("duration", Math.max(0, duration / 1000d));
			json.put("tag", tag);
			json.put("bufferLength", Math.max(0, bufferLength / 1000d));
			json.put("bufferPosition", Math.max(0, bufferPos / 1000d));

			json.put("hasNext", hasNext);
			json.put("hasPrevious", hasPrev);

			// ms to seconds
			json.put("posDTTS", Math.max(0, posDTTS / 1000d));
			// The live stream extras are nested only when given, so scripts must accept their
			// absence.
			if (liveStreamExtras != null) {
				json.put("liveStreamExtras", liveStreamExtras);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (json.length() <= 0) {
			return null;
		}

		String url = String.format("javascript:AppEventBridge.playerPosition(%s)", json.toString());
		Message m = Message.obtain();
		m.what = 1;
		m.obj = url;
		return m;
	}

	Message createSleepTimerMessage(String sleepTimerID, long expiresInMilliSeconds) {
		JSONObject json = new JSONObject();
		try {
			// Unlike the position fields, this value is not clamped: 1500 ms becomes 1.5, and a
			// negative input stays negative. The timer ID is sent under "state".
			json.put("expiresIn", expiresInMilliSeconds / 1000.0);
			json.put("state", sleepTimerID);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (json.length() <= 0) {
			return null;
		}

		String url = String.format("javascript:AppEventBridge.playerSleepTimer(%s)", json.toString());
		Message m = Message.obtain();
		m.what = 1;
		m.obj = url;
		return m;
	}

	/**
	 * Both states are read via name(), so neither may be null. The total time is sent here as
	 * "length", while the position message calls the same value "duration".
	 */
	Message createPlayerStateChangedMessage(PlayerState playerState, PlayerState oldState, long length, long position, long bufferLength, long bufferPosition, String tag, boolean hasNext, boolean hasPrevious) {

		JSONObject json = new JSONObject();
		try {
			json.put("state", playerState.name());
			json.put("oldstate", oldState.name());

			// ms to seconds
			json.put("position", Math.max(0, position / 1000d));
			json.put("length", Math.max(0, length / 1000d));
			json.put("bufferLength", Math.max(0, bufferLength / 1000d));
			json.put("bufferPosition", Math.max(0, bufferPosition / 1000d));

			json.put("tag", tag);
			json.put("hasNext", hasNext);
			json.put("hasPrevious", hasPrevious);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (json.length() <= 0) {
			return null;
		}

		String url = String.format("javascript:AppEventBridge.playerChangedState(%s)", json.toString());

		Message m = Message.obtain();
		m.what = 1;
		m.obj = url;
		return m;

	}

	Message createAdvertisingIdMessage(String adid) {
		JSONObject json = new JSONObject();

		try {
			// A null ID is replaced by an empty string, so the key is always present and a Message
			// is always built.
			json.put("aid", adid != null ? adid : "");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (json.length() <= 0) {
			return null;
		}

		String url = String.format("javascript:AppEventBridge.sendAdvertisingIdOnAppStart(%s)", json.toString());
		Message m = Message.obtain();
		m.what = 1;
		m.obj = url;
		return m;

	}

	/**
	 * Unlike createChosenFileMessage, this puts no typ key.
	 */
	Message createChosenImageMessage(String method, ChosenImage chosenImage) {
		JSONObject json = new JSONObject();
		try {
			json.put("state", "OK");
			json.put("picurl", chosenImage.getQueryUri());
			json.put("filesize", chosenImage.getSize());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (json.length() <= 0) {
			return null;
		}

		String url = String.format("javascript:" + method + "(%s)", json.toString());

		Message m = Message.obtain();
		m.what = 1;
		m.obj = url;
		return m;

	}

	Message createPictureUriMessage(String method, Uri imageUri) {
		JSONObject json = new JSONObject();
		try {
			json.put("state", "OK");
			json.put("picurl", imageUri.toString());
			// As in createPickedPictureMessage, the size is read from the URI's path, so a content
			// URI with no matching file reports 0.
			json.put("filesize", new File(imageUri.getPath()).length());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (json.length() <= 0) {
			return null;
		}

		String url = String.format("javascript:" + method + "(%s)", json.toString());

		Message m = Message.obtain();
		m.what = 1;
		m.obj = url;
		return m;

	}

	Message createChosenVideoMessage(String method, ChosenVideo chosenVideo) {
		JSONObject json = new JSONObject();
		try {
			json.put("state", "OK");
			if (StringUtils.isNotEmpty(chosenVideo.getPreviewThumbnail())) {
				json.put("picurl", chosenVideo.getPreviewThumbnail());
			}
			// The video is reported by its original path, while createChosenFileMessage uses the
			// query URI for the same field.
			json.put("videourl", chosenVideo.getOriginalPath());
			json.put("filesize", chosenVideo.getSize());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (json.length() <= 0) {
			return null;
		}

		String url = String.format("javascript:" + method + "(%s)", json.toString());

		Message m = Message.obtain();
		m.what = 1;
		m.obj = url;
		return m;

	}

	Message createCustomRequestResponseMessage(String method, String body, int code, String headers) {
		JSONObject json = new JSONObject();
		try {
			// The code is sent as a string, as in the direct reply of the custom requests.
			json.put("status", String.valueOf(code));
			json.put("content", body);
			// The headers string must be a JSON object. If it is not, the JSONException is raised
			// after status and content were put, so the message is still sent, just without a
			// header key.
			json.put("header", StringUtils.isNotEmpty(headers) ? new JSONObject(headers) : new JSONObject());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (json.length() <= 0) {
			return null;
		}

		String url = String.format("javascript:" + method + "(%s)", json.toString());

		Message m = Message.obtain();
		m.what = 1;
		m.obj = url;
		return m;
	}

	Message createBatteryAndSaverStatusChangedMessage(Map<String, Object> status) {
		JSONObject json = new JSONObject();
		try {
			for (String key : status.keySet()) {
				// Values are put as plain objects, so the script receives whatever JSON types the
				// map holds, such as booleans or numbers.
				json.put(key, status.get(key));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (json.length() <= 0) {
			return null;
		}

		String url = String.format("javascript:AppEventBridge.batteryAndDataSaverChanged(%s)", json.toString());
		Message m = Message.obtain();
		m.what = 1;
		m.obj = url;
		return m;
	}

	Message createCastDeviceMessage(String event, String id, String name) {
		JSONObject json = new JSONObject();
		try {
			json.put("id", id);
			json.put("name", name);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (json.length() <= 0) {
			return null;
		}

		// The event string is the function name, so event "foo" produces
		// "javascript:AppEventBridge.foo({...})". It must not contain '%', because it is part of
		// the format pattern.
		String url = String.format("javascript:AppEventBridge." + event + "(%s)", json.toString());
		Message m = Message.obtain();
		m.what = 1;
		m.obj = url;
		return m;
	}

	Message createCastDevicesAvailableMessage(JSONArray devices) {
		JSONObject json = new JSONObject();
		try {
			// A null array removes the key, leaving the object empty, and null is returned.
			json.put("devices", devices);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (json.length() <= 0) {
			return null;
		}

		String url = String.format("javascript:AppEventBridge.castDevicesAvailable(%s)", json.toString());
		Message m = Message.obtain();
		m.what = 1;
		m.obj = url;
		return m;
	}

	Message createDataChangedMessage(String typ) {
		JSONObject json = new JSONObject();
		try {
			json.put("typ", typ);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (json.length() <= 0) {
			return null;
		}

		String url = String.format("javascript:AppEventBridge.dataChanged(%s)", json.toString());
		Message m = Message.obtain();
		m.what = 1;
		m.obj = url;
		return m;
	}

	Message createOnSyncSuccessfulMessage() {
		JSONObject json = new JSONObject();

		// Like the resume and back-press events, this carries only "{}" and is never null.
		String url = String.format("javascript:AppEventBridge.onSyncSuccessful(%s)", json.toString());
		Message m = Message.obtain();
		m.what = 1;
		m.obj = url;
		return m;
	}

}
