/*
 * Binds the listitem_gallery layout, whose RelativeLayout root serves both as the binding root and
 * as the image container, with three required children. The inflate overloads create the tree and
 * pass it to bind, or bind wraps a tree inflated elsewhere. bind casts the root and then checks
 * the overlay box, page text and caption text in order, throwing NullPointerException with the
 * resource name of the first one missing.
 */
package de.pelrivo.webapp.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.pelrivo.webapp.library.R;

public final class ListitemGalleryBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Holds the same object as rootView, because bind assigns the root to both fields.
   */
  @NonNull
  public final RelativeLayout listitemGalleryImage;

  @NonNull
  public final LinearLayout listitemGalleryOverlayBox;

  @NonNull
  public final TextView listitemGalleryPage;

  @NonNull
  public final TextView listitemGalleryText;

  /**
   * Private, so every instance comes from bind with non-null views.
   */
  private ListitemGalleryBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout listitemGalleryImage,
      @NonNull LinearLayout listitemGalleryOverlayBox, @NonNull TextView listitemGalleryPage,
      @NonNull TextView listitemGalleryText) {
    this.rootView = rootView;
    this.listitemGalleryImage = listitemGalleryImage;
    this.listitemGalleryOverlayBox = listitemGalleryOverlayBox;
    this.listitemGalleryPage = listitemGalleryPage;
    this.listitemGalleryText = listitemGalleryText;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListitemGalleryBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so no container supplies the root's layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListitemGalleryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach, so addView below is the only attach step. A true
    // attachToParent with a null parent throws there.
    View root = inflater.inflate(R.layout.listitem_gallery, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListitemGalleryBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The root is cast before any lookup, so a root that is not a RelativeLayout throws
      // ClassCastException before any missing child can be reported.
      RelativeLayout listitemGalleryImage = (RelativeLayout) rootView;

      id = R.id.listitem_gallery_overlay_box;
      LinearLayout listitemGalleryOverlayBox = rootView.findViewById(id);
      if (listitemGalleryOverlayBox == null) {
        break missingId;
      }

      id = R.id.listitem_gallery_page;
      TextView listitemGalleryPage = rootView.findViewById(id);
      if (listitemGalleryPage == null) {
        break missingId;
      }

      id = R.id.listitem_gallery_text;
      TextView listitemGalleryText = rootView.findViewById(id);
      if (listitemGalleryText == null) {
        break missingId;
      }

      // Reached only when all three child lookups succeed.
      return new ListitemGalleryBinding((RelativeLayout) rootView, listitemGalleryImage,
          listitemGalleryOverlayBox, listitemGalleryPage, listitemGalleryText);
    }
    // id still holds the ID whose lookup returned null, and is resolved to its resource name for
    // the error message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
