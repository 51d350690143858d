package de.pelrivo.webapp.library.web.appbrowser;

import android.webkit.JavascriptInterface;

import de.pelrivo.webapp.library.datasources.DocumentStoreManager;
import de.pelrivo.webapp.library.interfaces.tracking.UserCentricsInterface;
import de.pelrivo.webapp.library.interfaces.tracking.UserCentricsMapHelper;
import de.pelrivo.webapp.library.web.webbridge.util.JSONUtils;

/**
 * "ucMobileSdk" object of the in-app browser: hands the consent session of the app to the page.
 */
public class UsercentricsJSInterface {

    private final UserCentricsInterface service;

    public UsercentricsJSInterface(UserCentricsInterface service) {
        this.service = service;
    }

    @JavascriptInterface
    public String getUserSessionData() {
        return JSONUtils.mapToJSON(UserCentricsMapHelper.createDocumentMap(service, DocumentStoreManager.getLocalDataStore()));
    }
}
