/*
 * Holds two background network tasks. BitmapAsync takes a JSON string with a url and an optional
 * data object, sends a GET request (or a form-encoded POST when data is present), and decodes the
 * response into a Bitmap. AudioAsync downloads the whole body of a URL into memory and writes it
 * to the file descriptor given to its constructor. Both catch every exception, so a failure shows
 * only as a null Bitmap or an unwritten file.
 */
package de.pelrivo.webapp.library.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Pair;

import androidx.annotation.Nullable;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

public class AsyncTaskUtil {


    public static class BitmapAsync extends AsyncTask<String, String, Bitmap> {

        String logTag = getClass().getSimpleName();


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


        @Override
        protected Bitmap doInBackground(@NotNull String... strings) {

            Bitmap bmp = null;
            try {
                // Expects JSON such as {"url": "...", "data": {...}}. Invalid JSON or a missing
                // url key throws, which ends in a null result.
                JSONObject conf = new JSONObject(strings[0]);
                if (!StringUtils.isNotEmpty(conf.getString("url")))
                    return null;
                String url = conf.getString("url");
                URL myFileUrl = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
                List<Pair<String, String>> params = new ArrayList<>();
                // optJSONObject yields null when data is absent or not an object, and the
                // connection then stays on its default GET.
                JSONObject data = conf.optJSONObject("data");
                if (data != null) {
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
                    conn.setRequestProperty("Accept", "*/*");
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    for (Iterator<String> iter = data.keys(); iter.hasNext(); ) {
                        String key = iter.next();
                        String value = data.getString(key);
                        // Pairs with an empty key or value are left out of the body.
                        if (StringUtils.isNotEmpty(key) && StringUtils.isNotEmpty(value))
                            params.add(new Pair<>(key, value));
                    }
                    OutputStream os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, StandardCharsets.UTF_8));
                    // The body is written and closed before getInputStream is called, because the
                    // response can only be read after the request body is complete.
                    writer.write(buildQueryString(params));
                    writer.flush();
                    writer.close();
                    os.close();
                }
                // decodeStream returns null for a body that is not a decodable image, and that
                // null becomes the result.
                try (InputStream is = conn.getInputStream()) {
                    bmp = BitmapFactory.decodeStream(is);
                } finally {
                    conn.disconnect();
                }
            } catch (Exception e) {
            }
            return bmp;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }

        /**
         * Joins pairs as key=value separated by &, URL-encoding both sides in UTF-8. For example,
         * (q, "a b") and (n, "1") give q=a+b&n=1.
         */
        private String buildQueryString(List<Pair<String, String>> params) throws
                UnsupportedEncodingException {

            StringBuilder result = new StringBuilder();
            boolean first = true;

            // The first flag keeps a separator from being written before the first pair; an empty
            // list gives an empty string.
            for (Pair<String, String> pair : params) {
                if (first)
                    first = false;
                else
                    result.append("&");

                result.append(URLEncoder.encode(pair.first, "UTF-8"));
                result.append("=");
                result.append(URLEncoder.encode(pair.second, "UTF-8"));
            }

            return result.toString();
        }
    }

    public static class AudioAsync extends AsyncTask<String, String, Void> {

        String logTag = getClass().getSimpleName();
        private final FileDescriptor outputDescriptor;


        /**
         * The descriptor must be open for writing. It is used when doInBackground runs, not at
         * construction.
         */
        public AudioAsync(FileDescriptor fileDescriptor) {
            this.outputDescriptor = fileDescriptor;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(@NotNull String... strings) {
            try {
                String audioUrl = strings[0];

                // A null or empty URL returns at once and leaves the descriptor untouched.
                if (StringUtils.isEmpty(audioUrl))
                    return null;

                final URL url = new URL(audioUrl);

                // The body is read to its end, so one sent without a length (chunked) is read too.
                byte[] data = IOUtils.toByteArray(url);
                // The payload is written in one call after the download has finished, so a
                // download that fails writes nothing.
                try (DataOutputStream out = new DataOutputStream(new FileOutputStream(outputDescriptor))) {
                    out.write(data);
                    out.flush();
                }

            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(@Nullable Void v) {
            super.onPostExecute(v);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }
    }


}
