/*
 * Wraps the include_webview_alternative layout: the root, a WebView, a progress bar, header views
 * and a row of image buttons, each held in a final field. The inflate overloads create the tree
 * and delegate to bind, which can also take a tree inflated elsewhere. bind checks the required
 * children in a fixed order and throws on the first one missing. It looks up two limiter views
 * without any check, so those two fields may be null, while all others are guaranteed non-null.
 */
package de.pelrivo.webapp.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import de.pelrivo.webapp.library.R;

public final class IncludeWebviewAlternativeBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton webAltBack;

  @NonNull
  public final Barrier webAltBarrierNav;

  @NonNull
  public final ImageButton webAltClose;

  /**
   * Not a separate child: bind stores the root itself here, so this field and getRoot return the
   * same object.
   */
  @NonNull
  public final ConstraintLayout webAltConstraintLayout;

  @NonNull
  public final ImageButton webAltForward;

  @NonNull
  public final View webAltHeader;

  @NonNull
  public final TextView webAltHeaderText;

  @NonNull
  public final ImageButton webAltLaunch;

  @NonNull
  public final View webAltNavBg;

  /**
   * Nullable, so callers must check this field and webAltNavLimiterRight before use; no other
   * field here needs that check.
   */
  @Nullable
  public final View webAltNavLimiterLeft;

  @Nullable
  public final View webAltNavLimiterRight;

  @NonNull
  public final ProgressBar webAltProgress;

  @NonNull
  public final ImageButton webAltRefresh;

  @NonNull
  public final ImageButton webAltShare;

  @NonNull
  public final WebView webAltWebview;

  /**
   * Private, so bind is the only source of instances. Its checks guarantee that every parameter
   * other than the two limiters is non-null.
   */
  private IncludeWebviewAlternativeBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton webAltBack, @NonNull Barrier webAltBarrierNav,
      @NonNull ImageButton webAltClose, @NonNull ConstraintLayout webAltConstraintLayout,
      @NonNull ImageButton webAltForward, @NonNull View webAltHeader,
      @NonNull TextView webAltHeaderText, @NonNull ImageButton webAltLaunch,
      @NonNull View webAltNavBg, @Nullable View webAltNavLimiterLeft,
      @Nullable View webAltNavLimiterRight, @NonNull ProgressBar webAltProgress,
      @NonNull ImageButton webAltRefresh, @NonNull ImageButton webAltShare,
      @NonNull WebView webAltWebview) {
    this.rootView = rootView;
    this.webAltBack = webAltBack;
    this.webAltBarrierNav = webAltBarrierNav;
    this.webAltClose = webAltClose;
    this.webAltConstraintLayout = webAltConstraintLayout;
    this.webAltForward = webAltForward;
    this.webAltHeader = webAltHeader;
    this.webAltHeaderText = webAltHeaderText;
    this.webAltLaunch = webAltLaunch;
    this.webAltNavBg = webAltNavBg;
    this.webAltNavLimiterLeft = webAltNavLimiterLeft;
    this.webAltNavLimiterRight = webAltNavLimiterRight;
    this.webAltProgress = webAltProgress;
    this.webAltRefresh = webAltRefresh;
    this.webAltShare = webAltShare;
    this.webAltWebview = webAltWebview;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IncludeWebviewAlternativeBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attach step, so the root gets no layout params from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IncludeWebviewAlternativeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is passed to the inflater as false, and the root is attached only through
    // addView below. Passing parent still supplies layout params. A true flag with a null parent
    // throws at addView.
    View root = inflater.inflate(R.layout.include_webview_alternative, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IncludeWebviewAlternativeBinding bind(@NonNull View rootView) {
    // id is set before each required lookup, so when a lookup returns null the break leaves id
    // holding that view's ID. With several views missing, the first in lookup order is the one
    // reported.
    int id;
    missingId: {
      id = R.id.web_alt_back;
      ImageButton webAltBack = rootView.findViewById(id);
      if (webAltBack == null) {
        break missingId;
      }

      id = R.id.web_alt_barrier_nav;
      Barrier webAltBarrierNav = rootView.findViewById(id);
      if (webAltBarrierNav == null) {
        break missingId;
      }

      id = R.id.web_alt_close;
      ImageButton webAltClose = rootView.findViewById(id);
      if (webAltClose == null) {
        break missingId;
      }

      // The root is cast rather than looked up. Because this runs after the back, barrier and
      // close lookups, a missing one of those is reported before a root that is not a
      // ConstraintLayout throws ClassCastException.
      ConstraintLayout webAltConstraintLayout = (ConstraintLayout) rootView;

      id = R.id.web_alt_forward;
      ImageButton webAltForward = rootView.findViewById(id);
      if (webAltForward == null) {
        break missingId;
      }

      id = R.id.web_alt_header;
      View webAltHeader = rootView.findViewById(id);
      if (webAltHeader == null) {
        break missingId;
      }

      id = R.id.web_alt_header_text;
      TextView webAltHeaderText = rootView.findViewById(id);
      if (webAltHeaderText == null) {
        break missingId;
      }

      id = R.id.web_alt_launch;
      ImageButton webAltLaunch = rootView.findViewById(id);
      if (webAltLaunch == null) {
        break missingId;
      }

      id = R.id.web_alt_nav_bg;
      View webAltNavBg = rootView.findViewById(id);
      if (webAltNavBg == null) {
        break missingId;
      }

      // The nav limiters exist only in some layout variants, so they may be null
      View webAltNavLimiterLeft = rootView.findViewById(R.id.web_alt_nav_limiter_left);

      View webAltNavLimiterRight = rootView.findViewById(R.id.web_alt_nav_limiter_right);

      // The limiter lookups above leave id at the nav background's ID. id is reassigned here, so a
      // later failure still reports the right view, and a missing limiter is never reported at
      // all.
      id = R.id.web_alt_progress;
      ProgressBar webAltProgress = rootView.findViewById(id);
      if (webAltProgress == null) {
        break missingId;
      }

      id = R.id.web_alt_refresh;
      ImageButton webAltRefresh = rootView.findViewById(id);
      if (webAltRefresh == null) {
        break missingId;
      }

      id = R.id.web_alt_share;
      ImageButton webAltShare = rootView.findViewById(id);
      if (webAltShare == null) {
        break missingId;
      }

      id = R.id.web_alt_webview;
      WebView webAltWebview = rootView.findViewById(id);
      if (webAltWebview == null) {
        break missingId;
      }

      // The second cast of rootView cannot fail, since the same cast already succeeded when
      // webAltConstraintLayout was assigned.
      return new IncludeWebviewAlternativeBinding((ConstraintLayout) rootView, webAltBack,
          webAltBarrierNav, webAltClose, webAltConstraintLayout, webAltForward, webAltHeader,
          webAltHeaderText, webAltLaunch, webAltNavBg, webAltNavLimiterLeft, webAltNavLimiterRight,
          webAltProgress, webAltRefresh, webAltShare, webAltWebview);
    }
    // The numeric ID is resolved to its package:type/name form, so the exception message names the
    // missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
