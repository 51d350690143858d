/*
 * Chooses one share route per call: an image config JSON first, then an image URL, then an audio
 * URL, otherwise plain text. The image routes decode a Bitmap with AsyncTaskUtil.BitmapAsync and
 * write it as PNG into the share folder. The audio route streams the source into a file named
 * after the URL's last path segment with AsyncTaskUtil.AudioAsync. When loading fails, the source
 * URL is appended to the message and text is shared instead. Every route ends in startChooser,
 * which builds a single ACTION_SEND intent and, for files, grants read access to a FileProvider
 * URI.
 */
package de.pelrivo.webapp.library.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.core.content.FileProvider;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Opens the system share sheet for text, images and audio. Images and audio are loaded in the
 * background into the "share" folder of the external files dir and handed over through the
 * FileProvider (xml/share_paths).
 */
public class ShareHelper {

    private static final String SHARE_FOLDER = "share";
    /**
     * The authority is the package name plus this suffix and has to equal the authority of the
     * declared provider, or getUriForFile throws.
     */
    private static final String FILE_PROVIDER_SUFFIX = ".fileprovider";

    /**
     * Filled by the caller before shareIt; the fallbacks change message in place through
     * addUrlToMessage.
     */
    public static class ShareData {
        /**
         * JSON config of the image to load: "url" and optional "data" (form fields to POST)
         */
        public String bitmapJSON;
        public String audioURL;
        public String imageUrl;
        private String message;
        private String subject;

        public void setMessage(String message) {
            this.message = message;
        }

        public void setSubject(String subject) {
            this.subject = subject;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        /**
         * Shares the URL as text when its content could not be loaded.
         */
        private void addUrlToMessage(String url) {
            // For example, message "Hi" and url "u" give "Hi\nu", and an empty message gives just
            // "u".
            message = StringUtils.isEmpty(message) ? url : message + "\n" + url;
        }
    }

    public static void shareIt(final Activity activity, final ShareData data) {
        // bitmapJSON wins even when imageUrl is also set; this route passes no fallback URL, so a
        // failed load shares only the existing text.
        if (StringUtils.isNotEmpty(data.bitmapJSON)) {
            shareBitmap(activity, data, data.bitmapJSON, null);
        } else if (StringUtils.isNotEmpty(data.imageUrl)) {
            try {
                // The plain URL is wrapped as {"url": imageUrl} for the loader and is also passed
                // on as the text fallback.
                shareBitmap(activity, data, new JSONObject().put("url", data.imageUrl).toString(), data.imageUrl);
            } catch (JSONException e) {
                // If the config cannot be built, nothing is shared.
                e.printStackTrace();
            }
        } else if (StringUtils.isNotEmpty(data.audioURL)) {
            shareAudio(activity, data);
        } else {
            startChooser(activity, data, null, null);
        }
    }

    private static File getShareFolder(Activity activity) {
        File folder = new File(activity.getExternalFilesDir(null), SHARE_FOLDER);
        // The result of mkdirs is not checked; if the folder is missing, opening the output file
        // throws and the text fallback runs.
        folder.mkdirs();
        return folder;
    }

    private static void shareBitmap(final Activity activity, final ShareData data, String bitmapConfig, final String url) {
        new AsyncTaskUtil.BitmapAsync() {
            @Override
            protected void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);
                // A null bitmap means the load failed.
                if (bitmap != null) {
                    // The fixed name makes each image share overwrite the previous file.
                    File file = new File(getShareFolder(activity), "share_image.png");
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        startChooser(activity, data, file, "image/png");
                        // Returning here skips the text fallback below.
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Only the imageUrl route has a URL to fall back to.
                if (url != null) {
                    data.addUrlToMessage(url);
                }
                startChooser(activity, data, null, null);
            }
        }.execute(bitmapConfig);
    }

    private static void shareAudio(final Activity activity, final ShareData data) {
        // Local files are read through a file URL
        String url = new File(data.audioURL).exists() ? Uri.fromFile(new File(data.audioURL)).toString() : data.audioURL;
        // For example, the path "/audio/ep1.mp3" gives "ep1.mp3"; a URL without a path or a file
        // name gives "share_audio".
        String name = StringUtils.defaultIfEmpty(FilenameUtils.getName(Uri.parse(url).getPath()), "share_audio");
        final File file = new File(getShareFolder(activity), name);
        final FileOutputStream out;
        try {
            out = new FileOutputStream(file);
            // The loader writes through the file descriptor, so the stream stays open until
            // onPostExecute closes it.
            new AsyncTaskUtil.AudioAsync(out.getFD()) {
                @Override
                protected void onPostExecute(Void v) {
                    super.onPostExecute(v);
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // An empty file counts as a failed load, and the original audioURL is then
                    // shared as text.
                    if (file.length() > 0) {
                        String mimeType = Utils.getMimeType(file.getName());
                        startChooser(activity, data, file, mimeType != null ? mimeType : "audio/*");
                    } else {
                        data.addUrlToMessage(data.audioURL);
                        startChooser(activity, data, null, null);
                    }
                }
            }.execute(url);
        } catch (IOException e) {
            e.printStackTrace();
            // Opening the output file failed, so the original audioURL is shared as text.
            data.addUrlToMessage(data.audioURL);
            startChooser(activity, data, null, null);
        }
    }

    private static void startChooser(Activity activity, ShareData data, File file, String mimeType) {
        // A message that follows the subject starts with a line break
        String text = StringUtils.defaultString(data.subject) + StringUtils.defaultString(data.message);
        // With neither a file nor any text there is nothing to send, and no chooser opens.
        if (file == null && StringUtils.isEmpty(text)) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        if (StringUtils.isNotEmpty(data.subject)) {
            intent.putExtra(Intent.EXTRA_SUBJECT, data.subject);
        }
        if (StringUtils.isNotEmpty(text)) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        if (file != null) {
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + FILE_PROVIDER_SUFFIX, file);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setType(mimeType);
            // Without this flag the receiving app could not open the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.setType("text/plain");
        }
        // A null title leaves the chooser with the system's default title.
        activity.startActivity(Intent.createChooser(intent, null));
    }
}
