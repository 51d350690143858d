/*
 * Tests LocalDocumentStore under Robolectric, backed by a directory in the app's private storage.
 * Each test gets a new store in open() and empties it in close(), so no documents carry over
 * between tests.
 */
package de.pelrivo.webapp.library.datasources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalDocumentStoreTest {

    private LocalDocumentStore store;

    @Before
    public void open() {
        store = new LocalDocumentStore("i4_local_test", RuntimeEnvironment.getApplication().getDir("i4", 0));
    }

    @After
    public void close() {
        // Both tests use the same store name and directory, so clearing here stops one test's
        // documents from showing up in the next.
        store.clear();
    }

    /**
     * insertData writes one document per id (numbers back as Double), an empty id makes a new
     * document each time, a deleted document comes back on the next insert, and deleting a
     * missing one is ignored.
     */
    @Test
    public void insertUpdatesOneDocumentPerIdAndDeleteRemovesIt() throws Exception {
        store.insertData("{\"typ\":\"pos\",\"ts\":1}", "a");
        // The same id "a" replaces the first document instead of adding a second, so the raw read
        // sees ts 2, parsed back as 2.0.
        store.insertData("{\"typ\":\"pos\",\"ts\":2}", "a");
        Map<String, Object> raw = store.getDocumentStore().database().read("a").getBody().asMap();
        assertEquals(2.0, raw.get("ts"));
        // queryData wraps the matches in a map under "data", and each match carries its id.
        List<Map<String, Object>> data = (List<Map<String, Object>>) store.queryData(selector("typ", "pos")).get("data");
        assertEquals(1, data.size());
        assertEquals("a", data.get(0).get("id"));
        assertEquals(2.0, data.get(0).get("ts"));

        // An empty id and a null id each get a generated id, giving two distinct "gen" documents.
        store.insertData("{\"typ\":\"gen\"}", "");
        store.insertData("{\"typ\":\"gen\"}", null);
        List<Map<String, Object>> generated = store.queryDataAndReturnList(selector("typ", "gen"));
        assertEquals(2, generated.size());
        assertNotEquals(generated.get(0).get("id"), generated.get(1).get("id"));

        store.deleteData("a");
        // With no document left to match, queryData returns null rather than an empty list.
        assertNull(store.queryData(selector("typ", "pos")));
        // Deleting the same id twice, or an id never stored, must not throw.
        store.deleteData("a");
        store.deleteData("never-there");
        store.insertData("{\"typ\":\"pos\",\"ts\":3}", "a");
        assertEquals(3.0, store.getDoc("a").get("ts"));
    }

    /**
     * checkAndInsertData writes over the document whose field matches and creates one otherwise;
     * getConfig finds "k"/"v" configs with v as Double.
     */
    @Test
    public void checkAndInsertWritesOverTheMatchingDocument() {
        store.checkAndInsertData("{\"k\":\"cfgDownloadWlanOnly\",\"v\":1}", "k", "cfgDownloadWlanOnly");
        // This call matches on k, so it overwrites v 1 with v 0 instead of adding a document.
        store.checkAndInsertData("{\"k\":\"cfgDownloadWlanOnly\",\"v\":0}", "k", "cfgDownloadWlanOnly");
        store.checkAndInsertData("{\"k\":\"other\",\"v\":5}", "k", "other");
        List<Map<String, Object>> configs = store.getConfig("cfgDownloadWlanOnly");
        assertEquals(1, configs.size());
        assertEquals(0.0, configs.get(0).get("v"));
        // An empty selector matches every document: the two distinct configs.
        assertEquals(2, store.queryDataAndReturnList(new HashMap<>()).size());
    }

    private static Map<String, Object> selector(String key, Object value) {
        Map<String, Object> selector = new HashMap<>();
        selector.put(key, value);
        return selector;
    }
}
