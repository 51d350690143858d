package de.pelrivo.chromecast.listeners;

import de.pelrivo.chromecast.model.DiscoveredDevice;
import de.pelrivo.chromecast.model.KonsoleCastDevice;

import java.util.List;

/**
 * Callbacks of KonsoleCast about cast devices, the cast session and the remote player.
 */
public interface KonsoleCastListener {

    void onCastDeviceConnected(KonsoleCastDevice device);

    void onCastDeviceConnecting(KonsoleCastDevice device);

    void onCastDeviceConnectionError(KonsoleCastDevice device);

    void onCastDeviceDisconnecting(KonsoleCastDevice device);

    /**
     * @param lastPosition last known position on the device in ms, or -1 if unknown
     */
    void onCastDeviceDisconnected(KonsoleCastDevice device, long lastPosition);

    void availableCastDevices(List<DiscoveredDevice> devices);

    /**
     * @param state         CastPlayerState ordinal of the new state
     * @param previousState CastPlayerState ordinal of the previous state
     */
    void onPlayerStateChanged(int state, int previousState, long duration, long position);

    void onStreamProgressUpdate(long position, long duration);
}
