/*
 * Extends the shared evaluation result with an error message and a code that override what the
 * base class derives. Results are changed only through Builder, which works on a copy made by the
 * private copy constructor; getCode then checks the set code, then the message, then the base
 * class.
 */
package org.obredor.atlaskerb.identityproviders.oidc.evaluation;

import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.obredor.atlaskerb.identityproviders.AttributeInfo;
import org.obredor.atlaskerb.identityproviders.FederatedIdentityResponseEvaluationResult;
import org.obredor.atlaskerb.identityproviders.ResponseEvaluationCode;
import org.obredor.atlaskerb.identityproviders.enums.UsernameAttribute;
import org.obredor.atlaskerb.identityproviders.oidc.OidcIdpConfiguration;
import org.obredor.atlaskerb.saml.IdpConfManager;

/**
 * Evaluation of an OIDC profile. An evaluation that could not finish carries an error message and
 * is failed; its code is the one set through the Builder, else FAILED_EVALUATION.
 */
public class OidcResponseEvaluationResult extends FederatedIdentityResponseEvaluationResult {
    /**
     * Any non-null value, even an empty one, makes isFailed true.
     */
    private String errorMessage;
    /**
     * Null unless set through the Builder.
     */
    private ResponseEvaluationCode code;

    public OidcResponseEvaluationResult(OidcIdpConfiguration idpConfiguration, List<AttributeInfo> attributeInfos,
                                        List<Pair<UsernameAttribute, String>> usernameAttributePriority,
                                        IdpConfManager.NAME_ATTRIBUTE_MAPPING nameAttributeMapping) {
        super(idpConfiguration, attributeInfos, usernameAttributePriority, nameAttributeMapping);
    }

    /**
     * Copies both fields on top of what the base copy constructor carries over.
     */
    private OidcResponseEvaluationResult(OidcResponseEvaluationResult other) {
        super(other);
        this.errorMessage = other.errorMessage;
        this.code = other.code;
    }

    public boolean isFailed() {
        return errorMessage != null;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public ResponseEvaluationCode getCode() {
        // Example: a message plus code X reports X; a message alone reports FAILED_EVALUATION;
        // neither reports the base class code.
        if (code != null) {
            return code;
        }
        return isFailed() ? ResponseEvaluationCode.FAILED_EVALUATION : super.getCode();
    }

    /**
     * Builds a changed copy; the result it starts from stays as it was.
     */
    public static class Builder {
        private final OidcResponseEvaluationResult result;

        private Builder(OidcResponseEvaluationResult result) {
            this.result = new OidcResponseEvaluationResult(result);
        }

        public static Builder of(OidcResponseEvaluationResult result) {
            return new Builder(result);
        }

        public Builder setErrorMessage(String errorMessage) {
            result.errorMessage = errorMessage;
            return this;
        }

        public Builder setCode(ResponseEvaluationCode code) {
            result.code = code;
            return this;
        }

        /**
         * Hands out the Builder's own copy, so a setter called after build still changes the
         * returned result.
         */
        public OidcResponseEvaluationResult build() {
            return result;
        }
    }
}
