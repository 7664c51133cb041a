/*
 * Holds the settings shared by every identity provider configuration, and the enums that describe
 * provider kinds, protocols and user-handling policies. A subclass passes every value to the
 * protected constructor, and callers read them through getters. Some getters normalise what they
 * return: null collections become empty, blank attribute names become null, and a CREATE not-found
 * policy forces username lookup. fold, ifOidc and ifSaml dispatch on whether the instance is a
 * SamlIdpConfiguration. asJson, isDomainAllowed, getDefaultGroupsFilteredForUser and
 * getMessageIfJitDirIsAD combine these values into serialised output, access decisions, group sets
 * and a validation message.
 */
package org.obredor.atlaskerb.identityproviders;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.google.common.collect.Sets;
import com.kantegasso.jsonmapping.JsonMapping;
import com.kantegasso.oidc.OidcStringLiterals;

import io.vavr.API;
import io.vavr.Patterns;
import io.vavr.Tuple;
import io.vavr.control.Option;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;
import org.obredor.atlaskerb.DebugInfo;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.identityproviders.enums.UsernameAttribute;
import org.obredor.atlaskerb.identityproviders.oidc.OidcIdpConfiguration;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.saml.SamlIdpConfiguration;
import org.obredor.atlaskerb.saml.login.RedirectProperties;

public abstract class IdpConfiguration implements DebugInfo {
    /**
     * Public key constants, each equal to its own name; they are not used inside this class.
     */
    public static final String KSSO_AUTH_ANONYMOUS_BROWSING_SESSION_IDP_ID = "KSSO_AUTH_ANONYMOUS_BROWSING_SESSION_IDP_ID";
    public static final String KSSO_AUTH_ANONYMOUS_BROWSING_USER = "KSSO_AUTH_ANONYMOUS_BROWSING_USER";
    private final Set<String> defaultGroups;
    private final Map<String, String> defaultGroupsRules;
    private final Map<String, String> userProfileKeyTransformations;
    private final boolean autoUpdateKnownDomains;
    private final String customEmailAttribute;
    private final String customNameAttribute;
    private final String customGivenNameAttribute;
    private final String customSurnameAttribute;
    private final IdpConfManager.NAME_ATTRIBUTE_MAPPING nameAttributeMapping;
    private final boolean enabled;
    private final String id;
    private final Set<String> idpGroupsAttributes;
    /**
     * Id of the directory used for just-in-time user creation; when it is empty,
     * getMessageIfJitDirIsAD looks up id -1 instead.
     */
    private final Optional<Long> jitDirectory;
    private final Kind kind;
    /**
     * Insertion-ordered domain list; isDomainAllowed lowercases the candidate before its exact
     * contains check, so only lowercase entries here can ever match.
     */
    private final LinkedHashSet<String> knownDomains;
    private final List<ManagedGroup> managedGroups;
    private final List<ManagedGroup> autoGroups;
    private final boolean managedGroupsRequiredForJITCreation;
    private final String name;
    private final String notificationEmails;
    private final List<Pair<String, String>> userTransformationRegexes;
    private final List<Pair<UsernameAttribute, String>> usernameAttributePriority;
    private final boolean singleLogoutEnabled;
    private final String singleLogoutReturnURL;
    private final UserActivatePolicy userActivatePolicy;
    private final UserLookupAttribute userLookupAttribute;
    private final UserLookupTransform userLookupTransform;
    private final UsernamePolicy usernamePolicy;
    private final UserNotFoundPolicy userNotFoundPolicy;
    private final UserUpdateNamePolicy userUpdateNamePolicy;
    private final UserUpdateEmailPolicy userUpdateEmailPolicy;
    private final AutoCreateUserPolicy autoCreateUserPolicy;
    private final boolean hostedDomain;
    private final boolean authenticatedAnonymousBrowsingEnabled;
    /**
     * Unlike most fields these two are neither final nor private, so classes in the same package
     * can change them after construction.
     */
    boolean createAllIncomingGroups;
    boolean removeNonIdpGroupsFromUser;
    private final String mfaAttribute;
    private final boolean requireMfa;
    private final RedirectProperties redirectProperties;
    private final RedirectProperties jsmRedirectProperties;
    /**
     * Username length limit that getMessageIfJitDirIsAD checks when the just-in-time directory has
     * type CONNECTOR.
     */
    public static final int MAX_USERNAME_LENGTH_JIT_IN_AD = 20;
    private final String tlsFingerprint;

    /**
     * Stores each argument by reference, with no null checks and no defensive copies, so
     * collections passed in stay shared with the caller.
     */
    protected IdpConfiguration(boolean requireMfa, String mfaAttribute, Set<String> defaultGroups, Map<String, String> defaultGroupsRules,
                               boolean autoUpdateKnownDomains, String customEmailAttribute, String customNameAttribute,
                               String customGivenNameAttribute, String customSurnameAttribute,
                               IdpConfManager.NAME_ATTRIBUTE_MAPPING nameAttributeMapping, boolean enabled, String id,
                               Optional<Long> jitDirectory, Kind kind, LinkedHashSet<String> knownDomains,
                               boolean createAllIncomingGroups,
                               boolean removeNonIdpGroupsFromUser,
                               List<ManagedGroup> managedGroups, List<ManagedGroup> autoGroups, boolean managedGroupsRequiredForJITCreation,
                               String name, String notificationEmails, List<Pair<String, String>> userTransformationRegexes,
                               List<Pair<UsernameAttribute, String>> usernameAttributePriority, boolean singleLogoutEnabled,
                               UserActivatePolicy userActivatePolicy, UserLookupAttribute userLookupAttribute,
                               UserLookupTransform userLookupTransform, UsernamePolicy usernamePolicy,
                               UserNotFoundPolicy userNotFoundPolicy,
                               UserUpdateNamePolicy userUpdateNamePolicy,
                               UserUpdateEmailPolicy userUpdateEmailPolicy,
                               AutoCreateUserPolicy autoCreateUserPolicy, boolean hostedDomain,
                               Set<String> idpGroupsAttributes, String singleLogoutReturnURL,
                               Map<String, String> userProfileKeyTransformations, boolean authenticatedAnonymousBrowsingEnabled,
                               RedirectProperties redirectProperties,
                               RedirectProperties jsmRedirectProperties, String tlsFingerprint) {
        this.requireMfa = requireMfa;
        this.mfaAttribute = mfaAttribute;
        this.defaultGroups = defaultGroups;
        this.defaultGroupsRules = defaultGroupsRules;
        this.autoUpdateKnownDomains = autoUpdateKnownDomains;
        this.customEmailAttribute = customEmailAttribute;
        this.customNameAttribute = customNameAttribute;
        this.customGivenNameAttribute = customGivenNameAttribute;
        this.customSurnameAttribute = customSurnameAttribute;
        this.nameAttributeMapping = nameAttributeMapping;
        this.enabled = enabled;
        this.id = id;
        this.idpGroupsAttributes = idpGroupsAttributes;
        this.jitDirectory = jitDirectory;
        this.kind = kind;
        this.knownDomains = knownDomains;
        this.createAllIncomingGroups = createAllIncomingGroups;
        this.removeNonIdpGroupsFromUser = removeNonIdpGroupsFromUser;
        this.managedGroups = managedGroups;
        this.autoGroups = autoGroups;
        this.managedGroupsRequiredForJITCreation = managedGroupsRequiredForJITCreation;
        this.name = name;
        this.notificationEmails = notificationEmails;
        this.userTransformationRegexes = userTransformationRegexes;
        this.usernameAttributePriority = usernameAttributePriority;
        this.singleLogoutEnabled = singleLogoutEnabled;
        this.singleLogoutReturnURL = singleLogoutReturnURL;
        this.userActivatePolicy = userActivatePolicy;
        this.userLookupAttribute = userLookupAttribute;
        this.userLookupTransform = userLookupTransform;
        this.usernamePolicy = usernamePolicy;
        this.userNotFoundPolicy = userNotFoundPolicy;
        this.userUpdateNamePolicy = userUpdateNamePolicy;
        this.userUpdateEmailPolicy = userUpdateEmailPolicy;
        this.autoCreateUserPolicy = autoCreateUserPolicy;
        this.hostedDomain = hostedDomain;
        this.userProfileKeyTransformations = userProfileKeyTransformations;
        this.authenticatedAnonymousBrowsingEnabled = authenticatedAnonymousBrowsingEnabled;
        this.redirectProperties = redirectProperties;
        this.jsmRedirectProperties = jsmRedirectProperties;
        this.tlsFingerprint = tlsFingerprint;
    }

    public Map<String, String> getUserProfileKeyMap() {
        // A null transformation map is returned as an immutable empty map, so callers can iterate
        // without a null check but cannot add entries to the result.
        return Option.of(userProfileKeyTransformations).getOrElse(Collections.emptyMap());
    }

    public String getSingleLogoutReturnURL() {
        return singleLogoutReturnURL;
    }

    /**
     * Any instance that is not a SamlIdpConfiguration is cast to OidcIdpConfiguration, so this
     * assumes every subclass is one of those two types; only the chosen function runs, and its
     * result is returned unchanged.
     */
    public <T> T fold(Function<OidcIdpConfiguration, T> ifOidc, Function<SamlIdpConfiguration, T> ifSaml) {
        if (this instanceof SamlIdpConfiguration) {
            return ifSaml.apply((SamlIdpConfiguration) this);
        } else {
            return ifOidc.apply((OidcIdpConfiguration) this);
        }
    }

    /**
     * Wraps the consumer in a function returning null so it fits fold's generic result; the
     * consumer runs only for OIDC configurations, and SAML ones are ignored.
     */
    public void ifOidc(Consumer<OidcIdpConfiguration> consumer) {
        this.fold(it -> {
            consumer.accept(it);
            return null;
        }, it -> {
            return null;
        });
    }

    /**
     * Mirror of ifOidc: the consumer runs only when fold takes the SAML branch.
     */
    public void ifSaml(Consumer<SamlIdpConfiguration> consumer) {
        this.fold(it -> {
            return null;
        }, it -> {
            consumer.accept(it);
            return null;
        });
    }

    public String getId() {
        return id;
    }

    public Kind getKind() {
        return kind;
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean mfaSupported() {
        // Matches the pair of protocol and kind in order: the first case accepts OIDC with any
        // kind, and everything else falls to false. For example, (OIDC, GITHUB) gives true and
        // (SAML, AZURE_AD) gives false, so the kind never changes the outcome.
        return API.Match(Tuple.of(getProtocol(), getKind())).of(
                API.Case(Patterns.$Tuple2(API.$(SSOProtocol.OIDC), API.$()), true),
                API.Case(API.$(), false)
        );
    }

    public Set<String> getIdpGroupsAttributes() {
        // A null attribute set is returned as an immutable empty set.
        return Option.of(idpGroupsAttributes).getOrElse(Collections.emptySet());
    }

    public String getTlsFingerprint() {
        return tlsFingerprint;
    }

    @Override
    public JSONObject asJson() {
        // Builds the debug JSON from the getters rather than from the fields, so the normalised
        // values are what appear. Values that come back null are left out, because org.json's put
        // with a null value removes the key instead of storing it.
        JSONObject json = new JSONObject();

        json.put("id", getId());
        json.put("name", getName());
        // Kind does not override toString, so this writes the constant name, such as AZURE_AD, not
        // the display name.
        json.put("kind", getKind().toString());
        json.put("enabled", isEnabled());
        json.put("defaultGroups", new JSONArray(getDefaultGroups()));
        // Falls back to an empty JSON object when the rules map cannot be written as JSON.
        json.put("defaultGroupsRules", JsonMapping.Write.mapAsJson(getDefaultGroupsRules()).getOrElse(new JSONObject()));
        json.put("autoUpdateKnownDomains", isAutoUpdateKnownDomains());
        // The custom attribute getters trim to null, so a blank attribute name makes its key
        // disappear from the output.
        json.put("customEmailAttribute", getCustomEmailAttribute());
        json.put("customNameAttribute", getCustomNameAttribute());
        json.put("customGivenNameAttribute", getCustomGivenNameAttribute());
        json.put("customSurnameAttribute", getCustomSurnameAttribute());
        json.put("nameAttributeMapping", getNameAttributeMapping());
        json.put("idpGroupsAttributes", new JSONArray(getIdpGroupsAttributes()));
        // An empty directory Optional becomes null, which omits the jitDirectory key entirely.
        json.put("jitDirectory", getJitDirectory().orElse(null));

        json.put("knownDomains", new JSONArray(getKnownDomains()));
        json.put("createAllIncomingGroups", isCreateAllIncomingGroups());
        json.put("removeNonIdpGroupsFromUser", isRemoveNonIdpGroupsFromUser());
        // Only group names are written; any other data on the managed groups is dropped, and the
        // auto groups are not written at all.
        json.put("managedGroups", new JSONArray(getManagedGroups().stream().map(ManagedGroup::getName).collect(Collectors.toList())));

        json.put("managedGroupsRequiredForJITCreation", isManagedGroupsRequiredForJITCreation());
        json.put("notificationEmails", getNotificationEmails());
        // Each regex pair becomes a two-element array [left, right], giving a JSON array of
        // arrays.
        json.put("userTransformationRegexes", new JSONArray(getUserTransformationRegexes().stream().map(pair -> new JSONArray(new String[]{pair.getLeft(), pair.getRight()})).collect(Collectors.toList())));
        // The UsernameAttribute side is written with toString, and the configured value sits
        // beside it in the same two-element array.
        json.put("usernameAttributePriority", new JSONArray(getUsernameAttributePriority().stream().map(pair -> new JSONArray(new String[]{pair.getLeft().toString(), pair.getRight()})).collect(Collectors.toList())));
        json.put("singleLogoutEnabled", isSingleLogoutEnabled());
        json.put("singleLogoutReturnURL", getSingleLogoutReturnURL());
        // Each policy is written with name(), so every policy field must be non-null or
        // serialisation fails with a NullPointerException.
        json.put("userActivatePolicy", getUserActivatePolicy().name());
        // This uses the overriding getter, so a configuration with the CREATE not-found policy is
        // written as USERNAME whatever was stored.
        json.put("userLookupAttribute", getUserLookupAttribute().name());
        json.put("userLookupTransform", getUserLookupTransform().name());
        json.put("usernamePolicy", getUsernamePolicy().name());
        json.put("userNotFoundPolicy", getUserNotFoundPolicy().name());
        json.put("userUpdateNamePolicy", getUserUpdateNamePolicy().name());
        json.put("userUpdateEmailPolicy", getUserUpdateEmailPolicy().name());
        json.put("hostedDomain", isHostedDomain());
        json.put("authenticatedAnonymousBrowsingEnabled", isAuthenticatedAnonymousBrowsingEnabled());

        // Both redirect property objects must be non-null here, because asJson is called on them
        // directly.
        json.put("redirectProperties", getRedirectProperties().asJson());
        json.put("jsmRedirectProperties", getJsmRedirectProperties().asJson());
        json.put("tlsFingerprint", getTlsFingerprint());

        return json;
    }

    public abstract boolean isOidc();

    public abstract boolean isSaml();

    /* Kind contains kind related properties about an identity provider kind.
     */
    public enum Kind {
        /**
         * Constants choose their constructor by argument types. ADFS passes two UsernameAttributes
         * and two strings, so it uses the nine-argument form: UPN for both protocols, empty custom
         * names, and no library representation.
         */
        ADFS("AD FS", "AD FS (Active Directory Federation Services)", UsernameAttribute.UPN, UsernameAttribute.UPN, "", "", KindCategory.SERVER, Sets.newHashSet(SSOProtocol.SAML, SSOProtocol.OIDC), "https://{host url}/adfs/.well-known/openid-configuration"),
        /**
         * A plain string in the OIDC username slot selects the form that stores
         * CUSTOM_SAML_ATTRIBUTE_NAME as the OIDC default and keeps "username" as the OIDC custom
         * name, while SAML stays NAME_ID with a null custom name.
         */
        AUTH0("Auth0", "Auth0", UsernameAttribute.NAME_ID, "username", KindCategory.CLOUD, Sets.newHashSet(SSOProtocol.SAML, SSOProtocol.OIDC), "https://{identity server}/.well-known/openid-configuration"),
        /**
         * Four strings select the form that sets both protocol defaults to
         * CUSTOM_SAML_ATTRIBUTE_NAME with custom name "username" for each, even though only OIDC
         * is listed as supported.
         */
        AWS_COGNITO("AWS Cognito", "AWS Cognito", "username", "username", KindCategory.CLOUD, Sets.newHashSet(SSOProtocol.OIDC), "https://cognito-idp.{region}.amazonaws.com/{userPoolId}/.well-known/openid-configuration"),
        /**
         * Uses the full constructor and is the only constant with non-empty OIDC default name and
         * email attributes, "name" and "email"; every shorter constructor passes empty strings for
         * both.
         */
        AZURE_AD("Azure AD", "Azure AD", UsernameAttribute.NAME, UsernameAttribute.PREFERRED_USERNAME, "name", "email", "", "", KindCategory.CLOUD, Sets.newHashSet(SSOProtocol.OIDC, SSOProtocol.SAML), "https://login.microsoftonline.com/{tenant}/v2.0/.well-known/openid-configuration", OidcStringLiterals.AZURE_AD),
        /**
         * The five-argument form uses NAME_ID for both protocols and leaves the custom names,
         * well-known URL and library representation null.
         */
        BITIUM("Bitium", "Bitium", UsernameAttribute.NAME_ID, KindCategory.CLOUD, Sets.newHashSet(SSOProtocol.SAML)),
        /**
         * The eight-argument string form is used here only because it sets a library
         * representation; the well-known URL is explicitly null.
         */
        GITHUB("GitHub", "GitHub", "login", "login", KindCategory.CLOUD, Sets.newHashSet(SSOProtocol.OIDC), null, OidcStringLiterals.GITHUB),
        GITLAB("GitLab", "GitLab", "nickname", "nickname", KindCategory.SERVER, Sets.newHashSet(SSOProtocol.OIDC), "https://{host url}/.well-known/openid-configuration"),
        /**
         * Full constructor: the SAML default is NAME_ID, while OIDC uses
         * CUSTOM_SAML_ATTRIBUTE_NAME with custom name "email", and the name and email defaults are
         * empty.
         */
        GOOGLE("Google Workspace", "Google Workspace", UsernameAttribute.NAME_ID, UsernameAttribute.CUSTOM_SAML_ATTRIBUTE_NAME, "", "", "", "email", KindCategory.CLOUD, Sets.newHashSet(SSOProtocol.OIDC, SSOProtocol.SAML), "https://accounts.google.com/.well-known/openid-configuration", OidcStringLiterals.GOOGLE),
        KEYCLOAK("Keycloak", "Keycloak", UsernameAttribute.NAME_ID, UsernameAttribute.PREFERRED_USERNAME, KindCategory.SERVER, Sets.newHashSet(SSOProtocol.SAML, SSOProtocol.OIDC), "https://{host url}/auth/realms/{realm}/.well-known/openid-configuration"),
        OKTA("Okta", "Okta", UsernameAttribute.NAME_ID, UsernameAttribute.PREFERRED_USERNAME, KindCategory.CLOUD, Sets.newHashSet(SSOProtocol.OIDC, SSOProtocol.SAML), "https://{host url}/.well-known/openid-configuration"),
        ONELOGIN("OneLogin", "OneLogin", UsernameAttribute.NAME_ID, UsernameAttribute.PREFERRED_USERNAME, KindCategory.CLOUD, Sets.newHashSet(SSOProtocol.OIDC, SSOProtocol.SAML), "https://{subdomain}.onelogin.com/oidc/2/.well-known/openid-configuration"),
        PINGONE("Ping One", "PingOne", UsernameAttribute.NAME_ID, KindCategory.CLOUD, Sets.newHashSet(SSOProtocol.SAML)),
        PINGFEDERATE("Ping Federate", "Ping Federate", UsernameAttribute.NAME_ID, UsernameAttribute.PREFERRED_USERNAME, KindCategory.SERVER, Sets.newHashSet(SSOProtocol.SAML, SSOProtocol.OIDC), "https://{host url}/.well-known/openid-configuration"),
        SALESFORCE("Salesforce", "Salesforce", UsernameAttribute.NAME_ID, UsernameAttribute.PREFERRED_USERNAME, KindCategory.CLOUD, Sets.newHashSet(SSOProtocol.SAML, SSOProtocol.OIDC), "https://login.salesforce.com/.well-known/openid-configuration"),
        WSO2("WSO2", "WSO2", UsernameAttribute.NAME_ID, UsernameAttribute.USERNAME, KindCategory.CLOUD, Sets.newHashSet(SSOProtocol.SAML, SSOProtocol.OIDC), "https://api.asgardeo.io/t/{organization_name}/oauth2/token/.well-known/openid-configuration"),
        /**
         * The only constant with an empty default name; its display name is "Other" and its
         * category is GENERIC.
         */
        GENERIC("", "Other", UsernameAttribute.NAME_ID, UsernameAttribute.SUB, KindCategory.GENERIC, Sets.newHashSet(SSOProtocol.SAML, SSOProtocol.OIDC), "https://{identity server}/.well-known/openid-configuration"),
        ;

        private final String defaultName;
        private final String displayName;
        private final UsernameAttribute samlDefaultUsernameAttribute;
        private final UsernameAttribute oidcDefaultUsernameAttribute;
        private final String oidcDefaultNameAttribute;
        private final String oidcDefaultEmailAttribute;
        /**
         * Either custom name field can hold null when a shorter constructor supplied it; the
         * getters below turn null into an empty string.
         */
        private final String samlCustomUsernameAttributeName;
        private final String oidcCustomUsernameAttributeName;
        /**
         * Template URL with brace placeholders for the user to fill in; it is null for BITIUM,
         * PINGONE and GITHUB.
         */
        private final String suggestedWellknownUrl;
        private final KindCategory category;
        private final Set<SSOProtocol> supportedProtocols;
        /**
         * Set only for AZURE_AD, GITHUB and GOOGLE, and null for every other constant.
         */
        private final String oidcLibRepresentation;

        /**
         * Canonical constructor; every other Kind constructor delegates here with its missing
         * values filled in.
         */
        Kind(final String defaultName, final String displayName, final UsernameAttribute samlDefaultUsernameAttribute, final UsernameAttribute oidcDefaultUsernameAttribute, final String oidcDefaultNameAttribute, final String oidcDefaultEmailAttribute, final String samlCustomUsernameAttributeName, final String oidcCustomUsernameAttributeName, final KindCategory category, final Set<SSOProtocol> supportedProtocols, final String suggestedWellknownUrl, final String oidcLibRepresentation) {
            this.defaultName = defaultName;
            this.displayName = displayName;
            this.samlDefaultUsernameAttribute = samlDefaultUsernameAttribute;
            this.oidcDefaultUsernameAttribute = oidcDefaultUsernameAttribute;
            this.oidcDefaultNameAttribute = oidcDefaultNameAttribute;
            this.oidcDefaultEmailAttribute = oidcDefaultEmailAttribute;
            this.samlCustomUsernameAttributeName = samlCustomUsernameAttributeName;
            this.oidcCustomUsernameAttributeName = oidcCustomUsernameAttributeName;
            this.category = category;
            this.supportedProtocols = supportedProtocols;
            this.suggestedWellknownUrl = suggestedWellknownUrl;
            this.oidcLibRepresentation = oidcLibRepresentation;
        }

        /**
         * Uses one attribute for both protocols, with empty name and email defaults and null
         * custom names, URL and library representation.
         */
        Kind(final String defaultName, final String displayName, final UsernameAttribute defaultUsernameAttribute, final KindCategory category, final Set<SSOProtocol> supportedProtocols) {
            this(defaultName, displayName, defaultUsernameAttribute, defaultUsernameAttribute, "", "", null, null, category, supportedProtocols, null, null);
        }

        /**
         * Separate SAML and OIDC attributes, null custom names, and no library representation.
         */
        Kind(final String defaultName, final String displayName, final UsernameAttribute samlDefaultUsernameAttribute, final UsernameAttribute oidcDefaultUsernameAttribute, final KindCategory category, final Set<SSOProtocol> supportedProtocols, final String suggestedWellknownUrl) {
            this(defaultName, displayName, samlDefaultUsernameAttribute, oidcDefaultUsernameAttribute, "", "", null, null, category, supportedProtocols, suggestedWellknownUrl, null);
        }

        /**
         * Like the previous form but also takes both custom username attribute names.
         */
        Kind(final String defaultName, final String displayName, final UsernameAttribute samlDefaultUsernameAttribute, final UsernameAttribute oidcDefaultUsernameAttribute, final String samlCustomUsernameAttributeName, final String oidcCustomUsernameAttributeName, final KindCategory category, final Set<SSOProtocol> supportedProtocols, final String suggestedWellknownUrl) {
            this(defaultName, displayName, samlDefaultUsernameAttribute, oidcDefaultUsernameAttribute, "", "", samlCustomUsernameAttributeName, oidcCustomUsernameAttributeName, category, supportedProtocols, suggestedWellknownUrl, null);
        }

        /**
         * The string argument becomes the OIDC custom name, and the OIDC default is fixed to
         * CUSTOM_SAML_ATTRIBUTE_NAME; the SAML custom name stays null.
         */
        Kind(final String defaultName, final String displayName, final UsernameAttribute samlDefaultUsernameAttribute, final String oidcDefaultUsernameAttribute, final KindCategory category, final Set<SSOProtocol> supportedProtocols, final String suggestedWellknownUrl) {
            this(defaultName, displayName, samlDefaultUsernameAttribute, UsernameAttribute.CUSTOM_SAML_ATTRIBUTE_NAME, "", "", null, oidcDefaultUsernameAttribute, category, supportedProtocols, suggestedWellknownUrl, null);
        }

        /**
         * Both defaults are fixed to CUSTOM_SAML_ATTRIBUTE_NAME, and the two strings become the
         * custom names.
         */
        Kind(final String defaultName, final String displayName, final String samlCustomUsernameAttributeName, final String oidcCustomUsernameAttributeName, final KindCategory category, final Set<SSOProtocol> supportedProtocols, final String suggestedWellknownUrl) {
            this(defaultName, displayName, UsernameAttribute.CUSTOM_SAML_ATTRIBUTE_NAME, UsernameAttribute.CUSTOM_SAML_ATTRIBUTE_NAME, "", "", samlCustomUsernameAttributeName, oidcCustomUsernameAttributeName, category, supportedProtocols, suggestedWellknownUrl, null);
        }

        /**
         * Same as the previous form plus a library representation; GITHUB is the only constant
         * that uses it.
         */
        Kind(final String defaultName, final String displayName, final String samlCustomUsernameAttributeName, final String oidcCustomUsernameAttributeName, final KindCategory category, final Set<SSOProtocol> supportedProtocols, final String suggestedWellknownUrl, final String oidcLibRepresentation) {
            this(defaultName, displayName, UsernameAttribute.CUSTOM_SAML_ATTRIBUTE_NAME, UsernameAttribute.CUSTOM_SAML_ATTRIBUTE_NAME, "", "", samlCustomUsernameAttributeName, oidcCustomUsernameAttributeName, category, supportedProtocols, suggestedWellknownUrl, oidcLibRepresentation);
        }

        public String getDefaultName() {
            return defaultName;
        }

        public String getDisplayName() {
            return displayName;
        }

        public UsernameAttribute getDefaultUsernameAttribute(SSOProtocol protocol) {
            // Only OIDC selects the OIDC default; SAML and UNKNOWN both fall through to the SAML
            // default, and a null protocol throws a NullPointerException.
            if (protocol.equals(SSOProtocol.OIDC)) {
                return oidcDefaultUsernameAttribute;
            } else {
                return samlDefaultUsernameAttribute;
            }
        }

        public UsernameAttribute getSamlDefaultUsernameAttribute() {
            return samlDefaultUsernameAttribute;
        }

        public UsernameAttribute getOidcDefaultUsernameAttribute() {
            return oidcDefaultUsernameAttribute;
        }

        public String getOidcDefaultNameAttribute() {
            return oidcDefaultNameAttribute;
        }

        public String getOidcDefaultEmailAttribute() {
            return oidcDefaultEmailAttribute;
        }

        public KindCategory getCategory() {
            return category;
        }

        public Set<SSOProtocol> getSupportedProtocols() {
            // Returns the enum's own HashSet built by Guava's Sets.newHashSet, which is mutable
            // and shared by every caller, so changes would affect all later reads.
            return supportedProtocols;
        }

        public String getSamlCustomUsernameAttributeName() {
            // Null, stored by shorter constructors, is reported as an empty string so callers need
            // no null check.
            return samlCustomUsernameAttributeName == null ? "" : samlCustomUsernameAttributeName;
        }

        public String getOidcCustomUsernameAttributeName() {
            return oidcCustomUsernameAttributeName == null ? "" : oidcCustomUsernameAttributeName;
        }

        /*
         * Link to ID provider's configuration
         */
        public String getSuggestedWellknownUrl() {
            return suggestedWellknownUrl;
        }

        /*
         * Identifier used by library for which identity providers have specific logic for them
         */
        public String getOidcLibRepresentation() {
            return oidcLibRepresentation;
        }

    }

    public enum KindCategory {
        CLOUD("Cloud"),
        SERVER("On-Premise"),
        GENERIC("General");

        private final String displayName;

        KindCategory(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    public enum SSOProtocol {
        UNKNOWN("Unknown"),
        SAML("SAML"),
        OIDC("OpenID Connect");

        /**
         * This private label field is separate from the inherited name(): getName gives "OpenID
         * Connect" for OIDC, while name() still gives "OIDC".
         */
        private final String name;

        SSOProtocol(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public enum UserNotFoundPolicy {REJECT, CREATE}

    @Deprecated
    public enum UserUpdatePolicy {NONE, UPDATE}

    public enum UserUpdateNamePolicy {NONE, UPDATE_NAME}

    public enum UserUpdateEmailPolicy {NONE, UPDATE_EMAIL}

    public enum UserActivatePolicy {NONE, ACTIVATE}

    public enum UsernamePolicy {ANY, KNOWN_DOMAINS}

    public enum AutoCreateUserPolicy {
        /**
         * Each key string is identical to its constant's name.
         */
        ALWAYS("ALWAYS"), ANY_GROUP("ANY_GROUP"), MATCHED_GROUPS("MATCHED_GROUPS");

        public final String key;

        AutoCreateUserPolicy(String key) {
            this.key = key;
        }

        public final String getKey() {
            return key;
        }
    }

    public boolean isDomainAllowed(String domain) {
        // With the ANY policy every domain passes, even null; otherwise a null domain is rejected.
        if (getUsernamePolicy() == UsernamePolicy.ANY) {
            return true;
        }
        // The candidate is lowercased before an exact set lookup; for example, "Example.COM"
        // matches a stored "example.com" but would never match a stored "Example.com".
        return domain != null && getKnownDomains().contains(domain.toLowerCase());
    }

    public UserUpdateNamePolicy getUserUpdateNamePolicy() {
        return userUpdateNamePolicy;
    }

    public UserUpdateEmailPolicy getUserUpdateEmailPolicy() {
        return userUpdateEmailPolicy;
    }

    public UserActivatePolicy getUserActivatePolicy() {
        return userActivatePolicy;
    }

    public Set<String> getDefaultGroups() {
        return defaultGroups;
    }

    public Map<String, String> getDefaultGroupsRules() {
        return defaultGroupsRules;
    }

    /**
     * Keeps each default group that has no rule, plus each group whose rule, a regex, matches the
     * whole username. For example, with groups staff and admins and the rule "adm-.*" for admins,
     * "adm-kim" gets both groups and "kim" gets only staff. The rules map must be non-null, and an
     * invalid pattern throws.
     */
    public Set<String> getDefaultGroupsFilteredForUser(final String usernameFromIdp) {
        final Set<String> filteredGroups = new HashSet<>();
        for (final String group : getDefaultGroups()) {
            final String groupRule = getDefaultGroupsRules().get(group);
            // A missing entry and a blank rule are treated the same: the group is granted
            // unconditionally.
            if (StringUtils.isBlank(groupRule)) {
                filteredGroups.add(group);
            } else if (StringUtils.isNotBlank(groupRule) &&
                    usernameFromIdp != null && usernameFromIdp.matches(groupRule)) {
                filteredGroups.add(group);
            }
        }

        return filteredGroups;
    }

    public LinkedHashSet<String> getKnownDomains() {
        return knownDomains;
    }

    public Optional<Long> getJitDirectory() {
        return jitDirectory;
    }

    public UserLookupAttribute getUserLookupAttribute() {
        // When missing users are created, lookup always goes by username, overriding the stored
        // attribute, which may be an LDAP-only one.
        if (userNotFoundPolicy == UserNotFoundPolicy.CREATE) {
            return UserLookupAttribute.USERNAME;
        }
        return userLookupAttribute;
    }

    public UserLookupTransform getUserLookupTransform() {
        return userLookupTransform;
    }

    public String getMfaAttribute() {
        return mfaAttribute;
    }

    public boolean mfaRequired() {
        return requireMfa;
    }

    public String getNotificationEmails() {
        return notificationEmails;
    }

    public UsernamePolicy getUsernamePolicy() {
        return usernamePolicy;
    }

    public boolean isAutoUpdateKnownDomains() {
        return autoUpdateKnownDomains;
    }

    /**
     * Getter for the attribute that should be used to find the user's name.
     */
    public String getCustomNameAttribute() {
        // trimToNull turns " displayName " into "displayName" and an all-space or empty value into
        // null, so callers treat blank as unset; the other custom attribute getters behave the
        // same way.
        return StringUtils.trimToNull(customNameAttribute);
    }

    public String getCustomGivenNameAttribute() {
        return StringUtils.trimToNull(customGivenNameAttribute);
    }

    public String getCustomSurnameAttribute() {
        return StringUtils.trimToNull(customSurnameAttribute);
    }

    public IdpConfManager.NAME_ATTRIBUTE_MAPPING getNameAttributeMapping() {
        return nameAttributeMapping;
    }

    public String getCustomEmailAttribute() {
        return StringUtils.trimToNull(customEmailAttribute);
    }

    public boolean isCreateAllIncomingGroups() {
        return createAllIncomingGroups;
    }

    public boolean isRemoveNonIdpGroupsFromUser() {
        return removeNonIdpGroupsFromUser;
    }

    public List<ManagedGroup> getManagedGroups() {
        return managedGroups;
    }

    public List<ManagedGroup> getAutoGroups() {
        return autoGroups;
    }

    public boolean isManagedGroupsRequiredForJITCreation() {
        return managedGroupsRequiredForJITCreation;
    }

    public boolean isHostedDomain() {
        return hostedDomain;
    }

    public boolean isSingleLogoutEnabled() {
        return singleLogoutEnabled;
    }

    public abstract SSOProtocol getProtocol();

    public UserNotFoundPolicy getUserNotFoundPolicy() {
        return userNotFoundPolicy;
    }

    public AutoCreateUserPolicy getAutoCreateUserPolicy() {
        return autoCreateUserPolicy;
    }

    public enum UserLookupAttribute {
        /**
         * Every constant except USERNAME is marked LDAP-only, and each attribute name is the
         * directory attribute looked up, such as "sAMAccountName".
         */
        USERNAME("Username", "username", false),
        MAIL("Mail", "mail", true),
        USER_PRINCIPAL_NAME("User Principal Name", "userPrincipalName", true),
        SAMACCOUNTNAME("SAM Account Name", "sAMAccountName", true),
        EMPLOYEEID("Employee-ID", "employeeId", true);

        private final String attributeName;
        private final String displayName;
        private final boolean ldapOnly;

        UserLookupAttribute(String displayName, String attributeName, boolean ldapOnly) {
            this.displayName = displayName;
            this.attributeName = attributeName;
            this.ldapOnly = ldapOnly;
        }

        public String getDisplayName() {
            return this.displayName;
        }

        public String getAttributeName() {
            return this.attributeName;
        }

        public boolean isLdapOnly() {
            return ldapOnly;
        }
    }

    public enum UserLookupTransform {
        NONE,
        NAME_PART,
        REGEX
    }

    public enum RedirectPolicy {
        @Deprecated
        MANUAL,
        FALLBACK,
        ALL,
        HARD,
        NONE,
        KNOWN_DOMAIN,
        USER_DIRECTORY,
        USER_GROUP
    }

    public enum NameIdFormat {
        DEFAULT, CUSTOM
    }

    public enum AllowCreate {
        TRUE, FALSE
    }

    public List<Pair<String, String>> getUserTransformationRegexes() {
        return userTransformationRegexes;
    }

    public List<Pair<UsernameAttribute, String>> getUsernameAttributePriority() {
        return usernameAttributePriority;
    }

    public boolean isAuthenticatedAnonymousBrowsingEnabled() {
        return authenticatedAnonymousBrowsingEnabled;
    }

    public RedirectProperties getRedirectProperties() {
        return redirectProperties;
    }

    public RedirectProperties getJsmRedirectProperties() {
        return jsmRedirectProperties;
    }

    @NotNull
    public String getMessageIfJitDirIsAD(UserRecipe userRecipe, HostApp hostApp) {
        String jitMessage = "";
        // An empty directory setting is looked up as id -1, and a null lookup result leads to the
        // empty message.
        Directory jitDir = hostApp.getCrowdDirectoryService().findDirectoryById(getJitDirectory().orElse(-1L));
        // Length counts Java chars; the username and its value must be non-null or this throws
        // before the directory check.
        final int usernameLength = userRecipe.getUsername().getValue().length();
        // Exactly 20 characters is still accepted; for example, a 24-character username gives a
        // message ending "Your username is 24 characters."
        if (jitDir != null && jitDir.getType() == DirectoryType.CONNECTOR && usernameLength > MAX_USERNAME_LENGTH_JIT_IN_AD) {
            jitMessage = "When creating users in Active Directory, the maximum username length is " +
                    MAX_USERNAME_LENGTH_JIT_IN_AD + " characters. Your username is " + usernameLength + " characters.";
        }
        return jitMessage;
    }
}
