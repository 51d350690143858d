/*
 * Supplies fixed default values for configuration read through ResourceHelper. Every method
 * ignores its ResourceHelper argument (and getOptionalString also ignores its name), so the
 * results never depend on the configuration passed in. The settings covered are background
 * refresh, the splash animation cycle, the update interval, general lookups, notification labels
 * and onboarding pages.
 */
package de.pelrivo.webapp.library.utils;

import de.pelrivo.webapp.library.podcasts.GeneralPodcastUpdateChecker;
import de.pelrivo.webapp.library.podcasts.PodcastUpdateChecker;
import de.pelrivo.webapp.library.views.onboarding.OnBoardingPage;

/**
 * Default values for ResourceHelper configuration properties
 */
public final class ResourceHelperKt {

  // BACKGROUND REFRESH
  public static PodcastUpdateChecker createPodcastUpdateChecker(final ResourceHelper conf) {
    // A new GeneralPodcastUpdateChecker is built on every call, so no two callers share an
    // instance.
    return new GeneralPodcastUpdateChecker();
  }


  // SPLASH SCREEN
  public static ResourceHelper.SplashAnimationCycle getSplashAnimationCycle(final ResourceHelper conf) {
    return ResourceHelper.SplashAnimationCycle.ONCE;
  }


  // 30 min. in milli seconds
  public static long getUpdateIntervalMillis(final ResourceHelper conf) { return 30 * 60 * 1000; }


  // GENERAL
  public static String getOptionalString(final ResourceHelper conf, final String name) { return null; }
  /**
   * The int default is zero whatever is asked for.
   */
  public static int getDefaultInt(final ResourceHelper conf) { return 0; }


  // NOTIFICATION
  public static String getArtistLabel(final ResourceHelper conf) {
    // These labels are plain literal keys, not looked up from string resources.
    return "artist";
  }
  public static String getCoverLabel(final ResourceHelper conf) {
    return "cover";
  }
  public static String getTitleLabel(final ResourceHelper conf) {
    return "title";
  }


  // ONBOARDING
  public static OnBoardingPage getOnBoardingPage(final ResourceHelper conf, int index) {
    // No onboarding page exists for any index, so callers get null and must handle it.
    return null;
  }
}
