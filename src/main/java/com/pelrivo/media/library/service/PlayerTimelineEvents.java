/*
 * A static timeline-update hook taking a listener and a millisecond delta; its body is empty.
 */
package com.pelrivo.media.library.service;

public final class PlayerTimelineEvents {

    public static void dispatchTimelineUpdate(ExoPlayerService.PlayerTimelineListener listener, long deltaDurationInMilliSec) {

    }

}
