/*
 * Shows a live CameraX preview in a fragment and lets the user take a JPEG photo, switch between
 * back and front lens, open a media gallery, tap to focus, pinch to zoom and double-tap to toggle
 * zoom. onViewCreated finds the views, reads the aspect ratio argument, selects the back lens and
 * calls startCamera. startCamera waits for the camera provider and then binds the preview, capture
 * and analysis use cases to this fragment's lifecycle. A lens switch rebuilds the selector and
 * repeats that binding. The camera, cameraInfo and imageCapture fields set by the binding are read
 * by the touch, zoom and capture handlers, which skip their work while those fields are still
 * null. Each saved photo goes to CropImageUtil with the stored aspect ratio.
 */
package de.pelrivo.webapp.library.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.Preview;
import androidx.camera.core.SurfaceOrientedMeteringPointFactory;
import androidx.camera.core.ZoomState;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.common.util.concurrent.ListenableFuture;

import de.pelrivo.webapp.library.R;
import de.pelrivo.webapp.library.media.MediaManager;
import de.pelrivo.webapp.library.utils.CropImageUtil;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public class CameraFragment extends Fragment implements ScaleGestureDetector.OnScaleGestureListener {

    private static final String LOG_TAG = Fragment.class.getSimpleName();
    /**
     * Longest gap in milliseconds between two taps that still counts as a double tap in
     * handleTapForZoom: a second tap 400 ms after the first toggles zoom, while one 600 ms after
     * starts a new count.
     */
    public static final int MAX_DURATION = 500;
    /**
     * Shared instance handed out by getInstance; later calls reuse it and only replace its
     * arguments.
     */
    private static CameraFragment instance = null;
    private PreviewView previewView;
    private ImageView captureButton, switchButton, photoViewButton;
    /**
     * Read from the arguments in onViewCreated and passed unchanged to the crop step after each
     * capture; stays null when no arguments were set.
     */
    private String aspectRatio;
    private CameraSelector cameraSelector;
    private ProcessCameraProvider cameraProvider;
    private Camera camera;
    private Preview preview;
    private ImageCapture imageCapture;
    private ImageAnalysis imageAnalysis;
    /**
     * Tracks which lens the current selector requires, so the switch button knows which one to
     * flip to.
     */
    private int lensFacing = CameraSelector.LENS_FACING_BACK;
    private Context context;
    private ScaleGestureDetector scaleDetector;
    private CameraInfo cameraInfo;
    /**
     * Double-tap state: the time of the first counted tap and how many taps are counted, reset to
     * 0 after a double tap and to 1 when the gap was too long.
     */
    long lastTapTime;
    int tapCount = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The container must be non-null here; its context is reused later for the camera
        // provider, the main executor and the output directory.
        context = container.getContext();
        // Pinch events from this detector come back to this fragment's onScale, onScaleBegin and
        // onScaleEnd.
        this.scaleDetector = new ScaleGestureDetector(context, this);
        return inflater.inflate(R.layout.camera_fragment, container, false);
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Multiplies the current zoom ratio by this event's scale factor, so a ratio of 2.0 with a
        // factor of 1.1 asks for 2.2. Returns false, leaving the event unconsumed, until a camera
        // is bound and reports a zoom state.
        if (cameraInfo != null && cameraInfo.getZoomState().getValue() != null) {
            final ZoomState zoomState = cameraInfo.getZoomState().getValue();
            float currentZoomRatio = zoomState.getZoomRatio();
            float scaleFactor = detector.getScaleFactor();
            camera.getCameraControl().setZoomRatio(currentZoomRatio * scaleFactor);
            return true;
        }
        return false;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        previewView = view.findViewById(R.id.viewFinder);
        captureButton = view.findViewById(R.id.camera_capture_button);
        switchButton = view.findViewById(R.id.camera_switch_button);
        photoViewButton = view.findViewById(R.id.photo_view_button);
        Bundle args = getArguments();
        if (args != null) {
            aspectRatio = args.getString("aspectRatio");
        }
        // Every view creation starts on the back lens, whatever was chosen before.
        lensFacing = CameraSelector.LENS_FACING_BACK;
        cameraSelector = new CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_BACK).build();
        // Binding happens later on the main thread, so the touch and click handlers set up next
        // may run while camera is still null.
        startCamera();
        setUpTouchFocus();
        setUpClickListeners();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setUpTouchFocus() {
        // The flag lives in this closure, so the double-tap toggle starts as not zoomed each time
        // the listener is installed.
        final AtomicBoolean zoomedIn = new AtomicBoolean(false);

        previewView.setOnTouchListener((view, motionEvent) -> {
            return handleTouchEvent(zoomedIn, view, motionEvent);
        });
    }

    private void startCamera() {
        // The listener runs on the main executor once the provider future completes; nothing is
        // bound before then.
        final ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(context);
        cameraProviderFuture.addListener(() -> bindCameraUseCases(cameraProviderFuture), ContextCompat.getMainExecutor(context));
    }

    private void takePhoto() {
        // Does nothing until the first binding has created imageCapture.
        if (imageCapture == null) {
            return;
        }
        // Named from the current time in milliseconds inside the app-specific external Pictures
        // directory, so captures started in different milliseconds get different files.
        File photoFile =
                new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                        System.currentTimeMillis() + "_copy" + ".jpg");

        ImageCapture.OutputFileOptions outputFileOptions =
                new ImageCapture.OutputFileOptions.Builder(photoFile).build();

        // The save callbacks run on the main thread.
        imageCapture.takePicture(outputFileOptions, ContextCompat.getMainExecutor(context),
                new ImageCapture.OnImageSavedCallback() {
                    @Override
                    public void onImageSaved(@NonNull ImageCapture.OutputFileResults outputFileResults) {
                        // The saved file is handed to the crop step as a file URI together with
                        // the stored aspect ratio.
                        CropImageUtil.cropImageForCamera(Uri.fromFile(photoFile), getActivity(), aspectRatio);
                    }

                    @Override
                    public void onError(@NonNull ImageCaptureException error) {
                    }
                });
    }

    public static CameraFragment getInstance(String aspectRatio) {
        // Creates the fragment on the first call only; every call overwrites its arguments with a
        // new bundle holding the given aspect ratio.
        if (instance == null) instance = new CameraFragment();
        Bundle bundle = new Bundle();
        bundle.putString("aspectRatio", aspectRatio);
        instance.setArguments(bundle);

        return instance;
    }

    private void setUpClickListeners() {
        captureButton.setOnClickListener(this::onCaptureButtonClick);
        switchButton.setOnClickListener(this::onSwitchButtonClick);
        photoViewButton.setOnClickListener(this::onPhotoViewButtonClick);
    }

    private void onCaptureButtonClick(View view) {
        takePhoto();
    }

    private void onPhotoViewButtonClick(View view) {
        MediaManager.getInstance().openMediaGalleryCameraX(getActivity());
    }

    private void onSwitchButtonClick(View view) {
        // Flips the lens and rebuilds the selector; startCamera then unbinds the old use cases and
        // binds them again to the new lens.
        if (lensFacing == CameraSelector.LENS_FACING_BACK) {
            lensFacing = CameraSelector.LENS_FACING_FRONT;
            cameraSelector = new CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_FRONT).build();
        } else {
            lensFacing = CameraSelector.LENS_FACING_BACK;
            cameraSelector = new CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_BACK).build();
        }
        startCamera();
    }

    private boolean handleTouchEvent(AtomicBoolean zoomedIn, View view, MotionEvent motionEvent) {
        // Every event goes to the scale detector first so pinches are seen. Returning true on
        // ACTION_DOWN keeps the rest of the gesture coming, and other actions except ACTION_UP
        // return false.
        scaleDetector.onTouchEvent(motionEvent);

        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            return true;
        }

        // A lifted finger starts autofocus at the touch point and counts a tap toward a double
        // tap; the final ACTION_UP of a pinch counts as well.
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            // Points are scaled over the preview's width and height, so a tap at (540, 960) in a
            // 1080 by 1920 view meters the centre.
            SurfaceOrientedMeteringPointFactory factory = new SurfaceOrientedMeteringPointFactory(previewView.getWidth(), previewView.getHeight());
            MeteringPoint point = factory.createPoint(motionEvent.getX(), motionEvent.getY());
            // FLAG_AF requests autofocus only, not exposure or white balance metering.
            FocusMeteringAction action = new FocusMeteringAction.Builder(point, FocusMeteringAction.FLAG_AF).build();

            if (camera != null) {
                camera.getCameraControl().startFocusAndMetering(action);
                handleTapForZoom(zoomedIn);
            }

            return true;
        }

        return false;
    }

    private void bindCameraUseCases(ListenableFuture<ProcessCameraProvider> cameraProviderFuture) {
        try {
            // Runs on the main executor after the future completes, so get() does not block.
            // Builds capture in maximize-quality mode plus analysis and preview, and unbinds
            // everything first, including the other lens after a switch. It then attaches the
            // preview to the view's surface and binds all three use cases with the current
            // selector.
            imageCapture = new ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY).build();
            imageAnalysis = new ImageAnalysis.Builder().build();
            cameraProvider = cameraProviderFuture.get();
            preview = new Preview.Builder().build();
            cameraProvider.unbindAll();
            preview.setSurfaceProvider(previewView.getSurfaceProvider());
            camera = cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageCapture, imageAnalysis);
            cameraInfo = camera.getCameraInfo();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A first tap records the time. A second tap within MAX_DURATION toggles between half the
     * maximum zoom ratio and 1x, then resets the count. A slower second tap is taken as a new
     * first tap. With a maximum ratio of 8, a quick double tap sets 4 and the next one returns to
     * 1.
     */
    private void handleTapForZoom(AtomicBoolean zoomedIn) {
        tapCount++;

        if (tapCount == 1) {
            lastTapTime = System.currentTimeMillis();
        } else if (tapCount == 2) {
            long doubleTapDuration = System.currentTimeMillis() - lastTapTime;

            if (doubleTapDuration <= MAX_DURATION) {
                // Without a zoom state value the zoom is left alone, but the count is still reset.
                if (cameraInfo.getZoomState().getValue() != null) {
                    if (!zoomedIn.get()) {
                        camera.getCameraControl().setZoomRatio(cameraInfo.getZoomState().getValue().getMaxZoomRatio() / 2);
                        zoomedIn.set(true);
                    } else {
                        camera.getCameraControl().setZoomRatio(1f);
                        zoomedIn.set(false);
                    }
                }
                tapCount = 0;
            } else {
                tapCount = 1;
                lastTapTime = System.currentTimeMillis();
            }
        }
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Returning true lets the detector go on to deliver onScale calls for this pinch.
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }
}
