/*
 * Binds the include_animation_splash layout, a ConstraintLayout root holding a ProgressBar and a
 * Lottie LottieAnimationView, into final fields. Both inflate overloads end in bind, which finds
 * each view by id and reports the first missing one by resource name. When both are found, it
 * passes them to the private constructor.
 */
package de.pelrivo.webapp.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.airbnb.lottie.LottieAnimationView;

import de.pelrivo.webapp.library.R;

public final class IncludeAnimationSplashBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ProgressBar animationSyncProgress;

  @NonNull
  public final LottieAnimationView animationView;

  private IncludeAnimationSplashBinding(@NonNull ConstraintLayout rootView,
      @NonNull ProgressBar animationSyncProgress, @NonNull LottieAnimationView animationView) {
    this.rootView = rootView;
    this.animationSyncProgress = animationSyncProgress;
    this.animationView = animationView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IncludeAnimationSplashBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IncludeAnimationSplashBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the returned view is this layout's root; attachment, when
    // requested, is done below and needs a non-null parent.
    View root = inflater.inflate(R.layout.include_animation_splash, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IncludeAnimationSplashBinding bind(@NonNull View rootView) {
    // When a view is missing, id holds the id of the view that was not found.
    int id;
    // animation_sync_progress is checked before animation_view, so if both are absent the
    // exception names animation_sync_progress.
    missingId: {
      id = R.id.animation_sync_progress;
      ProgressBar animationSyncProgress = rootView.findViewById(id);
      if (animationSyncProgress == null) {
        break missingId;
      }

      id = R.id.animation_view;
      LottieAnimationView animationView = rootView.findViewById(id);
      if (animationView == null) {
        break missingId;
      }

      // The ConstraintLayout cast runs only after both lookups succeed, and it throws
      // ClassCastException for a root of another type.
      return new IncludeAnimationSplashBinding((ConstraintLayout) rootView, animationSyncProgress,
          animationView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
