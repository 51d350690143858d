/*
 * Shows an overlay dialog and an in-app browser panel, both reached through one
 * ActivityMainBinding held by a static instance. init must run before getInstance returns anything
 * but null, and clean drops that instance again. showKonsoleDialog makes the dialog visible, sets
 * title, text, link and main-button text from string resources for each key present in the Bundle,
 * and attaches click listeners, hiding the dialog for any listener passed as null.
 * showTrackingDialogOnFirstStart records in settings that the tracking dialog was shown, then
 * opens the dialog with listeners that either hide it or load the privacy page in the embedded
 * WebView.
 */
package de.pelrivo.webapp.library.utils;

import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import de.pelrivo.webapp.library.R;
import de.pelrivo.webapp.library.databinding.ActivityMainBinding;
import de.pelrivo.webapp.library.views.webview.InAppWebViewClient;

public class KonsoleDialogManager {

  /**
   * Preference key that showTrackingDialogOnFirstStart sets to true before the dialog appears, so
   * the flag is stored even if the user never taps a button.
   */
  public static final String SETTINGS_KEY_TRACKING_DIALOG_SHOWN = "tracking_dialog_shown";

  // Bundle keys
  public static final String KONSOLE_DIALOG_TITLE = "title";
  public static final String KONSOLE_DIALOG_TEXT = "text";
  public static final String KONSOLE_DIALOG_LINK = "link";
  public static final String KONSOLE_DIALOG_MAIN_BUTTON = "button";

  /**
   * Set only by init and reset to null by clean; getInstance hands it out as is, so callers get
   * null until init has run.
   */
  private static KonsoleDialogManager instance;
  private Context context;
  private ActivityMainBinding binding;

  /**
   * Click handler for the refresh button shown on the privacy page; the View argument is not used.
   */
  private void reloadWebView(View v) {
    binding.appBrowser.webAltWebview.reload();
  }

  public static void clean() {
    if (instance != null) {
      instance = null;
    }
  }

  /**
   * Reuses the alternate browser panel as a privacy viewer: only the refresh button stays visible,
   * launch and share are hidden, and cache and history are cleared before the privacy URL from
   * resources loads, so pages from earlier visits are neither served from cache nor reachable by
   * going back.
   */
  private void showPrivacyPage() {
    binding.appBrowser.webAltRefresh.setVisibility(View.VISIBLE);
    binding.appBrowser.webAltRefresh.setSelected(true);
    binding.appBrowser.webAltRefresh.setOnClickListener((view) -> reloadWebView(view));

    binding.appBrowser.webAltRefresh.setVisibility(View.VISIBLE);
    binding.appBrowser.webAltLaunch.setVisibility(View.GONE);
    binding.appBrowser.webAltShare.setVisibility(View.GONE);

    binding.appBrowser.webAltWebview.setWebViewClient(new InAppWebViewClient());

    binding.appBrowser.getRoot().setVisibility(View.VISIBLE);

    binding.appBrowser.webAltWebview.clearCache(true);
    binding.appBrowser.webAltWebview.clearHistory();

    binding.appBrowser.webAltWebview.loadUrl(context.getString(R.string.url_privacy));
  }

  public static KonsoleDialogManager getInstance() {
    return instance;
  }

  /**
   * Replaces any earlier instance. context is used for every string lookup and binding for every
   * view access, so both must stay valid while the instance is in use.
   */
  public static void init(Context context, ActivityMainBinding dialogBinding) {
    instance = new KonsoleDialogManager();
    instance.context = context;
    instance.binding = dialogBinding;
  }

  public void hideKonsoleDialog() {
    binding.konsoleDialog.getRoot().setVisibility(View.GONE);
  }

  /**
   * Only the presence of each Bundle key is checked; the text comes from fixed string resources,
   * and views whose keys are absent keep whatever text they had before. Example: a Bundle holding
   * only the title key and a null link listener sets the title, leaves the body text unchanged and
   * makes a link tap hide the dialog.
   */
  public void showKonsoleDialog(Bundle settings,
                                final View.OnClickListener mainBtn,
                                final View.OnClickListener link,
                                final View.OnClickListener closeBtn) {
    binding.konsoleDialog.getRoot().setVisibility(View.VISIBLE);

    if (settings.containsKey(KONSOLE_DIALOG_TITLE)) {
      binding.konsoleDialog.konsoleDialogTitle.setText(context.getString(R.string.konsole_dialog_tracking_title));
    }

    if (settings.containsKey(KONSOLE_DIALOG_TEXT)) {
      binding.konsoleDialog.konsoleDialogText.setText(context.getString(R.string.konsole_dialog_tracking_text));
    }

    if (settings.containsKey(KONSOLE_DIALOG_LINK)) {
      TextView konsoleDialogLink = binding.konsoleDialog.konsoleDialogLink;
      // ORing in UNDERLINE_TEXT_FLAG keeps the view's existing paint flags and only adds the
      // underline.
      konsoleDialogLink.setPaintFlags(konsoleDialogLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
      binding.konsoleDialog.konsoleDialogLink.setText(context.getString(R.string.konsole_dialog_tracking_link));
    }

    if (settings.containsKey(KONSOLE_DIALOG_MAIN_BUTTON)) {
      binding.konsoleDialog.konsoleDialogMainBtn.setText(context.getString(R.string.konsole_dialog_tracking_main_btn));
    }

    if (mainBtn != null) {
      binding.konsoleDialog.konsoleDialogMainBtn.setOnClickListener(mainBtn);
    } else {
      binding.konsoleDialog.konsoleDialogMainBtn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          binding.konsoleDialog.getRoot().setVisibility(View.GONE);
        }
      });
    }

    if (link != null) {
      binding.konsoleDialog.konsoleDialogLink.setOnClickListener(link);
    } else {
      binding.konsoleDialog.konsoleDialogLink.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          binding.konsoleDialog.getRoot().setVisibility(View.GONE);
        }
      });
    }

    if (closeBtn != null) {
      binding.konsoleDialog.konsoleDialogCloseBtn.setOnClickListener(closeBtn);
    } else {
      binding.konsoleDialog.konsoleDialogCloseBtn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          binding.konsoleDialog.getRoot().setVisibility(View.GONE);
        }
      });
    }
  }

  public void showTrackingDialogOnFirstStart() {
    SettingsHelper.set(context, SETTINGS_KEY_TRACKING_DIALOG_SHOWN, true);
    // The string values put here are never read by showKonsoleDialog; only the four keys being
    // present matters.
    Bundle settings = new Bundle();
    settings.putString(KONSOLE_DIALOG_TITLE, context.getString(R.string.konsole_dialog_tracking_title));
    settings.putString(KONSOLE_DIALOG_TEXT, context.getString(R.string.konsole_dialog_tracking_text));
    settings.putString(KONSOLE_DIALOG_LINK, context.getString(R.string.konsole_dialog_tracking_main_btn));
    settings.putString(KONSOLE_DIALOG_MAIN_BUTTON, context.getString(R.string.konsole_dialog_tracking_link));
    // Main and close buttons both hide the dialog; the link opens the privacy page but leaves the
    // dialog visible.
    showKonsoleDialog(settings,
      new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          hideKonsoleDialog();
        }
      },
      new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          showPrivacyPage();
        }
      },
      new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          hideKonsoleDialog();
        }
      }
    );

  }
}
