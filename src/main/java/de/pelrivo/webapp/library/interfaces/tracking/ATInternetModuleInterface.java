package de.pelrivo.webapp.library.interfaces.tracking;

/**
 * Implemented by an Application that tracks with AT Internet.
 */
public interface ATInternetModuleInterface {

    boolean isATInternetInitialized();

    void initATInternetModule();

    void atinternetStartTrackVideo(String title, int duration);

    void atinternetStartTrackAudio(String title, int duration);

    void atinternetStopTrackVideo();

    void atinternetStopTrackAudio();
}
