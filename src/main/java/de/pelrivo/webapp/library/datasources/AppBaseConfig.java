package de.pelrivo.webapp.library.datasources;

import org.apache.commons.lang3.StringUtils;

/**
 * Values of the file store's "config" document (id "baseCfg").
 */
public class AppBaseConfig {
    /**
     * Base URL for images the image store does not hold; the image's document id is appended.
     */
    public String altImgUrl;

    public boolean hasAltImgUrl() {
        return StringUtils.isNotEmpty(altImgUrl);
    }
}
