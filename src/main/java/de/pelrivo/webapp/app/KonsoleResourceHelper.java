/*
 * Each getter either reads a string from this app's resources, returns a fixed drawable or string
 * id, or passes itself to a ResourceHelperKt function that works the value out. getMainURL is the
 * only getter here that can throw: it refuses an empty main URL instead of returning it.
 */
package de.pelrivo.webapp.app;

import android.content.Context;

import org.apache.commons.lang3.StringUtils;

import de.pelrivo.webapp.library.R;
import de.pelrivo.webapp.library.podcasts.PodcastUpdateChecker;
import de.pelrivo.webapp.library.utils.ResourceHelper;
import de.pelrivo.webapp.library.utils.ResourceHelperKt;
import de.pelrivo.webapp.library.utils.UnsupportedBuildFlavorException;
import de.pelrivo.webapp.library.views.onboarding.OnBoardingBackgroundImage;
import de.pelrivo.webapp.library.views.onboarding.OnBoardingPage;

/**
 * The app's values for the library: resources of this app, the defaults of ResourceHelperKt
 * otherwise.
 */
public class KonsoleResourceHelper implements ResourceHelper {

    /**
     * Used only by the getters that read strings straight from the resources.
     */
    private final Context context;

    public KonsoleResourceHelper(Context context) {
        this.context = context;
    }

    @Override
    public int getSplashAnimation() {
        // no Lottie splash animation
        return ResourceHelperKt.getDefaultInt(this);
    }

    @Override
    public SplashAnimationCycle getSplashAnimationCycle() {
        return ResourceHelperKt.getSplashAnimationCycle(this);
    }

    @Override
    public String getCustomUserAgent(Context context) {
        // The context argument is ignored; the value comes from the optional "custom_user_agent"
        // string.
        return ResourceHelperKt.getOptionalString(this, "custom_user_agent");
    }

    @Override
    public String getCustomDownloadID(String url) {
        // The url argument is ignored, so every download gets the same optional
        // "custom_download_id" value.
        return ResourceHelperKt.getOptionalString(this, "custom_download_id");
    }

    @Override
    public PodcastUpdateChecker getAppPodcastUpdateChecker() {
        return ResourceHelperKt.createPodcastUpdateChecker(this);
    }

    /**
     * @return a new array with new pages on every call
     */
    @Override
    public OnBoardingPage[] getOnBoardingPages() {
        // A single page with the first onboarding drawable as background and no other builder
        // settings; getOnBoardingPageAt does not read this array but asks ResourceHelperKt.
        return new OnBoardingPage[]{
                new OnBoardingPage.Builder(new OnBoardingBackgroundImage(R.drawable.onboarding_page_1)).build()
        };
    }

    @Override
    public OnBoardingPage getOnBoardingPageAt(int position) {
        return ResourceHelperKt.getOnBoardingPage(this, position);
    }

    @Override
    public String getMetadataArtistKey() {
        return ResourceHelperKt.getArtistLabel(this);
    }

    @Override
    public String getMetadataTitleKey() {
        return ResourceHelperKt.getTitleLabel(this);
    }

    @Override
    public String getMetadataCoverKey() {
        return ResourceHelperKt.getCoverLabel(this);
    }

    @Override
    public int getNotificationSmallIcon() {
        return R.drawable.ic_notification_small;
    }

    @Override
    public int getNotificationLargeIcon() {
        return R.drawable.ic_notification_large;
    }

    @Override
    public int getJWTKeyResource() {
        // The resource id is returned, not the key text; the caller has to resolve it.
        return R.string.jwt_key;
    }

    @Override
    public String getDataSyncURL() {
        // Read from the resources on each call, like the image sync URL.
        return context.getString(R.string.data_sync_url);
    }

    @Override
    public String getImageSyncURL() {
        return context.getString(R.string.image_sync_url);
    }

    @Override
    public long getBGSyncInterval() {
        return ResourceHelperKt.getUpdateIntervalMillis(this);
    }

    @Override
    public String getMainURL() throws UnsupportedBuildFlavorException {
        String mainURL = context.getString(R.string.main_url);
        // isEmpty holds for null and for a string of no characters, so either case throws instead
        // of returning a blank URL.
        if (StringUtils.isEmpty(mainURL)) {
            throw new UnsupportedBuildFlavorException("No main URL for this build flavor");
        }
        return mainURL;
    }
}
