package org.obredor.atlaskerb.identityproviders.oidc;

import com.kantegasso.oidc.OidcData;

/**
 * A started OIDC login as kept until the provider calls back: its data, the provider, where the
 * user goes afterwards and whether it is a login test.
 */
public class OidcDataWrapper {
    private final OidcData oidcData;
    private final String idpId;
    private final String targetUrl;
    private final boolean test;

    public OidcDataWrapper(OidcData oidcData, String idpId, String targetUrl, boolean test) {
        this.oidcData = oidcData;
        this.idpId = idpId;
        this.targetUrl = targetUrl;
        this.test = test;
    }

    public OidcData getOidcData() {
        return oidcData;
    }

    public String getIdpId() {
        return idpId;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    public boolean isTest() {
        return test;
    }
}
