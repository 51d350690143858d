/*
 * Static helpers with no shared state. They convert Bundles to JSON objects and maps, turn URLs
 * into document ids, MD5 hex strings and random file names, look up MIME types and extensions, and
 * compare free external storage against a threshold from manifest metadata. They also cover a few
 * Android chores: hiding the keyboard, checking Play services and enforcing the main thread. A few
 * methods call each other: checkDeviceMemory uses getMemoryThresholdFromMetadata,
 * generateFileNameFromUrl uses getMimeType, and getDocIdFromAssetsUrl uses convertUrlToDocId.
 */
package de.pelrivo.webapp.library.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.StatFs;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import de.pelrivo.webapp.library.activity.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {


  public static JSONObject bundleToJSON(Bundle bundle) {
    // A null or empty bundle gives an empty object, never null.
    if (bundle == null || bundle.size() == 0) {
      return new JSONObject();
    } else {
      JSONObject json = new JSONObject();

      for (String key : bundle.keySet()) {
        try {
          // Values go through JSONObject.wrap, so nested collections and maps become JSON types. A
          // key whose put throws is skipped without any report.
          json.put(key, JSONObject.wrap(bundle.get(key)));
        } catch (JSONException e) {
        }
      }
      return json;
    }
  }

  /**
   * Values are kept as the raw Bundle objects, and a null bundle gives an empty map.
   */
  public static Map<String, Object> bundleToMap(Bundle bundle) {
    Map<String, Object> ret = new HashMap<>();

    if (bundle != null && bundle.size() > 0) {
      for (String key : bundle.keySet()) {
        ret.put(key, bundle.get(key));
      }
    }

    return ret;
  }


  public static boolean checkDeviceMemory(Context context) {
    StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());

    int memoryThresholdMB = getMemoryThresholdFromMetadata(context);
    long availableSpace = stat.getAvailableBytes();

    // The megabyte threshold is widened to long before multiplying. For example, 500 MB becomes
    // 524,288,000 bytes, and the free space must be strictly greater than that.
    return availableSpace > ((long) memoryThresholdMB * 1024L * 1024L);
  }

  /**
   * Reads in 1 KB chunks until read returns -1. The stream is not closed here, so the caller keeps
   * ownership of it.
   */
  public static byte[] consumeInputStream(InputStream inputStream) throws IOException {
    ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

    int nRead;
    byte[] data = new byte[1024];

    while ((nRead = inputStream.read(data)) != -1) {
      byteBuffer.write(data, 0, nRead);
    }

    return byteBuffer.toByteArray();
  }

  public static Map<String, String> convertBundleToMap(Bundle bundle) {
    Map<String, String> map = new HashMap<>();

    if (bundle == null || bundle.size() == 0) {
      return map;
    } else {
      for (String key : bundle.keySet()) {
        // Bundle.getString returns null for values that are not strings, so such keys map to null.
        map.put(key, bundle.getString(key));
      }
    }

    return map;
  }

  public static Bundle convertMapToBundle(Map<String, String> map) {
    Bundle extras = new Bundle();

    if (map == null) {
      return extras;
    }

    for (Map.Entry<String, String> entry : map.entrySet()) {
      extras.putString(entry.getKey(), entry.getValue());
    }

    return extras;
  }

  public static String convertUrlToDocId(String uri) {
    // Every "/" becomes "|", so "a/b/c" gives "a|b|c".
    return uri.replace("/", "|");
  }

  public static String convertUrlToMD5(String uri) {
    // Null or empty input returns null, and so does any failure while hashing.
    if (StringUtils.isEmpty(uri)) {
      return null;
    }

    MessageDigest mdEnc;
    try {
      mdEnc = MessageDigest.getInstance("MD5");

      // US-ASCII encodes one byte per character, so uri.length() covers the whole encoded array.
      mdEnc.update(uri.getBytes(StandardCharsets.US_ASCII), 0, uri.length());

      byte[] md5 = mdEnc.digest();
      BigInteger number = new BigInteger(1, md5);
      // md5.length is 16, and shifting it left by one gives 32, so the format is "%032x" and keeps
      // leading zeros of the hash.
      return String.format("%0" + (md5.length << 1) + "x", number);
    } catch (Exception e) {
      e.printStackTrace();
    }

    return null;
  }

  public static void disableLogging() {
    ConsoleHandler consoleHandler = new ConsoleHandler();
    consoleHandler.setLevel(Level.OFF);

    // Both the added OFF handler and the OFF level apply to the "com.cloudant" logger.
    Logger.getLogger("com.cloudant").addHandler(consoleHandler);
    Logger.getLogger("com.cloudant").setLevel(Level.OFF);
  }

  public static String extractEpisodeIdFromDownloadID(String downloadId) {
    if (!StringUtils.isEmpty(downloadId)) {
      // Returns the text before the first "-", so "42-7" gives "42"; null or empty input gives an
      // empty string.
      return StringUtils.split(downloadId, "-")[0];
    }

    return "";
  }

  public static String generateFileNameFromUrl(String uri) {
    String mimeType = getMimeType(uri);

    String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
    // No extension is added when the MIME lookup gives none, so the name is the bare UUID.
    String extWithDot = (StringUtils.isEmpty(ext) ? "" : "." + ext);

    String uuid = UUID.randomUUID().toString();
    // For example, a ".mp3" URL yields a lower-case UUID followed by ".mp3".
    uuid = StringUtils.lowerCase(uuid);

    return uuid + extWithDot;
  }

  public static InputStream getByteStream(String data) {
    return new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8));
  }

  public static File getCloudantStoreFile(Context context) {
    return context.getDir(Constants.CLOUDANT_STORE_FOLDER, Context.MODE_PRIVATE);
  }

  public static String getDocIdFromAssetsUrl(String uri) {
    String fileName = uri;

    if (StringUtils.startsWith(uri, Constants.FILE_PROTOCOL)) {
      // The last occurrence of the prefix is used, and the remainder then has its slashes turned
      // into "|".
      int start = uri.lastIndexOf(Constants.FILE_PROTOCOL);
      // keeps the leading slash of the path
      fileName = uri.substring(start + 7);
    }

    return convertUrlToDocId(fileName);
  }

  public static String getExtension(String uri) {
    // Returns the text after the last dot, so "song.mp3" gives "mp3"; a string without a dot gives
    // null.
    if (uri.contains(".")) {
      return uri.substring(uri.lastIndexOf(".") + 1);
    } else {
      return null;
    }
  }

  public static String getFolderNameForFile(String uri) {
    String ext = FilenameUtils.getExtension(uri);
    // The comparison ignores case, so "MP3" also maps to "audio"; a name without an extension
    // falls to "others".
    ext = StringUtils.lowerCase(ext);

    switch (ext) {
      case "mp4":
      case "m4a":
      case "ogg":
      case "flac":
      case "wav":
      case "mp3":
      case "aac":
      case "wma": {
        return "audio";
      }
      default: {
        return "others";
      }
    }
  }

  public static int getMemoryThresholdFromMetadata(Context context) {
    int thresholdMB = Constants.DEFAULT_MEMORY_THRESHOLD;

    try {
      PackageManager pm = context.getPackageManager();
      ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
      Bundle metaData = ai.metaData;
      // A missing key or a value of zero or less falls back to the default, and a missing package
      // keeps the default as well.
      thresholdMB = metaData.getInt("com.pelrivo.library.MEMORY_CHECK_THRESHOLD", 0);

      if (thresholdMB <= 0) {
        thresholdMB = Constants.DEFAULT_MEMORY_THRESHOLD;
      }
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }

    return thresholdMB;
  }

  public static String getMimeType(String uri) {
    String mimeType = null;
    // Returns null when the URL has no extension or the extension has no known MIME type.
    String extension = MimeTypeMap.getFileExtensionFromUrl(uri);

    if (StringUtils.isNotEmpty(extension)) {
      mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    return mimeType;
  }

  public static Map<String, String> getResponseHeaders() {
    Map<String, String> headers = new HashMap<>();

    headers.put("content-type", "application/json");

    return headers;
  }

  public static int getUnixTimestamp() {
    long utcMillis = System.currentTimeMillis();
    long utcTime = utcMillis / 1000;
    // The value is seconds since the epoch, cast to int.
    return (int) utcTime;
  }

  public static void hideSoftInput(Activity activity) {
    // Does nothing for any activity other than MainActivity, or when no view has focus.
    if (activity instanceof MainActivity) {
      View view = activity.getCurrentFocus();

      InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);

      if (view != null) {
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
      }

    }
  }

  /**
   * Returns whether GoogleApiAvailability is available on the device
   *
   * @param context the context to use for API access
   * @return true if available
   */
  public static boolean isPlayServicesAvailable(Context context) {
    return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) ==
      ConnectionResult.SUCCESS;
  }

  public static void verifyThread() {
    // Compares the calling thread with the main looper's thread and throws a RuntimeException from
    // any other thread.
    if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
      String errorMsg = "Yooo!!! Player handling should always be done on Main Thread!";
      throw new RuntimeException(errorMsg);
    }
  }
}
