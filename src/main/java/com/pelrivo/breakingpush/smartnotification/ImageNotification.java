package com.pelrivo.breakingpush.smartnotification;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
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

    /**
     * Returns null when details are hidden or there is no image. Built once and cached.
     */
    @Override
    RemoteViews getBigView() {
        if (!(showDetails && hasDetails())) {
            return null;
        }
        if (mBigView == null) {
            mBigView = new RemoteViews(context.getPackageName(), R.layout.image_notification_big);
            if (StringUtils.isNotEmpty(title)) {
                mBigView.setTextViewText(R.id.notification_title, title);
            } else {
                mBigView.setViewVisibility(R.id.notification_title, View.GONE);
            }

            this.increamentRunningTasks();
            new putImageTask().execute();
        }
        return mBigView;
    }

    @Override
    public NotificationType getType() {
        return NotificationType.IMAGE;
    }

    @Override
    boolean hasDetails() {
        return StringUtils.isNotEmpty(imageURL);
    }

    /**
     * Loads imageURL into the cached big view and reposts.
     */
    private class putImageTask extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... strings) {
            return loadBitmap(imageURL);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            decreamentRunningTasks();
            if (mBigView != null) {
                mBigView.setImageViewBitmap(R.id.image_notification_big_image, bitmap);
                SmartNotificationManager.getInstance(context).notify(context, ImageNotification.this);
            }
        }
    }
}
