// Stand-in for the maker's SAML library, written from its callers: the state kept for a request
// sent to an identity provider, stored under the request id until its answer comes back.
package org.obredor.samllib.spi;

import java.io.Serializable;

public class AuthnState implements Serializable {
    private static final long serialVersionUID = 1L;
}
