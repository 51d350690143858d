/*
 * Stand-in for Google Play services' cast framework (play-services-cast): a seek on the cast
 * device.
 */
package com.google.android.gms.cast;

public class MediaSeekOptions {
    public static final int RESUME_STATE_UNCHANGED = 0;
    public static final int RESUME_STATE_PLAY = 1;
    public static final int RESUME_STATE_PAUSE = 2;

    private long position;
    private int resumeState = RESUME_STATE_UNCHANGED;

    private MediaSeekOptions() {
    }

    public long getPosition() {
        return position;
    }

    public int getResumeState() {
        return resumeState;
    }

    public static class Builder {
        private final MediaSeekOptions options = new MediaSeekOptions();

        public Builder() {
        }

        public Builder setPosition(long position) {
            options.position = position;
            return this;
        }

        public Builder setResumeState(int resumeState) {
            options.resumeState = resumeState;
            return this;
        }

        /**
         * Returns one shared instance, so later setters change it; the library builds a new one
         * each call.
         */
        public MediaSeekOptions build() {
            return options;
        }
    }
}
