/*
 * Pairs a looked-up principal with its account state; the principal may be null, which
 * getPrincipal turns into an empty Optional.
 */
package org.obredor.atlaskerb.kerberos;

import java.security.Principal;
import java.util.Optional;

/**
 * A resolved user of the product and whether that account is active.
 */
public class PrincipalEntry {
    public enum UserState {
        FOUND,
        INACTIVE
    }

    private final Principal principal;
    private final UserState userState;

    public PrincipalEntry(Principal principal, UserState userState) {
        this.principal = principal;
        this.userState = userState;
    }

    /**
     * Wraps the possibly null field, so callers need no null check.
     */
    public Optional<Principal> getPrincipal() {
        return Optional.ofNullable(principal);
    }

    public UserState getUserState() {
        return userState;
    }
}
