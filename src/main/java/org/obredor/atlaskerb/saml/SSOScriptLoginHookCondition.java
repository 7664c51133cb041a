package org.obredor.atlaskerb.saml;

/**
 * Marks a look-up of the instant-redirect provider that comes from the login page's SSO script
 * hook rather than from the request filter. The adapters hand it on to the base look-up, which
 * reads nothing from it.
 */
public final class SSOScriptLoginHookCondition {
}
