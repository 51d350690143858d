/*
 * Text notification whose expanded view shows a long HTML text from the payload, together with
 * title, message, optional time, an image button and a details toggle. getBigView builds its
 * RemoteViews once and keeps them in mBigView for later calls. Images given as http URLs are
 * loaded by background tasks that are counted as running; any other value is resolved right away
 * as a drawable name. Taps are sent as broadcasts to SmartNotificationActionReceiver with actions
 * of the form EVENT.id and the id as an extra.
 */
package com.pelrivo.breakingpush.smartnotification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.widget.RemoteViews;

import com.pelrivo.breakingpush.NotificationType;
import com.pelrivo.breakingpush.R;
import com.pelrivo.breakingpush.utils.PushLog;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class TextOnlyNotification extends SmartNotification {
    private static final String TAG = TextOnlyNotification.class.getSimpleName();
    /**
     * Raw HTML for the expanded body; when it is empty or absent the notification has no details
     * and no big view.
     */
    private String bigText;

    public TextOnlyNotification(Context context, int recoveredID, Map<String, String> data) {
        super(context,recoveredID, data);
        this.bigText = data.get(NotificationConstants.DATA_KEY_TEXT_LONG);
    }

    /**
     * Returns null unless details are enabled and bigText is non-empty. Otherwise the view is
     * built on the first call, and later calls return the cached one even if fields have changed
     * since.
     */
    RemoteViews getBigView() {
        if (!(showDetails && hasDetails())) {
            return null;
        }
        if (mBigView == null) {

            int layout = R.layout.text_only_notification_big;
            // A custom layout name is looked up as a resource; getIdentifier returns 0 for an
            // unknown name, so the default layout is used instead.
            if (StringUtils.isNotEmpty(this.customBigViewLayout)) {
                PushLog.v(TAG,"Custom big view layout set : "  + this.customBigViewLayout);
                layout =  context.getResources().getIdentifier( this.customBigViewLayout, "layout", context.getPackageName() );
                if (layout <= 0) {
                    PushLog.w(TAG,"Could not find big view custom layout. Using default layout for");
                    layout = R.layout.text_only_notification_big;
                }

            }


            mBigView = new RemoteViews(context.getPackageName(), layout);

            // A value starting with http is treated as remote and goes to a background task
            // counted as running. Any other value is looked up as a drawable in this package and
            // skipped if not found.
            if(StringUtils.isNotEmpty(iconURL))
            {
                if (this.iconURL.startsWith("http")) {
                    this.increamentRunningTasks();
                    new putIconTask().execute();
                } else {
                    int icon_resource =  context.getResources().getIdentifier( iconURL, "drawable", context.getPackageName() );
                    if (icon_resource > 0) {
                        mBigView.setImageViewResource(R.id.notification_icon, icon_resource);
                    }
                }
            }


            if (StringUtils.isNotEmpty(title)) {
                mBigView.setTextViewText(R.id.notification_title, title);
            } else {
                mBigView.setViewVisibility(R.id.notification_title, View.GONE);
            }


            mBigView.setTextViewText(R.id.notification_message,message);

            if (showTime ){
                mBigView.setViewVisibility(R.id.notification_time, View.VISIBLE);
                mBigView.setTextViewText(R.id.notification_time, this.time);
            } else {
                mBigView.setViewVisibility(R.id.notification_time, View.GONE);
            }


            if (showImageButton){

                // The button image follows the same rule: http values load in the background,
                // others resolve as drawable names.
                if (StringUtils.isNotEmpty(imageButtonResource)) {
                    if (this.imageButtonResource.startsWith("http")) {
                        this.increamentRunningTasks();
                        new putImageButton().execute();
                    } else {
                        int icon_resource =  context.getResources().getIdentifier( imageButtonResource, "drawable", context.getPackageName() );
                        if (icon_resource > 0) {
                            mBigView.setImageViewResource(R.id.image_button, icon_resource);
                        }
                    }
                }


                // The action holds the id, for example IMAGE_BUTTON_CLICK.7, which keeps different
                // notifications' intents apart; the button data and the id travel as extras.
                Intent imageButtonIntent = new Intent(context, SmartNotificationActionReceiver.class);
                imageButtonIntent.setAction(NotificationEventInternal.IMAGE_BUTTON_CLICK.name()+ "." + id);
                imageButtonIntent.putExtra(SmartNotificationManager.EXTRA_ACTION_DATA, this.imageButtonData);
                imageButtonIntent.putExtra(SmartNotificationManager.EXTRA_KEY_ID, id);
                PendingIntent pendingImageButtonIntent = PendingIntent.getBroadcast(context, getRandomRequestCode(),imageButtonIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                mBigView.setOnClickPendingIntent(R.id.image_button, pendingImageButtonIntent);


            } else {
                mBigView.setViewVisibility(R.id.image_button, View.GONE);
            }


            // bigText is rendered as HTML markup; the gate at the top ensures it is non-empty
            // here.
            mBigView.setTextViewText(R.id.text_only_notification_big_text, Html.fromHtml(this.bigText));

            // When shown, the toggle sends HIDE_DETAILS with the id to the receiver; otherwise it
            // is hidden.
            if (toggleDetails){
                mBigView.setViewVisibility(R.id.notification_detail_toggle, View.VISIBLE);
                Intent toggleIntent = new Intent(context, SmartNotificationActionReceiver.class);
                toggleIntent.setAction(NotificationEventInternal.HIDE_DETAILS.name()+ "." + id);
                toggleIntent.putExtra(SmartNotificationManager.EXTRA_KEY_ID, id);
                PendingIntent pendingToggleIntent = PendingIntent.getBroadcast(context, getRandomRequestCode(),toggleIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                mBigView.setOnClickPendingIntent(R.id.notification_detail_toggle, pendingToggleIntent);
            } else {
                mBigView.setViewVisibility(R.id.notification_detail_toggle, View.GONE);
            }





        }
        return mBigView;
    }

    public NotificationType getType() {
        return NotificationType.TEXT;
    }

    boolean hasDetails() {
        return StringUtils.isNotEmpty(this.bigText);
    }


}
