/*
 * Turns raw sensor angles from OrientationEventListener into portrait or landscape changes for one
 * listener, through a lazily created singleton. The first valid angle takes orientation from the
 * current resource configuration and reports it. After that, an angle crossing a threshold,
 * compared with the previous angle, switches between the two states and reports each switch.
 * orientation and lastOrientation persist between callbacks, and setOrientation can overwrite the
 * state from outside.
 */
package de.pelrivo.webapp.library.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.view.OrientationEventListener;

public class OrientationManager extends OrientationEventListener {

  private static final String TAG = OrientationManager.class.getName();
  private static OrientationManager instance;

  private Context context;
  private OrientationChangeListener listener;
  /**
   * orientation holds a Configuration constant; lastOrientation holds the previous sensor angle in
   * degrees and starts at 0.
   */
  private int lastOrientation, orientation;

  private OrientationManager(Context context) {
    super(context);
    this.context = context;
  }

  /**
   * The Context from the first call is kept; later calls return the same instance and ignore their
   * argument.
   */
  public static OrientationManager getInstance(Context context) {
    if (instance == null) {
      instance = new OrientationManager(context);
    }
    return instance;
  }

  public int getOrientation() {
    return orientation;
  }

  @Override
  public void onOrientationChanged(int newOrientation) {

    // ORIENTATION_UNKNOWN (-1) is reported when the device lies flat. lastOrientation is left
    // unchanged.
    if (newOrientation == ORIENTATION_UNKNOWN) {
      return;
    }

    // ORIENTATION_UNDEFINED is 0, the field's default, so this runs on the first valid reading or
    // after setOrientation(0).
    if (orientation == Configuration.ORIENTATION_UNDEFINED) {
      orientation = context.getResources().getConfiguration().orientation;
      if (listener != null) {
        listener.onOrientationChanged(orientation);
      }
    }

  /*
   * When user turns phone display from landscape to portrait
   *
   */

    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
      // Example: in landscape, a previous angle of 20 and a new angle of 5 crosses 10 and switches
      // to portrait; a move from 300 to 355 crosses 350 and does the same.
      if (lastOrientation > 10 && newOrientation <= 10 ||
        lastOrientation < 350 && lastOrientation > 270 && newOrientation >= 350) {
        if (listener != null) {
          listener.onOrientationChanged(Configuration.ORIENTATION_PORTRAIT);
        }
        orientation = Configuration.ORIENTATION_PORTRAIT;
      }
    }

  /*
   * When user turns phone display from portrait to landscape
   */

    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
      // Example: in portrait, 80 to 95 crosses 90 and 290 to 275 crosses 280, each switching to
      // landscape. The angles that trigger the landscape-to-portrait switch above cannot satisfy
      // this check, so one reading causes at most one switch.
      if (lastOrientation < 90 && newOrientation >= 90 && newOrientation < 270 ||
        lastOrientation > 280 && newOrientation <= 280 && newOrientation > 180) {
        if (listener != null) {
          listener.onOrientationChanged(Configuration.ORIENTATION_LANDSCAPE);
        }
        orientation = Configuration.ORIENTATION_LANDSCAPE;
      }
    }

    // Stored on every valid reading, whether or not it switched, so the next call compares against
    // it.
    lastOrientation = newOrientation;
  }

  public void setOrientation(int orientation) {
    this.orientation = orientation;
  }

  public void setOrientationChangedListener(OrientationChangeListener listener) {
    this.listener = listener;
  }

  public interface OrientationChangeListener {
    void onOrientationChanged(int orientation);
  }
}
