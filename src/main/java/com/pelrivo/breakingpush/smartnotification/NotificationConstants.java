/*
 * Key names of a push's data map, read by the notification classes; each value must match the
 * sender's key exactly.
 */
package com.pelrivo.breakingpush.smartnotification;

/**
 * Keys of the push data map.
 */
public interface NotificationConstants {

    String DATA_KEY_TITLE = "title";
    String DATA_KEY_MESSAGE = "message";
    String DATA_KEY_REFERENCE = "reference";
    String DATA_KEY_UPDATE = "update";
    String DATA_KEY_TEXT_LONG = "text_long";
    String DATA_KEY_IMAGE_URL = "image_url";
    /**
     * Unlike most keys here, this key and audioURL are camel case, not snake case.
     */
    String DATA_KEY_VIDEO_URL = "videoURL";

    /**
     * Also reported to the console under the same name "pid" with the push state.
     */
    String DATA_KEY_PUSH_ID = "pid";
    String DATA_KEY_CHANNEL = "channel";
    String DATA_KEY_ICON = "icon";
    String DATA_KEY_LAYOUT = "layout";
    String DATA_KEY_DETAILS = "details";
    String DATA_KEY_TOGGLE = "toggle";
    String DATA_KEY_SHOW_TIME = "show_time";
    String DATA_KEY_BUTTON_IMAGE = "btn_img";
    String DATA_KEY_BUTTON_DATA = "btn_data";
    String DATA_KEY_IMAGES = "images";
    String DATA_KEY_AUDIO_URL = "audioURL";
    String DATA_KEY_ALERT = "alert";
}
