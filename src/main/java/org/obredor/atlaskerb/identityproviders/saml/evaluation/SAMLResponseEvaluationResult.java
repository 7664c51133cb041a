/*
 * Extends the shared evaluation result with the SAML library's validation result, which getCode
 * consults before the code the base class derives from attributes. The validation result is fixed
 * at construction and may be null, in which case getCode is the base class code alone.
 */
package org.obredor.atlaskerb.identityproviders.saml.evaluation;

import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.obredor.atlaskerb.identityproviders.AttributeInfo;
import org.obredor.atlaskerb.identityproviders.FederatedIdentityResponseEvaluationResult;
import org.obredor.atlaskerb.identityproviders.ResponseEvaluationCode;
import org.obredor.atlaskerb.identityproviders.enums.UsernameAttribute;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.saml.SamlIdpConfiguration;
import org.obredor.samllib.validation.SamlResponseValidationResult;

/**
 * Evaluation of a SAML response; a response that failed validation reports FAILED_SAML_VALIDATION
 * whatever its attributes say.
 */
public class SAMLResponseEvaluationResult extends FederatedIdentityResponseEvaluationResult {
    /**
     * May be null; only a non-null result that is not valid changes the code.
     */
    private final SamlResponseValidationResult samlResult;

    public SAMLResponseEvaluationResult(SamlIdpConfiguration idpConfiguration, List<AttributeInfo> attributeInfos,
                                        SamlResponseValidationResult samlResult,
                                        List<Pair<UsernameAttribute, String>> usernameAttributePriority,
                                        IdpConfManager.NAME_ATTRIBUTE_MAPPING nameAttributeMapping) {
        super(idpConfiguration, attributeInfos, usernameAttributePriority, nameAttributeMapping);
        this.samlResult = samlResult;
    }

    public SamlResponseValidationResult getSamlResult() {
        return samlResult;
    }

    @Override
    public ResponseEvaluationCode getCode() {
        // Checked first, so the base class code is reached only for a missing or valid result.
        if (samlResult != null && !samlResult.isValid()) {
            return ResponseEvaluationCode.FAILED_SAML_VALIDATION;
        }
        return super.getCode();
    }
}
