/*
 * Wraps the activity_main layout so callers reach its views through typed final fields instead of
 * repeated lookups. Both inflate overloads end in bind, which looks up each child by ID, hands six
 * included sub-layouts to their own binding types' bind methods, and passes everything to the
 * private constructor, so every instance is built through bind. The root must be a
 * ConstraintLayout, because it is stored both as the value returned by getRoot and as the
 * rootLayout field. Every lookup is required: the first absent ID makes bind throw
 * NullPointerException naming that resource, and no binding is returned.
 */
package de.pelrivo.webapp.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;

import de.pelrivo.webapp.library.R;

/**
 * Represents the layout of activity_main.xml.
 * This class provides access to individual views in the layout using View Binding.
 */
public final class ActivityMainBinding implements ViewBinding {

    /**
     * Kept private and exposed only through getRoot; it is the same object as rootLayout, since
     * bind passes the cast root into both constructor slots.
     */
    @NonNull
    private final ConstraintLayout rootView;

    /**
     * Each nested binding like this one comes from calling the included type's own bind on the
     * view found under the include's ID, so its children are reached through this field rather
     * than directly.
     */
    @NonNull
    public final IncludeAnimationSplashBinding animationSplash;

    @NonNull
    public final IncludeWebviewAlternativeBinding appBrowser;

    @NonNull
    public final FragmentContainerView cameraFragment;

    @NonNull
    public final IncludeSyncScreenBinding includeSync;

    @NonNull
    public final KonsoleCustomDialogBinding konsoleDialog;

    /**
     * Holds a DebugWebBridgeBinding built from the layout_debug view; that type's bind casts the
     * view to ConstraintLayout and requires its fourteen debug views, so a change to the included
     * layout can make this bind fail too.
     */
    @NonNull
    public final DebugWebBridgeBinding layoutDebug;

    @NonNull
    public final WebView localWebview;

    @NonNull
    public final IncludeOnboardingBinding onboarding;

    @NonNull
    public final ConstraintLayout rootLayout;

    @NonNull
    public final FrameLayout userCentricsView;

    /**
     * Private so that instances only come from bind, which has already checked that no argument is
     * null.
     */
    private ActivityMainBinding(
            @NonNull ConstraintLayout rootView,
            @NonNull IncludeAnimationSplashBinding animationSplash,
            @NonNull IncludeWebviewAlternativeBinding appBrowser,
            @NonNull FragmentContainerView cameraFragment,
            @NonNull IncludeSyncScreenBinding includeSync,
            @NonNull KonsoleCustomDialogBinding konsoleDialog,
            @NonNull DebugWebBridgeBinding layoutDebug,
            @NonNull WebView localWebview,
            @NonNull IncludeOnboardingBinding onboarding,
            @NonNull ConstraintLayout rootLayout,
            @NonNull FrameLayout userCentricsView
    ) {
        this.rootView = rootView;
        this.animationSplash = animationSplash;
        this.appBrowser = appBrowser;
        this.cameraFragment = cameraFragment;
        this.includeSync = includeSync;
        this.konsoleDialog = konsoleDialog;
        this.layoutDebug = layoutDebug;
        this.localWebview = localWebview;
        this.onboarding = onboarding;
        this.rootLayout = rootLayout;
        this.userCentricsView = userCentricsView;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent and leaves the view unattached, so the caller is responsible for
     * placing getRoot() into a view hierarchy.
     */
    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is passed so the inflater can build layout params for it, but attachToRoot is
        // fixed at false; with true, LayoutInflater would return the parent instead of the layout
        // root, and bind needs the layout root.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        // When attachToParent is true the parent must be non-null, since addView is called on it
        // directly.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // Reused for each lookup so that the exception message reports the resource name of the ID
        // that failed.
        int id;

        // Animation Splash
        id = R.id.animation_splash;
        IncludeAnimationSplashBinding animationSplash = null;
        View animationSplashView = rootView.findViewById(id);
        // The null initializer never escapes: this branch either assigns the nested binding or the
        // else branch throws.
        if (animationSplashView != null) {
            animationSplash = IncludeAnimationSplashBinding.bind(animationSplashView);
        } else {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        // App Browser
        id = R.id.app_browser;
        IncludeWebviewAlternativeBinding appBrowser = null;
        View appBrowserView = rootView.findViewById(id);
        if (appBrowserView != null) {
            appBrowser = IncludeWebviewAlternativeBinding.bind(appBrowserView);
        } else {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        // Camera Fragment
        id = R.id.camera_fragment;
        FragmentContainerView cameraFragment = rootView.findViewById(id);
        if (cameraFragment == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        // Sync Screen
        id = R.id.include_sync;
        IncludeSyncScreenBinding includeSync = null;
        View includeSyncView = rootView.findViewById(id);
        if (includeSyncView != null) {
            includeSync = IncludeSyncScreenBinding.bind(includeSyncView);
        } else {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        // Konsole Dialog
        id = R.id.konsole_dialog;
        KonsoleCustomDialogBinding konsoleDialog = null;
        View konsoleDialogView = rootView.findViewById(id);
        if (konsoleDialogView != null) {
            konsoleDialog = KonsoleCustomDialogBinding.bind(konsoleDialogView);
        } else {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        // Layout Debug
        id = R.id.layout_debug;
        DebugWebBridgeBinding layoutDebug = null;
        View layoutDebugView = rootView.findViewById(id);
        if (layoutDebugView != null) {
            layoutDebug = DebugWebBridgeBinding.bind(layoutDebugView);
        } else {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        // Local Webview
        id = R.id.local_webview;
        WebView localWebview = rootView.findViewById(id);
        if (localWebview == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        // Onboarding
        id = R.id.onboarding;
        IncludeOnboardingBinding onboarding = null;
        View onboardingView = rootView.findViewById(id);
        if (onboardingView != null) {
            onboarding = IncludeOnboardingBinding.bind(onboardingView);
        } else {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        // Root Layout
        ConstraintLayout rootLayout = (ConstraintLayout) rootView;

        // User Centrics View
        id = R.id.user_centrics_view;
        // By this point the root has already been cast for rootLayout, so a root that is not a
        // ConstraintLayout fails with ClassCastException before this lookup, not with the
        // NullPointerException used for missing IDs.
        FrameLayout userCentricsView = rootView.findViewById(id);
        if (userCentricsView == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        // The root is cast again here, so rootView and rootLayout receive the same
        // ConstraintLayout.
        return new ActivityMainBinding(
                (ConstraintLayout) rootView,
                animationSplash,
                appBrowser,
                cameraFragment,
                includeSync,
                konsoleDialog,
                layoutDebug,
                localWebview,
                onboarding,
                rootLayout,
                userCentricsView
        );
    }
}
