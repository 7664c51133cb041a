package org.obredor.atlaskerb.identityproviders;

/**
 * Outcome of evaluating one identity provider response, stored with each login test.
 */
public enum ResponseEvaluationCode {
    SUCCESS,
    USERNAME_ATTRIBUTE_NOT_FOUND,
    DOMAIN_NOT_ALLOWED,
    USER_NOT_FOUND,
    USER_INACTIVE,
    FAILED_EVALUATION,
    FAILED_SAML_VALIDATION,
    FAILED_OIDC_RESUME_LOGIN
}
