// Stand-in for the maker's JSON mapping library, written from its callers: string maps to and from
// JSON objects.
package com.kantegasso.jsonmapping;

import io.vavr.control.Try;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class JsonMapping {
    private JsonMapping() {
    }

    public static final class Read {
        private Read() {
        }

        /**
         * Fails on text that is not a JSON object (the empty string included) and on a value that
         * is not a string.
         */
        public static Try<Map<String, String>> stringMapFromJson(String json) {
            return Try.of(() -> {
                final JSONObject object = new JSONObject(json);
                final Map<String, String> map = new HashMap<>();
                for (String key : object.keySet()) {
                    map.put(key, object.getString(key));
                }
                return map;
            });
        }
    }

    public static final class Write {
        private Write() {
        }

        /**
         * Fails on a null map; null keys or values are left out by JSONObject.
         */
        public static Try<JSONObject> mapAsJson(Map<String, String> map) {
            return Try.of(() -> {
                final JSONObject object = new JSONObject();
                map.forEach((key, value) -> {
                    if (key != null) {
                        object.put(key, value);
                    }
                });
                return object;
            });
        }
    }
}
