/*
 * Declares what an app supplies to the library for each build: resource IDs for splash,
 * notification and key resources, onboarding pages, metadata keys, network settings such as sync
 * URLs, user agent and sync interval, and a podcast update checker. getMainURL is the only method
 * that declares a checked exception, UnsupportedBuildFlavorException.
 */
package de.pelrivo.webapp.library.utils;

import android.content.Context;

import de.pelrivo.webapp.library.podcasts.PodcastUpdateChecker;
import de.pelrivo.webapp.library.views.onboarding.OnBoardingPage;

public interface ResourceHelper {

    enum SplashAnimationCycle {
        ONCE, CYCLE_UNTIL_SYNC_END, CYCLE_UNTIL_SYNC_END_WITH_PROGRESS
    }

    int getSplashAnimation();

    SplashAnimationCycle getSplashAnimationCycle();

    String getCustomUserAgent(Context context);

    String getCustomDownloadID(String url);

    PodcastUpdateChecker getAppPodcastUpdateChecker();

    OnBoardingPage[] getOnBoardingPages();

    OnBoardingPage getOnBoardingPageAt(int position);

    String getMetadataArtistKey();

    String getMetadataTitleKey();

    String getMetadataCoverKey();

    int getNotificationSmallIcon();

    int getNotificationLargeIcon();

    int getJWTKeyResource();

    String getDataSyncURL();

    String getImageSyncURL();

    long getBGSyncInterval();

    String getMainURL() throws UnsupportedBuildFlavorException;
}
