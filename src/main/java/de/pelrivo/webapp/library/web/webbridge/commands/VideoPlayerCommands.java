/*
 * Handles the video player sub-commands. play posts a Message to the plain handler, not
 * generalHandler, carrying everything the player needs; getState reads the Player singleton
 * synchronously. play requires only the url. It copies the optional string fields, turns the
 * tracking parameter map into a JSON string and builds PlaylistMediaItem objects from a playlist
 * list. Its reply only confirms that the request was posted. getState turns the player's raw state
 * integer and flags into a PlayerState, and divides duration and position by 1000.
 */
package de.pelrivo.webapp.library.web.webbridge.commands;

import android.os.Bundle;
import android.os.Message;

import com.google.gson.GsonBuilder;

import de.pelrivo.webapp.library.player.Player;
import de.pelrivo.webapp.library.utils.Constants;
import de.pelrivo.webapp.library.utils.PlaylistMediaItem;
import de.pelrivo.webapp.library.utils.Utils;
import de.pelrivo.webapp.library.web.jscalls.PlayerState;
import de.pelrivo.webapp.library.web.webbridge.util.JSONUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class VideoPlayerCommands extends SubCommandInterface {

    /**
     * The parameter keys double as Bundle keys, so the receiving handler reads each value under
     * the same name.
     */
    public static final String VIDEOPLAYER_PLAY_URL = "url";
    public static final String VIDEOPLAYER_PLAY_TAG = "tag";
    public static final String VIDEOPLAYER_PLAY_POS = "pos";
    public static final String VIDEOPLAYER_PLAY_TRACKING_TITLE = "trackingTitle";
    public static final String VIDEOPLAYER_PLAY_META_TITLE = "metaTitle";
    public static final String VIDEOPLAYER_PLAY_TRACKING_IVW_CATEGORY = "trackingIVWCategory";
    public static final String VIDEOPLAYER_PLAY_SUBTITLE = "subtitle";
    public static final String VIDEOPLAYER_PLAY_PLAYLIST = "playlist";
    public static final String PLAYER_PLAY_MATOMO_PARAMS = "matomoParameter";

    @Override
    public Map<String, Object> handleSubCommand(String subcommand, Map<String, Object> parameters) {


        Map<String, Object> result = null;
        switch (subcommand.toLowerCase()) {
            case "play":
                result = this.play(parameters);
                break;
            case "getstate":
                result = this.getState(parameters);
                break;
            default:
                result = SubCommandInterface.getResponseNotFound(subcommand);
                break;
        }

        return result;

    }

    /**
     * The checks run in order. State 0 or below gives UNKNOWN and state 1 gives IDLE before the
     * buffering and playing flags are consulted. PAUSED needs state 3 with playWhenReady false.
     * Anything left over, such as state 2 while neither buffering nor playing, stays UNKNOWN.
     */
    private PlayerState toPlayerState(Player player) {
        int state = player.getPlayerState();
        PlayerState playerState = PlayerState.UNKNOWN;
        if (state <= 0) {
            return playerState;
        } else if (state == 1) {
            return PlayerState.IDLE;
        } else if (player.isBuffering()) {
            return PlayerState.BUFFERING;
        } else if (player.isPlaying()) {
            return PlayerState.PLAYING;
        } else if (state == 3 && player.getPlayWhenReady() == false) {
            return PlayerState.PAUSED;
        }

        return playerState;
    }

    private Map<String, Object> getState(Map<String, Object> parameters) {

        Player videoPlayer = Player.getInstance();
        Map<String, Object> resultMap = new HashMap<>();
        // State is reported only while the player holds video; otherwise the reply holds only
        // error "400".
        if (videoPlayer.isVideo()) {
            resultMap.put("state", this.toPlayerState(videoPlayer));
            // Values are divided by 1000 as doubles, so a duration of 90500 is reported as 90.5.
            // The state entry is the PlayerState enum value itself.
            resultMap.put("length", (double) videoPlayer.getDuration() / 1000);
            resultMap.put("pos", (double) videoPlayer.getCurrentPosition() / 1000);
        } else {
            resultMap.put("error", String.valueOf(HttpURLConnection.HTTP_BAD_REQUEST));
        }

        return resultMap;
    }

    private Map<String, Object> play(Map<String, Object> parameters) {
        Map<String, Object> resultMap = new HashMap<>();

        // The url is the only required field; a missing, empty or Boolean url gives error "400"
        // and nothing is posted.
        if (StringUtils.isNotEmpty(SubCommandInterface.convertToString(parameters.get(VIDEOPLAYER_PLAY_URL)))) {

            // The reply only confirms that a play request was posted, not that playback started.
            resultMap.put("action", "play");

            // Posts through handler rather than generalHandler, so setHandler must have supplied
            // it.
            Message msg = Message.obtain(this.handler);
            // start video
            msg.what = Constants.ACTION_VIDEO_PLAYER_PLAY;
            Bundle bundle = new Bundle();



            bundle.putString(VIDEOPLAYER_PLAY_URL, SubCommandInterface.convertToString(parameters.get(VIDEOPLAYER_PLAY_URL)));
            // This check accepts a trackingTitle of any type through convertToString, so 42 is
            // stored as "42".
            if (StringUtils.isNotEmpty(SubCommandInterface.convertToString(parameters.get(VIDEOPLAYER_PLAY_TRACKING_TITLE)))) {
                bundle.putString(VIDEOPLAYER_PLAY_TRACKING_TITLE, SubCommandInterface.convertToString(parameters.get(VIDEOPLAYER_PLAY_TRACKING_TITLE)));
            }

            if (parameters.containsKey(VIDEOPLAYER_PLAY_TAG) &&
                    parameters.get(VIDEOPLAYER_PLAY_TAG) instanceof String
            ) {
                // These String-only checks drop values of other types without an error, e.g. a
                // numeric tag.
                bundle.putString(VIDEOPLAYER_PLAY_TAG, (String) parameters.get(VIDEOPLAYER_PLAY_TAG));


            }

            if (parameters.containsKey(VIDEOPLAYER_PLAY_TRACKING_TITLE) &&
                    parameters.get(VIDEOPLAYER_PLAY_TRACKING_TITLE) instanceof String
            ) {
                bundle.putString(VIDEOPLAYER_PLAY_TRACKING_TITLE, (String) parameters.get((VIDEOPLAYER_PLAY_TRACKING_TITLE)));
            }

            if (parameters.containsKey(VIDEOPLAYER_PLAY_META_TITLE) &&
                    parameters.get(VIDEOPLAYER_PLAY_META_TITLE) instanceof String
            ) {
                bundle.putString(VIDEOPLAYER_PLAY_META_TITLE, (String) parameters.get((VIDEOPLAYER_PLAY_META_TITLE)));
            }

            if (parameters.containsKey(VIDEOPLAYER_PLAY_TRACKING_IVW_CATEGORY) &&
                    parameters.get(VIDEOPLAYER_PLAY_TRACKING_IVW_CATEGORY) instanceof String
            ) {
                bundle.putString(VIDEOPLAYER_PLAY_TRACKING_IVW_CATEGORY, (String) parameters.get(VIDEOPLAYER_PLAY_TRACKING_IVW_CATEGORY));
            }

            if (parameters.containsKey(VIDEOPLAYER_PLAY_TRACKING_IVW_CATEGORY) &&
                    parameters.get(VIDEOPLAYER_PLAY_TRACKING_IVW_CATEGORY) instanceof String
            ) {
                bundle.putString(VIDEOPLAYER_PLAY_TRACKING_IVW_CATEGORY, (String) parameters.get(VIDEOPLAYER_PLAY_TRACKING_IVW_CATEGORY));
            }

            if (parameters.containsKey(PLAYER_PLAY_MATOMO_PARAMS) &&
                    parameters.get(PLAYER_PLAY_MATOMO_PARAMS) instanceof Map<?, ?>
            ) {
                // The Matomo parameter map is turned into a JSON string so it fits into the Bundle
                // as text.
                bundle.putString(PLAYER_PLAY_MATOMO_PARAMS, JSONUtils.mapToJSON((Map) parameters.get(PLAYER_PLAY_MATOMO_PARAMS)));
            }


            // isVideo is set to true on every play request sent from this class.
            bundle.putBoolean("isVideo", true);


            if (parameters.get(VIDEOPLAYER_PLAY_SUBTITLE) instanceof String) {
                bundle.putString(VIDEOPLAYER_PLAY_SUBTITLE, (String) parameters.get(VIDEOPLAYER_PLAY_SUBTITLE));
            }

            // Playlist entries become PlaylistMediaItems as in PlayerCommands; pos arrives in seconds.
            if (parameters.get(VIDEOPLAYER_PLAY_PLAYLIST) instanceof List) {
                ArrayList<PlaylistMediaItem> playlist = new ArrayList<>();
                for (Object item : (List) parameters.get(VIDEOPLAYER_PLAY_PLAYLIST)) {
                    // Entries that are not maps are skipped, so the built playlist can be shorter
                    // than the list received.
                    if (item instanceof Map) {
                        Map<String, Object> itemMap = (Map<String, Object>) item;
                        Bundle itemBundle = new Bundle();
                        // An item without a url still gets one, stored as "", and the item is not
                        // skipped.
                        itemBundle.putString(VIDEOPLAYER_PLAY_URL, SubCommandInterface.convertToString(itemMap.get(VIDEOPLAYER_PLAY_URL)));
                        if (itemMap.containsKey(VIDEOPLAYER_PLAY_TAG)) {
                            itemBundle.putString(VIDEOPLAYER_PLAY_TAG, SubCommandInterface.convertToString(itemMap.get(VIDEOPLAYER_PLAY_TAG)));
                        }
                        if (itemMap.containsKey(VIDEOPLAYER_PLAY_META_TITLE)) {
                            itemBundle.putString(VIDEOPLAYER_PLAY_META_TITLE, SubCommandInterface.convertToString(itemMap.get(VIDEOPLAYER_PLAY_META_TITLE)));
                        }
                        if (itemMap.containsKey(VIDEOPLAYER_PLAY_SUBTITLE)) {
                            // An item's subtitle goes under "subtitleUrl", unlike the top-level
                            // "subtitle" key.
                            itemBundle.putString("subtitleUrl", SubCommandInterface.convertToString(itemMap.get(VIDEOPLAYER_PLAY_SUBTITLE)));
                        }
                        // A pos of 12 becomes 12000; a missing or unparsable pos gives 0.
                        itemBundle.putLong(VIDEOPLAYER_PLAY_POS, SubCommandInterface.convertToLong(itemMap.get(VIDEOPLAYER_PLAY_POS)) * 1000);

                        // Gson fills only @Expose fields from the item's JSON; the item's full
                        // Bundle is then attached as playBundle as well.
                        PlaylistMediaItem playlistMediaItem = new GsonBuilder()
                                .excludeFieldsWithoutExposeAnnotation()
                                .create().fromJson(Utils.bundleToJSON(itemBundle).toString(), PlaylistMediaItem.class);
                        playlistMediaItem.playBundle = itemBundle;
                        playlist.add(playlistMediaItem);
                    }
                }
                // The list is put into the Bundle as a Serializable, so it travels with the
                // Message.
                bundle.putSerializable(VIDEOPLAYER_PLAY_PLAYLIST, playlist);
            }

            msg.setData(bundle);

            this.handler.sendMessage(msg);

        } else {
            resultMap.put("error", String.valueOf(HttpURLConnection.HTTP_BAD_REQUEST));
        }

        return resultMap;
    }


}
