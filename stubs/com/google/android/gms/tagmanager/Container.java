// Stand-in for Google Tag Manager's container: no Google server here; the values are those of the
// bundled default container (see TagManager).
package com.google.android.gms.tagmanager;

import org.json.JSONObject;

public class Container {
    private final JSONObject values;

    Container(JSONObject values) {
        this.values = values;
    }

    /** The value for key as a string, "" when the container has no such key. */
    public String getString(String key) {
        return values.optString(key, "");
    }
}
