package com.pelrivo.breakingpush;

/**
 * Thrown by BreakingPush.onApplicationCreate when the basic library data (app id, app secret) is
 * missing in the meta-data.
 */
public class InitializationException extends Exception {

    public InitializationException(String message) {
        super(message);
    }
}
