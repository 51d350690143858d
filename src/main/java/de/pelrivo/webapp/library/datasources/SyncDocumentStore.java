/*
 * Wraps a local Cloudant Sync document store under filesDir and, when a remote URI is given, a
 * pull replicator that fills it. synchronizeData starts the replicator on a background thread. The
 * instance registers on both event buses, so document created, updated and deleted events collect
 * the "typ" values of changed documents. The completion handler then sends one data-changed call
 * per collected type to the JavaScript side, requests a web view reload for "ReloadBaseLayout" and
 * counts down the optional latch. Progress is published through a LiveData of State. The read
 * methods turn document bodies into maps, add each document's id under "id" and wrap lists under
 * "data".
 */
package de.pelrivo.webapp.library.datasources;

import android.net.Uri;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.cloudant.sync.documentstore.Attachment;
import com.cloudant.sync.documentstore.DocumentNotFoundException;
import com.cloudant.sync.documentstore.DocumentRevision;
import com.cloudant.sync.documentstore.DocumentStore;
import com.cloudant.sync.documentstore.DocumentStoreException;
import com.cloudant.sync.documentstore.DocumentStoreNotOpenedException;
import com.cloudant.sync.event.Subscribe;
import com.cloudant.sync.event.notifications.DocumentCreated;
import com.cloudant.sync.event.notifications.DocumentDeleted;
import com.cloudant.sync.event.notifications.DocumentUpdated;
import com.cloudant.sync.event.notifications.ReplicationCompleted;
import com.cloudant.sync.event.notifications.ReplicationErrored;
import com.cloudant.sync.internal.documentstore.DatabaseImpl;
import com.cloudant.sync.internal.documentstore.DocumentRevisionTree;
import com.cloudant.sync.internal.documentstore.InternalDocumentRevision;
import com.cloudant.sync.query.FieldSort;
import com.cloudant.sync.query.QueryException;
import com.cloudant.sync.query.QueryResult;
import com.cloudant.sync.replication.Replicator;
import com.cloudant.sync.replication.ReplicatorBuilder;

import de.pelrivo.webapp.library.utils.Utils;
import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;
import de.pelrivo.webapp.library.web.webbridge.util.JSONUtils;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncDocumentStore {
    public static final String TAG = "DocumentStoreSource";


    /**
     * Stays null if opening fails in the constructor, and clear() sets it to null; the read and
     * query methods use it without a null check.
     */
    private DocumentStore documentStore;
    private Replicator pullReplicator;
    private final URI remoteUri;
    /**
     * Seconds since the epoch of the last completed pull; it stays 0 until one completes.
     */
    private long lastSyncTimestamp;

    /**
     * Distinct "typ" values of documents changed during the current pull. It is replaced with an
     * empty list when a pull starts and after completion has been handled.
     */
    private ArrayList<String> pendingChangedTypes = new ArrayList<>();

    /**
     * Optional latch counted down once per synchronizeData outcome: on completion, on error, or at
     * once when a sync is already marked running.
     */
    private final CountDownLatch syncLatch;


    /**
     * setValue is used on direct-call paths, which LiveData requires to be the main thread;
     * postValue is used on the background and event paths.
     */
    private final MutableLiveData<SyncDocumentStore.State> stateLiveData = new MutableLiveData<>();

    /**
     * An empty or null remoteUri gives a local-only store with no replicator, no event
     * subscriptions and no initial state value.
     */
    public SyncDocumentStore(String remoteUri, String dataFolderName, File filesDir, final CountDownLatch syncLatch) {

        try {
            documentStore = DocumentStore.getInstance(new File(filesDir, dataFolderName));
        } catch (DocumentStoreNotOpenedException e) {
        }


        this.syncLatch = syncLatch;

        URI uri = null;
        if (StringUtils.isNotEmpty(remoteUri)) {
            stateLiveData.setValue(SyncDocumentStore.State.NONE);
            try {
                // A malformed URI is printed and leaves uri null, which is then passed on to the
                // replicator builder.
                uri = new URI(remoteUri);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            this.remoteUri = uri;
            pullReplicator = ReplicatorBuilder.pull().to(documentStore).from(uri).build();
            // Both registrations are needed: document events fill pendingChangedTypes, and
            // replication events report them once the pull ends.
            pullReplicator.getEventBus().register(this);
            documentStore.database().getEventBus().register(this);
        } else {
            this.remoteUri = null;
        }

    }

    /**
     * Local-only store with no latch, so synchronizeData never starts a pull for it.
     */
    public SyncDocumentStore(String dataFolderName, File filesDir) {
        this(null, dataFolderName, filesDir, null);
    }

    /**
     * Sets IDLE before the replicator has actually stopped.
     */
    public void cancelSynchronize() {
        stateLiveData.setValue(SyncDocumentStore.State.IDLE);
        if (pullReplicator != null) {
            pullReplicator.stop();
        }
    }

    public void clear() {

        // Takes the same monitor as the sync thread, so the replicator is not torn down while that
        // thread is starting it.
        synchronized (this) {
            if (pullReplicator != null) {
                pullReplicator.getEventBus().unregister(this);
                pullReplicator.stop();
                pullReplicator = null;
            }
        }

        // After this, the read and query methods must not be called on this instance.
        if (documentStore != null) {
            documentStore.close();
            documentStore = null;
        }
    }

    /**
     * Runs on a replicator event thread, hence postValue. Example: pending
     * ["news","ReloadBaseLayout"] sends dataChanged("news"), then the sync-successful call, then
     * the reload message. The list is replaced before the latch is released, so a waiter sees it
     * empty.
     */
    @Subscribe
    public void complete(ReplicationCompleted event) {
        stateLiveData.postValue(SyncDocumentStore.State.SYNCHRONIZED);

        lastSyncTimestamp = System.currentTimeMillis() / 1000L;

        Boolean reloadBaseLayout = false;
        if (pendingChangedTypes != null && pendingChangedTypes.size() != 0) {
            for (String type : pendingChangedTypes) {
                // Without a dispatcher every type is dropped, ReloadBaseLayout included, so no
                // reload follows either.
                if (JavaScriptDispatcher.getInstance() != null) {
                    if (StringUtils.equalsIgnoreCase(type, "ReloadBaseLayout")) {
                        reloadBaseLayout = true;
                    } else {
                        JavaScriptDispatcher.getInstance().dispatchDataChangedFunction(type);
                    }
                }
            }
        }

        if (JavaScriptDispatcher.getInstance() != null) {
            JavaScriptDispatcher.getInstance().dispatchOnSyncSuccessfulFunction();
        }

        pendingChangedTypes = new ArrayList<>();

        if (reloadBaseLayout && DocumentStoreManager.isAvailable()) {
            DocumentStoreManager.sendWebViewReloadMessage();
        }

        if (syncLatch != null) {
            syncLatch.countDown();
        }

        // Index refresh runs after the latch is released, so a waiter may query before it
        // finishes; any failure is only printed.
        try {
            documentStore.query().refreshAllIndexes();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Leaves pendingChangedTypes as it is; they are discarded when the next pull starts.
     */
    @Subscribe
    public void error(ReplicationErrored event) {
        stateLiveData.postValue(SyncDocumentStore.State.SYNC_FAILED);

        if (syncLatch != null) {
            syncLatch.countDown();
        }
    }

    /**
     * The document id comes from the URL via Utils, and the attachment name is the URL's last path
     * segment. Returns null when the document is missing or unreadable or the URL has no last
     * segment.
     */
    public Attachment getAttachmentFromDoc(String url) {

        String docId = Utils.getDocIdFromAssetsUrl(url);
        DocumentRevision doc = null;
        try {
            doc = documentStore.database().read(docId);
        } catch (DocumentNotFoundException documentNotFoundException) {
        } catch (DocumentStoreException documentStoreException) {
        }
        Uri u = Uri.parse(url);
        String attachmentName = u.getLastPathSegment();

        if (StringUtils.isEmpty(attachmentName) || doc == null) {
            return null;
        }
        return doc.getAttachments().get(attachmentName);
    }

    /**
     * Matches documents whose "k" field equals configName; null when nothing matches.
     */
    public List<Map<String, Object>> getConfig(String configName) {
        Map<String, Object> selector = new HashMap<String, Object>();

        selector.put("k", configName);

        return queryDataAndReturnList(selector);
    }

    /**
     * Filters on "typ" equal to dataTable. A null or empty table name returns null without
     * querying.
     */
    public Map<String, Object> getData(String dataTable, long startIndex, long maxResultCount, ArrayList<Map<String, Object>> sortProperties) {

        Map<String, Object> data = null;
        Map<String, Object> selector = new HashMap<String, Object>();

        if (StringUtils.isNotEmpty(dataTable)) {

            selector.put("typ", dataTable);

            data = queryData(selector, startIndex, maxResultCount, sortProperties);
        }

        return data;
    }

    /**
     * Returns null when the document is missing, and also when its body is "{}" or fails to parse,
     * because a map is built only from a non-empty object.
     */
    public Map<String, Object> getDoc(String uuid) {
        Map<String, Object> data = null;


        DocumentRevision doc = null;
        try {
            doc = documentStore.database().read(uuid);
        } catch (DocumentNotFoundException documentNotFoundException) {
        } catch (DocumentStoreException documentStoreException) {
        }

        JSONObject obj = new JSONObject();

        if (doc != null) {

            try {
                String json = new String(doc.getBody().asBytes(), StandardCharsets.UTF_8);

                obj = new JSONObject(json);

                if (obj.length() > 0) {
                    // Overwrites any "id" field already present in the body.
                    obj.put("id", uuid);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }


            if (obj.length() > 0) {
                data = JSONUtils.JSONToMap(obj.toString());
            }

        } else {
            return null;
        }

        return data;
    }

    /**
     * A null or empty list returns null. Missing documents and unparsable bodies are skipped.
     * Example: ids [a, missing, b] gives {"data":[a, b]}, and null if nothing remains.
     */
    public Map<String, Object> getDocs(List<String> uuids) {
        Map<String, Object> data = null;


        if (uuids != null && uuids.size() > 0) {

            JSONArray array = new JSONArray();

            for (String uuid : uuids) {

                DocumentRevision doc = null;
                try {
                    doc = documentStore.database().read(uuid);
                } catch (DocumentNotFoundException documentNotFoundException) {
                } catch (DocumentStoreException documentStoreException) {
                }

                if (doc != null && doc.getBody() != null) {

                    try {
                        String json = new String(doc.getBody().asBytes(), StandardCharsets.UTF_8);

                        JSONObject obj = new JSONObject(json);

                        if (obj.length() > 0) {
                            // Empty bodies are still added, as {} without an id.
                            obj.put("id", doc.getId());
                        }
                        array.put(obj);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }

            if (array.length() > 0) {

                JSONObject obj = new JSONObject();

                try {
                    obj.put("data", array);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                data = JSONUtils.JSONToMap(obj.toString());
            }

        } else {
            return null;
        }

        return data;
    }

    /**
     * Maps the URL to a document id through Utils, then returns that document's "data" string.
     */
    public String getDocumentData(String url) {

        String docId = Utils.convertUrlToDocId(url);

        return getDocumentDataFromDocId(docId);
    }

    public String getDocumentDataFromDocId(String docId) {

        DocumentRevision doc = null;
        try {
            doc = documentStore.database().read(docId);
        } catch (DocumentNotFoundException documentNotFoundException) {
        } catch (DocumentStoreException documentStoreException) {
        }

        if (doc != null) {

            // "data" is expected to hold a String; a missing or empty value gives null.
            String dataStr = (String) doc.getBody().asMap().get("data");

            if (StringUtils.isNotEmpty(dataStr)) {
                return dataStr;
            }
        }

        return null;
    }

    public DocumentStore getDocumentStore() {
        return documentStore;
    }

    public long getLastSyncTS() {
        return lastSyncTimestamp;
    }

    public Replicator getPullReplicator() {
        return pullReplicator;
    }

    /**
     * Reports ERROR whenever no replicator exists, as in a local-only store.
     */
    public Replicator.State getPullReplicatorState() {

        if (pullReplicator != null) {
            return pullReplicator.getState();
        }

        return Replicator.State.ERROR;
    }

    public LiveData<SyncDocumentStore.State> getState() {
        return stateLiveData;
    }

    public boolean isAvailable() {
        return (documentStore != null) && (documentStore.database() != null) && (documentStore.query() != null);
    }

    /**
     * Reads the replicator's own state, not stateLiveData, so it can disagree with getState(), for
     * example after cancelSynchronize sets IDLE.
     */
    public boolean isSyncCompleted() {
        return (pullReplicator != null) && (pullReplicator.getState() == Replicator.State.COMPLETE);
    }

    /**
     * postValue is applied later on the main thread, so until then this still sees the previous
     * value.
     */
    public boolean isSyncing() {
        return stateLiveData.getValue() == SyncDocumentStore.State.SYNCHRONIZING;
    }

    /**
     * A "config" typ in any case reloads the base config document at once, without waiting for the
     * pull to complete.
     */
    @Subscribe
    public void onDocumentCreated(DocumentCreated event) {
        Object changedObj = event.newDocument.getBody().asMap().get("typ");

        // The case-sensitive contains check keeps each non-null String type in the list only once.
        if ((changedObj instanceof String) && !pendingChangedTypes.contains(changedObj)) {
            pendingChangedTypes.add(String.valueOf(changedObj));
        }

        if (changedObj instanceof String && StringUtils.equalsIgnoreCase((String) changedObj, "config")) {
            DocumentStoreManager.loadBaseConfigDocument();
        }
    }

    /**
     * Takes the typ from the revision before the deletion. Unlike create and update, a deleted
     * config document does not reload the base config.
     */
    @Subscribe
    public void onDocumentDeleted(DocumentDeleted event) {
        Object changedObj = event.prevDocument.getBody().asMap().get("typ");

        if (changedObj instanceof String && !pendingChangedTypes.contains(changedObj)) {
            pendingChangedTypes.add(String.valueOf(changedObj));
        }

    }

    @Subscribe
    public void onDocumentUpdated(DocumentUpdated event) {
        Object changedObj = event.newDocument.getBody().asMap().get("typ");
        // A pull hands a deletion over as an update to an empty deleted revision: the typ is read
        // from the revision it deletes
        if (changedObj == null && event.newDocument.isDeleted()) {
            // The cast requires the database to be a DatabaseImpl. If the deleted revision or its
            // parent is not found, typ stays null and nothing is recorded.
            DocumentRevisionTree tree = ((DatabaseImpl) documentStore.database()).getAllRevisionsOfDocument(event.newDocument.getId());
            InternalDocumentRevision deleted = tree.lookup(event.newDocument.getId(), event.newDocument.getRevision());
            InternalDocumentRevision parent = deleted != null ? tree.bySequence(deleted.getParent()) : null;
            changedObj = parent != null ? parent.getBody().asMap().get("typ") : null;
        }

        if ((changedObj instanceof String) && !pendingChangedTypes.contains(changedObj)) {
            pendingChangedTypes.add(String.valueOf(changedObj));
        }

        if (changedObj instanceof String && StringUtils.equalsIgnoreCase((String) changedObj, "config")) {
            DocumentStoreManager.loadBaseConfigDocument();
        }
    }

    /**
     * Delegates with skip 0, limit 0 and no sort.
     */
    public Map<String, Object> queryData(Map<String, Object> selector) {

        return queryData(selector, 0, 0, null);
    }

    /**
     * Each sort map sends field names to "DESC" in any case, or to any other String for ascending.
     * Before the query runs, an all-ascending JSON index over the same fields is created. Example:
     * [{date:"desc"},{title:"asc"}] sorts date descending and title ascending, and creates index
     * "date_title".
     */
    public Map<String, Object> queryData(Map<String, Object> selector, long skip, long limit, List<Map<String, Object>> sortProperties) {

        List<FieldSort> indexSort = null;

        List<FieldSort> querySort = null;

        if (sortProperties != null && sortProperties.size() > 0) {

            querySort = new ArrayList<FieldSort>();
            indexSort = new ArrayList<FieldSort>();

            for (Map<String, Object> map : sortProperties) {

                // Keys in a single map follow that map's iteration order; use one map per field to
                // fix the order.
                for (String key : map.keySet()) {

                    if (StringUtils.equalsIgnoreCase("DESC", (String) map.get(key))) {

                        querySort.add(new FieldSort(key, FieldSort.Direction.DESCENDING));

                    }else{

                        querySort.add(new FieldSort(key, FieldSort.Direction.ASCENDING));

                    }

                    // the index is always built ascending over all sort fields
                    indexSort.add(new FieldSort(key, FieldSort.Direction.ASCENDING));

                }
            }
        }

        if (indexSort != null && indexSort.size() > 0) {

            try {

                StringBuilder sb = new StringBuilder();

                for (FieldSort fieldSort : indexSort) {
                    sb.append(fieldSort.field).append("_");
                }

                // Drops the trailing "_"; indexSort is non-empty here, so at least one character
                // exists.
                sb.delete(sb.length() - 1, sb.length());

                // Index creation errors are only printed, and the query still runs.
                documentStore.query().createJsonIndex(indexSort, sb.toString());
            } catch (QueryException e) {
                e.printStackTrace();
            }
        }

        QueryResult result = null;

        try {
            result = documentStore.query().find(selector, skip, limit, null, querySort);
        } catch (QueryException queryException) {
            queryException.printStackTrace();
        }

        // A failed query gives null.
        if (result == null) {
            return null;
        }

        JSONArray array = new JSONArray();

        for (DocumentRevision res : result) {

            Map<String, Object> rev = res.getBody().asMap();

            // Empty bodies are skipped entirely.
            if (rev != null && rev.size() > 0) {
                rev.put("id", res.getId());

                try {
                    array.put(new JSONObject(JSONUtils.docBodyMapToJSON(rev)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }

        // Returns null rather than an empty "data" list when nothing matched.
        if (array.length() > 0) {

            JSONObject obj = new JSONObject();

            try {
                obj.put("data", array);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return JSONUtils.JSONToMap(obj.toString());
        }

        return null;
    }

    /**
     * Returns raw body maps with "id" added, unlike queryData's JSON round-trip; null on query
     * failure or when no non-empty document matches.
     */
    public List<Map<String, Object>> queryDataAndReturnList(Map<String, Object> selector) {

        List<Map<String, Object>> data = null;
        QueryResult result = null;
        try {
            result = documentStore.query().find(selector);
        } catch (QueryException queryException) {
            queryException.printStackTrace();
        }

        if (result == null) {
            return null;
        }

        data = new ArrayList<Map<String, Object>>();

        for (DocumentRevision res : result) {

            Map<String, Object> rev = res.getBody().asMap();

            if (rev != null && rev.size() > 0) {
                rev.put("id", res.getId());
                data.add(rev);

            }

        }

        if (data != null && data.size() > 0) {
            return data;
        }

        return null;
    }

    /**
     * Builds a fresh replicator for the same remoteUri and moves the event registration to it; the
     * old replicator is not stopped here. Uses setValue, so it must run on the main thread.
     */
    public void resetPullReplicator() {

        if (pullReplicator != null) {
            pullReplicator.getEventBus().unregister(this);
        }

        pullReplicator = ReplicatorBuilder.pull().to(documentStore).from(remoteUri).build();

        pullReplicator.getEventBus().register(this);

        stateLiveData.setValue(SyncDocumentStore.State.IDLE);

    }

    public void resetState() {
        stateLiveData.setValue(SyncDocumentStore.State.NONE);
    }

    /**
     * When no sync is marked running, it posts SYNCHRONIZING and starts the replicator on a new
     * thread. Otherwise it only counts down the latch, so a waiting caller is released.
     */
    public void synchronizeData() {

        if (stateLiveData.getValue() != SyncDocumentStore.State.SYNCHRONIZING) {

            stateLiveData.postValue(SyncDocumentStore.State.SYNCHRONIZING);

            new Thread(new Runnable() {

                @Override
                public void run() {

                    // Shares the monitor with clear(), so after clear() pullReplicator is null and
                    // nothing starts.
                    synchronized (SyncDocumentStore.this) {

                        // Reset here so that only changes from this pull are reported on
                        // completion.
                        pendingChangedTypes = new ArrayList<>();

                        // With no replicator no event arrives, so the state stays SYNCHRONIZING
                        // and the latch is not counted down.
                        if (pullReplicator != null) {
                            pullReplicator.start();
                        }

                    }


                }
            }).

                    start();
        } else

        {
            if (syncLatch != null) {
                syncLatch.countDown();
            }
        }
    }

    /**
     * NONE is set initially when a remote URI exists, IDLE after cancel or a replicator reset,
     * SYNCHRONIZING by synchronizeData, and SYNCHRONIZED or SYNC_FAILED by the replication events.
     */
    public enum State {
        NONE,
        IDLE,
        SYNCHRONIZING,
        SYNCHRONIZED,
        SYNC_FAILED
    }
}
