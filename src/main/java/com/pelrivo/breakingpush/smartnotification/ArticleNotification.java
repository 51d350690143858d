package com.pelrivo.breakingpush.smartnotification;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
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

    /**
     * Returns null when details are hidden or there is no image. Built once and cached.
     */
    @Override
    RemoteViews getBigView() {
        if (!(showDetails && hasDetails())) {
            return null;
        }
        if (mBigView == null) {
            mBigView = new RemoteViews(context.getPackageName(), R.layout.article_notification_big);
            setCommonViews(mBigView);

            this.increamentRunningTasks();
            new putArticleImageTask().execute();
        }
        return mBigView;
    }

    @Override
    public NotificationType getType() {
        return NotificationType.ARTICLE;
    }

    @Override
    boolean hasDetails() {
        return StringUtils.isNotEmpty(imageURL);
    }

    /**
     * Loads imageURL into the cached big view and reposts.
     */
    private class putArticleImageTask extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... strings) {
            return loadBitmap(imageURL);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            decreamentRunningTasks();
            if (mBigView != null) {
                mBigView.setImageViewBitmap(R.id.article_notification_big_image, bitmap);
                SmartNotificationManager.getInstance(context).notify(context, ArticleNotification.this);
            }
        }
    }
}
