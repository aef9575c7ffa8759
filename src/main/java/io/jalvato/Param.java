package io.jalvato;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event payload built by chained puts. A nested Param becomes a JSON object, and a null value
 * leaves its key out.
 */
public class Param {
    private final JSONObject json = new JSONObject();

    public Param put(String key, Object value) {
        try {
            json.put(key, value instanceof Param ? ((Param) value).toJson() : value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    public JSONObject toJson() {
        return json;
    }
}
