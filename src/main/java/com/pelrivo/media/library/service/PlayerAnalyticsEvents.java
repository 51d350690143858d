/*
 * Static dispatch points for player analytics moments, each taking an
 * ExoPlayerService.PlayerAnalyticsListener: item transition, start, pause, error, end, buffering,
 * seeking and release. Every body is empty, so none of them reaches the listener or keeps state.
 */
package com.pelrivo.media.library.service;

import com.google.android.exoplayer2.MediaItem;

public final class PlayerAnalyticsEvents {

    public static void dispatchMediaItemTransition(ExoPlayerService.PlayerAnalyticsListener listener, MediaItem mediaItem, ExoPlayerService.MediaInfos mediaInfos) {

    }

    public static void dispatchPlaybackStarted(ExoPlayerService.PlayerAnalyticsListener listener) {

    }

    public static void dispatchPlaybackPaused(ExoPlayerService.PlayerAnalyticsListener listener) {

    }

    /**
     * errorMsg is accepted but neither logged nor forwarded.
     */
    public static void dispatchErrorMessage(ExoPlayerService.PlayerAnalyticsListener listener, String errorMsg) {

    }

    public static void dispatchPlaybackEnded(ExoPlayerService.PlayerAnalyticsListener listener) {

    }

    public static void dispatchBuffering(ExoPlayerService.PlayerAnalyticsListener listener) {

    }

    public static void dispatchSeeking(ExoPlayerService.PlayerAnalyticsListener listener) {

    }

    public static void dispatchRelease(ExoPlayerService.PlayerAnalyticsListener listener) {

    }

}
