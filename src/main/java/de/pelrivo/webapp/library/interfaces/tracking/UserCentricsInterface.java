package de.pelrivo.webapp.library.interfaces.tracking;

import android.widget.FrameLayout;

/**
 * Implemented by an Application that shows the Usercentrics consent layers.
 */
public interface UserCentricsInterface {

    void showUsercentricsFirstLayer(FrameLayout container);

    void showUsercentricsSecondLayer(FrameLayout container);
}
