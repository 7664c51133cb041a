package org.obredor.atlaskerb.utils;

import io.vavr.control.Try;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class CryptoUtils {

    private CryptoUtils() {
    }

    /**
     * An encrypted secret is stored by the host as a JSON object describing the cipher and the
     * encrypted data; a plain secret is not a JSON object.
     */
    public static boolean secretIndicatesEncryptedValue(String secret) {
        String trimmed = StringUtils.trimToEmpty(secret);
        return trimmed.startsWith("{") && Try.of(() -> new JSONObject(trimmed)).isSuccess();
    }
}
