package de.pelrivo.chromecast.model;

import androidx.mediarouter.media.MediaRouter;

/**
 * A media route that supports remote playback, as reported to the web app.
 */
public class DiscoveredDevice {
    // the route id; stable for the same device, so it serves as key
    public String deviceId;
    public String name;
    public String description;

    public DiscoveredDevice(MediaRouter.RouteInfo info) {
        this.deviceId = info.getId();
        this.name = info.getName();
        this.description = info.getDescription();
    }
}
