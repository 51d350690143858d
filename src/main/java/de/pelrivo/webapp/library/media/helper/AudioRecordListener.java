package de.pelrivo.webapp.library.media.helper;

/**
 * Receives the start and stop events of AudioRecordHelper's recorder and player.
 */
public interface AudioRecordListener {

    void onRecorderStarted();

    /**
     * @param recordingDuration length of the recording in milliseconds
     */
    void onRecorderStopped(long recordingDuration);

    void onPlayerStarted();

    void onPlayerStopped();
}
