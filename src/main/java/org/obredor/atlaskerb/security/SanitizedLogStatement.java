package org.obredor.atlaskerb.security;

import java.util.function.Consumer;

/**
 * A value from a request made safe to log: line breaks and other control characters are
 * replaced with '_', so the value cannot forge log lines.
 */
public final class SanitizedLogStatement {
    private final String sanitized;

    private SanitizedLogStatement(String sanitized) {
        this.sanitized = sanitized;
    }

    /**
     * null stays null.
     */
    public static SanitizedLogStatement of(String value) {
        return new SanitizedLogStatement(value == null ? null : value.replaceAll("\\p{Cntrl}", "_"));
    }

    public void andThenLog(Consumer<String> logStatement) {
        logStatement.accept(sanitized);
    }
}
