/*
 * Tracks the device's connection type and tells registered listeners when the network becomes
 * available or unavailable. As a broadcast receiver, onReceive reads the active network from
 * ConnectivityManager, stores the result in the static connectionState and calls each listener
 * with networkAvailable for WiFi or mobile and networkUnavailable when not connected. checkState
 * updates the same shared state without notifying anyone, while the isConnected methods query the
 * system directly and leave the state untouched. The listener list and the state are static, so
 * every receiver instance shares them.
 */
package de.pelrivo.webapp.library.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

public class NetworkConnectionHelper extends BroadcastReceiver {

  private static final String TAG = NetworkConnectionHelper.class.getSimpleName();

  /**
   * Positive values mean connected and negative ones not connected; notifyListener relies on that
   * sign, and 0 triggers no callback. The fields are not final, so reassigning them changes that
   * mapping.
   */
  public static int CONNECTED_VIA_WIFI = 2;
  public static int CONNECTED_VIA_MOBILE = 1;
  public static int CONNECTION_NOT_DETERMINED = 0;
  public static int NOT_CONNECTED = -1;

  protected static List<NetworkStateReceiverListener> listeners = new ArrayList<>();
  /**
   * Stays at CONNECTION_NOT_DETERMINED (0) until checkState or onReceive first runs.
   */
  protected static int connectionState = CONNECTION_NOT_DETERMINED;


  // returns 2 for WiFi, 1 for mobile, -1 otherwise
  private static int getConnectionType(Context context) {
    // An active network that is neither WiFi nor mobile, such as Ethernet, also leaves
    // NOT_CONNECTED.
    int type = NOT_CONNECTED;
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
    if (activeNetwork != null) {
      if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
        type = CONNECTED_VIA_WIFI;
      }
      if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
        type = CONNECTED_VIA_MOBILE;
      }
    }
    return type;
  }

  public static void addListener(NetworkStateReceiverListener l) {
    // Duplicates are detected by equals, so a listener added twice still gets one callback per
    // change.
    if (!listeners.contains(l)) {
      listeners.add(l);
    }
  }

  private static void notifyListener(NetworkStateReceiverListener l) {
    if (l == null) return;
    // Example: WiFi stores 2 and calls networkAvailable, no network stores -1 and calls
    // networkUnavailable, and 0 calls neither. Exceptions from one listener are printed so the
    // remaining listeners are still notified.
    if (connectionState > 0) {
      try {
        l.networkAvailable();
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else if (connectionState < 0) {
      try {
        l.networkUnavailable();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  private void notifyListeners() {
    // Listeners must not call addListener or removeListener from a callback: the list would change
    // during this loop, and onReceive swallows the resulting exception, skipping the later
    // listeners.
    for (NetworkStateReceiverListener l : listeners) {
      notifyListener(l);
    }
  }

  /**
   * Refreshes the shared state without notifying listeners and returns the new value.
   */
  public static int checkState(Context context) {
    connectionState = getConnectionType(context);
    return connectionState;
  }

  public static boolean isConnected(Context context) {
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
    // Unlike getConnectionType, accepts any network type but also requires it to be connected or
    // connecting.
    return (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
  }

  public static boolean isConnectedViaMobile(Context context) {
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
    return (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE);
  }

  public static boolean isConnectedViaWiFi(Context context) {
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
    return (activeNetwork != null && activeNetwork.getType() ==ConnectivityManager.TYPE_WIFI);
  }

  public static void removeListener(NetworkStateReceiverListener l) {
    listeners.remove(l);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // Any exception from the lookup or from the listener loop is dropped, leaving connectionState
    // at whatever was last assigned.
    try {
      connectionState = getConnectionType(context);
      notifyListeners();
    } catch (Exception e) {
    }
  }

  public interface NetworkStateReceiverListener {
    void networkAvailable();
    void networkUnavailable();
  }

}
