// Stand-in for the maker's SAML library, written from its callers: where sent request ids wait
// for the identity provider's answer.
package org.obredor.samllib.spi;

public interface AuthnStateCache {
    void put(String authnRequestId, AuthnState state);

    /**
     * Returns the state stored under the id and forgets it, or null when there is none, so each
     * request id is answered at most once.
     */
    AuthnState remove(String authnRequestId);
}
