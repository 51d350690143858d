/*
 * Routes bridge URLs from the page to one of seven command groups and returns the group's answer
 * map. init builds the groups, hands each the same player and general handlers, and only then
 * publishes the instance; clean unpublishes it first and then detaches the handlers.
 * handleWebBridgeCommand finds the group and sub command in the path, turns the query into a
 * parameter map and passes both to the group.
 */
package de.pelrivo.webapp.library.web.webbridge;

import android.net.Uri;
import android.os.Handler;

import de.pelrivo.webapp.library.web.webbridge.commands.AnalyticsCommands;
import de.pelrivo.webapp.library.web.webbridge.commands.DownloadCommands;
import de.pelrivo.webapp.library.web.webbridge.commands.MediaCommands;
import de.pelrivo.webapp.library.web.webbridge.commands.PlayerCommands;
import de.pelrivo.webapp.library.web.webbridge.commands.PushCommands;
import de.pelrivo.webapp.library.web.webbridge.commands.SubCommandInterface;
import de.pelrivo.webapp.library.web.webbridge.commands.SystemCommands;
import de.pelrivo.webapp.library.web.webbridge.commands.VideoPlayerCommands;
import de.pelrivo.webapp.library.web.webbridge.handler.GeneralHandler;
import de.pelrivo.webapp.library.web.webbridge.util.JSONUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Routes ".../AppBridge/<group>/<sub>?<JSON>" requests to the command group of that name. Requests
 * arrive on the WebView's IO thread, so the instance is published through a volatile field.
 */
public class WebBridgeManager {

    /**
     * Null until init runs and again after clean, so callers must check getInstance for null.
     */
    private static volatile WebBridgeManager instance;

    /**
     * Keys are lower case; handleWebBridgeCommand lowercases the group name before the lookup, so
     * "Player" and "PLAYER" both reach the player group.
     */
    private final Map<String, SubCommandInterface> commandGroups = new HashMap<>();

    private WebBridgeManager(Handler playerHandler, GeneralHandler generalHandler) {
        commandGroups.put("player", new PlayerCommands());
        commandGroups.put("videoplayer", new VideoPlayerCommands());
        commandGroups.put("media", new MediaCommands());
        commandGroups.put("push", new PushCommands());
        commandGroups.put("system", new SystemCommands());
        commandGroups.put("download", new DownloadCommands());
        commandGroups.put("analytics", new AnalyticsCommands());

        // Each group gets its handlers before the constructor returns, so no published instance
        // holds a group without handlers.
        for (SubCommandInterface group : commandGroups.values()) {
            group.setHandler(playerHandler, generalHandler);
        }
    }

    /**
     * Each call builds a new set of groups; a request that already fetched the previous instance
     * keeps using that one.
     */
    public static void init(Handler playerHandler, GeneralHandler generalHandler) {
        instance = new WebBridgeManager(playerHandler, generalHandler);
    }

    public static WebBridgeManager getInstance() {
        return instance;
    }

    public static void clean() {
        // The field is copied and cleared before teardown, so a later getInstance sees null rather
        // than a half-cleared manager.
        WebBridgeManager manager = instance;
        instance = null;

        if (manager != null) {
            for (SubCommandInterface group : manager.commandGroups.values()) {
                // A request still running on the old reference now meets null handlers; the
                // resulting RuntimeException is caught in handleWebBridgeCommand and answered with
                // the generic error.
                group.setHandler(null, null);
            }
            manager.commandGroups.clear();
        }
    }

    /**
     * The segment after "AppBridge" (any case) names the group, the next one the sub command. The
     * decoded query is the JSON parameter object. Failures inside a command (for example while the
     * player service is unbound) answer with the generic error; a null result becomes {}.
     */
    public Map<String, Object> handleWebBridgeCommand(String url, String method) {
        try {
            Uri uri = Uri.parse(url);
            List<String> segments = uri.getPathSegments();
            String groupName = null;
            String subCommand = null;

            // For ".../app/AppBridge/player/play?{...}" the segments are [app, AppBridge, player,
            // play], so the group is "player" and the sub command "play". Only the first AppBridge
            // segment counts; if it is the last segment, both names stay null.
            for (int i = 0; i < segments.size(); i++) {
                if (StringUtils.equalsIgnoreCase(segments.get(i), "AppBridge")) {
                    groupName = i + 1 < segments.size() ? segments.get(i + 1) : null;
                    subCommand = i + 2 < segments.size() ? segments.get(i + 2) : null;
                    break;
                }
            }

            SubCommandInterface group = groupName != null ? commandGroups.get(groupName.toLowerCase()) : null;
            if (group == null) {
                return SubCommandInterface.getResponseNotFound(groupName);
            }

            // When JSONToMap yields null, the command gets an empty map, so groups can call get
            // and containsKey without null checks.
            Map<String, Object> parameters = JSONUtils.JSONToMap(uri.getQuery());
            if (parameters == null) {
                parameters = new HashMap<>();
            }

            // A missing sub command becomes "", so the groups' toLowerCase cannot throw; ""
            // matches no case and yields not found.
            Map<String, Object> result = group.handleSubCommand(StringUtils.defaultString(subCommand), parameters);
            return result != null ? result : SubCommandInterface.getEmptyResponse();
        } catch (RuntimeException e) {
            e.printStackTrace();
            return SubCommandInterface.getGenericErrorResponse();
        }
    }
}
