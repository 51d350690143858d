/*
 * Stand-in for Google Play services' cast framework (play-services-cast): the item the cast
 * device plays. Only the stand-in's RemoteMediaClient creates one, hence the public constructor
 * the real class lacks.
 */
package com.google.android.gms.cast;

public class MediaQueueItem {
    private final MediaInfo media;

    public MediaQueueItem(MediaInfo media) {
        this.media = media;
    }

    public MediaInfo getMedia() {
        return media;
    }
}
