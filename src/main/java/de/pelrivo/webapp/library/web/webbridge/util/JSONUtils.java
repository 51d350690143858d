package de.pelrivo.webapp.library.web.webbridge.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Utils class for handling any JSON parsing
 * operations.
 */

public class JSONUtils {

    /**
     * Method to convert JSON/Message Document's
     * Body section from String into HashMap
     *
     * @param docBody - The Message Document's Body (section) as String
     * @return HashMap<String,Object> representing the Document Body
     */
    public static Map<String, Object> JSONToMap(String docBody) {
        Gson gson = new Gson();
        // With Object as the value type, Gson reads JSON numbers as Double and nested objects as
        // maps. A null or empty body gives null rather than an empty map.
        Map<String, Object> myMap = gson.fromJson(docBody, new TypeToken<HashMap<String, Object>>(){}.getType());
        return  myMap;
    }

    /**
     * Parses map text in the form "{a=1, b=2}". Only the text between the first "{" and the next
     * "}" is read, and values stay Strings. Input without braces, or a pair without "=", throws.
     */
    public static Map<String,Object> StringToHashMap(String inputValue) {
                String[] pairs = StringUtils.substringBetween(inputValue, "{","}").split(",");
                Map<String,Object> result = new HashMap<>();
                for (String pair : pairs) {

                    String[] keyValue = pair.split("=");
                    result.put(keyValue[0].trim(), keyValue[1].trim());
                }

                return  result;
    }

    /**
     * Method to convert JSON/Message Document's
     * Body section from HashMap into a String
     *
     * @param mapObject - The Message Document's Body (section) as a map object
     * @return String representing the Document Body
     */
    public static String docBodyMapToJSON(Map<String,Object> mapObject)
    {

        Gson gson = new Gson();
        String docBodyStr = gson.toJson(mapObject);
        return  docBodyStr;
    }

    /**
     * Method to convert a map object to
     * its JSON string representation.
     *
     * @param mapObject -  The map object to convert
     * @return String holding the JSON
     */
    public static String mapToJSON(Map<String,Object> mapObject)
    {
        // A builder with no options set behaves like new Gson(), so this gives the same output as
        // docBodyMapToJSON.
        Gson gson = new GsonBuilder().create();
        String jsonStr = gson.toJson(mapObject);
        return jsonStr;
    }

}
