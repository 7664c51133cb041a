// Stand-in for the maker's SAML library, written from its callers: who a SAML login session
// belongs to at the identity provider (its issuer, the subject's NameID and the session index),
// kept so that a later logout request from that provider can be matched to the session.
package org.obredor.samllib.validation;

import java.util.List;
import java.util.Objects;

public class SAMLSessionIdentification {
    private final String issuer;
    private final String nameId;
    private final String nameIdFormat;
    private final String sessionIndex;

    public SAMLSessionIdentification(String issuer, String nameId, String nameIdFormat, String sessionIndex) {
        this.issuer = issuer;
        this.nameId = nameId;
        this.nameIdFormat = nameIdFormat;
        this.sessionIndex = sessionIndex;
    }

    public String getIssuer() {
        return issuer;
    }

    public String getNameId() {
        return nameId;
    }

    public String getNameIdFormat() {
        return nameIdFormat;
    }

    public String getSessionIndex() {
        return sessionIndex;
    }

    /**
     * How much of a logout request must match the session it ends.
     */
    public enum ValidationPolicy {
        /**
         * The NameID must match, and when both the session and the request name session indexes,
         * the session's must be among them. A request without session indexes ends every session
         * of the subject.
         */
        NAME_ID_AND_SESSION_INDEX,
        /** Only the NameID must match. */
        NAME_ID,
        /** Nothing is compared. */
        NONE;

        public static ValidationPolicy getDefault() {
            return NAME_ID_AND_SESSION_INDEX;
        }

        public boolean accepts(SAMLSessionIdentification session, String nameId, List<String> sessionIndexes) {
            if (this == NONE) {
                return true;
            }
            if (!Objects.equals(session.getNameId(), nameId)) {
                return false;
            }
            return this == NAME_ID
                    || session.getSessionIndex() == null
                    || sessionIndexes.isEmpty()
                    || sessionIndexes.contains(session.getSessionIndex());
        }
    }
}
