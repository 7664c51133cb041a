// Stand-in for the maker's SAML library, written from its callers: one failed check, with the
// values that explain it (for example "cert", the certificate a signature carried).
package org.obredor.samllib.validation;

import java.util.Map;

public class ValidationResult {
    private final String message;
    private final ResultType type;
    private final Map<String, Object> model;

    public ValidationResult(String message, ResultType type, Map<String, Object> model) {
        this.message = message;
        this.type = type;
        this.model = model;
    }

    public String getMessage() {
        return message;
    }

    public ResultType getType() {
        return type;
    }

    public Map<String, Object> getModel() {
        return model;
    }

    @Override
    public String toString() {
        return type + ": " + message;
    }
}
