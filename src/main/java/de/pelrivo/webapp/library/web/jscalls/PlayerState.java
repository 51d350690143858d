package de.pelrivo.webapp.library.web.jscalls;

/**
 * Player states sent to the web app by name. The first five share their order with the cast
 * player's states, which are mapped over by ordinal.
 */
public enum PlayerState {
    UNKNOWN,
    IDLE,
    BUFFERING,
    PLAYING,
    PAUSED,
    STOPPED,
    FINISHED
}
