// Stand-in for the maker's SAML library, written from its callers: ids for SAML requests.
package org.obredor.samllib;

import net.shibboleth.utilities.java.support.security.SecureRandomIdentifierGenerationStrategy;

public class IdGenerator {
    private final SecureRandomIdentifierGenerationStrategy strategy = new SecureRandomIdentifierGenerationStrategy();

    /**
     * A random id that is a valid XML ID: an underscore followed by hex digits.
     */
    public String next() {
        return strategy.generateIdentifier();
    }
}
