/*
 * A static hook that takes a listener, a media item and its media infos; its body performs no
 * work.
 */
package com.pelrivo.media.library.service;

import com.google.android.exoplayer2.MediaItem;

public final class MediaItemEvents {

    public static void dispatchMediaItemEvent(
            ExoPlayerService.ExoPlayerListener listeners, MediaItem mediaItem, ExoPlayerService.MediaInfos mediaInfos) {

    }
}
