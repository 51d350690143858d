package de.pelrivo.webapp.library.interfaces.advertising;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;

/**
 * Advertising hooks for the player and the app lifecycle. With AdswizzEmptyImpl, every method can
 * be called without checking isAdswizzEnabled first.
 */
public interface AdswizzInterface {
    String TAG = "KonsoleAdswizz";

    void init(Context context);

    void updateAdswizzConsent(Context context);

    boolean isAdswizzEnabled();

    boolean hasClientSideInsertion();

    boolean hasServerSideInsertion();

    void addCompanionViewLayout(ViewGroup layout);

    void onPlayerStarted(String startedMediaStream);

    void onPlayerStopped(String stoppedMediaStream);

    void onAppEnteredForeground();

    void onAppEnteredBackground();

    void requestClientSideAdswizzAd(Bundle streamMetaData, Handler handler, String adswizzZoneId);

    boolean hasClientSideAdResponseData();

    /**
     * Decorates the given stream url.
     *
     * @param url url to decorate
     * @return decorated url
     */
    public String decorateURL(String url);

    /**
     * Transmits ID3 tag data.
     *
     * @param encoding encoding type
     * @param value    id3 tag data as string
     */
    public void adswizzOnMetadata(String encoding, String value);

}
