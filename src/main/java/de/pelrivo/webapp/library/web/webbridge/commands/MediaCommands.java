/*
 * Turns media sub-commands from the web bridge into Android Messages posted to the shared general
 * handler, and replies at once with a result map. Each command method fills a Bundle from the
 * parameter map, using the constant names as Bundle keys. It then sets msg.what to a Constants
 * action and posts the message. The selection, capture, playback or upload itself happens wherever
 * that handler processes the message. Stopping a recording also queries the MediaManager singleton
 * directly for length and file size, and saves the file path in the settings. The command methods
 * post through generalHandler and read its mContext, so setHandler must have run before any
 * command is handled.
 */
package de.pelrivo.webapp.library.web.webbridge.commands;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;

import androidx.core.content.ContextCompat;

import de.pelrivo.webapp.library.media.MediaManager;
import de.pelrivo.webapp.library.utils.Constants;
import de.pelrivo.webapp.library.utils.SettingsHelper;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class MediaCommands extends SubCommandInterface {

    /**
     * The callback key constants all share the value "callback", so every command that takes a
     * callback stores its id under the same Bundle key.
     */
    public static final String MEDIA_KEY_SELECT_MEDIA_CALLBACK = "callback";
    public static final String MEDIA_KEY_SELECT_MEDIA_ALLOW_MEDIA = "allowedmedia";
    public static final String MEDIA_KEY_TAKE_VIDEO_CALLBACK = "callback";
    public static final String MEDIA_KEY_UPLOAD_URL = "url";
    public static final String MEDIA_KEY_UPLOAD_PARAMS = "params";
    public static final String MEDIA_KEY_UPLOAD_CALLBACK = "callback";
    public static final String MEDIA_KEY_TAKE_PICTURE_CALLBACK = "callback";
    public static final String MEDIA_KEY_TAKE_PICTURE_ASPECT_RATIO = "aspectRatio";


    /**
     * The name is lower-cased before matching, so "takePicture" and "TAKEPICTURE" both reach
     * takePicture; any other name gets the 404 not-found reply.
     */
    @Override
    public Map<String, Object> handleSubCommand(String subcommand, Map<String, Object> parameters) {

        Map<String, Object> result = null;
        switch (subcommand.toLowerCase()) {
            case "selectmedia":
                result = this.selectMedia(parameters);
                break;
            case "stoprecordedaudio":
                result = this.stopRecordedAudio(parameters);
                break;
            case "playrecordedaudio":
                result = this.playRecordedAudio(parameters);
                break;
            case "startaudiorec":
                result = this.startAudioRecording(parameters);
                break;
            case "stopaudiorec":
                result = this.stopAudioRecording(parameters);
                break;
            case "upload":
                result = this.upload(parameters);
                break;

            case "takepicture":
                result = this.takePicture(parameters);
                break;

            case "takevideo":
                result = this.takeVideo(parameters);
                break;
            default:
                result = SubCommandInterface.getResponseNotFound(subcommand);
                break;
        }

        return result;

    }

    /**
     * Picks the message ID from "allowedmedia". A lone "picture" or "video", as a string or a
     * one-entry list and in any case, selects the direct action. Other strings and types, and a
     * missing key, open the selector.
     */
    private Map<String, Object> selectMedia(Map<String, Object> parameters) {
        // The Message is obtained before validation but is sent only after the callback check
        // passes; the early returns leave it unsent.
        Message msg = Message.obtain(this.generalHandler);
        Bundle bundle = new Bundle();
        if (parameters != null) {
            // Every branch below overwrites this 0, so no message is ever posted with what set to
            // 0.
            int messageID = 0;
            // Bereites Medium bestimmen...
            if (parameters.containsKey(MEDIA_KEY_SELECT_MEDIA_ALLOW_MEDIA)) {
                Object allowedMedia = parameters.get(MEDIA_KEY_SELECT_MEDIA_ALLOW_MEDIA);

                // Worked cases: ["Video"] gives the video action, ["picture","video"] has two
                // entries and opens the general selector, and an empty list also opens the
                // selector.
                if (allowedMedia instanceof List<?>) {
                    List<?> mediaList = (List<?>) allowedMedia;
                    if (mediaList.size() == 1) {
                        if (StringUtils.equalsIgnoreCase((CharSequence) mediaList.get(0), "picture")) {
                            messageID = Constants.ACTION_MEDIA_SELECT_IMAGE;
                        } else if (StringUtils.equalsIgnoreCase((CharSequence) mediaList.get(0), "video")) {
                            messageID = Constants.ACTION_MEDIA_SELECT_VIDEO;
                        } else {
                            messageID = Constants.ACTION_MEDIA_SELECT_MEDIA;
                        }
                    } else {
                        messageID = Constants.ACTION_MEDIA_SELECT_MEDIA;
                    }
                } else if (allowedMedia instanceof String) {
                    if (StringUtils.equalsIgnoreCase(String.valueOf(allowedMedia), "picture")) {
                        messageID = Constants.ACTION_MEDIA_SELECT_IMAGE;
                    } else if (StringUtils.equalsIgnoreCase(String.valueOf(allowedMedia), "video")) {
                        messageID = Constants.ACTION_MEDIA_SELECT_VIDEO;
                    } else {
                        messageID = Constants.ACTION_MEDIA_SELECT_MEDIA;
                    }
                } else {
                    messageID = Constants.ACTION_MEDIA_SELECT_MEDIA;
                }

            } else {
                messageID = Constants.ACTION_MEDIA_SELECT_MEDIA;
            }


            // CALLBACK ID
            if (parameters.containsKey(MEDIA_KEY_SELECT_MEDIA_CALLBACK) &&
                    parameters.get(MEDIA_KEY_SELECT_MEDIA_CALLBACK) instanceof String
            ) {
                // The callback must be a String; a number or a missing key rejects the whole
                // command with the 400 missing-parameter reply, even when allowedmedia was valid.
                bundle.putString(MEDIA_KEY_SELECT_MEDIA_CALLBACK, SubCommandInterface.convertToString(parameters.get(MEDIA_KEY_SELECT_MEDIA_CALLBACK)));
            }else {
                return getResponseMissingParameter();
            }


            msg.what = messageID;

            msg.setData(bundle);
            this.generalHandler.sendMessage(msg);
            return SubCommandInterface.getResponseSuccessful();
        } else {
            // A null parameter map gets the bad-type reply (error "404"), not the
            // missing-parameter reply that upload gives for the same case.
            return SubCommandInterface.getResponseWrongParameterType();
        }
    }

    /**
     * Posts the play action with an empty Bundle; the parameters are ignored, and the reply is
     * success whatever the handler does next.
     */
    private Map<String, Object> playRecordedAudio(Map<String, Object> parameters) {
        Message msg = Message.obtain(this.generalHandler);
        msg.what = Constants.ACTION_MEDIA_RECORD_AUDIO_PLAY;
        msg.setData(new Bundle());
        this.generalHandler.sendMessage(msg);

        return SubCommandInterface.getResponseSuccessful();
    }

    private Map<String, Object> startAudioRecording(Map<String, Object> parameters) {
        Map<String, Object> response = new HashMap<>();
        Message msg = Message.obtain(this.generalHandler);
        msg.what = Constants.ACTION_MEDIA_RECORD_AUDIO_START;
        msg.setData(new Bundle());
        // The start message is posted before the permission check, so the handler receives it even
        // when the reply below is 403.
        this.generalHandler.sendMessage(msg);


        // Without RECORD_AUDIO permission the reply holds only error "403" as a string, with no
        // msg entry.
        if (ContextCompat.checkSelfPermission(this.generalHandler.mContext,
                Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
        ) {
            response.put("error", String.valueOf(HttpURLConnection.HTTP_FORBIDDEN));
            return response;

        }
        return SubCommandInterface.getResponseSuccessful();
    }

    /**
     * Posts the stop-playback action, which is separate from the stop-recording action that
     * stopAudioRecording sends; the parameters are ignored.
     */
    private Map<String, Object> stopRecordedAudio(Map<String, Object> parameters) {
        Message msg = Message.obtain(this.generalHandler);
        msg.what = Constants.ACTION_MEDIA_RECORD_AUDIO_STOP_PLAYBACK;
        msg.setData(new Bundle());

        this.generalHandler.sendMessage(msg);

        return SubCommandInterface.getResponseSuccessful();

    }

    private Map<String, Object> stopAudioRecording(Map<String, Object> parameters) {

        Message msg = Message.obtain(this.generalHandler);
        msg.what = Constants.ACTION_MEDIA_RECORD_AUDIO_STOP;

        msg.setData(new Bundle());
        this.generalHandler.sendMessage(msg);

        // Besides the posted message, the recording is also stopped directly on the MediaManager
        // singleton, and the length returned here decides the outcome below.
        long audioLength = MediaManager.getInstance().stopAudioRecording(null);
        String audioPath = MediaManager.getInstance().getAudioRecordingTestFileName(this.generalHandler.mContext);
        // The path is saved under pref_last_used_media before the outcome is checked, so it is
        // stored even when the recording failed.
        SettingsHelper.set(this.generalHandler.mContext, "pref_last_used_media", audioPath);

        Map<String, Object> result = new HashMap<>();

        long filesize = MediaManager.getInstance().getAudioRecordingFileSize();

        // Both values must be positive: a length of 4200 with a size of 0 still gives the error
        // reply. Here error is the Integer 500, not a string code as in the other replies.
        if (audioLength > 0 &&
                filesize > 0
        ) {
            result.put("length", audioLength);
            result.put("filesize", filesize);
        } else {
            result.put("error", HttpURLConnection.HTTP_INTERNAL_ERROR);
            result.put("msg", "AUDIO COULD NOT BE CREATED");
        }

        return result;

    }

    private Map<String, Object> takePicture(Map<String, Object> parameters) {

        // On devices without the camera feature the reply is error "415" and no message is posted.
        if (!this.generalHandler.mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)
        ) {
            HashMap result = new HashMap();
            result.put("error", "415");
            result.put("msg", "Hardware Camera not available on this device");
            return result;
        }

        Message msg = Message.obtain(this.generalHandler);
        msg.what = Constants.ACTION_MEDIA_TAKE_PICTURE;

        Bundle bundle = new Bundle();

        // The callback is optional here, unlike in selectMedia. A key that is present with a null
        // value is stored as "", because convertToString falls back to its default.
        if (parameters != null &&
                parameters.containsKey(MEDIA_KEY_TAKE_PICTURE_CALLBACK)
        ) {
            bundle.putString(MEDIA_KEY_TAKE_PICTURE_CALLBACK, SubCommandInterface.convertToString(parameters.get(MEDIA_KEY_TAKE_PICTURE_CALLBACK)));
        }

        if (parameters != null &&
                parameters.containsKey(MEDIA_KEY_TAKE_PICTURE_ASPECT_RATIO)
        ) {
            // aspectRatio is passed on as text whatever its type: 1.5 becomes "1.5" and 16 becomes
            // "16".
            bundle.putString(MEDIA_KEY_TAKE_PICTURE_ASPECT_RATIO, SubCommandInterface.convertToString(parameters.get(MEDIA_KEY_TAKE_PICTURE_ASPECT_RATIO)));
        }

        msg.setData(bundle);
        this.generalHandler.sendMessage(msg);

        return SubCommandInterface.getResponseSuccessful();
    }

    private Map<String, Object> takeVideo(Map<String, Object> parameters) {

        // Same camera check as in takePicture; only the callback is forwarded afterwards.
        if (!this.generalHandler.mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)
        ) {
            HashMap result = new HashMap();
            result.put("error", "415");
            result.put("msg", "Hardware Camera not available on this device");
            return result;
        }

        Message msg = Message.obtain(this.generalHandler);
        msg.what = Constants.ACTION_MEDIA_TAKE_VIDEO;

        Bundle bundle = new Bundle();

        if (parameters != null &&
                parameters.containsKey(MEDIA_KEY_TAKE_VIDEO_CALLBACK)
        ) {
            bundle.putString(MEDIA_KEY_TAKE_VIDEO_CALLBACK, SubCommandInterface.convertToString(parameters.get(MEDIA_KEY_TAKE_VIDEO_CALLBACK)));

        }

        msg.setData(bundle);

        this.generalHandler.sendMessage(msg);

        return SubCommandInterface.getResponseSuccessful();

    }

    private Map<String, Object> upload(Map<String, Object> parameters) {

        Message msg = Message.obtain(this.generalHandler);
        msg.what = Constants.ACTION_MEDIA_UPLOAD_MEDIA;

        Bundle bundle = new Bundle();

        if (parameters != null) {
            if (parameters.containsKey(MEDIA_KEY_UPLOAD_URL) &&
                    parameters.get(MEDIA_KEY_UPLOAD_URL) instanceof String
            ) {
                bundle.putString(MEDIA_KEY_UPLOAD_URL, SubCommandInterface.convertToString(parameters.get(MEDIA_KEY_UPLOAD_URL)));
            } else {
                // Anything other than a String url, including a number, ends the upload with the
                // missing-parameter reply before any message is posted.
                return getResponseMissingParameter();
            }

            // PARAMS
            if (parameters.containsKey(MEDIA_KEY_UPLOAD_PARAMS) &&
                    parameters.get(MEDIA_KEY_UPLOAD_PARAMS) instanceof Map
            ) {

                // Every value becomes text through String.valueOf, so {"id": 7, "note": null}
                // arrives as {"id": "7", "note": "null"}. An empty params map still puts an empty
                // HashMap in the Bundle.
                HashMap<String, String> temp = new HashMap<>();
                Map<String, Object> params = (Map<String, Object>) parameters.get(MEDIA_KEY_UPLOAD_PARAMS);


                if (params != null && params.keySet().size() > 0) {

                    for (String key : params.keySet()) {
                        temp.put(key, String.valueOf(params.get(key)));
                    }
                }

                // HashMap is Serializable, which lets the converted map travel inside the Bundle.
                bundle.putSerializable(MEDIA_KEY_UPLOAD_PARAMS, temp);
            }

            // CALLBACK ID
            if (parameters.containsKey(MEDIA_KEY_UPLOAD_CALLBACK) &&
                    parameters.get(MEDIA_KEY_UPLOAD_CALLBACK) instanceof String
            ) {
                // The upload callback is optional; a non-string value is dropped without an error.
                bundle.putString(MEDIA_KEY_UPLOAD_CALLBACK, SubCommandInterface.convertToString(parameters.get(MEDIA_KEY_UPLOAD_CALLBACK)));
            }


            msg.setData(bundle);
            this.generalHandler.sendMessage(msg);
            // Success only means the request was posted; the upload's outcome is not part of this
            // reply.
            return SubCommandInterface.getResponseSuccessful();

        } else {
            return getResponseMissingParameter();
        }
    }
}
