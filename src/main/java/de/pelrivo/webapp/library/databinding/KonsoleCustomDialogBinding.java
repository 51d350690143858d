/*
 * Collects the seven required child views of the konsole_custom_dialog layout into final fields,
 * and keeps the ConstraintLayout root for getRoot. Callers either inflate the layout through one
 * of the inflate overloads, which then call bind, or call bind on a tree they inflated themselves.
 * bind searches for the children in declaration order and throws NullPointerException naming the
 * first absent one. A returned binding therefore has no null fields.
 */
package de.pelrivo.webapp.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import de.pelrivo.webapp.library.R;

public final class KonsoleCustomDialogBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Required like the other children: bind throws if the layout has no view with this ID, even
   * though callers may never touch it.
   */
  @NonNull
  public final View invisibleViewForVirtualBottomMarginOfBlackBg;

  @NonNull
  public final View konsoleDialogBgView;

  @NonNull
  public final ImageButton konsoleDialogCloseBtn;

  @NonNull
  public final TextView konsoleDialogLink;

  @NonNull
  public final TextView konsoleDialogMainBtn;

  @NonNull
  public final TextView konsoleDialogText;

  @NonNull
  public final TextView konsoleDialogTitle;

  /**
   * Only bind constructs instances, after each of the seven views has passed its null check.
   */
  private KonsoleCustomDialogBinding(@NonNull ConstraintLayout rootView,
      @NonNull View invisibleViewForVirtualBottomMarginOfBlackBg, @NonNull View konsoleDialogBgView,
      @NonNull ImageButton konsoleDialogCloseBtn, @NonNull TextView konsoleDialogLink,
      @NonNull TextView konsoleDialogMainBtn, @NonNull TextView konsoleDialogText,
      @NonNull TextView konsoleDialogTitle) {
    this.rootView = rootView;
    this.invisibleViewForVirtualBottomMarginOfBlackBg = invisibleViewForVirtualBottomMarginOfBlackBg;
    this.konsoleDialogBgView = konsoleDialogBgView;
    this.konsoleDialogCloseBtn = konsoleDialogCloseBtn;
    this.konsoleDialogLink = konsoleDialogLink;
    this.konsoleDialogMainBtn = konsoleDialogMainBtn;
    this.konsoleDialogText = konsoleDialogText;
    this.konsoleDialogTitle = konsoleDialogTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static KonsoleCustomDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent, so root layout params are not taken from any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static KonsoleCustomDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches; parent only supplies layout params, and the root is added once
    // via addView. attachToParent true with a null parent throws a NullPointerException there.
    View root = inflater.inflate(R.layout.konsole_custom_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static KonsoleCustomDialogBinding bind(@NonNull View rootView) {
    // id is set before each findViewById, so after a break it identifies the lookup that failed.
    // For example, if the link and title are both missing, the link's ID is reported because it is
    // looked up first.
    int id;
    missingId: {
      id = R.id.invisible_view_for_virtual_bottom_margin_of_black_bg;
      View invisibleViewForVirtualBottomMarginOfBlackBg = rootView.findViewById(id);
      if (invisibleViewForVirtualBottomMarginOfBlackBg == null) {
        break missingId;
      }

      id = R.id.konsole_dialog_bg_view;
      View konsoleDialogBgView = rootView.findViewById(id);
      if (konsoleDialogBgView == null) {
        break missingId;
      }

      id = R.id.konsole_dialog_close_btn;
      ImageButton konsoleDialogCloseBtn = rootView.findViewById(id);
      if (konsoleDialogCloseBtn == null) {
        break missingId;
      }

      id = R.id.konsole_dialog_link;
      TextView konsoleDialogLink = rootView.findViewById(id);
      if (konsoleDialogLink == null) {
        break missingId;
      }

      id = R.id.konsole_dialog_main_btn;
      TextView konsoleDialogMainBtn = rootView.findViewById(id);
      if (konsoleDialogMainBtn == null) {
        break missingId;
      }

      id = R.id.konsole_dialog_text;
      TextView konsoleDialogText = rootView.findViewById(id);
      if (konsoleDialogText == null) {
        break missingId;
      }

      id = R.id.konsole_dialog_title;
      TextView konsoleDialogTitle = rootView.findViewById(id);
      if (konsoleDialogTitle == null) {
        break missingId;
      }

      // Reached only after all seven lookups succeed; casting a root that is not a
      // ConstraintLayout throws ClassCastException.
      return new KonsoleCustomDialogBinding((ConstraintLayout) rootView,
          invisibleViewForVirtualBottomMarginOfBlackBg, konsoleDialogBgView, konsoleDialogCloseBtn,
          konsoleDialogLink, konsoleDialogMainBtn, konsoleDialogText, konsoleDialogTitle);
    }
    // getResourceName converts the failing ID into a readable resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
