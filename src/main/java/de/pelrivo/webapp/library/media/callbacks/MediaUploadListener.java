/*
 * Maps the four upload events (progress, completion, error, cancellation) onto the matching
 * JavaScript dispatcher calls, each tagged with the callback id given at construction. All four
 * share one guard, so an event is dropped silently when no dispatcher exists or the id is null or
 * empty.
 */
package de.pelrivo.webapp.library.media.callbacks;

import android.content.Context;

import de.pelrivo.webapp.library.media.upload.helper.UploadRequest;
import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;

import net.gotev.uploadservice.ServerResponse;
import net.gotev.uploadservice.UploadInfo;

import org.apache.commons.lang3.StringUtils;

/**
 * Forwards upload events to the JavaScript side for the given callback id.
 */
public class MediaUploadListener implements UploadRequest.UploadListener {
    /**
     * Set once in the constructor; a null or empty id stops every event from being forwarded.
     */
    String callbackId;

    public MediaUploadListener(String callbackId) {
        this.callbackId = callbackId;
    }

    @Override public void onCancelled(Context context, UploadInfo uploadInfo) {

        if (JavaScriptDispatcher.getInstance() != null && StringUtils.isNotEmpty(callbackId)) {
            JavaScriptDispatcher.getInstance().dispatchMediaUploadCanceled(
                    callbackId,
                    uploadInfo
            );
        }
    }

    /**
     * Completion is the only event besides error that passes the server response along.
     */
    @Override public void onCompleted(Context context, UploadInfo uploadInfo, ServerResponse serverResponse) {

        if (JavaScriptDispatcher.getInstance() != null && StringUtils.isNotEmpty(callbackId)) {
            JavaScriptDispatcher.getInstance().dispatchMediaUploadCompleted(
                    callbackId,
                    uploadInfo,
                    serverResponse
            );
        }
    }

    /**
     * Only uploadInfo and serverResponse reach the script side; the exception and context are not
     * passed on.
     */
    @Override public void onError(Context context, UploadInfo uploadInfo, ServerResponse serverResponse, Exception exception) {

        if (JavaScriptDispatcher.getInstance() != null && StringUtils.isNotEmpty(callbackId)) {
            JavaScriptDispatcher.getInstance().dispatchMediaUploadError(
                    callbackId,
                    uploadInfo,
                    serverResponse
            );
        }
    }

    @Override public void onProgress(Context context, UploadInfo uploadInfo) {

        if (JavaScriptDispatcher.getInstance() != null && StringUtils.isNotEmpty(callbackId)) {
            JavaScriptDispatcher.getInstance().dispatchMediaUploadOnProgress(
                    callbackId,
                    uploadInfo
            );
        }
    }
}
