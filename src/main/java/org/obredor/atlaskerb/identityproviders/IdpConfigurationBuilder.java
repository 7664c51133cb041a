/*
 * Copies every setting of a stored identity provider configuration into fields, lets a caller
 * change some of them through chained setters, and builds a new configuration of the same
 * protocol, OIDC or SAML. The shared settings live here, and each protocol subclass adds its own
 * fields and setters. Each subclass constructor first runs this class's constructor to copy the
 * shared settings, then copies its protocol's own settings. Its build() passes every field, in the
 * order its configuration's constructor expects, so the result matches the source except for what
 * the setters changed. The self type B lets shared setters return the subclass, so one chain can
 * mix shared and protocol setters.
 */
package org.obredor.atlaskerb.identityproviders;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.obredor.atlaskerb.identityproviders.enums.UsernameAttribute;
import org.obredor.atlaskerb.identityproviders.oidc.OidcIdpConfiguration;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.saml.SamlIdpConfiguration;
import org.obredor.atlaskerb.saml.login.RedirectProperties;
import org.obredor.samllib.validation.SAMLSessionIdentification;

/**
 * Changes a stored provider configuration: starts from a copy of every setting, takes the changed
 * ones through setters and builds a new configuration of the same protocol. Known domains are
 * copied, so adding to them leaves the original untouched. The lookup attribute is copied as the
 * configuration reports it, which under the CREATE policy is USERNAME.
 */
public abstract class IdpConfigurationBuilder<B extends IdpConfigurationBuilder<B, C>, C extends IdpConfiguration> {
    /**
     * Each field holds one setting as the source configuration's getter returned it. Only
     * knownDomains is put into a new collection, so the rest keep whatever the getters returned.
     */
    protected boolean requireMfa;
    protected String mfaAttribute;
    protected Set<String> defaultGroups;
    protected Map<String, String> defaultGroupsRules;
    protected boolean autoUpdateKnownDomains;
    protected String customEmailAttribute;
    protected String customNameAttribute;
    protected String customGivenNameAttribute;
    protected String customSurnameAttribute;
    protected IdpConfManager.NAME_ATTRIBUTE_MAPPING nameAttributeMapping;
    protected boolean enabled;
    protected String id;
    protected Optional<Long> jitDirectory;
    protected IdpConfiguration.Kind kind;
    /**
     * A LinkedHashSet keeps the domains in the order the source set iterates them and drops
     * duplicates, so adding a domain that is already present changes nothing.
     */
    protected LinkedHashSet<String> knownDomains;
    protected boolean createAllIncomingGroups;
    protected boolean removeNonIdpGroupsFromUser;
    protected List<ManagedGroup> managedGroups;
    protected List<ManagedGroup> autoGroups;
    protected boolean managedGroupsRequiredForJITCreation;
    protected String name;
    protected String notificationEmails;
    protected List<Pair<String, String>> userTransformationRegexes;
    protected List<Pair<UsernameAttribute, String>> usernameAttributePriority;
    protected boolean singleLogoutEnabled;
    protected String singleLogoutReturnURL;
    protected IdpConfiguration.UserActivatePolicy userActivatePolicy;
    protected IdpConfiguration.UserLookupAttribute userLookupAttribute;
    protected IdpConfiguration.UserLookupTransform userLookupTransform;
    protected IdpConfiguration.UsernamePolicy usernamePolicy;
    protected IdpConfiguration.UserNotFoundPolicy userNotFoundPolicy;
    protected IdpConfiguration.UserUpdateNamePolicy userUpdateNamePolicy;
    protected IdpConfiguration.UserUpdateEmailPolicy userUpdateEmailPolicy;
    protected IdpConfiguration.AutoCreateUserPolicy autoCreateUserPolicy;
    protected boolean hostedDomain;
    protected Set<String> idpGroupsAttributes;
    protected Map<String, String> userProfileKeyTransformations;
    protected boolean authenticatedAnonymousBrowsingEnabled;
    protected RedirectProperties redirectProperties;
    protected RedirectProperties jsmRedirectProperties;
    protected String tlsFingerprint;

    /**
     * Runs first in each subclass constructor, so the shared fields are set before the subclass
     * reads its own settings. Every assignment reads one getter of c, and none is checked or
     * changed.
     */
    protected IdpConfigurationBuilder(IdpConfiguration c) {
        requireMfa = c.mfaRequired();
        mfaAttribute = c.getMfaAttribute();
        defaultGroups = c.getDefaultGroups();
        defaultGroupsRules = c.getDefaultGroupsRules();
        autoUpdateKnownDomains = c.isAutoUpdateKnownDomains();
        customEmailAttribute = c.getCustomEmailAttribute();
        customNameAttribute = c.getCustomNameAttribute();
        customGivenNameAttribute = c.getCustomGivenNameAttribute();
        customSurnameAttribute = c.getCustomSurnameAttribute();
        nameAttributeMapping = c.getNameAttributeMapping();
        enabled = c.isEnabled();
        id = c.getId();
        jitDirectory = c.getJitDirectory();
        kind = c.getKind();
        knownDomains = new LinkedHashSet<>(c.getKnownDomains());
        createAllIncomingGroups = c.isCreateAllIncomingGroups();
        removeNonIdpGroupsFromUser = c.isRemoveNonIdpGroupsFromUser();
        managedGroups = c.getManagedGroups();
        autoGroups = c.getAutoGroups();
        managedGroupsRequiredForJITCreation = c.isManagedGroupsRequiredForJITCreation();
        name = c.getName();
        notificationEmails = c.getNotificationEmails();
        userTransformationRegexes = c.getUserTransformationRegexes();
        usernameAttributePriority = c.getUsernameAttributePriority();
        singleLogoutEnabled = c.isSingleLogoutEnabled();
        singleLogoutReturnURL = c.getSingleLogoutReturnURL();
        userActivatePolicy = c.getUserActivatePolicy();
        userLookupAttribute = c.getUserLookupAttribute();
        userLookupTransform = c.getUserLookupTransform();
        usernamePolicy = c.getUsernamePolicy();
        userNotFoundPolicy = c.getUserNotFoundPolicy();
        userUpdateNamePolicy = c.getUserUpdateNamePolicy();
        userUpdateEmailPolicy = c.getUserUpdateEmailPolicy();
        autoCreateUserPolicy = c.getAutoCreateUserPolicy();
        hostedDomain = c.isHostedDomain();
        idpGroupsAttributes = c.getIdpGroupsAttributes();
        // The getter and the field have different names. Both build() methods pass this field in
        // the slot for the user profile key map.
        userProfileKeyTransformations = c.getUserProfileKeyMap();
        authenticatedAnonymousBrowsingEnabled = c.isAuthenticatedAnonymousBrowsingEnabled();
        redirectProperties = c.getRedirectProperties();
        jsmRedirectProperties = c.getJsmRedirectProperties();
        tlsFingerprint = c.getTlsFingerprint();
    }

    /**
     * A builder of the configuration's own protocol.
     */
    public static IdpConfigurationBuilder<?, ?> ofGeneric(IdpConfiguration configuration) {
        // fold takes one function per protocol and calls the one that matches this configuration.
        // The explicit type argument gives both method references the common wildcard builder
        // type, because one yields Oidc and the other Saml. Each reference resolves to the of
        // overload whose parameter type matches that function.
        return configuration.<IdpConfigurationBuilder<?, ?>>fold(IdpConfigurationBuilder::of, IdpConfigurationBuilder::of);
    }

    /**
     * Overloaded with the SAML of below. The argument's static type picks the overload, so a
     * caller holding only an IdpConfiguration has to go through ofGeneric.
     */
    public static Oidc of(OidcIdpConfiguration configuration) {
        return new Oidc(configuration);
    }

    public static Saml of(SamlIdpConfiguration configuration) {
        return new Saml(configuration);
    }

    /**
     * Each subclass builds a new configuration from the current field values. Calling it twice
     * gives two configurations that share the same knownDomains set.
     */
    public abstract C build();

    @SuppressWarnings("unchecked")
    private B self() {
        // The cast holds because each subclass names itself as B, as Oidc extends
        // IdpConfigurationBuilder<Oidc, ...>. Returning it lets a chain such as
        // of(oidcConfig).setName(n).setScopes(s) reach Oidc's setScopes after a shared setter.
        return (B) this;
    }

    /**
     * The builder's own set: domains added to it are built into the configuration.
     */
    public LinkedHashSet<String> getKnownDomains() {
        // No setter exists for known domains, so changing them means changing this returned set
        // before build(). Clearing it leaves the built configuration with no known domains.
        return knownDomains;
    }

    public B setName(String name) {
        this.name = name;
        return self();
    }

    public B setUsernamePolicy(IdpConfiguration.UsernamePolicy usernamePolicy) {
        this.usernamePolicy = usernamePolicy;
        return self();
    }

    /**
     * Keeps the caller's list itself, not a copy. Changes the caller makes to that list before
     * build() reach the built configuration.
     */
    public B setManagedGroups(List<ManagedGroup> managedGroups) {
        this.managedGroups = managedGroups;
        return self();
    }

    public B setUsernameAttributePriority(List<Pair<UsernameAttribute, String>> usernameAttributePriority) {
        this.usernameAttributePriority = usernameAttributePriority;
        return self();
    }

    /**
     * Only replaces the copied value. Nothing here checks it against usernamePolicy or any other
     * setting, so any pairing is passed on to build().
     */
    public B setUserLookupAttribute(IdpConfiguration.UserLookupAttribute userLookupAttribute) {
        this.userLookupAttribute = userLookupAttribute;
        return self();
    }

    public B setCustomNameAttribute(String customNameAttribute) {
        this.customNameAttribute = customNameAttribute;
        return self();
    }

    public B setCustomGivenNameAttribute(String customGivenNameAttribute) {
        this.customGivenNameAttribute = customGivenNameAttribute;
        return self();
    }

    public B setCustomSurnameAttribute(String customSurnameAttribute) {
        this.customSurnameAttribute = customSurnameAttribute;
        return self();
    }

    /**
     * Sets only the mapping. The three custom name attributes keep their copied values unless
     * their own setters are also called.
     */
    public B setNameAttributeMapping(IdpConfManager.NAME_ATTRIBUTE_MAPPING nameAttributeMapping) {
        this.nameAttributeMapping = nameAttributeMapping;
        return self();
    }

    public B setCustomEmailAttribute(String customEmailAttribute) {
        this.customEmailAttribute = customEmailAttribute;
        return self();
    }

    /**
     * OIDC builder with setters for client id, secret, discovery URL, scopes and issuer allow
     * list. clientSecretExpiry has no setter, so it always keeps the source value, even after
     * setOidcClientSecret replaces the secret.
     */
    public static class Oidc extends IdpConfigurationBuilder<Oidc, OidcIdpConfiguration> {
        private String clientId;
        private String clientSecret;
        private Long clientSecretExpiry;
        private String discoveryUrl;
        private Set<String> scopes;
        /**
         * Kept as the array the getter returned, and setIssuerAllowList likewise keeps the
         * caller's array. Writing into either array before build() changes what is built.
         */
        private String[] issuerAllowList;

        private Oidc(OidcIdpConfiguration c) {
            super(c);
            clientId = c.getClientId();
            clientSecret = c.getClientSecret();
            clientSecretExpiry = c.getClientSecretExpiry();
            discoveryUrl = c.getDiscoveryUrl();
            scopes = c.getScopes();
            issuerAllowList = c.getIssuerAllowList();
        }

        public Oidc setOidcClientId(String clientId) {
            this.clientId = clientId;
            return this;
        }

        public Oidc setOidcClientSecret(String clientSecret) {
            this.clientSecret = clientSecret;
            return this;
        }

        public Oidc setOidcDiscoveryUrl(String discoveryUrl) {
            this.discoveryUrl = discoveryUrl;
            return this;
        }

        public Oidc setScopes(Set<String> scopes) {
            this.scopes = scopes;
            return this;
        }

        public Oidc setIssuerAllowList(String[] issuerAllowList) {
            this.issuerAllowList = issuerAllowList;
            return this;
        }

        @Override
        public OidcIdpConfiguration build() {
            // The arguments are positional and many share a type (String, boolean, Set), so
            // swapping two of them still compiles but stores settings under the wrong names.
            // tlsFingerprint comes after the shared settings here, then the client fields, and the
            // two redirect properties come last.
            return new OidcIdpConfiguration(requireMfa, mfaAttribute, defaultGroups, defaultGroupsRules, autoUpdateKnownDomains,
                    customEmailAttribute, customNameAttribute, customGivenNameAttribute, customSurnameAttribute, nameAttributeMapping,
                    enabled, id, jitDirectory, kind, knownDomains, createAllIncomingGroups, removeNonIdpGroupsFromUser, managedGroups,
                    autoGroups, managedGroupsRequiredForJITCreation, name, notificationEmails, userTransformationRegexes,
                    usernameAttributePriority, singleLogoutEnabled, singleLogoutReturnURL, userActivatePolicy, userLookupAttribute,
                    userLookupTransform, usernamePolicy, userNotFoundPolicy, userUpdateNamePolicy, userUpdateEmailPolicy,
                    autoCreateUserPolicy, hostedDomain, idpGroupsAttributes, userProfileKeyTransformations,
                    authenticatedAnonymousBrowsingEnabled, tlsFingerprint, clientId, clientSecret, clientSecretExpiry, discoveryUrl,
                    scopes, issuerAllowList, redirectProperties, jsmRedirectProperties);
        }
    }

    /**
     * SAML builder. Only idpUrl has a SAML-specific setter, so every other SAML setting is built
     * exactly as copied from the source configuration.
     */
    public static class Saml extends IdpConfigurationBuilder<Saml, SamlIdpConfiguration> {
        private IdpConfiguration.AllowCreate allowCreate;
        private String authnContextClassRef;
        private String customNameIdFormat;
        private boolean encryptedAssertionsRequired;
        private boolean instantLoginUrlInSession;
        private boolean usePostBinding;
        private String idpUrl;
        private String issuer;
        private SamlIdpConfiguration.IssuerPolicy issuerPolicy;
        private String metadataUrl;
        private IdpConfiguration.NameIdFormat nameIdFormat;
        private SAMLSessionIdentification.ValidationPolicy sessionIdentificationValidationPolicy;
        /**
         * The certificate bytes are held as the list the getter returned. A later change to that
         * list or its arrays before build() shows in the result.
         */
        private List<byte[]> signingCerts;
        private String singleLogoutServiceUrl;
        private SamlIdpConfiguration.RequestedAuthnContextComparison requestedAuthnContextComparison;
        private SamlIdpConfiguration.RequestedAuthnContextPolicy requestedAuthnContextPolicy;
        private boolean autoRefreshMetadataEnabled;

        private Saml(SamlIdpConfiguration c) {
            super(c);
            allowCreate = c.getAllowCreate();
            authnContextClassRef = c.getAuthnContextClassRef();
            customNameIdFormat = c.getCustomNameIdFormat();
            encryptedAssertionsRequired = c.isEncryptedAssertionsRequired();
            instantLoginUrlInSession = c.isInstantLoginUrlInSession();
            usePostBinding = c.isUsePostBinding();
            // The getter names use URL while the fields use Url. The values pass through
            // unchanged.
            idpUrl = c.getIdpURL();
            issuer = c.getIssuer();
            issuerPolicy = c.getIssuerPolicy();
            metadataUrl = c.getMetadataUrl();
            nameIdFormat = c.getNameIdFormat();
            sessionIdentificationValidationPolicy = c.getSessionIdentificationValidationPolicy();
            signingCerts = c.getSigningCerts();
            singleLogoutServiceUrl = c.getSingleLogoutServiceURL();
            requestedAuthnContextComparison = c.getRequestedAuthnContextComparison();
            requestedAuthnContextPolicy = c.getRequestedAuthnContextPolicy();
            autoRefreshMetadataEnabled = c.isAutoRefreshMetadataEnabled();
        }

        public Saml setIdpUrl(String idpUrl) {
            this.idpUrl = idpUrl;
            return this;
        }

        @Override
        public SamlIdpConfiguration build() {
            // The order differs from the OIDC build: allowCreate is third, singleLogoutReturnURL
            // comes after singleLogoutServiceUrl, not next to singleLogoutEnabled, and
            // autoRefreshMetadataEnabled comes just before the redirect properties. Each list has
            // to follow its own constructor.
            return new SamlIdpConfiguration(requireMfa, mfaAttribute, allowCreate, defaultGroups, defaultGroupsRules,
                    autoUpdateKnownDomains, customEmailAttribute, customNameAttribute, customGivenNameAttribute,
                    customSurnameAttribute, nameAttributeMapping, enabled, id, jitDirectory, kind, knownDomains,
                    createAllIncomingGroups, removeNonIdpGroupsFromUser, managedGroups, autoGroups,
                    managedGroupsRequiredForJITCreation, name, notificationEmails, userTransformationRegexes,
                    usernameAttributePriority, singleLogoutEnabled, userActivatePolicy, userLookupAttribute, userLookupTransform,
                    usernamePolicy, userNotFoundPolicy, userUpdateNamePolicy, userUpdateEmailPolicy, autoCreateUserPolicy,
                    hostedDomain, idpGroupsAttributes, userProfileKeyTransformations, authenticatedAnonymousBrowsingEnabled,
                    tlsFingerprint, authnContextClassRef, customNameIdFormat, encryptedAssertionsRequired,
                    instantLoginUrlInSession, usePostBinding, idpUrl, issuer, issuerPolicy, metadataUrl, nameIdFormat,
                    sessionIdentificationValidationPolicy, signingCerts, singleLogoutServiceUrl, singleLogoutReturnURL,
                    requestedAuthnContextComparison, requestedAuthnContextPolicy, autoRefreshMetadataEnabled,
                    redirectProperties, jsmRedirectProperties);
        }
    }
}
