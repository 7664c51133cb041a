package org.obredor.atlaskerb.utils;

/**
 * Error messages carry a KSSO code, so that a message seen on a page or in the log can be traced
 * to the place that raised it.
 */
public class ErrorUtils {

    private ErrorUtils() {
    }

    /**
     * For example ("KSSO-ABC", "Failed") gives "KSSO-ABC: Failed".
     */
    public static String createErrorMessage(String code, String message) {
        return code + ": " + message;
    }

    public static KssoError createKssoError(String code, String message) {
        return new KssoError(code, message);
    }

    public static class KssoError {
        public final String code;
        public final String message;

        public KssoError(String code, String message) {
            this.code = code;
            this.message = message;
        }

        public String asMessage() {
            return createErrorMessage(code, message);
        }

        @Override
        public String toString() {
            return asMessage();
        }
    }
}
