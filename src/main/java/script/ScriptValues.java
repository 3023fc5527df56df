/*
 * Renders one Java value as JavaScript source text.
 */
package script;

import org.json.JSONArray;
import org.json.JSONObject;

/** valori Java come letterali JavaScript. */
public final class ScriptValues {
    private ScriptValues() {
    }

    public static String toLiteral(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return "null";
        }
        // Numbers, booleans and JSON containers already print as valid JavaScript, so their
        // toString is used as is.
        if (value instanceof Number || value instanceof Boolean
                || value instanceof JSONObject || value instanceof JSONArray) {
            return value.toString();
        }
        // Anything else, such as a String, is quoted with JSON escaping.
        return JSONObject.quote(value.toString());
    }
}
