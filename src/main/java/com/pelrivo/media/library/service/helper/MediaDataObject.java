package com.pelrivo.media.library.service.helper;

import java.io.Serializable;

/**
 * Data object an item can carry through MediaInfos. It holds no fields yet; the service only
 * passes it along.
 */
public class MediaDataObject implements Serializable
{
}
