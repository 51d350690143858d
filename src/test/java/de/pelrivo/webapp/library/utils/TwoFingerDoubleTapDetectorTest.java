package de.pelrivo.webapp.library.utils;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.ViewConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules of the two-finger double tap: two fingers, two taps, within the double-tap timeout;
 * the activity hands each event in twice (dispatchTouchEvent and onTouchEvent).
 */
@RunWith(RobolectricTestRunner.class)
public class TwoFingerDoubleTapDetectorTest {

    private int taps;
    private final TwoFingerDoubleTapDetector detector = new TwoFingerDoubleTapDetector() {
        @Override
        public void onTwoFingerDoubleTap() {
            taps++;
        }
    };

    private static MotionEvent event(long down, long at, int action, int pointers) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 10 * i;
        }
        return MotionEvent.obtain(down, at, action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * A tap with the given number of fingers, each event handed in twice.
     */
    private void tap(long down, int fingers, long length) {
        int pointerDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        int pointerUp = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        MotionEvent[] events = fingers == 1
                ? new MotionEvent[]{event(down, down, MotionEvent.ACTION_DOWN, 1), event(down, down + length, MotionEvent.ACTION_UP, 1)}
                : new MotionEvent[]{event(down, down, MotionEvent.ACTION_DOWN, 1), event(down, down + 5, pointerDown, fingers),
                        event(down, down + length - 5, pointerUp, fingers), event(down, down + length, MotionEvent.ACTION_UP, 1)};
        for (MotionEvent e : events) {
            detector.onTouchEvent(e);
            detector.onTouchEvent(e);
        }
    }

    @Test
    public void onlyTwoQuickTwoFingerTapsCount() {
        long timeout = ViewConfiguration.getDoubleTapTimeout();
        tap(1000, 2, 50);
        assertEquals(0, taps);
        tap(1100, 2, 50);
        assertEquals(1, taps);
        // the next double tap starts anew
        tap(1200, 2, 50);
        assertEquals(1, taps);

        // one finger, three fingers, a second tap too late, a held tap: none
        tap(5000, 1, 50);
        tap(5100, 1, 50);
        tap(6000, 3, 50);
        tap(6100, 3, 50);
        tap(7000, 2, 50);
        tap(7050 + timeout + 1, 2, 50);
        tap(9000, 2, timeout + 1);
        tap(9000 + timeout + 50, 2, 50);
        assertEquals(1, taps);

        // a cancelled gesture between two taps
        tap(12000, 2, 50);
        detector.onTouchEvent(event(12080, 12090, MotionEvent.ACTION_CANCEL, 1));
        tap(12100, 2, 50);
        assertEquals(1, taps);
    }
}
