package de.pelrivo.webapp.library.datasources;

import com.cloudant.sync.documentstore.Database;
import com.cloudant.sync.documentstore.DocumentBodyFactory;
import com.cloudant.sync.documentstore.DocumentException;
import com.cloudant.sync.documentstore.DocumentNotFoundException;
import com.cloudant.sync.documentstore.DocumentRevision;
import com.cloudant.sync.documentstore.DocumentStoreException;

import de.pelrivo.webapp.library.web.webbridge.util.JSONUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * The app's local-only store: player positions, download records and "k"/"v" configs.
 */
public class LocalDocumentStore extends SyncDocumentStore {

    public LocalDocumentStore(String dataFolderName, File filesDir) {
        super(dataFolderName, filesDir);
    }

    /**
     * The body is parsed with Gson, so every number is stored as a double. An existing document
     * gets a new revision with this body, otherwise (also after a delete) it is created; an empty
     * docId gets a generated id.
     */
    public void insertData(String json, String docId) {
        Database database = getDocumentStore().database();
        try {
            DocumentRevision revision = null;
            if (StringUtils.isNotEmpty(docId) && database.contains(docId)) {
                revision = database.read(docId);
            }
            if (revision != null && !revision.isDeleted()) {
                revision.setBody(DocumentBodyFactory.create(JSONUtils.JSONToMap(json)));
                database.update(revision);
            } else {
                revision = StringUtils.isEmpty(docId) ? new DocumentRevision() : new DocumentRevision(docId);
                revision.setBody(DocumentBodyFactory.create(JSONUtils.JSONToMap(json)));
                database.create(revision);
            }
        } catch (DocumentException | DocumentStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes over the first document whose field key equals value, or creates a new one.
     */
    public void checkAndInsertData(String json, String key, String value) {
        Map<String, Object> selector = new HashMap<>();
        selector.put(key, value);
        List<Map<String, Object>> existing = queryDataAndReturnList(selector);
        insertData(json, existing != null ? (String) existing.get(0).get("id") : null);
    }

    /**
     * A missing or already deleted document is ignored.
     */
    public void deleteData(String docId) {
        Database database = getDocumentStore().database();
        try {
            DocumentRevision revision = database.read(docId);
            if (!revision.isDeleted()) {
                database.delete(revision);
            }
        } catch (DocumentNotFoundException e) {
        } catch (DocumentException | DocumentStoreException e) {
            e.printStackTrace();
        }
    }
}
