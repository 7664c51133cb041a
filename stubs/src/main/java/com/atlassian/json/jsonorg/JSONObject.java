// Stand-in for the host's API (Atlassian JSON, org.json flavour): only the members this plug-in calls; hands on to org.json.
package com.atlassian.json.jsonorg;

/** A JSON object whose nested objects and arrays come back as these same wrapper types. */
public class JSONObject {
    private final org.json.JSONObject json;

    public JSONObject() {
        this(new org.json.JSONObject());
    }

    public JSONObject(String source) {
        this(new org.json.JSONObject(source));
    }

    public JSONObject(org.json.JSONObject json) {
        this.json = json;
    }

    static Object wrap(Object value) {
        if (value instanceof org.json.JSONObject) {
            return new JSONObject((org.json.JSONObject) value);
        }
        if (value instanceof org.json.JSONArray) {
            return new JSONArray((org.json.JSONArray) value);
        }
        return value;
    }

    static Object unwrap(Object value) {
        if (value instanceof JSONObject) {
            return ((JSONObject) value).json;
        }
        if (value instanceof JSONArray) {
            return ((JSONArray) value).toOrgJson();
        }
        return value;
    }

    public Object get(String key) {
        return wrap(json.get(key));
    }

    public String getString(String key) {
        return json.getString(key);
    }

    public boolean getBoolean(String key) {
        return json.getBoolean(key);
    }

    public int getInt(String key) {
        return json.getInt(key);
    }

    /** True when the key is missing or holds JSON null. */
    public boolean isNull(String key) {
        return json.isNull(key);
    }

    public JSONObject put(String key, Object value) {
        json.put(key, unwrap(value));
        return this;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
