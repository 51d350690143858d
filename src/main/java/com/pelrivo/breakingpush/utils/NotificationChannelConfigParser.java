/*
 * Walks a compiled XML resource with a pull parser and turns each channel start tag that has a
 * non-empty id into a NotificationChannel. String references in attributes are resolved, and
 * missing importance or showBadge values get defaults. Any exception ends the walk and is logged,
 * and the result keeps the channels found before the failure. The parser is closed in every case.
 */
package com.pelrivo.breakingpush.utils;

import android.app.NotificationManager;
import android.content.Context;
import android.content.res.XmlResourceParser;

import androidx.annotation.XmlRes;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the notification channels from an xml resource:
 * {@code <channel id="" name="" description="" importance="" showBadge=""/>}. Name and description
 * may be string references.
 */
public class NotificationChannelConfigParser {

    private static final String TAG = "ChannelConfigParser";
    private static final String TAG_CHANNEL = "channel";

    /**
     * @return the channels in the order of the file; never null, empty if the file can not be read
     */
    public static List<NotificationChannel> parse(Context context, @XmlRes int xmlResource) {
        List<NotificationChannel> channels = new ArrayList<>();
        XmlResourceParser parser = null;
        try {
            parser = context.getResources().getXml(xmlResource);
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // Only start tags named channel count; other tags, text and end tags are skipped,
                // so channel elements may sit at any depth.
                if (eventType == XmlPullParser.START_TAG && TAG_CHANNEL.equals(parser.getName())) {
                    String id = getString(context, parser, "id");
                    // A channel with a missing or empty id is dropped without a log entry.
                    if (id != null && !id.isEmpty()) {
                        channels.add(new NotificationChannel(id,
                                getString(context, parser, "name"),
                                getString(context, parser, "description"),
                                getInt(parser, "importance", NotificationManager.IMPORTANCE_DEFAULT),
                                getBoolean(parser, "showBadge", true)));
                    }
                }
                // Attributes were read before this call because a pull parser exposes them only
                // while it sits on the start tag.
                eventType = parser.next();
            }
        } catch (Exception e) {
            PushLog.e(TAG, "parse - can not read the channel config: " + e.getMessage());
        } finally {
            if (parser != null) {
                parser.close();
            }
        }
        return channels;
    }

    private static String getString(Context context, XmlResourceParser parser, String attribute) {
        // A reference such as @string/name comes as "@<id>"
        int resource = parser.getAttributeResourceValue(null, attribute, 0);
        // A result of 0 means the attribute is no reference or is absent, so the raw text is
        // returned. That text is null when the attribute is missing. For example, name="@string/x"
        // yields the text of that string resource, while name="News" stays "News".
        if (resource != 0) {
            return context.getString(resource);
        }
        return parser.getAttributeValue(null, attribute);
    }

    private static int getInt(XmlResourceParser parser, String attribute, int defaultValue) {
        String value = parser.getAttributeValue(null, attribute);
        if (value == null) {
            return defaultValue;
        }
        try {
            // Plain decimal text is parsed first, e.g. " 3 " gives 3 after trimming; any other
            // text falls back to getAttributeIntValue with the same default.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return parser.getAttributeIntValue(null, attribute, defaultValue);
        }
    }

    private static boolean getBoolean(XmlResourceParser parser, String attribute, boolean defaultValue) {
        String value = parser.getAttributeValue(null, attribute);
        if (value == null) {
            return defaultValue;
        }
        // Any text other than "true" (case ignored) gives false, so a misspelt value turns badges
        // off instead of keeping the default.
        return Boolean.parseBoolean(value.trim());
    }
}
