/*
 * Holds the OIDC-specific settings of an identity provider on top of the shared IdpConfiguration:
 * client credentials, secret expiry, discovery URL, scopes and issuer allow list. All fields are
 * final and set once in the constructor. The protocol flags are fixed to OIDC. Static helpers map
 * a Kind, or its name as a string, to the string the OIDC library uses for provider-specific
 * handling. asJson extends the base JSON with the OIDC fields.
 */
package org.obredor.atlaskerb.identityproviders.oidc;

import com.kantegasso.oidc.OidcStringLiterals;
import com.kantegasso.oidc.Workaround;

import io.vavr.API;
import io.vavr.control.Option;
import io.vavr.control.Try;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.ManagedGroup;
import org.obredor.atlaskerb.identityproviders.enums.UsernameAttribute;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.saml.login.RedirectProperties;

public class OidcIdpConfiguration extends IdpConfiguration {
    public static final String ID_TOKEN_SESSION_KEY = "ksso.oidc.idtoken";
    public static final String IDP_ID_SESSION_KEY = "ksso.oidc.idp.id";
    public static final String SESSION_USER = "ksso.oidc.session.user";
    private final String clientId;
    private final String clientSecret;
    /**
     * A Long and may be null. asJson then leaves the key out, because JSONObject.put removes a key
     * whose value is null.
     */
    private final Long clientSecretExpiry;
    private final String discoveryUrl;
    private final Set<String> scopes;
    /**
     * May be null; getIssuerAllowList substitutes an empty array.
     */
    private final String[] issuerAllowList;

    /**
     * Most parameters go straight to the superclass, but not in the same order.
     * singleLogoutReturnURL is passed after idpGroupsAttribute, and tlsFingerprint is passed last.
     * Adding or moving a parameter means checking both lists position by position.
     */
    public OidcIdpConfiguration(
            boolean mfaRequired,
            String mfaAttribute,
            Set<String> defaultGroups,
            Map<String, String> defaultGroupsRules,
            boolean autoUpdateKnownDomains,
            String customEmailAttribute,
            String customNameAttribute,
            String customGivenNameAttribute,
            String customSurnameAttribute,
            IdpConfManager.NAME_ATTRIBUTE_MAPPING nameAttributeMapping,
            boolean enabled,
            String id,
            Optional<Long> jitDirectory,
            Kind kind,
            LinkedHashSet<String> knownDomains,
            boolean createAllIncomingGroups,
            boolean removeNonIdpGroupsFromUser,
            List<ManagedGroup> managedGroups,
            List<ManagedGroup> autoGroups,
            boolean managedGroupsRequiredForJITCreation,
            String name,
            String notificationEmails,
            List<Pair<String, String>> userTransformationRegexes,
            List<Pair<UsernameAttribute, String>> usernameAttributePriority,
            boolean singleLogoutEnabled,
            String singleLogoutReturnURL,
            UserActivatePolicy userActivatePolicy,
            UserLookupAttribute userLookupAttribute,
            UserLookupTransform userLookupTransform,
            UsernamePolicy usernamePolicy,
            UserNotFoundPolicy userNotFoundPolicy,
            UserUpdateNamePolicy userUpdateNamePolicy,
            UserUpdateEmailPolicy userUpdateEmailPolicy,
            AutoCreateUserPolicy autoCreateUserPolicy,
            boolean hostedDomain,
            Set<String> idpGroupsAttribute,
            Map<String, String> userProfileKeyMapping,
            boolean authenticatedAnonymousBrowsingEnabled,
            String tlsFingerprint,
            String clientId,
            String clientSecret,
            Long clientSecretExpiry,
            String discoveryUrl,
            Set<String> scopes,
            String[] issuerAllowList,
            RedirectProperties redirectProperties,
            RedirectProperties jsmRedirectProperties
    ) {
        super(
                mfaRequired,
                mfaAttribute,
                defaultGroups,
                defaultGroupsRules,
                autoUpdateKnownDomains,
                customEmailAttribute,
                customNameAttribute,
                customGivenNameAttribute,
                customSurnameAttribute,
                nameAttributeMapping,
                enabled,
                id,
                jitDirectory,
                kind,
                knownDomains,
                createAllIncomingGroups,
                removeNonIdpGroupsFromUser,
                managedGroups,
                autoGroups,
                managedGroupsRequiredForJITCreation,
                name,
                notificationEmails,
                userTransformationRegexes,
                usernameAttributePriority,
                singleLogoutEnabled,
                userActivatePolicy,
                userLookupAttribute,
                userLookupTransform,
                usernamePolicy,
                userNotFoundPolicy,
                userUpdateNamePolicy,
                userUpdateEmailPolicy,
                autoCreateUserPolicy,
                hostedDomain,
                idpGroupsAttribute,
                singleLogoutReturnURL,
                userProfileKeyMapping,
                authenticatedAnonymousBrowsingEnabled,
                redirectProperties,
                jsmRedirectProperties,
                tlsFingerprint
        );
        // The scopes set and the allow-list array are stored by reference, so later changes by the
        // caller show through this object.
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.clientSecretExpiry = clientSecretExpiry;
        this.discoveryUrl = discoveryUrl;
        this.scopes = scopes;
        this.issuerAllowList = issuerAllowList;
    }

    /**
     * ADFS maps to the library's workaround name, while AZURE_AD, GITHUB and GOOGLE map to library
     * literals. The empty catch-all pattern matches every other Kind, and null as well, returning
     * "".
     */
    public static String getOidcLibRepresentation(Kind kind) {

        return API.Match(kind).of(
                API.Case(API.$(Kind.ADFS), Workaround.ADFS.toString()),
                API.Case(API.$(Kind.AZURE_AD), OidcStringLiterals.AZURE_AD),
                API.Case(API.$(Kind.GITHUB), OidcStringLiterals.GITHUB),
                API.Case(API.$(Kind.GOOGLE), OidcStringLiterals.GOOGLE),
                API.Case(API.$(), "")
        );
    }

    /**
     * Null or blank input gives "". A non-blank string that names no Kind makes Kind.valueOf throw
     * IllegalArgumentException, which is not caught here, unlike in extractKind.
     */
    public static String extractOidcWorkaround(String kind) {
        return Option.of(kind)
                .filter(StringUtils::isNotBlank)
                .map(Kind::valueOf)
                .map(OidcIdpConfiguration::getOidcLibRepresentation)
                .getOrElse("");
    }

    /**
     * Null or blank input gives a Failure holding NoSuchElementException, and an unknown name
     * gives a Failure from valueOf. "GOOGLE" gives Success(GOOGLE).
     */
    public static Try<Kind> extractKind(String kind) {
        return Option.of(kind)
                .filter(StringUtils::isNotBlank)
                .toTry()
                .mapTry(Kind::valueOf);
    }

    /**
     * This override and the two below pin the type to OIDC, so callers can branch on the protocol
     * without checking the subclass.
     */
    @Override
    public SSOProtocol getProtocol() {
        return SSOProtocol.OIDC;
    }

    @Override
    public boolean isOidc() {
        return true;
    }

    @Override
    public boolean isSaml() {
        return false;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public Long getClientSecretExpiry() {
        return clientSecretExpiry;
    }

    public String getDiscoveryUrl() {
        return discoveryUrl;
    }

    /**
     * Returns the stored array itself when present; otherwise it returns a new empty array on each
     * call.
     */
    public String[] getIssuerAllowList() {
        return Option.of(this.issuerAllowList).getOrElse(new String[0]);
    }

    /**
     * Returns the same set as getScopes; asJson reads scopes through this one.
     */
    public Set<String> getScope() {
        return scopes;
    }

    /**
     * Same mapping as the static version, applied to this configuration's own kind.
     */
    public String getOidcLibRepresentation() {
        return getOidcLibRepresentation(getKind());
    }

    public Set<String> getScopes() {
        return scopes;
    }

    /**
     * Starts from the base JSON and adds the OIDC fields. Null strings or expiry drop their keys.
     * The allow list is always written, as an empty array when none is set.
     */
    @Override
    public JSONObject asJson() {
        JSONObject json = super.asJson();

        json.put("clientId", getClientId());
        json.put("clientSecret", getClientSecret());
        json.put("clientSecretExpiry", getClientSecretExpiry());
        json.put("discoveryUrl", getDiscoveryUrl());
        json.put("scopes", new JSONArray(getScope()));
        json.put("issuerAllowList", new JSONArray(getIssuerAllowList()));
        return json;
    }
}
