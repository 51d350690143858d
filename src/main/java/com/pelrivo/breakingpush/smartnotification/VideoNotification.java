/*
 * Video notification whose collapsed view shows title and message and whose expanded view adds a
 * thumbnail loaded with Picasso in the background, after which the notification is posted again. A
 * tap on either view broadcasts PLAY_VIDEO with the id and an in-app deep link as action data.
 * performAction turns that into an ACTION_VIEW activity start carrying title, message and video
 * URL, then removes the notification. Other events fall through to SmartNotification.
 */
package com.pelrivo.breakingpush.smartnotification;

import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.RemoteViews;

import com.pelrivo.breakingpush.BreakingPush;
import com.pelrivo.breakingpush.NotificationType;
import com.pelrivo.breakingpush.R;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class VideoNotification extends SmartNotification  {

    private final String title;
    private final String imageURL;
    private final String videoURL;
    private final String playerDeepLink;

    public VideoNotification(Context context, int recoveredID, Map<String, String> data) {
        super(context, recoveredID, data);
        this.title = data.get(NotificationConstants.DATA_KEY_TITLE);
        this.message = data.get(NotificationConstants.DATA_KEY_MESSAGE);
        this.imageURL = data.get(NotificationConstants.DATA_KEY_IMAGE_URL);
        this.videoURL = data.get(NotificationConstants.DATA_KEY_VIDEO_URL);
        this.playerDeepLink = "app://" +context.getApplicationContext().getPackageName()+ "/videoplayer.fullscreen";


    }



    @Override
    RemoteViews getSmallView() {
        // Built once and cached. The title is set even when null and the message only when
        // non-empty; icon, text area and title image share one PendingIntent, so a tap on any of
        // them starts playback.
        if (mSmallView == null) {
            mSmallView = new RemoteViews(context.getPackageName(), R.layout.video_notification_small);
            mSmallView.setTextViewText(R.id.video_notification_title, this.title);

            if (StringUtils.isNotEmpty(message)) {
                mSmallView.setTextViewText(R.id.video_notification_message, this.message);
            }


            Intent playIntent = new Intent(context, SmartNotificationActionReceiver.class);
            // The action holds the id, for example PLAY_VIDEO.12, so each notification gets its
            // own intent.
            playIntent.setAction(SmartNotificationManager.PLAY_VIDEO + "." + id);
            playIntent.putExtra(SmartNotificationManager.EXTRA_KEY_ID, id);
            playIntent.putExtra(SmartNotificationManager.EXTRA_ACTION_DATA, playerDeepLink);
            PendingIntent playPendingIntent = PendingIntent.getBroadcast(context, getRandomRequestCode(), playIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            mSmallView.setOnClickPendingIntent(R.id.video_notification_icon, playPendingIntent);
            mSmallView.setOnClickPendingIntent(R.id.textContent, playPendingIntent);
            mSmallView.setOnClickPendingIntent(R.id.video_notification_title_image, playPendingIntent);

        }
        return mSmallView;
    }



    /**
     * Only showDetails is checked, not hasDetails, so a big view is built even without an image
     * URL.
     */
    RemoteViews getBigView() {
        if (!showDetails) {
            return null;
        }
        if (mBigView == null) {

            mBigView = new RemoteViews(context.getPackageName(), R.layout.video_notification_big);
            mBigView.setTextViewText(R.id.video_notification_title,  this.title);

            if (StringUtils.isNotEmpty(title)) {
                mBigView.setTextViewText(R.id.notification_title, this.title);
            } else {
                mBigView.setViewVisibility(R.id.notification_title, View.GONE);
            }

            // Without a message, the title moves to the message line and the title line is hidden,
            // so the title is not shown twice.
            if (StringUtils.isEmpty(message)) {
                mBigView.setViewVisibility(R.id.notification_title, View.GONE);
                mBigView.setTextViewText(R.id.notification_message, this.title);
            } else {
                mBigView.setTextViewText(R.id.notification_message, this.message);
            }



            // The thumbnail download counts as a running task until onPostExecute decrements it.
            // It starts only once per notification because the view is cached.
            this.increamentRunningTasks();
            new putVideoThumbnailTask().execute();

            Intent playIntent = new Intent(context, SmartNotificationActionReceiver.class);
            playIntent.setAction(SmartNotificationManager.PLAY_VIDEO + "." + id);
            playIntent.putExtra(SmartNotificationManager.EXTRA_KEY_ID, id);
            playIntent.putExtra(SmartNotificationManager.EXTRA_ACTION_DATA, playerDeepLink);
            PendingIntent pendingPlayIntent = PendingIntent.getBroadcast(context, getRandomRequestCode(), playIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            mBigView.setOnClickPendingIntent(R.id.video_play_icon, pendingPlayIntent);
            mBigView.setOnClickPendingIntent(R.id.video_notification_big_image, pendingPlayIntent);

            // The time line is shown only when showTime is set.
            if (showTime ){
                mBigView.setViewVisibility(R.id.notification_time, View.VISIBLE);
                mBigView.setTextViewText(R.id.notification_time, this.time);
            } else {
                mBigView.setViewVisibility(R.id.notification_time, View.GONE);
            }




        }
        return mBigView;
    }



    @Override
    public NotificationType getType() {
        return NotificationType.VIDEO;
    }

    @Override
    boolean hasDetails() {
        // Details exist only when a thumbnail URL was given.
        return StringUtils.isNotEmpty(imageURL);
    }



    /**
     * PLAY_VIDEO with non-empty data is handled here: the notification shade is closed, the deep
     * link is started as a new task (the flag lets a non-Activity context start it), and the
     * notification is removed. If no activity matches, the exception is printed and the
     * notification stays.
     */
    void performAction(NotificationEventInternal action_type, String action_data) {
        if ((action_type == NotificationEventInternal.PLAY_VIDEO)&&
                (StringUtils.isNotEmpty(action_data))
        ) {
            this.context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            try {
                Intent intentDeepLink =new Intent(Intent.ACTION_VIEW);
                intentDeepLink.setData(Uri.parse(action_data));
                intentDeepLink.putExtra(BreakingPush.EXTRA_KEY_TITLE, this.title);
                intentDeepLink.putExtra(BreakingPush.EXTRA_KEY_MESSAGE, this.message);
                intentDeepLink.putExtra("videoURL", this.videoURL);
                intentDeepLink.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.context.startActivity(intentDeepLink);


                // Reached only after a successful start; removal clears the stored payload, the
                // map entry and the visible notification.
                SmartNotificationManager.getInstance( this.context).remove( this.context, this.id);

            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            super.performAction(action_type, action_data);
        }

    }







    /**
     * Downloads imageURL on a background thread; an IOException yields a null bitmap.
     */
    private class putVideoThumbnailTask extends AsyncTask<String, Void, Bitmap> {


        @Override
        protected Bitmap doInBackground(String... strings) {

            try {

                return  Picasso.get().load(imageURL).get();

            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Runs on the main thread and decrements the count even on failure. It then sets the
         * bitmap, possibly null, on the cached big view and re-posts through notify, which does
         * nothing if the notification was removed in the meantime.
         */
        protected void onPostExecute(Bitmap bitmap) {
            decreamentRunningTasks();
            if (mBigView != null){
                mBigView.setImageViewBitmap(R.id.video_notification_big_image, bitmap);
                SmartNotificationManager.getInstance(context).notify(context, VideoNotification.this );
            }
        }


    }


}
