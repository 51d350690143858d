package de.pelrivo.webapp.library.utils;

import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Detects two taps with two fingers in a row.
 */
public abstract class TwoFingerDoubleTapDetector {

    private static final int TIMEOUT = ViewConfiguration.getDoubleTapTimeout();

    private boolean twoFingerGesture = false;
    private long lastTapUpTime = 0;

    public abstract void onTwoFingerDoubleTap();

    /**
     * @return true if the event completed a two finger double tap
     */
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                twoFingerGesture = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A third finger ends the gesture as a tap
                twoFingerGesture = event.getPointerCount() == 2;
                break;
            case MotionEvent.ACTION_UP:
                if (!twoFingerGesture || event.getEventTime() - event.getDownTime() > TIMEOUT) {
                    lastTapUpTime = 0;
                    break;
                }
                // The same event may come twice (dispatch and onTouchEvent): the second tap starts after the first
                if (lastTapUpTime > 0 && event.getDownTime() > lastTapUpTime
                        && event.getDownTime() - lastTapUpTime <= TIMEOUT) {
                    lastTapUpTime = 0;
                    twoFingerGesture = false;
                    onTwoFingerDoubleTap();
                    return true;
                }
                lastTapUpTime = event.getEventTime();
                break;
            case MotionEvent.ACTION_CANCEL:
                twoFingerGesture = false;
                lastTapUpTime = 0;
                break;
            default:
                break;
        }
        return false;
    }
}
