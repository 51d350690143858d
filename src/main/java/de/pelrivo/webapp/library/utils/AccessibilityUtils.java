package de.pelrivo.webapp.library.utils;

import android.view.View;
import android.view.accessibility.AccessibilityEvent;

/**
 * Helpers for accessibility services.
 */
public class AccessibilityUtils {

    /**
     * Moves the focus to the view and tells accessibility services about it, so they read it next.
     */
    public static void requestFocus(View view) {
        view.requestFocus();
        view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
    }
}
