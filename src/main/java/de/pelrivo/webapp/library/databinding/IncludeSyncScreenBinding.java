/*
 * Binds the include_sync_screen layout's root and its four required children to final fields in
 * one step, for callers that show or update those views. An inflate overload creates the tree and
 * hands it to bind, or bind takes a tree inflated elsewhere. bind checks the children in a fixed
 * order and stops with an exception at the first one absent from the tree, so every field of a
 * returned instance is non-null.
 */
package de.pelrivo.webapp.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.airbnb.lottie.LottieAnimationView;

import de.pelrivo.webapp.library.R;

public final class IncludeSyncScreenBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView noInternetIcon;

  @NonNull
  public final LottieAnimationView syncAnimationView;

  @NonNull
  public final ProgressBar syncProgress;

  @NonNull
  public final ImageView syncScreen;

  /**
   * Only bind calls this, after each view has passed its null check.
   */
  private IncludeSyncScreenBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView noInternetIcon, @NonNull LottieAnimationView syncAnimationView,
      @NonNull ProgressBar syncProgress, @NonNull ImageView syncScreen) {
    this.rootView = rootView;
    this.noInternetIcon = noInternetIcon;
    this.syncAnimationView = syncAnimationView;
    this.syncProgress = syncProgress;
    this.syncScreen = syncScreen;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IncludeSyncScreenBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating with no parent and no attach step.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IncludeSyncScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is forced false here so that adding the root happens once, in addView below;
    // a true flag with a null parent throws at that call.
    View root = inflater.inflate(R.layout.include_sync_screen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IncludeSyncScreenBinding bind(@NonNull View rootView) {
    // id tracks the ID being looked up, so after a failed lookup it still names the view that was
    // not found.
    int id;
    missingId: {
      id = R.id.no_internet_icon;
      ImageView noInternetIcon = rootView.findViewById(id);
      if (noInternetIcon == null) {
        break missingId;
      }

      id = R.id.sync_animation_view;
      LottieAnimationView syncAnimationView = rootView.findViewById(id);
      if (syncAnimationView == null) {
        break missingId;
      }

      id = R.id.syncProgress;
      ProgressBar syncProgress = rootView.findViewById(id);
      if (syncProgress == null) {
        break missingId;
      }

      id = R.id.syncScreen;
      ImageView syncScreen = rootView.findViewById(id);
      if (syncScreen == null) {
        break missingId;
      }

      // The root is cast only after every child is found; a root that is not a ConstraintLayout
      // throws ClassCastException here.
      return new IncludeSyncScreenBinding((ConstraintLayout) rootView, noInternetIcon,
          syncAnimationView, syncProgress, syncScreen);
    }
    // The numeric ID is resolved to its resource name for the error message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
