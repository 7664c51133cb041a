package org.obredor.atlaskerb.diagnostics;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * The audit trail of single sign-on logins, written to its own log ("org.obredor.atlaskerb.audit")
 * so the product's logging can keep it apart.
 */
@Component
public class AuditLogFacade {
    private static final Logger audit = LoggerFactory.getLogger("org.obredor.atlaskerb.audit");

    public void loginSuccess(String username, String details) {
        audit.info("Login succeeded for user '{}': {}", username, details);
    }

    public void loginFailed(String username, String protocol, String reason) {
        audit.warn("{} login failed for user '{}': {}", protocol, username, reason);
    }
}
