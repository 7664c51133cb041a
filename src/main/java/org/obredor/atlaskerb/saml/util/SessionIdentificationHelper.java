/*
 * Converts a SAML session identification to and from a small JSON object with four string keys, so
 * it can be kept as text and rebuilt later. toJson and fromJson share the key constants, which
 * keeps both directions in step.
 */
package org.obredor.atlaskerb.saml.util;

import org.json.JSONObject;
import org.obredor.samllib.validation.SAMLSessionIdentification;

/**
 * The SAML session identification as JSON text, the form it is kept in the web session.
 */
public final class SessionIdentificationHelper {
    private static final String ISSUER = "issuer";
    private static final String NAME_ID = "nameId";
    private static final String NAME_ID_FORMAT = "nameIdFormat";
    private static final String SESSION_INDEX = "sessionIndex";

    private SessionIdentificationHelper() {
    }

    public static String toJson(SAMLSessionIdentification identification) {
        JSONObject json = new JSONObject();
        // putOpt skips null values, so an absent field leaves its key out instead of storing JSON
        // null.
        json.putOpt(ISSUER, identification.getIssuer());
        json.putOpt(NAME_ID, identification.getNameId());
        json.putOpt(NAME_ID_FORMAT, identification.getNameIdFormat());
        json.putOpt(SESSION_INDEX, identification.getSessionIndex());
        return json.toString();
    }

    /**
     * Text that is not a JSON object makes the JSONObject constructor throw.
     */
    public static SAMLSessionIdentification fromJson(String text) {
        JSONObject json = new JSONObject(text);
        // optString with a null default turns each missing key back into null, so a round trip
        // through toJson keeps absent fields absent.
        return new SAMLSessionIdentification(
                json.optString(ISSUER, null),
                json.optString(NAME_ID, null),
                json.optString(NAME_ID_FORMAT, null),
                json.optString(SESSION_INDEX, null));
    }
}
