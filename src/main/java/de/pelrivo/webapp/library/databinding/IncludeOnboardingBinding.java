/*
 * Gives callers ready-made references to the four required views of the include_onboarding layout,
 * so they need no findViewById calls of their own. Both inflate overloads build the view tree and
 * pass its root to bind; bind can also be called directly on a tree that is already inflated. bind
 * looks up each child by ID and throws on the first one that is missing, so a returned binding
 * never holds a null field.
 */
package de.pelrivo.webapp.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import de.pelrivo.webapp.library.R;

public final class IncludeOnboardingBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView articleGalleryCloseButton;

  @NonNull
  public final TextView articleGalleryCloseText;

  @NonNull
  public final ViewPager onboardingPager;

  @NonNull
  public final TabLayout tabLayout;

  /**
   * Private, so instances come only from bind, which has already null-checked every argument.
   */
  private IncludeOnboardingBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView articleGalleryCloseButton, @NonNull TextView articleGalleryCloseText,
      @NonNull ViewPager onboardingPager, @NonNull TabLayout tabLayout) {
    this.rootView = rootView;
    this.articleGalleryCloseButton = articleGalleryCloseButton;
    this.articleGalleryCloseText = articleGalleryCloseText;
    this.onboardingPager = onboardingPager;
    this.tabLayout = tabLayout;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IncludeOnboardingBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the inflated root gets no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IncludeOnboardingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never told to attach; passing parent only supplies layout params, and
    // addView below does the attaching. attachToParent true with a null parent fails at addView
    // with a NullPointerException.
    View root = inflater.inflate(R.layout.include_onboarding, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IncludeOnboardingBinding bind(@NonNull View rootView) {
    // id is set before each lookup, so after a break it still holds the ID that returned null.
    // With two views missing, the first one in lookup order is reported.
    int id;
    missingId: {
      id = R.id.article_gallery_close_button;
      ImageView articleGalleryCloseButton = rootView.findViewById(id);
      if (articleGalleryCloseButton == null) {
        break missingId;
      }

      id = R.id.article_gallery_close_text;
      TextView articleGalleryCloseText = rootView.findViewById(id);
      if (articleGalleryCloseText == null) {
        break missingId;
      }

      id = R.id.onboarding_pager;
      ViewPager onboardingPager = rootView.findViewById(id);
      if (onboardingPager == null) {
        break missingId;
      }

      id = R.id.tab_layout;
      TabLayout tabLayout = rootView.findViewById(id);
      if (tabLayout == null) {
        break missingId;
      }

      // Reached only when all four lookups succeed; the cast throws ClassCastException if the root
      // is not a ConstraintLayout.
      return new IncludeOnboardingBinding((ConstraintLayout) rootView, articleGalleryCloseButton,
          articleGalleryCloseText, onboardingPager, tabLayout);
    }
    // getResourceName turns the numeric ID into its package:type/name form, so the message names
    // the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
