/*
 * Article push whose expanded view uses article_notification_big with all common views (icon,
 * title, message, time) and loads image_url into its image through the base class. hasDetails is
 * true only for a non-empty image_url, so without one, or with details hidden, getImageBigView
 * returns null and only the collapsed view is shown.
 */
package com.pelrivo.breakingpush.smartnotification;

import android.content.Context;
import android.widget.RemoteViews;

import com.pelrivo.breakingpush.NotificationType;
import com.pelrivo.breakingpush.R;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Notification whose expanded view shows the text with an article image.
 */
public class ArticleNotification extends SmartNotification {

    private final String imageURL;

    public ArticleNotification(Context context, int recoveredID, Map<String, String> data) {
        super(context, recoveredID, data);
        this.imageURL = data.get(NotificationConstants.DATA_KEY_IMAGE_URL);
    }

    @Override
    RemoteViews getBigView() {
        return getImageBigView(R.layout.article_notification_big, true, imageURL, R.id.article_notification_big_image);
    }

    @Override
    public NotificationType getType() {
        return NotificationType.ARTICLE;
    }

    @Override
    boolean hasDetails() {
        return StringUtils.isNotEmpty(imageURL);
    }
}
