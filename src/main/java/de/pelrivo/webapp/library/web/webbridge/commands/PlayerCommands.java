/*
 * Translates sub-commands from the web bridge into actions on the native audio player and returns
 * a map that becomes the bridge response. handleSubCommand lower-cases the command name and
 * dispatches it to one private method. Queries such as position, length, state, volume and
 * remembered state read the Player singleton, the AudioManager or the local document store
 * directly and answer synchronously. Most commands that change playback (play, seek, pause,
 * playlist edits, sleep timer, bitrate, speed) are posted as Messages to the inherited handler, so
 * the response is built before the action runs. buildPlayBundle turns a loose parameter map into
 * the Bundle the player consumes and is shared by play and addToPlaylist. Times cross the bridge
 * in seconds and are multiplied or divided by 1000 to match the player's milliseconds.
 */
package de.pelrivo.webapp.library.web.webbridge.commands;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.google.gson.GsonBuilder;
import com.pelrivo.media.library.service.ExoPlayerService;

import de.pelrivo.chromecast.KonsoleCast;
import de.pelrivo.webapp.library.Application;
import de.pelrivo.webapp.library.datasources.DocumentStoreManager;
import de.pelrivo.webapp.library.interfaces.advertising.AdswizzInterface;
import de.pelrivo.webapp.library.player.Player;
import de.pelrivo.webapp.library.timer.TimerManager;
import de.pelrivo.webapp.library.utils.Constants;
import de.pelrivo.webapp.library.utils.PlaylistMediaItem;
import de.pelrivo.webapp.library.utils.Utils;
import de.pelrivo.webapp.library.web.jscalls.PlayerState;
import de.pelrivo.webapp.library.web.webbridge.util.JSONUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import static com.google.android.exoplayer2.Player.STATE_IDLE;
import static com.google.android.exoplayer2.Player.STATE_READY;

/**
 * Relies on inherited members for the message handler, generalHandler with its context, the
 * convertTo* helpers and the stock error and success responses; each private method takes the
 * request parameters and returns a fresh map that is used as the response.
 */
public class PlayerCommands extends SubCommandInterface {

    /**
     * The value under this key is stored in the play bundle as a string; play parses it back as
     * JSON and looks for the prestream zone id to decide on client-side insertion.
     */
    public static final String PLAYER_PLAY_ADSWIZZ_PARAMETER = "adswizzParameter";
    public static final String PLAYER_PLAY_ADSWIZZ_PARAMETER_PRESTREAM_COMPANIONZONE = "prestreamCompanionZoneId";
    public static final String PLAYER_PLAY_ADSWIZZ_PARAMETER_PRESTREAM_ZONEID = "prestreamZoneId";


    /**
     * Keys of the nested tracking maps; buildPlayBundle does not read these fields itself but
     * passes the whole nested map on as one JSON string.
     */
    public static final String PLAYER_PLAY_MATOMO_PARAMS = "matomoParameter";
    public static final String PLAYER_PLAY_MATOMO_NAME = "name";
    public static final String PLAYER_PLAY_MATOMO_VALUE = "value";
    public static final String PLAYER_PLAY_MATOMO_ACTION = "action";
    public static final String PLAYER_PLAY_MATOMO_CATEGORY = "category";

    public static final String PLAYER_PLAY_QUANTYOO_PARAMS = "quantyooParameter";
    public static final String PLAYER_PLAY_QUANTYOO_URL = "url";
    public static final String PLAYER_PLAY_QUANTYOO_GENRE = "genre";
    public static final String PLAYER_PLAY_QUANTYOO_TYPE = "type";
    public static final String PLAYER_PLAY_QUANTYOO_MEDIA_SERIES_NAME = "media-series-name";
    public static final String PLAYER_PLAY_QUANTYOO_MEDIA_SERIES_EPISODE = "media-series-episode";

    public static final String PLAYER_PLAY_QUANTYOO_EVENT = "event";

    /**
     * Keys of the play parameter map; buildPlayBundle copies each one it finds into the bundle
     * under the same name, so the player reads the same key names the web side sends.
     */
    public static final String PLAYER_PLAY_META_TITLE = "metaTitle";
    public static final String PLAYER_PLAY_META_COVER = "metaCover";
    public static final String PLAYER_PLAY_META_ARTIST = "metaArtist";
    /**
     * Absolute start position given in seconds; when it converts to a positive value it takes
     * precedence over pos.
     */
    public static final String PLAYER_PLAY_POSITION_DTTS = "posDTTS";
    public static final String PLAYER_PLAY_POSITION = "pos";
    public static final String PLAYER_PLAY_DOWNLOAD_ID = "downloadID";
    public static final String PLAYER_PLAY_URL = "url";
    public static final String PLAYER_PLAY_IS_SEEKABLE = "isSeekable";
    public static final String PLAYER_PLAY_META_URL = "metaUrl";
    public static final String PLAYER_PLAY_TRACKING_TITLE = "trackingTitle";
    /**
     * Stored in the play bundle as a boolean, together with rememberTimeout as an int;
     * findRememberedState later honours a timeout field in the stored document.
     */
    public static final String PLAYER_REMEMBER_LAST_POS = "rememberLastPos";
    public static final String PLAYER_REMEMBER_TIMEOUT = "rememberTimeout";
    public static final String PLAYER_PLAY_PLAYBACK_SPEED = "playbackSpeed";
    public static final String PLAYER_PLAY_MAX_BITRATE_PARAM = "maxBitrate";
    public static final String PLAYER_PLAY_TRACKING_TAG = "tag";
    public static final String PLAYER_PLAY_TRACKING_IVW_CATEGORY = "trackingIVWCategory";
    public static final String PLAYER_PLAY_WITH_ADSWIZZ = "withAdswizz";
    public static final String PLAYER_PLAY_PLAYLIST = "playlist";

    /**
     * Same string as PLAYER_PLAYLIST_ITEM_LIST; getRememberedStateList expects a list of maps,
     * each with a url or a downloadID, under it.
     */
    public static final String PLAYER_KEY_REMEMBER_STATE_LIST = "itemList";

    /**
     * Never read from the request: play adds it to the bundle only when all of its ad-insertion
     * conditions hold.
     */
    public static final String PLAYER_HANDLE_ADSWIZZ_CLIENT_SIDE_INSERTION = "handleAdswizzClientSideInsertion";

    public static final String PLAYER_HIDE_PREV_NEXT_BUTTONS = "hidePrevNextButtons";

    /**
     * PLAYER_PLAY_LENGTH and PLAYER_TIMER_KEY_LENGTH share the string length, one as a response
     * key for durations and one as the sleep timer request key.
     */
    public static final String PLAYER_PLAY_LENGTH = "length";
    public static final String PLAYER_VOLUME_KEY_VOLUME = "volume";

    public static final String PLAYER_TIMER_KEY_LENGTH = "length";

    public static final String PLAYER_PLAY_META_URL_TIMESTAMP = "<timestamp>";

    /**
     * Playlist
     */
    public static final String PLAYER_PLAYLIST_PARAM = "playlist";
    /**
     * Playlist keys; position is used by add, remove, start and get, while the two move keys are
     * both required by movePlaylistItem.
     */
    public static final String PLAYER_PLAYLIST_ITEM_LIST = "itemList";
    public static final String PLAYER_PLAYLIST_ITEM = "item";
    public static final String PLAYER_PLAYLIST_POSITION = "position";
    public static final String PLAYER_PLAYLIST_MOVE_TARGET_POSITION = "targetPosition";
    public static final String PLAYER_PLAYLIST_MOVE_ITEM_POSITION = "itemPosition";


    /**
     * Ignores its parameters and only posts the resume message; play also falls back to this
     * method when it gets neither a url nor a download id.
     */
    private Map<String, Object> resumePlayback(@NonNull Map<String, Object> parameters) {
        Map<String, Object> returnMap = new HashMap<>();

        returnMap.put("action", "resume");
        handler.sendEmptyMessage(Constants.ACTION_PLAYER_RESUME);

        return returnMap;
    }

    /**
     * Three mutually shaped modes: toDTTS (seconds, sent as milliseconds) returns at once with
     * position -1 because the handler resolves it later; toTime and relative are both written when
     * both are present, and the response then keeps the relative estimate because it is written
     * last.
     */
    private Map<String, Object> seekPosition(@NonNull Map<String, Object> parameters) {
        Map<String, Object> response = new HashMap<>();
        response.put("action", "seek");
        final Message msg = Message.obtain(handler);
        msg.what = Constants.ACTION_PLAYER_SEEK;
        final Bundle bundle = new Bundle();

        // toDTTS wins over the other keys because of the early return, so any toTime or relative
        // in the same request is ignored.
        if (parameters.containsKey("toDTTS")) {
            bundle.putLong("toDTTS", convertToLong(parameters.get("toDTTS")) * 1000);
            response.put("position", -1L);
            response.put("message",
                    "Unfortunately, the updated 'position' after seek can't be delivered immediately with this response");
            msg.setData(bundle);
            handler.sendMessage(msg);
            return response;
        }

        if (parameters.containsKey("toTime")) {
            bundle.putInt("toTime", convertToInteger(parameters.get("toTime")));
            // Echoes the requested time as the new position, unchanged in seconds; unlike toDTTS
            // it is not scaled to milliseconds in the bundle.
            response.put("position", bundle.get("toTime"));
        }

        if (parameters.containsKey("relative")) {
            bundle.putInt("relative", convertToInteger(parameters.get("relative")));
            double relative = bundle.getInt("relative");
            double position = Player.getInstance().getCurrentPosition();
            // The estimate converts the current position from milliseconds to seconds and adds the
            // offset: at 30000 ms with relative 10 the response reports 40.0.
            response.put("position", (position / 1000) + relative);
        }

        // When none of the keys is present the message still goes out with an empty bundle and the
        // response carries only the action.
        msg.setData(bundle);
        handler.sendMessage(msg);

        return response;
    }

    private Map<String, Object> goLive(@NonNull Map<String, Object> parameters) {
        Map<String, Object> returnMap = new HashMap<>();
        returnMap.put("action", "goLive");

        handler.sendEmptyMessage(Constants.ACTION_PLAYER_GO_LIVE);

        return returnMap;
    }
    /**
     * Passes the bitrate in arg1, with Integer.MIN_VALUE as the conversion fallback; the response
     * is empty on success and carries error 400 when the key is absent.
     */
    private Map<String, Object> setMaxBitrate(@NonNull Map<String, Object> parameters) {
        Map<String, Object> returnMap = new HashMap<>();

        if (parameters.containsKey(PLAYER_PLAY_MAX_BITRATE_PARAM)) {
            final Message msg = Message.obtain(handler);
            msg.what = Constants.ACTION_PLAYER_SET_MAX_BITRATE;
            msg.arg1 = convertToInteger(parameters.get(PLAYER_PLAY_MAX_BITRATE_PARAM), Integer.MIN_VALUE);

            handler.sendMessage(msg);
        } else {
            returnMap.put("error", String.valueOf(org.apache.http.HttpStatus.SC_BAD_REQUEST));
        }

        return returnMap;
    }

    /**
     * The speed travels in msg.obj as a Float because Message arg1 and arg2 only hold ints; a
     * missing Player instance or key yields error 400.
     */
    private Map<String, Object> setPlaybackSpeed(@NonNull Map<String, Object> parameters) {
        Map<String, Object> returnMap = new HashMap<>();

        if (Player.getInstance() != null && parameters.containsKey(PLAYER_PLAY_PLAYBACK_SPEED)) {
            final Message msg = Message.obtain(handler);
            msg.what = Constants.ACTION_PLAYER_SET_PLAYBACK_SPEED;
            msg.obj = convertToFloat(parameters.get(PLAYER_PLAY_PLAYBACK_SPEED));

            handler.sendMessage(msg);
        } else {
            returnMap.put("error", String.valueOf(org.apache.http.HttpStatus.SC_BAD_REQUEST));
        }

        return returnMap;
    }

    /**
     * A missing or unconvertible length becomes -1 and is rejected; only values strictly above 60
     * are posted, so 61 is accepted and 60 gets the generic error.
     */
    private Map<String, Object> setSleepTimer(@NonNull Map<String, Object> parameters) {
        HashMap<String, Object> returnMap = new HashMap<>();
        int length = convertToInteger(parameters.get(PLAYER_TIMER_KEY_LENGTH), -1);

        if (length > 60) {
            final Message msg = Message.obtain(handler);
            msg.what = Constants.ACTION_PLAYER_SET_SLEEP_TIMER;
            msg.arg1 = length;

            handler.sendMessage(msg);

            return returnMap;
        }

        return getGenericErrorResponse();
    }

    /**
     * Maps a fraction of the music stream's range onto its integer steps, truncating: with a
     * maximum of 15, volume 0.5 gives 7 and 1.5 gives 22, clamped to 15.
     */
    private Map<String, Object> setVolume(@NonNull Map<String, Object> parameters) {
        // Without a volume key nothing changes, yet the successful response is still returned.
        if (parameters.containsKey(PLAYER_VOLUME_KEY_VOLUME)) {

            AudioManager audioManager = (AudioManager) generalHandler.mContext.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

            if (audioManager == null) {
                return getGenericErrorResponse();
            }

            double volume = convertToDouble(parameters.get(PLAYER_VOLUME_KEY_VOLUME));

            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int newVolume = (int) (volume * maxVolume);

            newVolume = Math.min(newVolume, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            // Flags 0 sets the level without showing the system volume panel or playing a sound.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0);
        }

        return getResponseSuccessful();
    }

    /**
     * Posts the dialog request only when the cast feature is enabled; otherwise answers error 400
     * without touching the handler.
     */
    private Map<String, Object> showCastDialog() {
        Map<String, Object> returnVal = new HashMap<>();

        if (KonsoleCast.getInstance().isCastFeatureEnabled()) {
            handler.sendEmptyMessage(Constants.ACTION_PLAYER_SHOW_CAST_DIALOG);
        } else {
            returnVal.put("error", String.valueOf(org.apache.http.HttpStatus.SC_BAD_REQUEST));
        }

        return returnVal;
    }

    /**
     * Requires a non-null position; a value that cannot be converted is still posted, as -1, while
     * a missing one gets the generic error.
     */
    private Map<String, Object> startSpecificPlaylistItem(@NonNull Map<String, Object> parameters) {
        HashMap<String, Object> returnMap = new HashMap<>();
        final Message msg = Message.obtain(handler);
        msg.what = Constants.ACTION_PLAYER_START_SPECIFIC_PLAYLIST_ITEM;
        final Bundle bundle = new Bundle();

        if (parameters.get(PLAYER_PLAYLIST_POSITION) != null) {
            bundle.putInt(PLAYER_PLAYLIST_POSITION, convertToInteger(parameters.get(PLAYER_PLAYLIST_POSITION), -1));

            msg.setData(bundle);
            handler.sendMessage(msg);

            return returnMap;
        }

        return getGenericErrorResponse();
    }

    /**
     * Ignores its parameters; the handler message alone stops playback.
     */
    private Map<String, Object> stopPlayback(@NonNull Map<String, Object> parameters) {
        Map<String, Object> returnMap = new HashMap<>();

        returnMap.put("action", "stop");
        handler.sendEmptyMessage(Constants.ACTION_PLAYER_STOP);

        return returnMap;
    }

    /**
     * Accepts either one map under item or a list under itemList, item taking precedence; every
     * item must carry a non-empty url, and the list is posted together with the insert position.
     */
    private Map<String, Object> addToPlaylist(@NonNull Map<String, Object> parameters) {
        HashMap<String, Object> returnMap = new HashMap<>();
        final Message msg = Message.obtain(handler);
        msg.what = Constants.ACTION_PLAYER_ADD_PLAYLIST_ITEM;
        final Bundle bundle = new Bundle();
        ArrayList<PlaylistMediaItem> itemList = new ArrayList<>();

        // -1 is posted when no position is given, leaving the choice of insert position to the
        // handler.
        int position = -1;

        if (parameters.get(PLAYER_PLAYLIST_POSITION) != null) {
            position = convertToInteger(parameters.get(PLAYER_PLAYLIST_POSITION));
        }

        bundle.putInt(PLAYER_PLAYLIST_POSITION, position);

        if (parameters.get(PLAYER_PLAYLIST_ITEM) instanceof Map) {
            Map<String, Object> newItem = (Map<String, Object>) parameters.get(PLAYER_PLAYLIST_ITEM);

            if (StringUtils.isNotEmpty(convertToString(newItem.get(PLAYER_PLAY_URL)))) {
                Bundle newPlaylistItemBundle = buildPlayBundle(newItem);

                // Builds the typed item by serialising the play bundle to JSON and letting Gson
                // fill only fields marked with Expose; the original bundle is then attached so the
                // player keeps every parameter.
                PlaylistMediaItem playlistMediaItem = new GsonBuilder()
                        .excludeFieldsWithoutExposeAnnotation()
                        .create().fromJson(Utils.bundleToJSON(newPlaylistItemBundle).toString(), PlaylistMediaItem.class);
                playlistMediaItem.playBundle = newPlaylistItemBundle;

                itemList.add(playlistMediaItem);
            } else {
                // Returning here posts nothing, so an item without a url never reaches the
                // handler.
                return getGenericErrorResponse();
            }
        } else if (parameters.get(PLAYER_PLAYLIST_ITEM_LIST) instanceof List) {
            for (Object item : (List) parameters.get(PLAYER_PLAYLIST_ITEM_LIST)) {
                // Entries that are not maps are skipped silently instead of failing the request.
                if (item instanceof Map) {
                    Map<String, Object> newItem = (Map<String, Object>) item;

                    if (StringUtils.isNotEmpty(convertToString(newItem.get(PLAYER_PLAY_URL)))) {
                        Bundle newItemBundle = buildPlayBundle(newItem);
                        PlaylistMediaItem playlistMediaItem = new GsonBuilder()
                                .excludeFieldsWithoutExposeAnnotation()
                                .create().fromJson(Utils.bundleToJSON(newItemBundle).toString(), PlaylistMediaItem.class);
                        playlistMediaItem.playBundle = newItemBundle;

                        itemList.add(playlistMediaItem);
                    } else {
                        // One entry without a url rejects the whole list, including entries
                        // already built.
                        return getGenericErrorResponse();
                    }
                }
            }
        }

        // Posted even when empty, for instance when neither item nor itemList was supplied.
        bundle.putSerializable(PLAYER_PLAYLIST_PARAM, itemList);

        msg.setData(bundle);
        handler.sendMessage(msg);

        return returnMap;
    }

    /**
     * Reports canSeek as the integers 1 or 0 and the duration in seconds, e.g. 185000 ms becomes
     * 185.0.
     */
    private Map<String, Object> getSeekInfo(@NonNull Map<String, Object> parameters) {
        Player player = Player.getInstance();
        Map<String, Object> returnVal = new HashMap<>();

        if (player.canSeek()) {
            returnVal.put("canSeek", 1);
        } else {
            returnVal.put("canSeek", 0);
        }

        returnVal.put("length", (double) player.getDuration() / 1000);

        return returnVal;
    }

    /**
     * Ignores its parameters; the handler clears the whole playlist.
     */
    private Map<String, Object> clearPlaylist(@NonNull Map<String, Object> parameters) {
        HashMap<String, Object> returnMap = new HashMap<>();

        handler.sendEmptyMessage(Constants.ACTION_PLAYER_CLEAR_PLAYLIST);

        return returnMap;
    }

    /**
     * Both values are seconds; bufferLength is derived from getDuration and clamped at 0, so a
     * duration of -1000 ms reports 0 rather than -1.0.
     */
    private Map<String, Object> getBufferedPosition(@NonNull Map<String, Object> parameters) {
        Player player = Player.getInstance();
        Map<String, Object> returnVal = new HashMap<>();

        returnVal.put("position", (double) player.getCurrentPosition() / 1000);
        returnVal.put("bufferLength", Math.max(0, (double) player.getDuration() / 1000));

        return returnVal;
    }

    /**
     * Initializes a sanitized bundle used by the Player based on various play parameters
     *
     * @param parameters parameters to generate bundle
     * @return internal player bundle
     */
    private Bundle buildPlayBundle(@NonNull Map<String, Object> parameters) {
        Bundle playBundle = new Bundle();

        // Each key is copied only when present, so absent options stay absent from the bundle and
        // the player falls back to its own defaults.
        if (parameters.containsKey(PLAYER_PLAY_URL)) {
            String urlParam = convertToString(parameters.get(PLAYER_PLAY_URL));
            playBundle.putString(PLAYER_PLAY_URL, urlParam);
        }

        if (parameters.containsKey(PLAYER_PLAY_DOWNLOAD_ID)) {
            String downloadId = convertToString(parameters.get(PLAYER_PLAY_DOWNLOAD_ID));
            playBundle.putString(PLAYER_PLAY_DOWNLOAD_ID, downloadId);
        }

        // Tracks whether posDTTS was accepted so that pos is only used as a fallback.
        boolean hasDTTSPos = false;

        if (parameters.containsKey(PLAYER_PLAY_POSITION_DTTS)) {
            // Seconds are scaled to milliseconds, e.g. 90 becomes 90000; zero or negative results
            // are dropped.
            long position = convertToLong(parameters.get(PLAYER_PLAY_POSITION_DTTS)) * 1000;

            if (position > 0) {
                playBundle.putLong("posDTTS", position);
                hasDTTSPos = true;
            }
        }

        // With posDTTS 0 and pos 12 the bundle gets pos 12000 and no posDTTS; with posDTTS 90 any
        // pos is ignored.
        if (!hasDTTSPos && parameters.containsKey(PLAYER_PLAY_POSITION)) {
            long position = convertToLong(parameters.get(PLAYER_PLAY_POSITION)) * 1000;
            playBundle.putLong(PLAYER_PLAY_POSITION, position);
        }

        if (parameters.containsKey(PLAYER_PLAY_META_TITLE)) {
            String metaTitle = convertToString(parameters.get(PLAYER_PLAY_META_TITLE));
            playBundle.putString(PLAYER_PLAY_META_TITLE, metaTitle);
        }

        if (parameters.containsKey(PLAYER_PLAY_META_ARTIST)) {
            String metaArtist = convertToString(parameters.get(PLAYER_PLAY_META_ARTIST));
            playBundle.putString(PLAYER_PLAY_META_ARTIST, metaArtist);
        }

        if (parameters.containsKey(PLAYER_PLAY_META_COVER)) {
            String metaCover = convertToString(parameters.get(PLAYER_PLAY_META_COVER));
            playBundle.putString(PLAYER_PLAY_META_COVER, metaCover);
        }

        // Nested tracking maps are flattened into one JSON string; a value under the key that is
        // not a map is dropped.
        if (parameters.containsKey(PLAYER_PLAY_QUANTYOO_PARAMS) && parameters.get(PLAYER_PLAY_QUANTYOO_PARAMS) instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> jsonMap = (Map<String, Object>) parameters.get(PLAYER_PLAY_QUANTYOO_PARAMS);
            String json = JSONUtils.mapToJSON(jsonMap);
            playBundle.putString(PLAYER_PLAY_QUANTYOO_PARAMS, json);
        }

        if (parameters.containsKey(PLAYER_PLAY_MATOMO_PARAMS) && parameters.get(PLAYER_PLAY_MATOMO_PARAMS) instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> jsonMap = (Map<String, Object>) parameters.get(PLAYER_PLAY_MATOMO_PARAMS);
                String json = JSONUtils.mapToJSON(jsonMap);
                playBundle.putString(PLAYER_PLAY_MATOMO_PARAMS, json);
        }

        if (parameters.containsKey(PLAYER_PLAY_META_URL)) {
            String metaUrl = convertToString(parameters.get(PLAYER_PLAY_META_URL));
            playBundle.putString(PLAYER_PLAY_META_URL, metaUrl);
        }

        if (parameters.containsKey(PLAYER_PLAY_TRACKING_TITLE)) {
            String metaUrlTitle = convertToString(parameters.get(PLAYER_PLAY_TRACKING_TITLE));
            playBundle.putString(PLAYER_PLAY_TRACKING_TITLE, metaUrlTitle);
        }

        // Booleans, floats and ints go through the convertTo* helpers, so the bundle stores typed
        // values whatever JSON type the web side sent.
        if (parameters.containsKey(PLAYER_REMEMBER_LAST_POS)) {
            boolean rememberLastPos = convertToBoolean(parameters.get(PLAYER_REMEMBER_LAST_POS));
            playBundle.putBoolean(PLAYER_REMEMBER_LAST_POS, rememberLastPos);
        }

        if (parameters.containsKey(PLAYER_PLAY_PLAYBACK_SPEED)) {
            float playbackSpeed = convertToFloat(parameters.get(PLAYER_PLAY_PLAYBACK_SPEED));
            playBundle.putFloat(PLAYER_PLAY_PLAYBACK_SPEED, playbackSpeed);
        }

        if (parameters.containsKey(PLAYER_REMEMBER_TIMEOUT)) {
            int playerTimeout = convertToInteger(parameters.get(PLAYER_REMEMBER_TIMEOUT));
            playBundle.putInt(PLAYER_REMEMBER_TIMEOUT, playerTimeout);
        }

        if (parameters.containsKey(PLAYER_PLAY_TRACKING_TAG)) {
            String tag = convertToString(parameters.get(PLAYER_PLAY_TRACKING_TAG));
            playBundle.putString(PLAYER_PLAY_TRACKING_TAG, tag);
        }

        if (parameters.containsKey(PLAYER_PLAY_TRACKING_IVW_CATEGORY)) {
            String ivwCategory = convertToString(parameters.get(PLAYER_PLAY_TRACKING_IVW_CATEGORY));
            playBundle.putString(PLAYER_PLAY_TRACKING_IVW_CATEGORY, ivwCategory);
        }

        if (parameters.containsKey(PLAYER_PLAY_IS_SEEKABLE)) {
            boolean isSeekable = convertToBoolean(parameters.get(PLAYER_PLAY_IS_SEEKABLE));
            playBundle.putBoolean(PLAYER_PLAY_IS_SEEKABLE, isSeekable);
        }

        // Always written, false when absent, so play's check of this flag reads an explicit value.
        if (parameters.containsKey(PLAYER_PLAY_WITH_ADSWIZZ)) {
            boolean withAdswizz = convertToBoolean(parameters.get(PLAYER_PLAY_WITH_ADSWIZZ));
            playBundle.putBoolean(PLAYER_PLAY_WITH_ADSWIZZ, withAdswizz);
        } else {
            playBundle.putBoolean(PLAYER_PLAY_WITH_ADSWIZZ, false);
        }

        // Kept as a raw string; play later parses it as JSON to read the prestream zone id.
        if (parameters.containsKey(PLAYER_PLAY_ADSWIZZ_PARAMETER)) {
            String adswizzParams = convertToString(parameters.get(PLAYER_PLAY_ADSWIZZ_PARAMETER));

            playBundle.putString(PLAYER_PLAY_ADSWIZZ_PARAMETER, adswizzParams);
        }

        if (parameters.containsKey(PLAYER_PLAY_MAX_BITRATE_PARAM)) {
            // Uses the same Integer.MIN_VALUE fallback as setMaxBitrate, so both paths hand the
            // player the same value for an unconvertible bitrate.
            int maxBitrate = convertToInteger(parameters.get(PLAYER_PLAY_MAX_BITRATE_PARAM), Integer.MIN_VALUE);
            playBundle.putInt(PLAYER_PLAY_MAX_BITRATE_PARAM, maxBitrate);
        }

        if (parameters.containsKey(PLAYER_HIDE_PREV_NEXT_BUTTONS)) {
            playBundle.putBoolean(PLAYER_HIDE_PREV_NEXT_BUTTONS, convertToBoolean(parameters.get(PLAYER_HIDE_PREV_NEXT_BUTTONS)));
        }

        // Sanitize and validate to allow player identifying video mode, to be sure
        playBundle.putBoolean("isVideo", false);

        return playBundle;
    }

    /**
     * Returns an empty map when nothing is current; otherwise the item's play bundle converted to
     * a map, so the web side gets back the keys buildPlayBundle wrote, plus its position.
     */
    private Map<String, Object> getCurrentPlaylistItem(@NonNull Map<String, Object> parameters) {
        Map<String, Object> returnVal = new HashMap<>();

        ExoPlayerService.MediaInfos mediaInfos = Player.getInstance().getCurrentPlaylistItem();
        if (mediaInfos != null) {
            returnVal.put("item", Utils.bundleToMap(mediaInfos.getPlayBundle()));
            returnVal.put(PLAYER_PLAYLIST_POSITION, Player.getInstance().getCurrentPlaylistItemPosition());
        }

        return returnVal;
    }

    /**
     * Duration in seconds as a double, converted from the player's milliseconds.
     */
    private Map<String, Object> getLength(@NonNull Map<String, Object> parameters) {
        Player player = Player.getInstance();
        Map<String, Object> returnVal = new HashMap<>();

        returnVal.put(PLAYER_PLAY_LENGTH, (double) player.getDuration() / 1000);

        return returnVal;
    }

    /**
     * Returns an empty map when there is no Player instance instead of an error.
     */
    private Map<String, Object> getPlaybackSpeed(@NonNull Map<String, Object> parameters) {
        Map<String, Object> returnVal = new HashMap<>();

        if (Player.getInstance() != null) {
            returnVal.put(PLAYER_PLAY_PLAYBACK_SPEED, Player.getInstance().getPlaybackSpeed());
        }

        return returnVal;
    }


    /**
     * Order of checks decides the result: non-positive native states are UNKNOWN, STATE_IDLE is
     * IDLE, buffering beats playing, and PAUSED needs STATE_READY with playWhenReady false.
     */
    private PlayerState toPlayerState(@NonNull Player player) {

        final int nativeState = player.getPlayerState();
        PlayerState state = PlayerState.UNKNOWN;

        if (nativeState <= 0) {
            return state;
        }

        if (nativeState == STATE_IDLE) {
            return PlayerState.IDLE;
        }

        if (player.isBuffering()) {
            return PlayerState.BUFFERING;
        } else if (player.isPlaying()) {
            return PlayerState.PLAYING;
        } else if (nativeState == STATE_READY && !player.getPlayWhenReady()) {
            return PlayerState.PAUSED;
        }

        // Anything else, such as a ready player that is set to play but not yet playing, or an
        // ended one that reports neither buffering nor playing, falls through to UNKNOWN.
        return state;
    }


    /**
     * A position of 0 or more returns that single item with its position, or the generic error
     * when none exists there; a missing or unconvertible position returns the whole list.
     */
    private Map<String, Object> getPlaylist(@NonNull Map<String, Object> parameters) {
        Map<String, Object> returnVal = new HashMap<>();
        int position = -1;

        if (parameters.get(PLAYER_PLAYLIST_POSITION) != null) {
            position = convertToInteger(parameters.get(PLAYER_PLAYLIST_POSITION), -1);
        }

        List<Object> playlist = new ArrayList<>();

        if (position >= 0) {

            ExoPlayerService.MediaInfos item = Player.getInstance().getPlaylistItemForPosition(position);

            if (item != null) {
                returnVal.put("item", Utils.bundleToMap(item.getPlayBundle()));
                returnVal.put("position", position);
            } else {
                return getGenericErrorResponse();
            }
        } else {
            List<ExoPlayerService.MediaInfos> items = Player.getInstance().getPlaylist();

            // A null list from the player yields an empty playlist array rather than an error.
            if (items != null) {
                for (ExoPlayerService.MediaInfos item : items) {
                    playlist.add(Utils.bundleToMap(item.getPlayBundle()));
                }
            }

            returnVal.put("playlist", playlist);
        }

        return returnVal;
    }

    private Map<String, Object> getPosition(@NonNull Map<String, Object> parameters) {
        Player player = Player.getInstance();
        Map<String, Object> returnVal = new HashMap<>();

        returnVal.put("position", (double) player.getCurrentPosition() / 1000);

        return returnVal;
    }
    /**
     * Looks up a single item using the request's own url or downloadID.
     */
    private Map<String, Object> getRememberedState(@NonNull Map<String, Object> parameters) {
        return findRememberedState(parameters);
    }

    /**
     * Resolves each entry independently; unknown or expired entries contribute empty maps, so the
     * data list lines up index by index with the input list.
     */
    private Map<String, Object> getRememberedStateList(@NonNull Map<String, Object> parameters) {
        Map<String, Object> returnVal = new HashMap<>();

        if (parameters.containsKey(PLAYER_KEY_REMEMBER_STATE_LIST) && parameters.get(PLAYER_KEY_REMEMBER_STATE_LIST) instanceof List) {
            //noinspection unchecked
            List<Map<String, Object>> itemIDs = (List<Map<String, Object>>) parameters.get(PLAYER_KEY_REMEMBER_STATE_LIST);

            if (itemIDs == null) {
                returnVal.put("error", String.valueOf(org.apache.http.HttpStatus.SC_BAD_REQUEST));
                return returnVal;
            }

            List<Map<String, Object>> items = new ArrayList<>();

            for (Map<String, Object> item : itemIDs) {
                items.add(findRememberedState(item));
            }

            returnVal.put("data", items);
        } else {
            returnVal.put("error", String.valueOf(org.apache.http.HttpStatus.SC_BAD_REQUEST));
        }

        return returnVal;
    }

    /**
     * Finds the stored state of one item: its document key is the MD5 of the url, but when a
     * download id resolves through the local downloads store, the stored download's url is hashed
     * instead and overrides the url-derived key.
     */
    private Map<String, Object> findRememberedState(@NonNull Map<String, Object> parameters) {
        Map<String, Object> returnVal = new HashMap<>();

        String url = convertToString(parameters.get(PLAYER_PLAY_URL));
        String downloadId = convertToString(parameters.get(PLAYER_PLAY_DOWNLOAD_ID));
        String key = null;
        Map<String, Object> doc;

        // With neither identifier there is nothing to look up, and an empty map means no
        // remembered state.
        if (StringUtils.isEmpty(url) && StringUtils.isEmpty(downloadId)) {
            return returnVal;
        }

        if (StringUtils.isNotEmpty(url)) {
            key = Utils.convertUrlToMD5(url);
        }

        if (StringUtils.isNotEmpty(downloadId)) {
            Map<String, Object> queryParams = new HashMap<>();
            queryParams.put("k", parameters.get(PLAYER_PLAY_DOWNLOAD_ID));
            queryParams.put("typ", "local_downloads");

            Map<String, Object> result = DocumentStoreManager.getLocalDataStore().queryData(queryParams);

            if (result != null && result.size() > 0) {

                //noinspection unchecked
                List<Map<String, Object>> data = (List<Map<String, Object>>) result.get("data");

                if (data != null && data.size() > 0) {
                    // Only the first matching download record is used.
                    String downloadUrl = convertToString(data.get(0).get(PLAYER_PLAY_URL));

                    if (StringUtils.isNotEmpty(downloadUrl)) {
                        key = Utils.convertUrlToMD5(downloadUrl);
                    }
                }
            }
        }

        // Happens when only a download id was given and the store had no usable url for it.
        if (StringUtils.isEmpty(key)) {
            return returnVal;
        }

        doc = DocumentStoreManager.getLocalDataStore().getDoc(key);

        if (doc != null && doc.size() > 0) {

            if (doc.containsKey("timeout")) {
                int ts = convertToInteger(doc.get("ts"));
                int timeout = convertToInteger(doc.get("timeout"));

                // The document counts as expired once the elapsed time exceeds its timeout: ts
                // 1000 and timeout 600 at time 1700 gives 700 > 600, so an empty map is returned.
                if ((Utils.getUnixTimestamp() - ts) > timeout) {
                    return returnVal;
                }
            }

            // Copies the whole stored document, including ts and timeout, into the response.
            returnVal.putAll(doc);
        }

        return returnVal;
    }

    /**
     * Reports the seconds left on the sleep timer, or -1 when none is active.
     */
    private Map<String, Object> getSleepTimer(@NonNull Map<String, Object> parameters) {
        Map<String, Object> returnMap = new HashMap<>();

        if (TimerManager.getInstance() == null) {
            return getGenericErrorResponse();
        }

        if (TimerManager.getInstance().isSleepTimerActive(generalHandler.mContext)) {

            // The stored end time is compared with SystemClock.elapsedRealtime, so it must be in
            // that clock base: an end of 120000 ms at 90000 ms gives 30.0 seconds.
            double activeTimerSec = (TimerManager.getInstance().getTimerFromSharedPrefs(generalHandler.mContext) - SystemClock.elapsedRealtime()) / 1000.0;
            // Clamping keeps an overdue timer from reporting anything below -1, the same value
            // used for no timer.
            returnMap.put("sec", Math.max(-1, activeTimerSec));
        } else {
            returnMap.put("sec", -1);
        }

        return returnMap;
    }

    /**
     * Combines the mapped state with length and pos in seconds; the tracking tag is added only
     * while media infos exist.
     */
    private Map<String, Object> getState(@NonNull Map<String, Object> parameters) {
        Player player = Player.getInstance();
        Map<String, Object> returnVal = new HashMap<>();

        returnVal.put("state", toPlayerState(player));

        returnVal.put("length", (double) player.getDuration() / 1000);
        returnVal.put("pos", (double) player.getCurrentPosition() / 1000);

        ExoPlayerService.MediaInfos mediaInfos = player.getCurrentMediaInfos();

        if (mediaInfos != null) {
            returnVal.put(PLAYER_PLAY_TRACKING_TAG, mediaInfos.getTag());
        }

        return returnVal;
    }

    /**
     * Like getState but without position and tag.
     */
    private Map<String, Object> getStatus(@NonNull Map<String, Object> parameters) {
        Player player = Player.getInstance();
        Map<String, Object> returnVal = new HashMap<>();

        returnVal.put(PLAYER_PLAY_LENGTH, (double) player.getDuration() / 1000);
        returnVal.put("state", toPlayerState(player));

        return returnVal;
    }

    /**
     * Inverse of setVolume, returning the current step as a fraction of the maximum: 7 of 15 gives
     * about 0.467, so a set of 0.5 reads back slightly lower.
     */
    private Map<String, Object> getVolume(@NonNull Map<String, Object> parameters) {
        AudioManager audioManager = (AudioManager) generalHandler.mContext.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        double value = (double) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        Map<String, Object> returnVal = new HashMap<>();

        returnVal.put(PLAYER_VOLUME_KEY_VOLUME, value);

        return returnVal;
    }

    /**
     * An empty map means the player service is bound; error 404 means it is not.
     */
    private Map<String, Object> isPlayerConnected(@NonNull Map<String, Object> parameters) {
        Map<String, Object> returnMap = new HashMap<>();

        if (!Player.getInstance().isServiceBound()) {
            returnMap.put("error", String.valueOf(org.apache.http.HttpStatus.SC_NOT_FOUND));
        }

        return returnMap;
    }


    /**
     * Both positions must be present or the missing-parameter response is returned; the move is
     * rejected when the playlist is empty, the item position is at or beyond its size, or the
     * target is beyond its size.
     */
    private Map<String, Object> movePlaylistItem(@NonNull Map<String, Object> parameters) {
        HashMap<String, Object> returnMap = new HashMap<>();
        final Message msg = Message.obtain(handler);
        msg.what = Constants.ACTION_PLAYER_MOVE_PLAYLIST_ITEM;
        final Bundle bundle = new Bundle();


        if (parameters.get(PLAYER_PLAYLIST_MOVE_ITEM_POSITION) != null && parameters.get(PLAYER_PLAYLIST_MOVE_TARGET_POSITION) != null) {

            // With three items, moving item 2 to target 3 passes, while item 3 or target 4 gets
            // the generic error.
            if (Player.getInstance().getPlaylist().size() <= 0
                    || (convertToInteger(parameters.get(PLAYER_PLAYLIST_MOVE_ITEM_POSITION)) >= Player.getInstance().getPlaylist().size()
                    || convertToInteger(parameters.get(PLAYER_PLAYLIST_MOVE_TARGET_POSITION)) > Player.getInstance().getPlaylist().size())) {
                return getGenericErrorResponse();
            }

            bundle.putInt(PLAYER_PLAYLIST_MOVE_ITEM_POSITION, convertToInteger(parameters.get(PLAYER_PLAYLIST_MOVE_ITEM_POSITION)));
            bundle.putInt(PLAYER_PLAYLIST_MOVE_TARGET_POSITION, convertToInteger(parameters.get(PLAYER_PLAYLIST_MOVE_TARGET_POSITION)));

            msg.setData(bundle);
            handler.sendMessage(msg);

            return returnMap;
        }

        return getResponseMissingParameter();
    }

    /**
     * Ignores its parameters and posts the pause message.
     */
    private Map<String, Object> pause(@NonNull Map<String, Object> parameters) {
        Map<String, Object> returnVal = new HashMap<>();

        returnVal.put("action", "pause");
        handler.sendEmptyMessage(Constants.ACTION_PLAYER_PAUSE);

        return returnVal;
    }

    /**
     * Starts new media when a url or download id is given; otherwise it either resumes or answers
     * error 400.
     */
    private Map<String, Object> play(@NonNull Map<String, Object> parameters) {
        Map<String, Object> returnVal = new HashMap<>();
        boolean hasUrl = false;

        if (StringUtils.isNotEmpty(convertToString(parameters.get(PLAYER_PLAY_URL)))
                || StringUtils.isNotEmpty(convertToString(parameters.get(PLAYER_PLAY_DOWNLOAD_ID)))) {
            hasUrl = true;
        }

        if (!hasUrl) {
            // A connected cast device is enough to resume even when nothing is loaded locally.
            boolean castDeviceConnected = KonsoleCast.getInstance().isCastDeviceConnected();

            if (Player.getInstance().getCurrentMediaInfos() == null && !castDeviceConnected) {
                returnVal.put("error", String.valueOf(org.apache.http.HttpStatus.SC_BAD_REQUEST));
            } else {
                return resumePlayback(parameters);
            }

            return returnVal;
        }

        returnVal.put("action", "play");
        final Message msg = Message.obtain(handler);
        msg.what = Constants.ACTION_PLAYER_PLAY;

        Bundle playBundle = buildPlayBundle(parameters);

        if (parameters.containsKey(PLAYER_PLAYLIST_PARAM) && parameters.get(PLAYER_PLAYLIST_PARAM) instanceof List) {
            //noinspection unchecked
            List<Map<String, Object>> playlistItems = (List<Map<String, Object>>) parameters.get(PLAYER_PLAYLIST_PARAM);

            // An empty playlist list leaves the bundle without a playlist entry; unlike
            // addToPlaylist, items here are not checked for a url.
            if (playlistItems != null && playlistItems.size() >= 1) {
                ArrayList<PlaylistMediaItem> playlist = new ArrayList<>();

                for (Map<String, Object> item : playlistItems) {
                    Bundle playItem = buildPlayBundle(item);
                    PlaylistMediaItem playlistMediaItem = new GsonBuilder()
                            .excludeFieldsWithoutExposeAnnotation()
                            .create().fromJson(Utils.bundleToJSON(playItem).toString(), PlaylistMediaItem.class);
                    playlistMediaItem.playBundle = playItem;

                    playlist.add(playlistMediaItem);
                }

                playBundle.putSerializable(PLAYER_PLAYLIST_PARAM, playlist);
            }
        }

        // The adswizz parameter was stored as a string by buildPlayBundle and is parsed back here
        // to inspect its zone id.
        Map<String, Object> jsonMap = JSONUtils.JSONToMap(playBundle.getString(PLAYER_PLAY_ADSWIZZ_PARAMETER));
        if(jsonMap != null && !jsonMap.isEmpty()) {

            // check whether Adswizz is used and we should use ClientSideInsertion
            String adswizzZoneId = convertToString(jsonMap.get(PLAYER_PLAY_ADSWIZZ_PARAMETER_PRESTREAM_ZONEID),"");
            AdswizzInterface adswizz = Application.getInstance().getAdswizz();
            // The flag is set only when the request asked for ads, the ad interface is enabled,
            // client-side insertion is available and the prestream zone id is non-empty; otherwise
            // the key stays absent.
            if (playBundle.getBoolean(PLAYER_PLAY_WITH_ADSWIZZ) && adswizz.isAdswizzEnabled() && adswizz.hasClientSideInsertion() && StringUtils.isNotEmpty(adswizzZoneId)) {
                playBundle.putBoolean(PLAYER_HANDLE_ADSWIZZ_CLIENT_SIDE_INSERTION, true);
            }
        }

        // Posting happens after every bundle change, so the handler sees the playlist and the
        // insertion flag together with the play parameters.
        msg.setData(playBundle);
        handler.sendMessage(msg);

        return returnVal;
    }

    /**
     * Ignores its parameters; the handler decides what the next playlist item is.
     */
    private Map<String, Object> playNext(@NonNull Map<String, Object> parameters) {
        HashMap<String, Object> returnMap = new HashMap<>();

        handler.sendEmptyMessage(Constants.ACTION_PLAYER_START_NEXT_PLAYLIST_ITEM);

        return returnMap;
    }

    /**
     * Ignores its parameters; the handler decides what the previous playlist item is.
     */
    private Map<String, Object> playPrevious(@NonNull Map<String, Object> parameters) {
        HashMap<String, Object> returnMap = new HashMap<>();
        handler.sendEmptyMessage(Constants.ACTION_PLAYER_START_PREVIOUS_PLAYLIST_ITEM);
        return returnMap;
    }

    /**
     * A missing position gets the missing-parameter response, whereas startSpecificPlaylistItem
     * answers the generic error in the same case.
     */
    private Map<String, Object> removeFromPlaylist(@NonNull Map<String, Object> parameters) {
        HashMap<String, Object> returnMap = new HashMap<>();
        final Message msg = Message.obtain(handler);
        msg.what = Constants.ACTION_PLAYER_REMOVE_PLAYLIST_ITEM;
        final Bundle bundle = new Bundle();

        if (parameters.get(PLAYER_PLAYLIST_POSITION) != null) {
            bundle.putInt(PLAYER_PLAYLIST_POSITION, convertToInteger(parameters.get(PLAYER_PLAYLIST_POSITION)));

            msg.setData(bundle);
            handler.sendMessage(msg);

            return returnMap;
        }

        return getResponseMissingParameter();
    }

    /**
     * Ignores its parameters and posts the removal message.
     */
    private Map<String, Object> removeSleepTimer(@NonNull Map<String, Object> parameters) {
        HashMap<String, Object> returnMap = new HashMap<>();

        handler.sendEmptyMessage(Constants.ACTION_PLAYER_REMOVE_SLEEP_TIMER);

        return returnMap;
    }

    /**
     * Matches the command name case-insensitively, so getState and GETSTATE both reach the same
     * method; unknown names get the not-found response naming the command.
     */
    @Override
    public Map<String, Object> handleSubCommand(String subCommand, @NonNull Map<String, Object> parameters) {
        switch (subCommand.toLowerCase()) {
            case "getstatus":
                return getStatus(parameters);
            case "getposition":
                return getPosition(parameters);
            case "canseek":
                return getSeekInfo(parameters);
            case "seektolive":
                return goLive(parameters);
            case "getlength":
                return getLength(parameters);
            case "seek":
                return seekPosition(parameters);
            case "pause":
                return pause(parameters);
            case "resume":
                return resumePlayback(parameters);
            case "setvolume":
                return setVolume(parameters);
            case "getvolume":
                return getVolume(parameters);
            case "play":
                return play(parameters);
            case "stop":
                return stopPlayback(parameters);
            case "isplayerconnected":
                return isPlayerConnected(parameters);
            case "getstate":
                return getState(parameters);
            case "getbufferedposition":
                return getBufferedPosition(parameters);

            // Sleep Timer
            case "removesleeptimer":
                return removeSleepTimer(parameters);
            case "setsleeptimer":
                return setSleepTimer(parameters);
            case "getsleeptimer":
                return getSleepTimer(parameters);

            // Cast actions:
            case "showcastdialog":
                return showCastDialog();

            // Playlist
            case "addtoplaylist":
                return addToPlaylist(parameters);
            case "clearplaylist":
                return clearPlaylist(parameters);
            case "removefromplaylist":
                return removeFromPlaylist(parameters);
            case "moveplaylistitem":
                return movePlaylistItem(parameters);
            case "getplaylist":
                return getPlaylist(parameters);
            case "getcurrentplaylistitem":
                return getCurrentPlaylistItem(parameters);

            // Support Player
            case "setplaybackspeed":
                return setPlaybackSpeed(parameters);
            case "getplaybackspeed":
                return getPlaybackSpeed(parameters);
            case "startspecificplaylistitem":
                return startSpecificPlaylistItem(parameters);
            case "playnext":
                return playNext(parameters);
            case "playprevious":
                return playPrevious(parameters);

            // Remember state
            case "getrememberedstate":
                return getRememberedState(parameters);
            case "getrememberedstatelist":
                return getRememberedStateList(parameters);

            case "setmaxbitrate":
                return setMaxBitrate(parameters);
        }

        return getResponseNotFound(subCommand);
    }
}
