package de.pelrivo.webapp.library.utils;

import android.os.Bundle;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * One playlist entry. The exposed fields are read with Gson from the item's play bundle; pos is in
 * milliseconds. The bundle itself is kept alongside but is not serialized.
 */
public class PlaylistMediaItem implements Serializable {

    @Expose
    public String url;

    @Expose
    public String subtitleUrl;

    @Expose
    public String tag;

    @Expose
    public long pos;

    @Expose
    public int maxBitrate;

    public transient Bundle playBundle;
}
