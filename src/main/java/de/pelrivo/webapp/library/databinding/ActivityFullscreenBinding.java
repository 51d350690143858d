package de.pelrivo.webapp.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;

import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.ui.SubtitleView;

import de.pelrivo.webapp.library.R;

/**
 * Represents the layout for activity_fullscreen.xml using View Binding.
 */
public final class ActivityFullscreenBinding implements ViewBinding {
    /**
     * Root of activity_fullscreen. bind() stores this same object in fullscreenMainContainer, so
     * both fields always point to one FrameLayout.
     */
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final FragmentContainerView cameraFragment;

    @NonNull
    public final FrameLayout fullscreenMainContainer;

    @NonNull
    public final ProgressBar fullscreenPlayerBufferingCircle;

    @NonNull
    public final PlayerView fullscreenPlayerView;

    @NonNull
    public final SubtitleView fullscreenSubtitles;

    @NonNull
    public final Toolbar fullscreenToolbar;

    /**
     * Arguments are positional and bind() passes them in field order. Keep the parameter list, the
     * field list and the call in bind() aligned whenever a view is added or removed.
     */
    private ActivityFullscreenBinding(@NonNull FrameLayout rootView,
                                      @NonNull FragmentContainerView cameraFragment,
                                      @NonNull FrameLayout fullscreenMainContainer,
                                      @NonNull ProgressBar fullscreenPlayerBufferingCircle,
                                      @NonNull PlayerView fullscreenPlayerView,
                                      @NonNull SubtitleView fullscreenSubtitles,
                                      @NonNull Toolbar fullscreenToolbar) {
        this.rootView = rootView;
        this.cameraFragment = cameraFragment;
        this.fullscreenMainContainer = fullscreenMainContainer;
        this.fullscreenPlayerBufferingCircle = fullscreenPlayerBufferingCircle;
        this.fullscreenPlayerView = fullscreenPlayerView;
        this.fullscreenSubtitles = fullscreenSubtitles;
        this.fullscreenToolbar = fullscreenToolbar;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates ActivityFullscreenBinding from the given LayoutInflater.
     *
     * @param inflater LayoutInflater used to inflate the layout.
     * @return A new instance of ActivityFullscreenBinding.
     */
    @NonNull
    public static ActivityFullscreenBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates ActivityFullscreenBinding from the given LayoutInflater and optionally attaches it to the parent.
     *
     * @param inflater LayoutInflater used to inflate the layout.
     * @param parent ViewGroup to attach the inflated view to.
     * @param attachToParent Whether to attach the inflated view to the parent view.
     * @return A new instance of ActivityFullscreenBinding.
     */
    @NonNull
    public static ActivityFullscreenBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is passed only so the root's layout parameters are resolved against it.
        // Attaching happens separately because inflating with attach set would return the parent
        // instead of the layout root that bind() needs.
        View root = inflater.inflate(R.layout.activity_fullscreen, parent, false);
        // When attachToParent is true, parent must be non-null because it is dereferenced. The
        // one-argument inflate passes null with false, so it never reaches addView.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Binds the View to an instance of ActivityFullscreenBinding.
     *
     * @param rootView The root View to bind.
     * @return A new instance of ActivityFullscreenBinding.
     * @throws NullPointerException if any required view is missing in the layout.
     */
    @NonNull
    public static ActivityFullscreenBinding bind(@NonNull View rootView) {
        // Reused for every lookup so the exception message names the ID that was searched last,
        // which is the one that failed.
        int id;

        // Find the required views by their IDs.
        id = R.id.camera_fragment;
        // findViewById searches the root and its descendants. A null result means the layout no
        // longer declares this ID, and binding stops at the first such miss.
        FragmentContainerView cameraFragment = rootView.findViewById(id);
        if (cameraFragment == null) {
            // getResourceName turns the int into a readable package:type/entry name, ending in
            // id/camera_fragment here, so the message identifies the view.
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        // No lookup is needed because the main container is the root itself. A root that is not a
        // FrameLayout throws ClassCastException here, before any of the later lookups run.
        FrameLayout fullscreenMainContainer = (FrameLayout) rootView;

        id = R.id.fullscreen_player_buffering_circle;
        ProgressBar fullscreenPlayerBufferingCircle = rootView.findViewById(id);
        if (fullscreenPlayerBufferingCircle == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.fullscreen_player_view;
        PlayerView fullscreenPlayerView = rootView.findViewById(id);
        if (fullscreenPlayerView == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.fullscreen_subtitles;
        SubtitleView fullscreenSubtitles = rootView.findViewById(id);
        if (fullscreenSubtitles == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.fullscreen_toolbar;
        Toolbar fullscreenToolbar = rootView.findViewById(id);
        if (fullscreenToolbar == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        // Return a new ActivityFullscreenBinding instance with the found views.
        return new ActivityFullscreenBinding(
                (FrameLayout) rootView,
                cameraFragment,
                fullscreenMainContainer,
                fullscreenPlayerBufferingCircle,
                fullscreenPlayerView,
                fullscreenSubtitles,
                fullscreenToolbar
        );
    }
}
