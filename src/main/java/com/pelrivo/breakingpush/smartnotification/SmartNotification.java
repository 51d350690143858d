package com.pelrivo.breakingpush.smartnotification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.pelrivo.breakingpush.BreakingPush;
import com.pelrivo.breakingpush.NotificationEvent;
import com.pelrivo.breakingpush.NotificationType;
import com.pelrivo.breakingpush.R;
import com.pelrivo.breakingpush.utils.NotificationChannel;
import com.pelrivo.breakingpush.utils.PreferencesHelper;
import com.pelrivo.breakingpush.utils.PushLog;
import com.pelrivo.breakingpush.workers.KonsoleWorkManager;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * Base of all push notifications. Holds the values common to every type, builds the Android
 * notification from the views of the subclass and handles the events shared by all types.
 */
public abstract class SmartNotification {
    private static final String TAG = SmartNotification.class.getSimpleName();

    private static final String PREF_KEY_COUNTER = "counter";
    private static final String PREF_KEY_IDS = "ids";

    // Id 1 belongs to the media notification, 999 to the summary and 1234 upwards to uploads.
    private static final int FIRST_ID = 2;
    private static final int LAST_ID = 998;
    private static int counter = FIRST_ID - 1;

    private static final String STATE_RECEIVED = "received";
    private static final String STATE_OPENED = "opened";
    private static final String STATE_DELETED = "deleted";

    private final Map<String, String> data;
    private final boolean isNew;
    private final String reference;
    private final String pushID;
    private final String channel;
    private int runningTasks = 0;

    Context context;
    int id;
    String title;
    String message;
    String iconURL;
    String customBigViewLayout;
    String time;
    String imageButtonResource;
    String imageButtonData;

    boolean showDetails;
    boolean toggleDetails;
    boolean showTime;
    boolean showImageButton;
    boolean putNotificationOnAlertStart = false;
    boolean isPlaying = false;

    RemoteViews mSmallView;
    RemoteViews mBigView;

    /**
     * recoveredID -1 marks a new push: it gets the next id, and its data is saved under
     * "BPN_" + id so it can be rebuilt later. Any other value rebuilds the notification under that id.
     */
    SmartNotification(Context context, int recoveredID, Map<String, String> data) {
        this.context = context;
        this.data = data;
        this.isNew = (recoveredID == -1);
        this.id = isNew ? nextId(context) : recoveredID;

        this.title = data.get(NotificationConstants.DATA_KEY_TITLE);
        this.message = data.get(NotificationConstants.DATA_KEY_MESSAGE);
        this.reference = data.get(NotificationConstants.DATA_KEY_REFERENCE);
        this.pushID = data.get(NotificationConstants.DATA_KEY_PUSH_ID);
        this.channel = data.get(NotificationConstants.DATA_KEY_CHANNEL);
        this.iconURL = data.get(NotificationConstants.DATA_KEY_ICON);
        this.customBigViewLayout = data.get(NotificationConstants.DATA_KEY_LAYOUT);
        this.showDetails = !"0".equals(data.get(NotificationConstants.DATA_KEY_DETAILS));
        this.toggleDetails = "1".equals(data.get(NotificationConstants.DATA_KEY_TOGGLE));
        this.showTime = "1".equals(data.get(NotificationConstants.DATA_KEY_SHOW_TIME));
        this.imageButtonResource = data.get(NotificationConstants.DATA_KEY_BUTTON_IMAGE);
        this.imageButtonData = data.get(NotificationConstants.DATA_KEY_BUTTON_DATA);
        this.showImageButton = StringUtils.isNotEmpty(imageButtonResource);
        this.time = DateFormat.getTimeFormat(context).format(new Date());

        if (isNew) {
            // Silent pushes are never shown, so there is nothing to rebuild later.
            if (getType() != NotificationType.SILENT) {
                PreferencesHelper.with(context).putStringMap(SmartNotificationManager.SHARED_PREF_PREFIX + id, data);
                PreferencesHelper.with(context).addToListInt(PREF_KEY_IDS, id);
            }
            sendState(STATE_RECEIVED);
        }
    }

    /**
     * Restores the last given id, so a new process goes on counting from there.
     */
    static void recoverCounter(Context context) {
        counter = PreferencesHelper.with(context).getInt(PREF_KEY_COUNTER, FIRST_ID - 1);
    }

    private static synchronized int nextId(Context context) {
        counter++;
        if (counter < FIRST_ID || counter > LAST_ID) {
            counter = FIRST_ID;
        }
        PreferencesHelper.with(context).putInt(PREF_KEY_COUNTER, counter);
        return counter;
    }

    public int getId() {
        return id;
    }

    /**
     * @return the reference of the push, "" when it has none
     */
    public String getReference() {
        return reference == null ? "" : reference;
    }

    public abstract NotificationType getType();

    /**
     * The collapsed view, built once and cached: icon, title, message and time.
     */
    RemoteViews getSmallView() {
        if (mSmallView == null) {
            mSmallView = new RemoteViews(context.getPackageName(), R.layout.smart_notification_small);
            setCommonViews(mSmallView);
        }
        return mSmallView;
    }

    /**
     * Fills notification_icon, notification_title, notification_message and notification_time.
     */
    void setCommonViews(RemoteViews views) {
        if (StringUtils.isNotEmpty(iconURL)) {
            // Values starting with "http" are loaded by a background task; anything else is taken
            // as a drawable resource name and ignored if not found.
            if (this.iconURL.startsWith("http")) {
                this.increamentRunningTasks();
                new putIconTask(views).execute();
            } else {
                int icon_resource = context.getResources().getIdentifier(iconURL, "drawable", context.getPackageName());
                if (icon_resource > 0) {
                    views.setImageViewResource(R.id.notification_icon, icon_resource);
                }
            }
        }

        if (StringUtils.isNotEmpty(title)) {
            views.setTextViewText(R.id.notification_title, title);
        } else {
            views.setViewVisibility(R.id.notification_title, View.GONE);
        }

        views.setTextViewText(R.id.notification_message, message);

        if (showTime) {
            views.setViewVisibility(R.id.notification_time, View.VISIBLE);
            views.setTextViewText(R.id.notification_time, this.time);
        } else {
            views.setViewVisibility(R.id.notification_time, View.GONE);
        }
    }

    /**
     * The expanded view; none by default.
     */
    RemoteViews getBigView() {
        return null;
    }

    boolean hasDetails() {
        return false;
    }

    /**
     * The expanded view of article and image pushes: null when details are hidden or there is no
     * image, else built from the layout once and cached. With allCommonViews it gets all common
     * views, else only the title; url is loaded into its image imageId.
     */
    RemoteViews getImageBigView(int layout, boolean allCommonViews, String url, int imageId) {
        if (!(showDetails && hasDetails())) {
            return null;
        }
        if (mBigView == null) {
            mBigView = new RemoteViews(context.getPackageName(), layout);
            if (allCommonViews) {
                setCommonViews(mBigView);
            } else if (StringUtils.isNotEmpty(title)) {
                mBigView.setTextViewText(R.id.notification_title, title);
            } else {
                mBigView.setViewVisibility(R.id.notification_title, View.GONE);
            }

            this.increamentRunningTasks();
            new putBigImageTask(url, imageId).execute();
        }
        return mBigView;
    }

    /**
     * Builds the Android notification. A click and a swipe are broadcast to
     * SmartNotificationActionReceiver as NOTIFICATION_CLICK and DELETE.
     */
    Notification getNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, getChannelId())
                .setSmallIcon(R.drawable.ic_push_small)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(getActionPendingIntent(NotificationEventInternal.NOTIFICATION_CLICK))
                .setDeleteIntent(getActionPendingIntent(NotificationEventInternal.DELETE));

        RemoteViews smallView = getSmallView();
        if (smallView != null) {
            builder.setCustomContentView(smallView);
        }
        RemoteViews bigView = getBigView();
        if (bigView != null) {
            builder.setCustomBigContentView(bigView);
        }
        return builder.build();
    }

    private PendingIntent getActionPendingIntent(NotificationEventInternal event) {
        Intent intent = new Intent(context, SmartNotificationActionReceiver.class);
        intent.setAction(event.name() + "." + id);
        intent.putExtra(SmartNotificationManager.EXTRA_KEY_ID, id);
        return PendingIntent.getBroadcast(context, getRandomRequestCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The channel named in the push if it is configured, else the first configured channel.
     */
    private String getChannelId() {
        String channelId = null;
        List<NotificationChannel> channels = BreakingPush.getInstance().getNotificationChannels();
        if (channels != null) {
            for (NotificationChannel notificationChannel : channels) {
                if (notificationChannel.getId().equals(this.channel)) {
                    return this.channel;
                }
                if (channelId == null) {
                    channelId = notificationChannel.getId();
                }
            }
        }
        return channelId;
    }

    void putNotification() {
        SmartNotificationManager.getInstance(context).notify(context, this);
    }

    /**
     * Hands the payload of a new push to the app: as broadcast and as CREATED event.
     */
    void broadcastPayload(Context context) {
        if (!isNew) {
            return;
        }
        String payload = getPayload();
        Intent intent = new Intent(BreakingPush.PAYLOAD_BROADCAST_ACTION);
        intent.setPackage(context.getPackageName());
        intent.putExtra(BreakingPush.EXTRA_KEY_TITLE, title);
        intent.putExtra(BreakingPush.EXTRA_KEY_MESSAGE, message);
        intent.putExtra(BreakingPush.EXTRA_KEY_NOTIFICATION_TYPE, getType().toString());
        intent.putExtra(BreakingPush.EXTRA_KEY_REFERENCE, reference);
        intent.putExtra(BreakingPush.EXTRA_KEY_VIDEO_URL, data.get(NotificationConstants.DATA_KEY_VIDEO_URL));
        intent.putExtra(BreakingPush.EXTRA_KEY_PAYLOAD, payload);
        context.sendBroadcast(intent);

        InteractionManager.getInstance().onNotificationEvent(getType(), null, NotificationEvent.CREATED, null, payload);
    }

    String getPayload() {
        return new JSONObject(data).toString();
    }

    /**
     * Handles the events common to all types. Subclasses handle their own events first.
     */
    void performAction(NotificationEventInternal action_type, String action_data) {
        PushLog.d(TAG, "performAction - id: " + id + " action: " + action_type + " data: " + action_data);
        switch (action_type) {
            case NOTIFICATION_CLICK:
                openApp(null);
                InteractionManager.getInstance().onNotificationEvent(getType(), action_type.name(), NotificationEvent.CLICKED, null, getPayload());
                sendState(STATE_OPENED);
                SmartNotificationManager.getInstance(context).remove(context, id);
                break;
            case IMAGE_BUTTON_CLICK:
                openApp(action_data);
                InteractionManager.getInstance().onNotificationEvent(getType(), action_type.name(), NotificationEvent.ACTION, action_data, getPayload());
                sendState(STATE_OPENED);
                SmartNotificationManager.getInstance(context).remove(context, id);
                break;
            case DELETE:
                SmartNotificationManager.getInstance(context).remove(context, id);
                InteractionManager.getInstance().onNotificationEvent(getType(), action_type.name(), NotificationEvent.DELETED, null, getPayload());
                sendState(STATE_DELETED);
                break;
            case HIDE_DETAILS:
                showDetails = false;
                mBigView = null;
                putNotification();
                break;
            default:
                PushLog.w(TAG, "performAction - action not handled by " + getType() + ": " + action_type);
                break;
        }
    }

    /**
     * Opens the app through "<app id>://push/<id>" with the payload, and the action data if any.
     */
    private void openApp(String action_data) {
        // Collapses the notification shade so the app is not left behind it.
        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(context.getString(R.string.breaking_push_app_id) + "://push/" + id));
            intent.setPackage(context.getPackageName());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(BreakingPush.EXTRA_KEY_PAYLOAD, getPayload());
            if (action_data != null) {
                intent.putExtra(BreakingPush.EXTRA_KEY_ACTION_DATA, action_data);
            }
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            PushLog.e(TAG, "openApp - no activity for push " + id + ": " + e.getMessage());
        }
    }

    /**
     * Reports the state of the push to the console, if enabled and the push has an id there.
     */
    private void sendState(String state) {
        if (BreakingPush.getInstance().isSendStateEnabled() && StringUtils.isNotEmpty(pushID)) {
            Map<String, String> params = new HashMap<>();
            params.put("pid", pushID);
            params.put("state", state);
            KonsoleWorkManager.getInstance().addPushStateWork(params);
        }
    }

    int getRandomRequestCode() {
        return new Random().nextInt(Integer.MAX_VALUE);
    }

    void increamentRunningTasks() {
        runningTasks++;
        PushLog.v(TAG, "Running tasks of id " + id + ": " + runningTasks);
    }

    void decreamentRunningTasks() {
        runningTasks--;
        PushLog.v(TAG, "Running tasks of id " + id + ": " + runningTasks);
    }

    /**
     * Loads a bitmap with Picasso on a background thread. An IOException yields a null bitmap.
     */
    static Bitmap loadBitmap(String url) {
        try {
            return Picasso.get().load(url).get();
        } catch (IOException e) {
            PushLog.e(TAG, "loadBitmap - " + url + ": " + e.getMessage());
        }
        return null;
    }

    /**
     * Loads iconURL into notification_icon of the given view (the big view by default) and
     * reposts.
     */
    class putIconTask extends AsyncTask<String, Void, Bitmap> {
        private final RemoteViews views;

        putIconTask() {
            this(mBigView);
        }

        putIconTask(RemoteViews views) {
            this.views = views;
        }

        @Override
        protected Bitmap doInBackground(String... strings) {
            return loadBitmap(iconURL);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            decreamentRunningTasks();
            if (bitmap != null && views != null) {
                views.setImageViewBitmap(R.id.notification_icon, bitmap);
                SmartNotificationManager.getInstance(context).notify(context, SmartNotification.this);
            }
        }
    }

    /**
     * Loads imageButtonResource into image_button of the big view and reposts.
     */
    class putImageButton extends AsyncTask<String, Void, Bitmap> {
        private final RemoteViews views = mBigView;

        @Override
        protected Bitmap doInBackground(String... strings) {
            return loadBitmap(imageButtonResource);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            decreamentRunningTasks();
            if (bitmap != null && views != null) {
                views.setImageViewBitmap(R.id.image_button, bitmap);
                SmartNotificationManager.getInstance(context).notify(context, SmartNotification.this);
            }
        }
    }

    /**
     * Loads url into the image imageId of the cached big view and reposts.
     */
    private class putBigImageTask extends AsyncTask<String, Void, Bitmap> {
        private final String url;
        private final int imageId;

        putBigImageTask(String url, int imageId) {
            this.url = url;
            this.imageId = imageId;
        }

        @Override
        protected Bitmap doInBackground(String... strings) {
            return loadBitmap(url);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            decreamentRunningTasks();
            if (mBigView != null) {
                mBigView.setImageViewBitmap(imageId, bitmap);
                SmartNotificationManager.getInstance(context).notify(context, SmartNotification.this);
            }
        }
    }
}
