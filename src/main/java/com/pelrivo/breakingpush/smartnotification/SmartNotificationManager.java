/*
 * Turns push payload maps into typed notification objects, keeps the live ones in an in-memory map
 * keyed by id, and posts, acts on or removes them. createNotificationFromData picks a subclass
 * from the "typ" value, registers every non-silent result and posts new ones. performAction
 * rebuilds an entry missing from the map out of the payload stored under the BPN_ prefix plus the
 * id, then dispatches the event to the notification. remove clears the stored data, the map entry,
 * the shared audio player where needed and the system notification. The single instance comes from
 * getInstance, whose initialize call creates the map that every other method relies on.
 */
package com.pelrivo.breakingpush.smartnotification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationManagerCompat;

import com.pelrivo.breakingpush.BreakingPush;
import com.pelrivo.breakingpush.ConfigurationManager;
import com.pelrivo.breakingpush.NotificationType;
import com.pelrivo.breakingpush.mediaplayer.NotificationPlayerNew;
import com.pelrivo.breakingpush.utils.PreferencesHelper;
import com.pelrivo.breakingpush.utils.PushLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class SmartNotificationManager {

    protected static String TAG = SmartNotificationManager.class.getSimpleName();
    /**
     * Preferences key prefix for a notification's payload map: id 42 is read back from BPN_42 by
     * performAction and removeOldNotificationForReference, and deleted by remove.
     */
    protected static final String SHARED_PREF_PREFIX = "BPN_";
    /**
     * Intent extra carrying the notification id, set on the click intents built by the
     * notification subclasses.
     */
    protected static final String EXTRA_KEY_ID = "id";
    public static final String EXTRA_NOTIFICATION_TYPE = "type";
    public static final String EXTRA_ACTION = "action";
    public static final String EXTRA_ACTION_DATA = "action_data";

    public static final String SAVE = "save";
    public static final String SHARE = "share";
    public static final String SAVE_AUDIO = "save.pushAudio";
    public static final String SAVE_VIDEO = "save.video";
    /**
     * Used as the action prefix of play intents, giving actions such as PLAY_VIDEO.12.
     */
    public static final String PLAY_VIDEO = "PLAY_VIDEO";

    private  static int SUMMARY_NOTIFICATION_ID = 999;


    public static final String SILENT_NOTIFICATION_CHANNEL = "silent";


    /**
     * Notifications currently tracked, keyed by id; silent notifications are never added, so
     * notify and hasNotification treat them as absent.
     */
    private Map<Integer, SmartNotification> currentNotifications;

    private static SmartNotificationManager instance;

    /**
     * Creates the instance on first use, preparing a Looper on the calling thread if it has none.
     * Later calls return the same instance and ignore the context argument.
     */
    public static SmartNotificationManager getInstance(Context context) {
        if (instance == null) {
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
            instance =  new SmartNotificationManager();
            instance.initialize(context);
        }
        return instance;
    }

    /**
     * Channels exist only from Android O, so older versions return at once. Each channel listed by
     * BreakingPush is registered, and registering an existing channel id again is allowed by the
     * platform.
     */
    private void initChannels(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            for (com.pelrivo.breakingpush.utils.NotificationChannel channel : BreakingPush.getInstance().getNotificationChannels()) {
                notificationManager.createNotificationChannel(channel.getAndroidNotificationChannel());
            }
        }
    }

    /**
     * recoveredID is -1 for a fresh payload and the stored id when rebuilding from preferences;
     * only a fresh payload can replace older notifications and be posted here. Any exception is
     * logged, and whatever notification was built so far, possibly null, is returned.
     */
    public SmartNotification createNotificationFromData(Context context, Map<String, String> data, int recoveredID) {
        PushLog.d(TAG, "createNotificationFromData - recoveredID: " + recoveredID + " data: " +data);
        SmartNotification notification = null;
        try {


            // A missing or empty typ falls back to the lower-cased SYSTEM name, the same form the
            // comparisons below use.
            String type = data.get("typ");
            if (StringUtils.isEmpty(type)) {
                PushLog.w(TAG, "createNotificationFromData - Can not find notification type setting the default as SYSTEM. Data : " +data);
                type = NotificationType.SYSTEM.toString().toLowerCase();
            }
            String message = data.get(NotificationConstants.DATA_KEY_MESSAGE);
            // Without a message no object is built, so notification stays null and nothing is
            // registered, posted or broadcast.
            if (StringUtils.isEmpty(message)) {
                PushLog.e(TAG, "createNotificationFromData - Can not create Notification. Can not find notification message. Data : " +data);

            } else {

                // An update flag of exactly "1" on a fresh payload deletes every earlier
                // notification with the same reference before the new one is built. Recovery skips
                // this, so the restore done inside removeOldNotificationForReference through
                // performAction cannot start another removal pass.
                if (
                        StringUtils.isNotEmpty(data.get(NotificationConstants.DATA_KEY_UPDATE)) &&
                                data.get(NotificationConstants.DATA_KEY_UPDATE).equals("1") &&
                                recoveredID == -1) {

                    this.removeOldNotificationForReference(context, data.get(NotificationConstants.DATA_KEY_REFERENCE));
                }

                // The type is compared with lower-cased enum names, so "video" selects
                // VideoNotification; an unknown value such as "poll" logs a warning and falls back
                // to SystemNotification.
                if (type.equals(NotificationType.SYSTEM.toString().toLowerCase())) {
                    notification = new SystemNotification(context,recoveredID, data);
                } else if(type.equals(NotificationType.TEXT.toString().toLowerCase())){
                    notification = new TextOnlyNotification(context,recoveredID, data);
                } else if(type.equals(NotificationType.ARTICLE.toString().toLowerCase())){
                    notification = new ArticleNotification(context,recoveredID, data);
                } else if(type.equals(NotificationType.IMAGE.toString().toLowerCase())){
                    notification = new ImageNotification(context,recoveredID, data);
                } else if(type.equals(NotificationType.COLLAGE.toString().toLowerCase())){
                    notification = new CollageNotification(context,recoveredID, data);
                } else if(type.equals(NotificationType.VIDEO.toString().toLowerCase())){
                    notification = new VideoNotification(context,recoveredID, data);
                } else if(type.equals(NotificationType.AUDIO.toString().toLowerCase())){
                    notification = new AudioNotification(context,recoveredID, data);
                } else if(type.equals(NotificationType.SILENT.toString().toLowerCase())) {
                    notification = new SilentNotification(context,recoveredID, data);
                } else {
                    PushLog.w(TAG, "createNotificationFromData - Can not create Notification. Incorrect notification type setting the default as SYSTEM. Data : " +data);
                    notification = new SystemNotification(context,recoveredID, data);
                }


            }

            // Silent notifications are neither tracked nor posted; they only send the broadcast
            // below.
            if ((notification != null) &&
                    (!(notification instanceof SilentNotification))) {
                this.currentNotifications.put( notification.getId(), notification);

                // This is for new Notification that we need to show
                if (
                        (recoveredID == -1)&&
                        (!notification.putNotificationOnAlertStart)
                ) {
                    notification.putNotification();
                }
            }

            if (notification != null) {
                // Every built notification, silent or not, broadcasts its payload through the
                // application context.
                notification.broadcastPayload(context.getApplicationContext());
            }
        } catch (Exception ex) {
            PushLog.e(TAG, "createNotificationFromData - Unexpected exception : " + ex.getMessage() + " Data:" +data);
        }
        return notification;
    }



    /**
     * True only for ids in memory; a notification saved in preferences but not yet restored
     * returns false.
     */
    boolean hasNotification(int notificationID) {
        return this.currentNotifications.containsKey(notificationID);
    }

    /**
     * Replaces the map with an empty one, so calling this again on the existing instance drops
     * every tracked notification.
     */
    public void initialize(Context context) {
        // this should only be called by getInstance
        this.currentNotifications = new HashMap();
        initChannels(context);

        SmartNotification.recoverCounter(context);
        ConfigurationManager.getInstance();
    }

    /**
     * Re-posts under the same id, replacing the visible notification. Ids no longer in the map,
     * for example after remove, are only logged, so a late background image load cannot bring a
     * dismissed notification back.
     */
    public void notify(Context context, SmartNotification notification) {
        PushLog.v(TAG, "Notify id:" + notification.id);

        if (this.currentNotifications.containsKey(notification.id)) {
            Notification android_notification = notification.getNotification();
            if (android_notification != null) {
                NotificationManagerCompat notificationManager
                        = NotificationManagerCompat.from(context);
                notificationManager.notify(notification.getId(), android_notification);
            }
        } else {
            PushLog.e(TAG, "Showing Notification is not possible now!! :( Maybe Notification was cleared by User...");
        }

    }

    @Nullable
    public IBinder onBind(Intent intent) {
        PushLog.d(TAG, "Service Bound");
        return null;
    }

    /**
     * If the id is not in memory, the stored payload is rebuilt with recoveredID set to the id, so
     * it is not treated as an update and is not posted by createNotificationFromData. If nothing
     * is stored or rebuilding fails, the system notification is cancelled and the event is
     * dropped.
     */
    public void performAction(Context context, int notificationID, NotificationEventInternal event,
                              String action_data) {
        // This can happen if user click on Notification after system restarted the app
        // but process was not cleaned yet
        if (!this.currentNotifications.containsKey(notificationID)) {

            PushLog.d(TAG, "performAction - restore Notification for notificationID: "+notificationID);
            Map<String, String> data = PreferencesHelper.with(context).getStringMap(SHARED_PREF_PREFIX + notificationID);
            // An empty map means no payload was saved for this id.
            if (data.size() != 0) {
                SmartNotification notification = this.createNotificationFromData(context, data, notificationID);
                if (notification != null) {

                    if (
                            (event != NotificationEventInternal.DELETE) &&
                                    (event != NotificationEventInternal.NOTIFICATION_CLICK)
                    ) {
                        // DELETE and NOTIFICATION_CLICK leave the restored notification hidden;
                        // any other event, such as a button press, shows it again first.
                        this.currentNotifications.get(notificationID).putNotification(); // We want to show the notification
                    }
                } else {
                    PushLog.d(TAG, "performAction - could not restore notification for notificationID: "+notificationID);
                    NotificationManagerCompat.from(context).cancel(notificationID);
                    return;
                }
            } else {
                PushLog.d(TAG, "performAction - could not restore notification for notificationID: "+notificationID);
                NotificationManagerCompat.from(context).cancel(notificationID);
                return;
            }
        }
        // The subclass handles the event; VideoNotification, for example, handles PLAY_VIDEO
        // itself and passes other events to the base class.
        this.currentNotifications.get(notificationID).performAction(event, action_data);
    }

    /**
     * Clears the stored id list entry and payload, then the map entry, then the audio player, then
     * the system notification. After this, notify ignores the id and performAction can no longer
     * restore it.
     */
    public void remove(Context context, int notificationID) {
        PreferencesHelper.with(context).removeFromListInt("ids", notificationID);
        PreferencesHelper.with(context).remove(SHARED_PREF_PREFIX + notificationID);
        SmartNotification notification = this.currentNotifications.remove(notificationID);
        // For an audio notification the shared player is cleaned if this one was playing or if the
        // player is idle anyway; a player busy with another notification's audio keeps running.
        if (notification instanceof AudioNotification){
            if (notification.isPlaying){
                NotificationPlayerNew.getInstance(context).clean();
            } else if (!NotificationPlayerNew.getInstance(context).isPlaying()){
                NotificationPlayerNew.getInstance(context).clean();
            }
        }
        PushLog.v(TAG, "remove Notification id:" + notificationID );
        NotificationManagerCompat.from(context).cancel(notificationID);
    }


    /**
     * Walks the stored id list and deletes each notification whose reference matches, whether it
     * is in memory or only in preferences. Deletion goes through performAction with DELETE, so a
     * preference-only entry is restored first and the subclass handles the removal.
     */
    public void removeOldNotificationForReference(Context context, String reference) {

        Iterator<Integer> iterator =  PreferencesHelper.with(context).getListInt("ids").iterator();
        while (iterator.hasNext()) {
            int notificationID = iterator.next();
            if (this.currentNotifications.containsKey(notificationID)) {
                if (this.currentNotifications.get(notificationID).getReference().equals(reference)) {
                    PushLog.d(TAG, "removeOldNotificationForReference - removing old notification from memory with id:" + notificationID);
                    this.performAction(context, notificationID,NotificationEventInternal.DELETE, null);

                }
            } else {
                Map<String, String> data = PreferencesHelper.with(context).getStringMap(SHARED_PREF_PREFIX + notificationID);
                // Stored entries without a reference never match, even when the reference argument
                // is empty.
                if (data != null &&
                        StringUtils.isNotEmpty(data.get(NotificationConstants.DATA_KEY_REFERENCE)) &&
                        data.get(NotificationConstants.DATA_KEY_REFERENCE).equals(reference)
                ) {
                    PushLog.d(TAG, "removeOldNotificationForReference - removing old notification from preferences with id:" + notificationID);
                    this.performAction(context, notificationID,NotificationEventInternal.DELETE, null);
                }
            }
        }
    }
}
