package de.pelrivo.webapp.library.testing;

import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Robolectric's AudioTrack counts every frame written as played at once, so a file ends as soon
 * as it is loaded and playback never gets ready. This one plays what it holds at its sample
 * rate by the Android clock, from play() on, as a device does.
 */
@Implements(AudioTrack.class)
public class PacedAudioTrackShadow extends ShadowAudioTrack {
    @RealObject
    private AudioTrack realTrack;
    private long playedFrames;
    private long playingSince = -1;

    @Implementation
    @Override
    protected int getPlaybackHeadPosition() {
        long now = SystemClock.elapsedRealtime();
        long written = super.getPlaybackHeadPosition();
        if (playingSince >= 0) {
            playedFrames = Math.min(written, playedFrames + (now - playingSince) * realTrack.getSampleRate() / 1000);
        }
        playingSince = realTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING ? now : -1;
        return (int) playedFrames;
    }

    @Implementation
    @Override
    protected void flush() {
        super.flush();
        playedFrames = 0;
    }
}
