/*
 * Builds the document map for a UserCentricsInterface: both arguments are ignored and each call
 * returns a new, empty, mutable HashMap.
 */
package de.pelrivo.webapp.library.interfaces.tracking;

import de.pelrivo.webapp.library.datasources.LocalDocumentStore;

import java.util.HashMap;
import java.util.Map;

public final class UserCentricsMapHelper {

    public static Map createDocumentMap(UserCentricsInterface service, LocalDocumentStore localDataStore) {
        return new HashMap<String, Object>();
    }
}
