/*
 * Stand-in for Google Play services' cast framework (play-services-cast-framework): the options
 * an OptionsProvider hands to CastContext.
 */
package com.google.android.gms.cast.framework;

public class CastOptions {
    private String receiverApplicationId;

    private CastOptions() {
    }

    public String getReceiverApplicationId() {
        return receiverApplicationId;
    }

    public static final class Builder {
        private final CastOptions options = new CastOptions();

        public Builder() {
        }

        public Builder setReceiverApplicationId(String receiverApplicationId) {
            options.receiverApplicationId = receiverApplicationId;
            return this;
        }

        public CastOptions build() {
            return options;
        }
    }
}
