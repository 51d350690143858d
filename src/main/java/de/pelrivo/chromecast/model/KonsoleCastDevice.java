package de.pelrivo.chromecast.model;

import com.google.android.gms.cast.CastDevice;

/**
 * The cast device of a session. Without a CastDevice all fields stay empty.
 */
public class KonsoleCastDevice {
    public String deviceId = "";
    public String friendlyName = "";
    public String modelName = "";

    public KonsoleCastDevice() {
    }

    public KonsoleCastDevice(CastDevice castDevice) {
        if (castDevice != null) {
            this.deviceId = castDevice.getDeviceId();
            this.friendlyName = castDevice.getFriendlyName();
            this.modelName = castDevice.getModelName();
        }
    }
}
