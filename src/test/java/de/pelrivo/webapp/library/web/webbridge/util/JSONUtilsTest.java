/*
 * Checks two parsers. JSONToMap turns a JSON object into a map with numbers as Double and nested
 * objects as maps, and gives null for empty input. StringToHashMap reads "{k=v, ...}" text with
 * every value as a String.
 */
package de.pelrivo.webapp.library.web.webbridge.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Map;

import org.junit.Test;

public class JSONUtilsTest {

    @Test
    public void bridgeParametersParseWithNumbersAsDouble() {
        Map<String, Object> params = JSONUtils.JSONToMap("{\"url\":\"http://x/a.mp3\",\"pos\":20,\"meta\":{\"Title\":\"T\"}}");
        assertEquals("http://x/a.mp3", params.get("url"));
        // The integer 20 comes back as Double 20.0, so comparing it with an int 20 would fail.
        assertEquals(20.0, params.get("pos"));
        assertEquals("T", ((Map<?, ?>) params.get("meta")).get("Title"));
        assertNull(JSONUtils.JSONToMap(""));
    }

    @Test
    public void mapTextParsesBetweenBraces() {
        Map<String, Object> map = JSONUtils.StringToHashMap("{a=1, b=x}");
        // Values stay text: "1", not a number.
        assertEquals("1", map.get("a"));
        assertEquals("x", map.get("b"));
    }
}
