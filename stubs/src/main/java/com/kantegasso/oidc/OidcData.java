// Stand-in for the maker's OIDC library, written from its callers: the state of one OpenID Connect
// login as key/values (settings, discovery results, state and nonce, tokens, profile). Immutable;
// each step of the login gives a new instance.
package com.kantegasso.oidc;

import io.vavr.collection.HashSet;
import io.vavr.collection.LinkedHashMap;
import io.vavr.collection.List;
import io.vavr.collection.Map;
import io.vavr.collection.Set;
import io.vavr.control.Option;
import io.vavr.control.Try;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OidcData {
    /** Values never shown in the sanitized representation. */
    private static final Set<String> SECRET_KEYS = HashSet.of(OidcStringLiterals.CLIENT_SECRET, OidcStringLiterals.CODE,
            OidcStringLiterals.ACCESS_TOKEN, OidcStringLiterals.ID_TOKEN);

    private final Map<String, Object> values;

    /**
     * Values are Strings, io.vavr Lists of Strings or JSONObjects.
     */
    private OidcData(Map<String, Object> values) {
        this.values = values;
    }

    public static OidcData empty() {
        return new OidcData(LinkedHashMap.empty());
    }

    /** A copy with the value set; a null value removes the key. */
    public OidcData with(String key, Object value) {
        return new OidcData(value == null ? values.remove(key) : values.put(key, value));
    }

    /**
     * The string value stored under the key; for a key the login does not hold, the profile claim
     * of that name as text.
     */
    public Option<String> get(String key) {
        if (values.containsKey(key)) {
            return get(key, String.class);
        }
        return getProfile()
                .map(profile -> profile.opt(key))
                .filter(claim -> claim != null && claim != JSONObject.NULL)
                .map(Object::toString);
    }

    public <T> Option<T> get(String key, Class<T> type) {
        return values.get(key).filter(type::isInstance).map(type::cast);
    }

    @SuppressWarnings("unchecked")
    public List<String> getList(String key) {
        return get(key, List.class).map(list -> (List<String>) list).getOrElse(List.empty());
    }

    /** The scopes the provider's discovery document lists; empty before discovery or when it lists none. */
    public List<String> getScopesSupported() {
        return getList(OidcStringLiterals.SCOPES_SUPPORTED);
    }

    /** The user's claims from the userinfo endpoint, with the raw ID token under "id_token". */
    public Option<JSONObject> getProfile() {
        return get(OidcStringLiterals.PROFILE, JSONObject.class);
    }

    /** All values as JSON text, with secrets and tokens masked, for recording login tests. */
    public Try<String> sanitizedStringRepresentation() {
        return Try.of(() -> sanitize(values).toString(2));
    }

    private static JSONObject sanitize(Map<String, Object> map) {
        final JSONObject json = new JSONObject();
        map.forEach((key, value) -> json.put(key, SECRET_KEYS.contains(key) ? "********" : sanitizeValue(value)));
        return json;
    }

    private static Object sanitizeValue(Object value) {
        if (value instanceof List) {
            return new JSONArray(((List<?>) value).toJavaList());
        }
        if (value instanceof JSONObject) {
            final JSONObject object = (JSONObject) value;
            return sanitize(LinkedHashMap.ofAll(object.toMap()));
        }
        return value;
    }
}
