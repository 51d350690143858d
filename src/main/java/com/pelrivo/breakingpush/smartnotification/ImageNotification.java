/*
 * Image push whose expanded view uses image_notification_big with only the title set (hidden when
 * empty) and loads image_url into its large image through the base class. hasDetails is true only
 * for a non-empty image_url, so without one, or with details hidden, no expanded view is built.
 */
package com.pelrivo.breakingpush.smartnotification;

import android.content.Context;
import android.widget.RemoteViews;

import com.pelrivo.breakingpush.NotificationType;
import com.pelrivo.breakingpush.R;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Notification whose expanded view is one large image under the title.
 */
public class ImageNotification extends SmartNotification {

    private final String imageURL;

    public ImageNotification(Context context, int recoveredID, Map<String, String> data) {
        super(context, recoveredID, data);
        this.imageURL = data.get(NotificationConstants.DATA_KEY_IMAGE_URL);
    }

    @Override
    RemoteViews getBigView() {
        return getImageBigView(R.layout.image_notification_big, false, imageURL, R.id.image_notification_big_image);
    }

    @Override
    public NotificationType getType() {
        return NotificationType.IMAGE;
    }

    @Override
    boolean hasDetails() {
        return StringUtils.isNotEmpty(imageURL);
    }
}
