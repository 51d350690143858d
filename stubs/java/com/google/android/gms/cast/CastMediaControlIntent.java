/*
 * Stand-in for Google Play services' cast framework (play-services-cast): the id of the
 * default media receiver.
 */
package com.google.android.gms.cast;

public final class CastMediaControlIntent {
    public static final String DEFAULT_MEDIA_RECEIVER_APPLICATION_ID = "CC1AD845";

    private CastMediaControlIntent() {
    }
}
