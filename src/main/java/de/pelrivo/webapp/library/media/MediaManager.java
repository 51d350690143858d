/*
 * Launches media actions (gallery picks of images, videos or mixed media, camera photos and
 * videos) and drives audio recording and playback through one shared instance. Each launch method
 * first asks PermissionHelper for the storage or camera permission it needs, under its own request
 * code. Only when that returns true does it build a new helper, store it in a field and start the
 * pick or capture. The Activity result Intent must then be passed to the matching set*Data method
 * so it reaches that stored helper, which reports through the callback given at launch. The audio
 * methods all work on one lazily created AudioRecordHelper.
 */
package de.pelrivo.webapp.library.media;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.api.callbacks.MediaPickerCallback;
import com.kbeanie.multipicker.api.callbacks.VideoPickerCallback;

import de.pelrivo.webapp.library.media.helper.AudioRecordHelper;
import de.pelrivo.webapp.library.media.helper.AudioRecordListener;
import de.pelrivo.webapp.library.media.helper.CameraImageHelper;
import de.pelrivo.webapp.library.media.helper.CameraVideoHelper;
import de.pelrivo.webapp.library.media.helper.ImageHelper;
import de.pelrivo.webapp.library.media.helper.MediaHelper;
import de.pelrivo.webapp.library.media.helper.VideoHelper;
import de.pelrivo.webapp.library.utils.PermissionHelper;

public class MediaManager {
    /**
     * Created on the first getInstance call and shared by all callers, so a helper stored by one
     * launch is still there when its result Intent arrives later.
     */
    private static MediaManager instance;

    /**
     * The picker callbacks store the first chosen item's original path under this settings key;
     * the CameraX callback stores a URI string instead.
     */
    public static final String PREF_KEY_LAST_USED_MEDIA_FILE = "pref_last_used_media";

    /**
     * Shared by every audio method: a size query or a stop creates it without a file name, and
     * startAudioRecording creates it with one.
     */
    private AudioRecordHelper audioRecordHelper;
    /**
     * Each helper field holds the helper from the most recent launch of its kind and is replaced
     * on the next launch, so a later result Intent goes only to the newest callback.
     */
    private ImageHelper imageHelper;
    private VideoHelper videoHelper;
    private CameraImageHelper cameraImageHelper;
    private CameraVideoHelper cameraVideoHelper;
    private MediaHelper mediaHelper;



    /**
     * All nine codes are distinct, from 10001 to 10009, so a permission or activity result can be
     * told apart by its code.
     */
    public static final int REQUEST_CODE_RECORD_AUDIO   = 10006;
    public static final int REQUEST_CODE_RECORD_VIDEO   = 10005;
    public static final int REQUEST_CODE_SELECT_MEDIA   = 10001;
    public static final int REQUEST_CODE_SELECT_IMAGE   = 10002;
    public static final int REQUEST_CODE_SELECT_VIDEO   = 10003;
    public static final int REQUEST_CODE_SELECT_AUDIO   = 10007;
    public static final int REQUEST_CODE_TAKE_PICTURE   = 10004;
    public static final int REQUEST_CODE_UPLOAD_MEDIA   = 10008;
    public static final int REQUEST_CODE_SELECT_IMAGE_CAMERA_X   = 10009;



    private MediaManager(){

    }

    public static MediaManager getInstance() {
        if (instance == null) {
            instance = new MediaManager();
        }

        return (instance);
    }

    /**
     * With no helper yet, this creates a nameless one and returns whatever getFileSize reports for
     * it; startAudioRecording later replaces such a nameless helper.
     */
    public long getAudioRecordingFileSize() {
        if (audioRecordHelper == null) {
            audioRecordHelper = new AudioRecordHelper();
        }

        return audioRecordHelper.getFileSize();
    }

    /**
     * Static lookup on AudioRecordHelper; it neither creates nor uses the shared helper.
     */
    public String
            getAudioRecordingTestFileName(
            Context context
    ) {
        return AudioRecordHelper.getTestAudioFileName(context);
    }

    /**
     * Null until takeVideo or initCameraVideoHelper has run.
     */
    public CameraVideoHelper getCameraVideoHelper() {
        return cameraVideoHelper;
    }


    /**
     * Replaces any earlier camera video helper; takeVideo calls this right before recordVideo.
     */
    public void initCameraVideoHelper(
            Activity activity,
            VideoPickerCallback videoPickerCallback
    ){
        cameraVideoHelper = new CameraVideoHelper(activity, videoPickerCallback);

    }

    public boolean
            openImageGallery(
                    Activity activity,
                    ImagePickerCallback callback
            ) {

        // If the permission call returns false, nothing is launched, the previous imageHelper
        // stays in place and false is returned. If it returns true, a new helper bound to this
        // activity and callback opens the gallery.
        if (PermissionHelper.getInstance().askAndRequestPermission(activity, REQUEST_CODE_SELECT_IMAGE, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            imageHelper = new ImageHelper(
                    activity,
                    callback
            );
            imageHelper.pickImageFromGallery();
            return true;
        }

        return false;
    }


    public boolean
            openMediaGallery(
                    Activity activity,
                    MediaPickerCallback callback
            ) {
        // Same flow under REQUEST_CODE_SELECT_MEDIA, with a MediaHelper whose callback can receive
        // images and videos.
        if (PermissionHelper.getInstance().askAndRequestPermission(activity, REQUEST_CODE_SELECT_MEDIA, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            mediaHelper = new MediaHelper(
                    activity,
                    callback
            );
            mediaHelper.pickMediaFromGallery();
            return true;
        }

        return false;
    }

    public boolean
    openMediaGalleryCameraX(
            Activity activity
    ) {
        // Shares the request code of openMediaGallery. The helper gets neither activity nor
        // callback, and chooseImageFromGallery receives the activity directly. It still replaces
        // mediaHelper, so setMediaIntentData reaches it.
        if (PermissionHelper.getInstance().askAndRequestPermission(activity, REQUEST_CODE_SELECT_MEDIA, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            mediaHelper = new MediaHelper();

            mediaHelper.chooseImageFromGallery(
                    activity
            );
            return true;
        }

        return false;
    }

    public boolean
            openVideoGallery(
                    Activity activity,
                    VideoPickerCallback callback
            ) {

        // Same permission-then-launch flow for videos, under REQUEST_CODE_SELECT_VIDEO.
        if (PermissionHelper.getInstance().askAndRequestPermission(activity, REQUEST_CODE_SELECT_VIDEO, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            videoHelper = new VideoHelper(
                activity,
                callback
            );
            videoHelper.pickVideoFromGallery();
            return true;
        }

        return false;
    }

    /**
     * Each set*Data method hands the Intent to the helper stored for its kind. While that field is
     * still null, it drops the Intent and returns false.
     */
    public boolean setImageCameraData(Intent data) {
        if (cameraImageHelper != null) {
            cameraImageHelper.setIntentData(data);
            return true;
        }

        return false;
    }


    public boolean
            setImageIntentData(Intent data) {
        if (imageHelper != null) {
            imageHelper.setIntentData(data);
            return true;
        }

        return false;
    }

    public boolean
            setMediaIntentData(Intent data) {
        if (mediaHelper != null) {
            mediaHelper.setIntentData(data);
            return true;
        }

        return false;
    }

    public boolean
    setVideoCameraData(Intent data) {
        if (cameraVideoHelper != null) {
            cameraVideoHelper.setIntentData(data);
            return true;
        }

        return false;
    }


    public boolean
            setVideoIntentData(Intent data) {
        if (videoHelper != null) {
            videoHelper.setIntentData(data);
            return true;
        }

        return false;
    }

    /**
     * Does nothing until startAudioRecording, stopAudioRecording or getAudioRecordingFileSize
     * created audioRecordHelper.
     */
    public void
            startAudioRecordedPlayback(
                    AudioRecordListener audioRecordListener) {
        if (audioRecordHelper == null) {
            return;
        }
        audioRecordHelper.addListener(audioRecordListener);
        audioRecordHelper.startPlaying();
    }

    public void
            startAudioRecording(
                String fileName,
                AudioRecordListener audioRecordListener) {
        // fileName only applies when the helper is created, or replaces one that a stop or size
        // query created without a name. Later calls reuse the existing helper and ignore the name.
        if (audioRecordHelper == null || audioRecordHelper.getFileName() == null) {
            audioRecordHelper = new AudioRecordHelper(fileName);
        }
        // The listener is added on every call, including when an existing helper is reused.
        audioRecordHelper.addListener(audioRecordListener);
        audioRecordHelper.startRecording();
    }

    public void
            stopAudioRecordedPlayback(AudioRecordListener audioRecordListener) {
        if (audioRecordHelper == null) {
            return;
        }
        audioRecordHelper.addListener(audioRecordListener);
        audioRecordHelper.stopPlaying();
    }

    public long
            stopAudioRecording(AudioRecordListener audioRecordListener) {
        // Unlike the playback methods, which return early, this creates a nameless helper when
        // none exists, so stopRecording is always reached and its long result returned.
        if (audioRecordHelper == null) {
            audioRecordHelper = new AudioRecordHelper();
        }
        audioRecordHelper.addListener(audioRecordListener);
        return audioRecordHelper.stopRecording();
    }


    public boolean
            takePicture(
                    Activity activity,
                    ImagePickerCallback imagePickerCallback
            ) {

        // Asks only for write storage, while takePictureCamerax also asks for CAMERA. Both use
        // REQUEST_CODE_TAKE_PICTURE and build the same CameraImageHelper.
        if (PermissionHelper.getInstance().askAndRequestPermission(activity, REQUEST_CODE_TAKE_PICTURE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            cameraImageHelper = new CameraImageHelper(
                    activity,
                    imagePickerCallback
            );
            cameraImageHelper.takePicture();
            return true;
        }

        return false;
    }

    public boolean
    takePictureCamerax(
            Activity activity,
            ImagePickerCallback imagePickerCallback
    ) {

        if (PermissionHelper.getInstance().askAndRequestPermission(activity, REQUEST_CODE_TAKE_PICTURE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)) {
            cameraImageHelper = new CameraImageHelper(
                activity,
                imagePickerCallback
            );
            cameraImageHelper.takePicture();
            return true;
        }

        return false;
    }

    public boolean
        takeVideo(
                Activity activity,
                VideoPickerCallback videoPickerCallback
                ) {

        // Asks for write storage and camera together under REQUEST_CODE_RECORD_VIDEO.
        if (PermissionHelper.getInstance().askAndRequestPermission(
                activity,
                REQUEST_CODE_RECORD_VIDEO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA)
        ) {
            initCameraVideoHelper(
                activity,
                videoPickerCallback
            );
            cameraVideoHelper.recordVideo();
            return true;
        }

        return false;
    }

}
