/*
 * Implements AdswizzInterface as a disabled variant: every feature query returns false, the init,
 * consent, player, ad request and metadata calls do nothing, and URLs pass through unchanged. Only
 * the foreground and background hooks act, forwarding this object to AdswizzLifecycle.
 */
package de.pelrivo.webapp.library.interfaces.advertising;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;

public class AdswizzEmptyImpl implements AdswizzInterface {

    @Override
    public void init(Context context) {
        // Do nothing
    }

    @Override
    public void updateAdswizzConsent(Context context) {
        // Do nothing
    }

    @Override
    public boolean isAdswizzEnabled() {
        // Callers get false here and from the insertion and ad response checks, so no ad path is
        // taken.
        return false;
    }

    @Override
    public boolean hasClientSideInsertion() {
        return false;
    }

    @Override
    public boolean hasServerSideInsertion() {
        return false;
    }

    @Override
    public void addCompanionViewLayout(ViewGroup layout) {
        // Do nothing
    }

    @Override
    public void onPlayerStarted(String startedMediaStream) {
        // Do nothing
    }

    @Override
    public void onPlayerStopped(String stoppedMediaStream) {
        // Do nothing
    }

    @Override
    public void onAppEnteredForeground() {
        // Passes itself to the shared lifecycle helper, whose shown methods have empty bodies.
        AdswizzLifecycle.handleForeground(this);
    }

    @Override
    public void onAppEnteredBackground() {
        AdswizzLifecycle.handleBackground(this);
    }

    @Override
    public void requestClientSideAdswizzAd(Bundle streamMetaData, Handler handler, String adswizzZoneId) {
        // Do nothing
    }

    @Override
    public boolean hasClientSideAdResponseData() {
        return false;
    }

    @Override
    public String decorateURL(String url) {
        // Returns its input as is, so a null URL comes back null.
        return url;
    }

    @Override
    public void adswizzOnMetadata(String encoding, String value) {
        // Do nothing
    }
}
