package de.pelrivo.webapp.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import de.pelrivo.webapp.library.R;

/**
 * ViewBinding class for the camera fragment layout.
 *
 * This class provides references to the views defined in the XML layout file,
 * such as camera UI container, capture buttons, and the viewfinder.
 */
public final class CameraFragmentBinding implements ViewBinding {

    /**
     * Root of camera_fragment. bind() also stores it as cameraUiContainer, so both fields
     * reference one ConstraintLayout.
     */
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final AppCompatImageView cameraCaptureButton;

    @NonNull
    public final AppCompatImageView cameraSwitchButton;

    @NonNull
    public final ConstraintLayout cameraUiContainer;

    @NonNull
    public final AppCompatImageView photoViewButton;

    @NonNull
    public final PreviewView viewFinder;

    /**
     * Three AppCompatImageView parameters sit in this list. Passing them in the wrong order
     * compiles silently, so keep the order in bind() identical to the field order.
     */
    private CameraFragmentBinding(
            @NonNull ConstraintLayout rootView,
            @NonNull AppCompatImageView cameraCaptureButton,
            @NonNull AppCompatImageView cameraSwitchButton,
            @NonNull ConstraintLayout cameraUiContainer,
            @NonNull AppCompatImageView photoViewButton,
            @NonNull PreviewView viewFinder
    ) {
        this.rootView = rootView;
        this.cameraCaptureButton = cameraCaptureButton;
        this.cameraSwitchButton = cameraSwitchButton;
        this.cameraUiContainer = cameraUiContainer;
        this.photoViewButton = photoViewButton;
        this.viewFinder = viewFinder;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates the CameraFragmentBinding using the given LayoutInflater.
     *
     * @param inflater LayoutInflater used to inflate the layout.
     * @return A new instance of CameraFragmentBinding.
     */
    @NonNull
    public static CameraFragmentBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates the CameraFragmentBinding using the given LayoutInflater and optionally attaches it to the parent ViewGroup.
     *
     * @param inflater LayoutInflater used to inflate the layout.
     * @param parent ViewGroup to attach the inflated view to (can be null).
     * @param attachToParent Whether to attach the inflated view to the parent ViewGroup.
     * @return A new instance of CameraFragmentBinding.
     */
    @NonNull
    public static CameraFragmentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The root is inflated detached so bind() always receives the layout root. Attaching, if
        // requested, happens separately below.
        View root = inflater.inflate(R.layout.camera_fragment, parent, false);
        // A null parent combined with attachToParent set to true fails on this call.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Binds the provided View to a new instance of the CameraFragmentBinding.
     *
     * This method finds the relevant views in the layout by their ID and returns
     * a CameraFragmentBinding instance that holds references to those views.
     *
     * @param rootView The root View for the layout.
     * @return A new instance of CameraFragmentBinding.
     * @throws NullPointerException if any required view is missing.
     */
    @NonNull
    public static CameraFragmentBinding bind(@NonNull View rootView) {
        // Each lookup overwrites this, so a thrown exception reports the ID of the view that was
        // absent.
        int id;

        id = R.id.camera_capture_button;
        AppCompatImageView cameraCaptureButton = rootView.findViewById(id);
        if (cameraCaptureButton == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.camera_switch_button;
        AppCompatImageView cameraSwitchButton = rootView.findViewById(id);
        if (cameraSwitchButton == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        // No ID lookup is needed because the UI container is the root view itself. Any root other
        // than a ConstraintLayout throws ClassCastException here.
        ConstraintLayout cameraUiContainer = (ConstraintLayout) rootView;

        id = R.id.photo_view_button;
        AppCompatImageView photoViewButton = rootView.findViewById(id);
        if (photoViewButton == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        // The R.id name must match the layout's declared ID exactly, including its mixed case.
        id = R.id.viewFinder;
        PreviewView viewFinder = rootView.findViewById(id);
        if (viewFinder == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        // The root is cast a second time for the binding root. Only a ConstraintLayout root can
        // get this far.
        return new CameraFragmentBinding(
                (ConstraintLayout) rootView,
                cameraCaptureButton,
                cameraSwitchButton,
                cameraUiContainer,
                photoViewButton,
                viewFinder
        );
    }
}
