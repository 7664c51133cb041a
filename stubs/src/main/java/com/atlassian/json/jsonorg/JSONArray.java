// Stand-in for the host's API (Atlassian JSON, org.json flavour): only the members this plug-in calls; hands on to org.json.
package com.atlassian.json.jsonorg;

/** A JSON array whose nested objects and arrays come back as these same wrapper types. */
public class JSONArray {
    private final org.json.JSONArray json;

    public JSONArray() {
        this(new org.json.JSONArray());
    }

    public JSONArray(org.json.JSONArray json) {
        this.json = json;
    }

    org.json.JSONArray toOrgJson() {
        return json;
    }

    public int length() {
        return json.length();
    }

    public Object get(int index) {
        return JSONObject.wrap(json.get(index));
    }

    public JSONArray put(Object value) {
        json.put(JSONObject.unwrap(value));
        return this;
    }
}
