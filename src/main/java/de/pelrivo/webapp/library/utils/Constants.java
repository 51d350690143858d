/*
 * Gathers shared keys, folder and store names, and integer action codes as interface fields, which
 * are implicitly public, static and final. The four store names are read from Application's
 * database config when the interface is initialized. Reading one of those four fields triggers
 * that initialization, so Application.getInstance() must be ready first; the literal constants are
 * compile-time values and do not trigger it.
 */
package de.pelrivo.webapp.library.utils;

import de.pelrivo.webapp.library.Application;

public
interface Constants {
    String CLOUDANT_STORE_FOLDER = "cloudant_store";

    /**
     * Evaluated once per process, so config changes made later are not seen here.
     */
    String LOCAL_DATA_STORE_NAME =
            Application.getInstance().getDatabaseConfig().getLocalDataStoreName();
    String DATA_FILES_STORE_NAME =
            Application.getInstance().getDatabaseConfig().getDataFilesStoreName();
    String IMAGES_STORE_NAME =
            Application.getInstance().getDatabaseConfig().getImagesStoreName();
    String DATA_FILES_STORE_NAME_COPY =
            Application.getInstance().getDatabaseConfig().getFileStoreCopyDBName();

    String CURRENT_DATA_FILES_STORE_NAME = "current_data_files_name";
    String CURRENT_IMAGE_FILES_STORE_NAME = "current_image_files_name";
    String FILE_PROTOCOL = "file:///";
    int DEFAULT_MEMORY_THRESHOLD = 128;
    String FIRST_SYNC_STATUS = "first_sync_status";

    // Player Actions
    int ACTION_PLAYER_PLAY = 1;
    int ACTION_PLAYER_STOP = 2;
    int ACTION_PLAYER_PAUSE = 3;
    int ACTION_PLAYER_RESUME = 4;
    int ACTION_PLAYER_SEEK = 5;
    int ACTION_CALL_PLAYER_POS_JS_FUNC = 6;
    int ACTION_VIDEO_PLAYER_PLAY = 7;
    int ACTION_VIDEO_PLAYER_STOP = 8;
    int ACTION_VIDEO_PLAYER_PAUSE = 9;
    int ACTION_PLAYER_SHOW_CAST_DIALOG = 10;
    int ACTION_PLAYER_ADD_PLAYLIST_ITEM = 11;
    int ACTION_PLAYER_REMOVE_PLAYLIST_ITEM = 12;
    int ACTION_PLAYER_CLEAR_PLAYLIST = 13;
    int ACTION_PLAYER_MOVE_PLAYLIST_ITEM = 14;
    int ACTION_PLAYER_START_NEXT_PLAYLIST_ITEM = 15;
    int ACTION_PLAYER_START_PREVIOUS_PLAYLIST_ITEM = 16;
    int ACTION_PLAYER_START_SPECIFIC_PLAYLIST_ITEM = 17;
    int ACTION_PLAYER_SET_PLAYBACK_SPEED = 18;
    int ACTION_PLAYER_SET_SLEEP_TIMER = 19;
    int ACTION_PLAYER_REMOVE_SLEEP_TIMER = 20;
    int ACTION_CALL_PLAYER_SLEEP_TIMER_JS_FUNC = 21;
    int ACTION_PLAYER_GO_LIVE = 22;
    int ACTION_PLAYER_SET_MAX_BITRATE = 23;

    // Download actions
    int ACTION_DOWNLOAD_DOWNLOAD_FILE = 200;
    int ACTION_DOWNLOAD_IS_DOWNLOADED = 201;
    int ACTION_DOWNLOAD_DELETE_FILE = 202;
    int ACTION_DOWNLOAD_UPDATE_STATUS = 203;
    int ACTION_DOWNLOAD_DOWNLOAD_MULTIPLE_FILES = 204;

    // Media actions
    int ACTION_MEDIA_SELECT_MEDIA = 300;
    int ACTION_MEDIA_SELECT_IMAGE = 301;
    int ACTION_MEDIA_SELECT_VIDEO = 302;
    int ACTION_MEDIA_TAKE_PICTURE = 303;
    int ACTION_MEDIA_TAKE_VIDEO = 304;
    int ACTION_MEDIA_UPLOAD_MEDIA = 305;
    int ACTION_MEDIA_RECORD_AUDIO_START = 306;
    int ACTION_MEDIA_RECORD_AUDIO_STOP = 307;
    int ACTION_MEDIA_RECORD_AUDIO_PLAY = 308;
    int ACTION_MEDIA_RECORD_AUDIO_STOP_PLAYBACK = 309;

    // System actions
    int ACTION_SYSTEM_OPEN_BROWSER = 100;
    int ACTION_SYSTEM_OPEN_INAPP_BROWSER = 101;
    int ACTION_SYSTEM_SHARE_SHEET = 102;
    int ACTION_SYSTEM_SHOW_DIALOG = 103;
    int ACTION_SYSTEM_SHOW_NATIVE_VIEW = 104;
    int ACTION_SYSTEM_EXIT_APP = 105;
    int ACTION_SYSTEM_CLOSE_KEYBOARD = 106;
    int ACTION_SYSTEM_OPEN_USERCENTRICS = 107;
    int ACTION_SYSTEM_CLOSE_INAPP_BROWSER = 108;
    int ACTION_SYSTEM_OPEN_STORE_REVIEW = 109;


    // Analytics actions
    int ACTION_ANALYTICS_MATOMO_PAGEVIEW = 501;

    int ACTION_FETCH_ADVERTISING_ID = 401;
    int ACTION_RELOAD_WEBVIEW = 402;

    String CURRENT_PLAYER_MEDIA_INFO = "player.state.progress.info";
    String APP_BRIDGE_INDICATOR = "AppBridge";

}
