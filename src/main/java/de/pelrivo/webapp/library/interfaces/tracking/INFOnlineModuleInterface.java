/*
 * Declares INFOnline tracking: an initialization check and setup, start and stop of audio and
 * video tracking with a category and comment, and activity start and stop hooks.
 */
package de.pelrivo.webapp.library.interfaces.tracking;

import android.content.Context;

/**
 * Implemented by an Application that tracks with INFOnline.
 */
public interface INFOnlineModuleInterface {

    boolean isINFOnlineInitialized();

    void initINFOnlineModule(Context context);

    void infonlineStartTrackVideo(String category, String comment);

    void infonlineStartTrackAudio(String category, String comment);

    void infonlineStopTrackVideo();

    void infonlineStopTrackAudio();

    void infonlineOnActivityStart();

    void infonlineOnActivityStop();
}
