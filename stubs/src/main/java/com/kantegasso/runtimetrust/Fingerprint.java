// Stand-in for the maker's runtime-trust library, written from its callers: SHA-1 and SHA-256
// fingerprints of bytes.
package com.kantegasso.runtimetrust;

import org.apache.commons.codec.digest.DigestUtils;

public final class Fingerprint {
    private Fingerprint() {
    }

    /** Lower-case hex of the SHA-1 digest, 40 characters. */
    public static String sha1Fingerprint(byte[] bytes) {
        return DigestUtils.sha1Hex(bytes);
    }

    /** Lower-case hex of the SHA-256 digest, 64 characters (safe as a file name). */
    public static String sha256Fingerprint(byte[] bytes) {
        return DigestUtils.sha256Hex(bytes);
    }

    /** The SHA-1 digest as shown to people: upper-case hex pairs joined by colons, "AB:01:...". */
    public static String formatSsha1Fingerprint(byte[] bytes) {
        final String hex = sha1Fingerprint(bytes).toUpperCase();
        final StringBuilder formatted = new StringBuilder();
        for (int i = 0; i < hex.length(); i += 2) {
            if (i > 0) {
                formatted.append(':');
            }
            formatted.append(hex, i, i + 2);
        }
        return formatted.toString();
    }
}
