package de.pelrivo.chromecast.model;

import androidx.annotation.NonNull;

/**
 * Holds a media to be cast together with some initial parameters used for streaming.
 */
@SuppressWarnings({"SameParameterValue", "FieldCanBeLocal"})
public class KonsoleCastMedia {

    // streamType: Unknown
    public static final int STREAM_TYPE_UNKNOWN = -1;

    // streamType: none
    public static final int STREAM_TYPE_NONE = 0;

    // streamType: buffered
    public static final int STREAM_TYPE_BUFFERED = 1;

    // streamType: live stream
    public static final int STREAM_TYPE_LIVE = 2;

    // stream url
    private String contentUrl;

    // the content type e.g. audio/mpeg, audio/*
    private String contentType;

    // main title
    private String title;

    // sub title
    private String subTitle;

    // url to download the cover image
    private String coverUrl;

    // 0: stream type none, 1: stream buffered, 2: stream live
    private int streamType;

    // start position in stream
    private long startPos;

    /**
     * initializes a new instance of KonsoleCastMedia.java.
     *
     * @param contentUrl   the url of the stream
     * @param title        the main title
     * @param subTitle     the subtitle; album or some subtitle
     * @param coverUrl     the url to download the cover from
     * @param streamType   the stream type
     * @param startPos     the start position in the stream
     * @param contentType, e.g. audio/* for all audio formats
     */
    private KonsoleCastMedia(final String contentUrl, final String title, final String subTitle,
                             final String coverUrl, final int streamType, long startPos, final String contentType) {
        // The constructor is private, so instances come only from Builder.build(). Values are
        // stored as passed, and no setter reassigns them afterwards.
        this.contentUrl = contentUrl;
        this.title = title;
        this.subTitle = subTitle;
        this.coverUrl = coverUrl;
        this.streamType = streamType;
        this.startPos = startPos;
        this.contentType = contentType;
    }

    /**
     * for some more custom object creation.
     *
     * @return the content type of the media to be casted
     */
    public String getContentType() {
        return this.contentType;
    }

    /**
     * for some more custom object creation.
     *
     * @return the URL of the media to be casted
     */
    public String getContentUrl() {
        return this.contentUrl;
    }

    /**
     * for some more custom object creation.
     *
     * @return the URL of the coverimage
     */
    public String getCoverUrl() {
        return this.coverUrl;
    }

    /**
     * for some more custom object creation.
     *
     * @return the start position of playback
     */
    public long getStartPos() {
        return this.startPos;
    }

    /**
     * for some more custom object creation.
     *
     * @return the type of stream to be casted
     */
    public int getStreamType() {
        return this.streamType;
    }

    /**
     * for some more custom object creation.
     *
     * @return the subtitle of the media to be casted
     */
    public String getSubTitle() {
        return this.subTitle;
    }

    /**
     * for some more custom object creation.
     *
     * @return the title of the media to be casted
     */
    public String getTitle() {
        return this.title;
    }

    /**
     * Builder class for the parent object.
     */
    public static class Builder {

        /**
         * available content types
         */
        public enum ContentType {Audio, Video}

        /**
         * This is the only required value. It is final and checked once in the Builder
         * constructor.
         */
        private final String contentUrl;
        private String title = "";
        private String subTitle = "";
        /**
         * There is no default, so the cover URL stays null unless setCoverUrl is called.
         */
        private String coverUrl;
        private String contentType = "audio/*";
        /**
         * Until the setters are called, build() passes STREAM_TYPE_UNKNOWN (-1) and a start
         * position of -1L. A getter result of -1 therefore means the value was never set.
         */
        private int streamType = STREAM_TYPE_UNKNOWN;
        private long startPos = -1L;

        /**
         * the main constructor with some initial values. has no default constructor and needs contentUrl set at
         * least.
         *
         * @param contentUrl the URL of the media to be casted
         */
        public Builder(@NonNull final String contentUrl) throws IllegalArgumentException {
            // This rejects null and blank input. For example, "  " trims to length 0 and throws. A
            // URL that passes keeps its surrounding whitespace, because the untrimmed string is
            // stored.
            if (null == contentUrl || 0 >= contentUrl.trim().length()) {
                throw new IllegalArgumentException("Content URL cannot be null");
            }
            this.contentUrl = contentUrl;
        }

        /**
         * @return an instance of KonsoleCastMedia used to set a media to be casted
         */
        public KonsoleCastMedia build() {
            // Each call creates a new instance from the builder's current values, so the builder
            // can be reused or changed between builds.
            return new KonsoleCastMedia(this.contentUrl, this.title, this.subTitle, this.coverUrl, this.streamType,
                    this.startPos, this.contentType);
        }

        /**
         * @param type the type of content to be streamed
         * @return the parent builder instance
         */
        public Builder setContentType(ContentType type) {
            // A null type throws NullPointerException from the enum switch. Each enum value maps
            // to a wildcard MIME type.
            switch (type) {
                case Audio: {
                    this.contentType = "audio/*";
                    break;
                }
                case Video: {
                    this.contentType = "video/*";
                    break;
                }
            }
            return this;
        }

        /**
         * @param url sets the web https (or http) URL of a cover image
         * @return the parent builder instance
         */
        public Builder setCoverUrl(String url) {
            this.coverUrl = url;
            return this;
        }

        /**
         * @param startPos the position when playback should start
         * @return the parent builder instance
         */
        public Builder setStartPos(long startPos) {
            this.startPos = startPos;
            return this;
        }

        /**
         * @param streamType the type of the stream to cast (buffered, live, etc)
         * @return the parent builder instance
         */
        public Builder setStreamType(int streamType) {
            // Any int is accepted here. Nothing checks it against the STREAM_TYPE_* constants.
            this.streamType = streamType;
            return this;
        }

        /**
         * @param subTitle the subtitle of the media to be streamed
         * @return the parent builder instance
         */
        public Builder setSubTitle(final String subTitle) {
            // Null is accepted and replaces the "" default.
            this.subTitle = subTitle;
            return this;
        }

        /**
         * @param title the main title
         * @return the parent builder instance
         */
        public Builder setTitle(final String title) {
            // Null is accepted and replaces the "" default.
            this.title = title;
            return this;
        }

    }
}
