package de.pelrivo.chromecast.utils;

/**
 * State of the remote player. Passed on as ordinal, in the same order as the first values of
 * PlayerState.
 */
public enum CastPlayerState {
    UNKNOWN,
    IDLE,
    BUFFERING,
    PLAYING,
    PAUSED
}
