/*
 * Stand-in for Google Play services' cast framework (play-services-cast): the device of a cast
 * session. Only the stand-in device creates one, hence the public constructor the real class
 * lacks.
 */
package com.google.android.gms.cast;

public class CastDevice {
    private final String deviceId;
    private final String friendlyName;
    private final String modelName;

    public CastDevice(String deviceId, String friendlyName, String modelName) {
        this.deviceId = deviceId;
        this.friendlyName = friendlyName;
        this.modelName = modelName;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public String getModelName() {
        return modelName;
    }
}
