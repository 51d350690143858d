/*
 * Collage push that shows up to four images in its expanded view. The constructor turns "images"
 * into at most four trimmed URLs; getBigView builds the layout once, hides unused slots and starts
 * putCollageImagesTask, which loads every bitmap in the background, then writes them into the
 * cached view and reposts through SmartNotificationManager. The running-task count is raised
 * before the task starts and lowered when it finishes.
 */
package com.pelrivo.breakingpush.smartnotification;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.RemoteViews;

import com.pelrivo.breakingpush.NotificationType;
import com.pelrivo.breakingpush.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Notification whose expanded view shows up to four images side by side.
 */
public class CollageNotification extends SmartNotification {

    /**
     * Slot order matches URL order, and the array length caps the URL list at four.
     */
    private static final int[] IMAGE_VIEWS = {
            R.id.collage_image_1, R.id.collage_image_2, R.id.collage_image_3, R.id.collage_image_4
    };

    private final List<String> imageURLs = new ArrayList<>();

    public CollageNotification(Context context, int recoveredID, Map<String, String> data) {
        super(context, recoveredID, data);
        // "images" is a JSON array of URLs or a comma-separated list; the first four are used.
        String images = data.get(NotificationConstants.DATA_KEY_IMAGES);
        if (StringUtils.isNotEmpty(images)) {
            String[] urls;
            try {
                // JSON is tried first: ["a","b"] gives a and b; "a, b" is not JSON, so it is split
                // on commas and " b" is trimmed to "b" below.
                JSONArray array = new JSONArray(images);
                urls = new String[array.length()];
                for (int i = 0; i < array.length(); i++) {
                    urls[i] = array.optString(i);
                }
            } catch (JSONException e) {
                urls = images.split(",");
            }
            for (String url : urls) {
                // Blank entries take no slot and entries past four are dropped: "a,,b,c,d,e" keeps
                // a, b, c and d.
                if (StringUtils.isNotBlank(url) && imageURLs.size() < IMAGE_VIEWS.length) {
                    imageURLs.add(url.trim());
                }
            }
        }
    }

    /**
     * Returns null when details are hidden or there are no images. Built once and cached.
     */
    @Override
    RemoteViews getBigView() {
        if (!(showDetails && hasDetails())) {
            return null;
        }
        if (mBigView == null) {
            mBigView = new RemoteViews(context.getPackageName(), R.layout.collage_notification_big);
            // Hides the slots from the URL count up: with two URLs, the third and fourth images
            // are GONE.
            for (int i = imageURLs.size(); i < IMAGE_VIEWS.length; i++) {
                mBigView.setViewVisibility(IMAGE_VIEWS[i], View.GONE);
            }

            this.increamentRunningTasks();
            // Started only on the first build; later calls, including the repost from
            // onPostExecute, return the cached view without loading again.
            new putCollageImagesTask().execute();
        }
        return mBigView;
    }

    @Override
    public NotificationType getType() {
        return NotificationType.COLLAGE;
    }

    @Override
    boolean hasDetails() {
        return !imageURLs.isEmpty();
    }

    /**
     * Loads the images into the cached big view and reposts once all are done.
     */
    private class putCollageImagesTask extends AsyncTask<String, Void, Bitmap[]> {

        @Override
        protected Bitmap[] doInBackground(String... strings) {
            Bitmap[] bitmaps = new Bitmap[imageURLs.size()];
            for (int i = 0; i < bitmaps.length; i++) {
                // Loads one after another; a failed load returns null and that slot is given a
                // null bitmap.
                bitmaps[i] = loadBitmap(imageURLs.get(i));
            }
            return bitmaps;
        }

        @Override
        protected void onPostExecute(Bitmap[] bitmaps) {
            decreamentRunningTasks();
            // Null when HIDE_DETAILS cleared the view meanwhile; the bitmaps are then dropped and
            // nothing is reposted.
            if (mBigView != null) {
                for (int i = 0; i < bitmaps.length; i++) {
                    // bitmaps has one entry per URL, at most four, so each index has a slot.
                    mBigView.setImageViewBitmap(IMAGE_VIEWS[i], bitmaps[i]);
                }
                SmartNotificationManager.getInstance(context).notify(context, CollageNotification.this);
            }
        }
    }
}
