/*
 * Resolves the views of the fragment_onboarding_page layout into final fields: a ConstraintLayout
 * root, ten Guideline views, one background ImageView and thirty ImageViews whose ids come in
 * three series of ten (onboarding_button_1_*, _2_* and _3_*). The two inflate overloads create the
 * view tree and hand its root to bind, and bind may also be called directly on a root inflated
 * elsewhere. bind looks up the forty-one child views in a fixed order and stops at the first one
 * that is absent, reporting it by resource name. Only when all are present does it call the
 * private constructor, which stores them one to one.
 */
package de.pelrivo.webapp.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;

import de.pelrivo.webapp.library.R;

public final class FragmentOnboardingPageBinding implements ViewBinding {
  /**
   * Private and returned by getRoot typed as ConstraintLayout, because bind casts the passed root
   * to that type before storing it.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * The ten Guideline fields map ids guideline_05 through guideline_90 by dropping the underscore,
   * so R.id.guideline_05 becomes guideline05; bind requires every one of them to be present.
   */
  @NonNull
  public final Guideline guideline05;

  @NonNull
  public final Guideline guideline10;

  @NonNull
  public final Guideline guideline20;

  @NonNull
  public final Guideline guideline30;

  @NonNull
  public final Guideline guideline40;

  @NonNull
  public final Guideline guideline50;

  @NonNull
  public final Guideline guideline60;

  @NonNull
  public final Guideline guideline70;

  @NonNull
  public final Guideline guideline80;

  @NonNull
  public final Guideline guideline90;

  /**
   * Looked up after all guidelines and before any button, so a layout missing both a guideline and
   * this image reports the guideline.
   */
  @NonNull
  public final ImageView onboardingBackgroundImage;

  /**
   * First of the series-1 ImageViews. Each field name joins the id's parts without underscores, so
   * onboarding_button_1_05 becomes onboardingButton105 and onboarding_button_1_90 becomes
   * onboardingButton190. The ten suffixes in each series are 05, then 10 through 90 in steps of
   * ten.
   */
  @NonNull
  public final ImageView onboardingButton105;

  @NonNull
  public final ImageView onboardingButton110;

  @NonNull
  public final ImageView onboardingButton120;

  @NonNull
  public final ImageView onboardingButton130;

  @NonNull
  public final ImageView onboardingButton140;

  @NonNull
  public final ImageView onboardingButton150;

  @NonNull
  public final ImageView onboardingButton160;

  @NonNull
  public final ImageView onboardingButton170;

  @NonNull
  public final ImageView onboardingButton180;

  @NonNull
  public final ImageView onboardingButton190;

  /**
   * Series 2 starts here and is mapped the same way: onboarding_button_2_05 is
   * onboardingButton205.
   */
  @NonNull
  public final ImageView onboardingButton205;

  @NonNull
  public final ImageView onboardingButton210;

  @NonNull
  public final ImageView onboardingButton220;

  @NonNull
  public final ImageView onboardingButton230;

  @NonNull
  public final ImageView onboardingButton240;

  @NonNull
  public final ImageView onboardingButton250;

  @NonNull
  public final ImageView onboardingButton260;

  @NonNull
  public final ImageView onboardingButton270;

  @NonNull
  public final ImageView onboardingButton280;

  @NonNull
  public final ImageView onboardingButton290;

  /**
   * Series 3 starts here; onboarding_button_3_90 is the last view bind checks, stored in
   * onboardingButton390.
   */
  @NonNull
  public final ImageView onboardingButton305;

  @NonNull
  public final ImageView onboardingButton310;

  @NonNull
  public final ImageView onboardingButton320;

  @NonNull
  public final ImageView onboardingButton330;

  @NonNull
  public final ImageView onboardingButton340;

  @NonNull
  public final ImageView onboardingButton350;

  @NonNull
  public final ImageView onboardingButton360;

  @NonNull
  public final ImageView onboardingButton370;

  @NonNull
  public final ImageView onboardingButton380;

  @NonNull
  public final ImageView onboardingButton390;

  /**
   * Takes the root plus the forty-one views in the same order bind finds them. Being private, it
   * is reached only through bind after every lookup returned non-null, which is what backs the
   * NonNull annotations on the fields. Adding a view means adding a field, a parameter here, an
   * assignment and a lookup in bind, all in matching positions. The arguments are positional and
   * many share the ImageView type, so a swapped pair would still compile and bind the wrong views.
   */
  private FragmentOnboardingPageBinding(@NonNull ConstraintLayout rootView,
      @NonNull Guideline guideline05, @NonNull Guideline guideline10, @NonNull Guideline guideline20,
      @NonNull Guideline guideline30, @NonNull Guideline guideline40, @NonNull Guideline guideline50,
      @NonNull Guideline guideline60, @NonNull Guideline guideline70, @NonNull Guideline guideline80,
      @NonNull Guideline guideline90, @NonNull ImageView onboardingBackgroundImage,
      @NonNull ImageView onboardingButton105, @NonNull ImageView onboardingButton110,
      @NonNull ImageView onboardingButton120, @NonNull ImageView onboardingButton130,
      @NonNull ImageView onboardingButton140, @NonNull ImageView onboardingButton150,
      @NonNull ImageView onboardingButton160, @NonNull ImageView onboardingButton170,
      @NonNull ImageView onboardingButton180, @NonNull ImageView onboardingButton190,
      @NonNull ImageView onboardingButton205, @NonNull ImageView onboardingButton210,
      @NonNull ImageView onboardingButton220, @NonNull ImageView onboardingButton230,
      @NonNull ImageView onboardingButton240, @NonNull ImageView onboardingButton250,
      @NonNull ImageView onboardingButton260, @NonNull ImageView onboardingButton270,
      @NonNull ImageView onboardingButton280, @NonNull ImageView onboardingButton290,
      @NonNull ImageView onboardingButton305, @NonNull ImageView onboardingButton310,
      @NonNull ImageView onboardingButton320, @NonNull ImageView onboardingButton330,
      @NonNull ImageView onboardingButton340, @NonNull ImageView onboardingButton350,
      @NonNull ImageView onboardingButton360, @NonNull ImageView onboardingButton370,
      @NonNull ImageView onboardingButton380, @NonNull ImageView onboardingButton390) {
    // Each argument goes to the field of the same name as a plain reference assignment, so the
    // fields are the live views of the inflated tree.
    this.rootView = rootView;
    this.guideline05 = guideline05;
    this.guideline10 = guideline10;
    this.guideline20 = guideline20;
    this.guideline30 = guideline30;
    this.guideline40 = guideline40;
    this.guideline50 = guideline50;
    this.guideline60 = guideline60;
    this.guideline70 = guideline70;
    this.guideline80 = guideline80;
    this.guideline90 = guideline90;
    this.onboardingBackgroundImage = onboardingBackgroundImage;
    this.onboardingButton105 = onboardingButton105;
    this.onboardingButton110 = onboardingButton110;
    this.onboardingButton120 = onboardingButton120;
    this.onboardingButton130 = onboardingButton130;
    this.onboardingButton140 = onboardingButton140;
    this.onboardingButton150 = onboardingButton150;
    this.onboardingButton160 = onboardingButton160;
    this.onboardingButton170 = onboardingButton170;
    this.onboardingButton180 = onboardingButton180;
    this.onboardingButton190 = onboardingButton190;
    this.onboardingButton205 = onboardingButton205;
    this.onboardingButton210 = onboardingButton210;
    this.onboardingButton220 = onboardingButton220;
    this.onboardingButton230 = onboardingButton230;
    this.onboardingButton240 = onboardingButton240;
    this.onboardingButton250 = onboardingButton250;
    this.onboardingButton260 = onboardingButton260;
    this.onboardingButton270 = onboardingButton270;
    this.onboardingButton280 = onboardingButton280;
    this.onboardingButton290 = onboardingButton290;
    this.onboardingButton305 = onboardingButton305;
    this.onboardingButton310 = onboardingButton310;
    this.onboardingButton320 = onboardingButton320;
    this.onboardingButton330 = onboardingButton330;
    this.onboardingButton340 = onboardingButton340;
    this.onboardingButton350 = onboardingButton350;
    this.onboardingButton360 = onboardingButton360;
    this.onboardingButton370 = onboardingButton370;
    this.onboardingButton380 = onboardingButton380;
    this.onboardingButton390 = onboardingButton390;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentOnboardingPageBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so the root gets no layout params from a container and the caller must
    // attach it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentOnboardingPageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so inflate returns the layout's own root view; a non-null
    // parent only supplies the layout params used for that root.
    View root = inflater.inflate(R.layout.fragment_onboarding_page, parent, false);
    // When attachToParent is true, parent must be non-null, since addView is called on it without
    // a check. The view is added before bind runs, so a bind failure still leaves it attached to
    // parent.
    if (attachToParent) {
      parent.addView(root);
    }
    // Goes through the same bind path used for views inflated elsewhere, so both entry points
    // share its checks.
    return bind(root);
  }

  /**
   * rootView must itself be a ConstraintLayout and must contain every required id in its subtree;
   * otherwise bind throws.
   */
  @NonNull
  public static FragmentOnboardingPageBinding bind(@NonNull View rootView) {
    // When a view is missing, id holds the id of the view that was not found.
    int id;
    // The labeled block stands in for forty-one nested ifs. Each step sets id, looks it up and
    // breaks on null, so the code after the block runs only on failure, with id still holding the
    // failing lookup. The order here decides which view is reported when several are missing: with
    // guideline_50 and onboarding_button_2_10 both absent, the message names guideline_50.
    missingId: {
      // Guidelines are searched first, from guideline_05 up to guideline_90.
      id = R.id.guideline_05;
      Guideline guideline05 = rootView.findViewById(id);
      if (guideline05 == null) {
        break missingId;
      }

      id = R.id.guideline_10;
      Guideline guideline10 = rootView.findViewById(id);
      if (guideline10 == null) {
        break missingId;
      }

      id = R.id.guideline_20;
      Guideline guideline20 = rootView.findViewById(id);
      if (guideline20 == null) {
        break missingId;
      }

      id = R.id.guideline_30;
      Guideline guideline30 = rootView.findViewById(id);
      if (guideline30 == null) {
        break missingId;
      }

      id = R.id.guideline_40;
      Guideline guideline40 = rootView.findViewById(id);
      if (guideline40 == null) {
        break missingId;
      }

      id = R.id.guideline_50;
      Guideline guideline50 = rootView.findViewById(id);
      if (guideline50 == null) {
        break missingId;
      }

      id = R.id.guideline_60;
      Guideline guideline60 = rootView.findViewById(id);
      if (guideline60 == null) {
        break missingId;
      }

      id = R.id.guideline_70;
      Guideline guideline70 = rootView.findViewById(id);
      if (guideline70 == null) {
        break missingId;
      }

      id = R.id.guideline_80;
      Guideline guideline80 = rootView.findViewById(id);
      if (guideline80 == null) {
        break missingId;
      }

      id = R.id.guideline_90;
      Guideline guideline90 = rootView.findViewById(id);
      if (guideline90 == null) {
        break missingId;
      }

      // findViewById searches rootView and its descendants, so the image may sit at any depth in
      // the layout, not only as a direct child.
      id = R.id.onboarding_background_image;
      ImageView onboardingBackgroundImage = rootView.findViewById(id);
      if (onboardingBackgroundImage == null) {
        break missingId;
      }

      // The thirty button lookups run series by series and, within a series, from suffix 05 to 90,
      // matching the constructor's parameter order.
      id = R.id.onboarding_button_1_05;
      ImageView onboardingButton105 = rootView.findViewById(id);
      if (onboardingButton105 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_1_10;
      ImageView onboardingButton110 = rootView.findViewById(id);
      if (onboardingButton110 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_1_20;
      ImageView onboardingButton120 = rootView.findViewById(id);
      if (onboardingButton120 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_1_30;
      ImageView onboardingButton130 = rootView.findViewById(id);
      if (onboardingButton130 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_1_40;
      ImageView onboardingButton140 = rootView.findViewById(id);
      if (onboardingButton140 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_1_50;
      ImageView onboardingButton150 = rootView.findViewById(id);
      if (onboardingButton150 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_1_60;
      ImageView onboardingButton160 = rootView.findViewById(id);
      if (onboardingButton160 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_1_70;
      ImageView onboardingButton170 = rootView.findViewById(id);
      if (onboardingButton170 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_1_80;
      ImageView onboardingButton180 = rootView.findViewById(id);
      if (onboardingButton180 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_1_90;
      ImageView onboardingButton190 = rootView.findViewById(id);
      if (onboardingButton190 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_2_05;
      ImageView onboardingButton205 = rootView.findViewById(id);
      if (onboardingButton205 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_2_10;
      ImageView onboardingButton210 = rootView.findViewById(id);
      if (onboardingButton210 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_2_20;
      ImageView onboardingButton220 = rootView.findViewById(id);
      if (onboardingButton220 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_2_30;
      ImageView onboardingButton230 = rootView.findViewById(id);
      if (onboardingButton230 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_2_40;
      ImageView onboardingButton240 = rootView.findViewById(id);
      if (onboardingButton240 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_2_50;
      ImageView onboardingButton250 = rootView.findViewById(id);
      if (onboardingButton250 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_2_60;
      ImageView onboardingButton260 = rootView.findViewById(id);
      if (onboardingButton260 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_2_70;
      ImageView onboardingButton270 = rootView.findViewById(id);
      if (onboardingButton270 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_2_80;
      ImageView onboardingButton280 = rootView.findViewById(id);
      if (onboardingButton280 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_2_90;
      ImageView onboardingButton290 = rootView.findViewById(id);
      if (onboardingButton290 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_3_05;
      ImageView onboardingButton305 = rootView.findViewById(id);
      if (onboardingButton305 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_3_10;
      ImageView onboardingButton310 = rootView.findViewById(id);
      if (onboardingButton310 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_3_20;
      ImageView onboardingButton320 = rootView.findViewById(id);
      if (onboardingButton320 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_3_30;
      ImageView onboardingButton330 = rootView.findViewById(id);
      if (onboardingButton330 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_3_40;
      ImageView onboardingButton340 = rootView.findViewById(id);
      if (onboardingButton340 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_3_50;
      ImageView onboardingButton350 = rootView.findViewById(id);
      if (onboardingButton350 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_3_60;
      ImageView onboardingButton360 = rootView.findViewById(id);
      if (onboardingButton360 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_3_70;
      ImageView onboardingButton370 = rootView.findViewById(id);
      if (onboardingButton370 == null) {
        break missingId;
      }

      id = R.id.onboarding_button_3_80;
      ImageView onboardingButton380 = rootView.findViewById(id);
      if (onboardingButton380 == null) {
        break missingId;
      }

      // Last required lookup; once it passes, every local is non-null and the block returns.
      id = R.id.onboarding_button_3_90;
      ImageView onboardingButton390 = rootView.findViewById(id);
      if (onboardingButton390 == null) {
        break missingId;
      }

      // The cast happens only after every lookup, so a root of the wrong type with all ids present
      // fails here with ClassCastException rather than with the missing-view error.
      return new FragmentOnboardingPageBinding((ConstraintLayout) rootView, guideline05, guideline10,
          guideline20, guideline30, guideline40, guideline50, guideline60, guideline70, guideline80,
          guideline90, onboardingBackgroundImage, onboardingButton105, onboardingButton110,
          onboardingButton120, onboardingButton130, onboardingButton140, onboardingButton150,
          onboardingButton160, onboardingButton170, onboardingButton180, onboardingButton190,
          onboardingButton205, onboardingButton210, onboardingButton220, onboardingButton230,
          onboardingButton240, onboardingButton250, onboardingButton260, onboardingButton270,
          onboardingButton280, onboardingButton290, onboardingButton305, onboardingButton310,
          onboardingButton320, onboardingButton330, onboardingButton340, onboardingButton350,
          onboardingButton360, onboardingButton370, onboardingButton380, onboardingButton390);
    }
    // getResourceName gives the id's full package, type and entry name, so the message names the
    // view by its layout id rather than by an integer.
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException is thrown even though nothing was dereferenced, so callers that want
    // to handle a missing layout view must catch this type.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
