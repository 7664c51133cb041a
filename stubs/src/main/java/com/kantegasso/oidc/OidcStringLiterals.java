// Stand-in for the maker's OIDC library, written from its callers: the literal names it uses, for
// providers with special handling and for the keys of OidcData.
package com.kantegasso.oidc;

public final class OidcStringLiterals {
    private OidcStringLiterals() {
    }

    public static final String AZURE_AD = "AZURE_AD";
    public static final String GITHUB = "GITHUB";
    public static final String GOOGLE = "GOOGLE";

    public static final String CLIENT_ID = "client_id";
    public static final String CLIENT_SECRET = "client_secret";
    public static final String DISCOVERY_URL = "discovery_url";
    public static final String WORKAROUND = "workaround";
    public static final String ISSUER_ALLOWLIST = "issuer_allowlist";
    public static final String REDIRECT_URI = "redirect_uri";
    public static final String SCOPE = "scope";
    public static final String STATE = "state";
    public static final String NONCE = "nonce";
    public static final String LOGIN_HINT = "login_hint";
    public static final String PROMPT = "prompt";
    public static final String DISCOVERY = "discovery";
    public static final String ISSUER = "issuer";
    public static final String AUTHORIZATION_ENDPOINT = "authorization_endpoint";
    public static final String TOKEN_ENDPOINT = "token_endpoint";
    public static final String USERINFO_ENDPOINT = "userinfo_endpoint";
    public static final String SCOPES_SUPPORTED = "scopes_supported";
    public static final String AUTHORIZATION_URL = "authorization_url";
    public static final String CODE = "code";
    public static final String ACCESS_TOKEN = "access_token";
    public static final String ID_TOKEN = "id_token";
    public static final String PROFILE = "profile";
}
