/*
 * Stand-in for ExoPlayer's IMA extension (com.google.android.exoplayer:extension-ima 2.14.2),
 * which no registry here serves. It plays no ads: every AdsLoader method does nothing, so the
 * content plays as if the item had no ad tag. Only the members ExoPlayerService calls are here.
 */
package com.google.android.exoplayer2.ext.ima;

import android.content.Context;

import androidx.annotation.Nullable;

import com.google.ads.interactivemedia.v3.api.CompanionAdSlot;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.ads.AdsLoader;
import com.google.android.exoplayer2.source.ads.AdsMediaSource;
import com.google.android.exoplayer2.ui.AdViewProvider;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;
import java.util.Collection;

public final class ImaAdsLoader implements AdsLoader {

    public static final class Builder {

        public Builder(Context context) {
        }

        /**
         * The slots are dropped here, while the real builder passes them to the IMA SDK for
         * companion ads.
         */
        public Builder setCompanionAdSlots(Collection<CompanionAdSlot> companionAdSlots) {
            return this;
        }

        /**
         * The callback is never kept or called here, while the real loader reports IMA ad playback
         * to it.
         */
        public Builder setVideoAdPlayerCallback(VideoAdPlayer.VideoAdPlayerCallback videoAdPlayerCallback) {
            return this;
        }

        public ImaAdsLoader build() {
            return new ImaAdsLoader();
        }
    }

    private ImaAdsLoader() {
    }

    @Override
    public void setPlayer(@Nullable Player player) {
    }

    @Override
    public void release() {
    }

    @Override
    public void setSupportedContentTypes(int... contentTypes) {
    }

    @Override
    public void start(AdsMediaSource adsMediaSource, DataSpec adTagDataSpec, Object adsId,
            AdViewProvider adViewProvider, EventListener eventListener) {
    }

    @Override
    public void stop(AdsMediaSource adsMediaSource, EventListener eventListener) {
    }

    @Override
    public void handlePrepareComplete(AdsMediaSource adsMediaSource, int adGroupIndex, int adIndexInAdGroup) {
    }

    @Override
    public void handlePrepareError(AdsMediaSource adsMediaSource, int adGroupIndex, int adIndexInAdGroup,
            IOException exception) {
    }
}
