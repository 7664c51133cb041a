/*
 * Manages identity provider configurations for federated login and keeps them on disk under saml
 * in the host home directory: each provider has a folder providers/<id> holding provider.xml,
 * drafts are kept as JSON under drafts, and the SP signing keystores are kept under keys. Reads
 * parse every provider file into a SAML or OIDC configuration object and cache the result in a
 * ProviderState snapshot. That snapshot is tagged with a state id stored in plugin settings. Each
 * change to providers or drafts stores a new random id, and the next read sees the mismatch and
 * reloads from disk. Provider and key-marker writes go to a temporary file that is then moved over
 * the target. The class also records per-provider SSO tests in tests/<testId> folders with a
 * test.properties file, keeps at most ten of them for at most three days, builds SP and admin
 * URLs, and reads or writes a few global plugin settings.
 */
package org.obredor.atlaskerb.saml;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.kantegasso.jsonmapping.JsonMapping;
import com.kantegasso.oidc.OidcData;
import com.kantegasso.runtimetrust.Fingerprint;

import io.vavr.CheckedRunnable;
import io.vavr.control.Either;
import io.vavr.control.Option;
import io.vavr.control.Try;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONObject;
import org.obredor.atlaskerb.DebugInfo;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.identityproviders.FederatedIdentityResponseEvaluationResult;
import org.obredor.atlaskerb.identityproviders.GroupEvaluation;
import org.obredor.atlaskerb.identityproviders.GroupResult;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.ManagedGroup;
import org.obredor.atlaskerb.identityproviders.ResponseEvaluationCode;
import org.obredor.atlaskerb.identityproviders.enums.UsernameAttribute;
import org.obredor.atlaskerb.identityproviders.oidc.OidcIdpConfiguration;
import org.obredor.atlaskerb.identityproviders.oidc.OidcLibWrapper;
import org.obredor.atlaskerb.identityproviders.oidc.evaluation.OidcResponseEvaluationResult;
import org.obredor.atlaskerb.identityproviders.oidc.evaluation.OidcTestRecord;
import org.obredor.atlaskerb.identityproviders.saml.evaluation.SAMLResponseEvaluationResult;
import org.obredor.atlaskerb.saml.login.RedirectProperties;
import org.obredor.atlaskerb.security.XmlSecurity;
import org.obredor.atlaskerb.update.KssoUpdateManager;
import org.obredor.atlaskerb.utils.ErrorUtils;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.obredor.atlaskerb.utils.ListParseUtils;
import org.obredor.samllib.OpenSamlInit;
import org.obredor.samllib.tools.SamlKeyGenerator;
import org.obredor.samllib.validation.SAMLSessionIdentification;
import org.obredor.samllib.validation.SamlResponseValidationResult;
import org.opensaml.security.credential.Credential;
import org.opensaml.security.x509.BasicX509Credential;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Component
public class IdpConfManager implements DebugInfo {
    /**
     * Used both as the folder name under saml where provider folders live and as the URL segment
     * that getIdpConfigUrl and IdpServletUtil.getId work with.
     */
    public static final String IDENTITY_PROVIDERS_URL_ROOT = "providers";
    public static final String MFA_ATTRIBUTE = "mfaAttribute";
    public static final String MFA_REQUIRED = "mfaRequired";
    public static final String SINGLE_LOGOUT_SERVICE_URL = "singleLogoutServiceURL";
    public static final String SINGLE_LOGOUT_RETURN_URL = "singleLogoutReturnURL";
    /**
     * Upper bound checked by isValidIdpId and the exact length of ids drawn by nextId, so every
     * generated id also passes validation.
     */
    public static final int IDP_ID_MAX_LENGTH = 20;
    public static final String ENCRYPTED_ASSERTIONS_REQUIRED = "encryptedAssertionsRequired";
    public static final String INSTANT_LOGINURL_IN_SESSION = "instantLoginUrlInSession";
    public static final String USE_POST_BINDING = "usePostBinding";
    /**
     * The private constants from here on mostly name attributes and child elements of the provider
     * element in provider.xml. parseIdpProvider reads them and persistProvider writes them, so
     * renaming one makes existing files look as if that value were missing.
     */
    private static final String IDP_URL = "idpURL";
    private static final String METADATA_URL = "metadataURL";
    private static final String SINGLE_LOGOUT_ENABLED = "singleLogoutEnabled";
    private static final String TLS_FINGERPRINT = "tlsFingerprint";
    private static final String NAME = "name";
    private static final String PROVIDER_ELEM = "provider";
    private static final String USER_NOT_FOUND_POLICY = "userNotFoundPolicy";
    /**
     * Legacy attribute that is only read, as a fallback for the separate name and email update
     * policies when those are blank; persistProvider never writes it.
     */
    private static final String OLD_USER_UPDATE_POLICY = "userUpdatePolicy";
    private static final String USER_UPDATE_NAME_POLICY = "userUpdateNamePolicy";
    private static final String USER_UPDATE_EMAIL_POLICY = "userUpdateEmailPolicy";
    private static final String USER_ACTIVATE_POLICY = "userActivatePolicy";
    private static final String DEFAULT_GROUPS = "defaultGroups";
    private static final String DEFAULT_GROUPS_RULES = "defaultGroupsRules";
    private static final String KNOWN_DOMAINS = "knownDomains";
    private static final String AUTO_UPDATE_KNOWN_DOMAINS = "autoAddKnownDomains";
    private static final String REDIRECT_GROUPS = "redirectGroups";
    private static final String JIT_DIRECTORY = "jitDirectory";
    private static final String USER_PROFILE_KEY_MAPPING = "userProfileKeyMapping";
    private static final String ENABLED = "enabled";
    private static final String USERNAME_ATTRIBUTE = "usernameAttribute";
    private static final String CUSTOM_USERNAME_ATTRIBUTE_NAME = "customUsernameAttributeName";
    /**
     * Milliseconds per day: 1000*60*60*24 = 86,400,000. getRecordedTests multiplies it by 3,
     * giving 259,200,000, which still fits an int.
     */
    private static final int DAY = 1000 * 60 * 60 * 24;
    private static final String TEST_NOTIFICATIONS_EMAIL = "testNotificationEmailAddresses";
    private static final String USERNAME_POLICY = "usernamePolicy";
    private static final String REDIRECT_POLICY = "redirectPolicy";
    private static final String JSM_REDIRECT_PROPERTIES = "jsmRedirectProperties";
    private static final String CERTIFICATE = "certificate";
    private static final String VISIBLE = "visible";
    private static final String HOSTED_DOMAIN = "hostedDomain";
    private static final String SEND_LOGIN_HINT = "sendLoginHint";
    private static final String INVERT_REDIRECT_GROUPS = "invertRedirectGroups";
    private static final String USER_LOOKUP_ATTRIBUTE = "userLookupAttribute";
    private static final String USER_LOOKUP_TRANSFORM = "userLookupTransform";
    private static final String KIND = "kind";
    private static final String PROTOCOL = "protocol";
    private static final String BASE_URL = "baseURL";
    private static final String SAML_STATE_ID = "samlStateId";
    private static final String CUSTOM_NAME_ATTRIBUTE = "customNameAttribute";
    private static final String CUSTOM_GIVEN_NAME_ATTRIBUTE = "customGivenNameAttribute";
    private static final String CUSTOM_SURNAME_ATTRIBUTE = "customSurnameAttribute";
    private static final String NAME_ATTRIBUTE_MAPPING_FIELD = "nameAttributeMapping";
    private static final String CUSTOM_EMAIL_ATTRIBUTE = "customEmailAttribute";
    private static final String REQUESTED_AUTHN_CONTEXT_POLICY = "requestedAuthnContextPolicy";
    private static final String REQUESTED_AUTHN_CONTEXT_COMPARISON = "requestedAuthnContextComparison";
    private static final String AUTHN_CONTEXT_CLASS_REF = "authnContextClassRef";
    private static final String ISSUER_POLICY = "issuerPolicy";
    private static final String ISSUER = "issuer";
    private static final String CREATE_ALL_INCOMING_GROUPS = "createAllIncomingGroups";
    private static final String REMOVE_NON_IDP_GROUPS_FROM_USER = "removeNonIdpGroupsFromUser";
    private static final String MANAGED_GROUP = "managedGroup";
    private static final String AUTO_GROUP = "autoGroup";
    /**
     * Older boolean that parseIdpProvider also uses to derive AutoCreateUserPolicy when the newer
     * policy attribute is missing or holds an unknown name.
     */
    private static final String MANAGED_GROUPS_REQUIRED_FOR_USER_CREATION = "atLeastOneManagedGroupRequiredForJITCreation";
    private static final String AUTO_CREATE_USER_POLICY = "autoCreateUserPolicy";
    private static final String MATCHED_USER_DIRECTORIES = "userDirectories";
    private static final String ALLOW_CREATE = "allowCreate";
    private static final String NAMEID_FORMAT = "nameIdFormat";
    private static final String CUSTOM_NAMEID_FORMAT = "customNameIdFormat";
    /**
     * This and the next three constants are plugin-setting keys, not XML attributes. The redirect
     * delay and loginEnabledForJSD strings also appear in KEYS and so take part in getSettings and
     * restoreSettings. The login-link and JSM inheritance flags are not in KEYS and are left out
     * of both.
     */
    private static final String REDIRECT_CUSTOM_PROGRESS_DELAY = "redirectCustomProgressDelay";
    private static final String USERNAME_PASSWORD_LOGIN_LINK_ENABLED = "usernamePasswordLoginLinkEnabled";
    private static final String LOGIN_ENABLED_FOR_JSD = "loginEnabledForJSD";
    private static final String INHERIT_REDIRECT_RULES_IN_JSM = "inheritRedirectRulesInJsm";
    private static final String REGEX_TUPLES = "regexTuples";
    private static final String USERNAME_ATTRIBUTE_PRIORITY = "usernameAttributePriority";
    private static final String KNOWN_AUTO_REDIRECT = "knownAutoRedirect";
    private static final String SESSION_IDENTIFICATION_VALIDATION_POLICY = "sessionIdentificationValidationPolicy";
    private static final String AUTO_REFRESH_METADATA_ENABLED = "autoRefreshMetadataEnabled";
    private static final String IDP_GROUPS_ATTRIBUTE = "idpGroupsAttribute";
    private static final String AUTHENTICATED_ANONYMOUS_BROWSING_ENABLED = "authenticatedAnonymousBrowsingEnabled";
    private static final String OIDC_CLIENT_ID = "oidcClientId";
    private static final String OIDC_CLIENT_SECRET = "oidcClientSecret";
    private static final String OIDC_CLIENT_SECRET_EXPIRY = "oidcClientSecretExpiry";
    private static final String OIDC_DISCOVERY_URL = "oidcDiscoveryUrl";
    private static final String OIDC_SCOPES = "oidcScopes";
    private static final String OIDC_ISSUER_ALLOWLIST = "oidcIssuerAllowList";
    private static final Logger log = LoggerFactory.getLogger(IdpConfManager.class);
    private final HostApp hostApp;
    private final ApplicationProperties applicationProperties;
    private final PluginSettings settings;
    private final PluginLicenseManager pluginLicenseManager;
    private final OidcLibWrapper oidcLibWrapper;
    /**
     * Holds the current snapshot of parsed providers and drafts. currentState replaces the whole
     * snapshot with compareAndSet, so a reader never gets a list that is only half built.
     */
    private final AtomicReference<ProviderState> state = new AtomicReference<>();
    /**
     * One SecureRandom shared by password generation and by every SamlKeyGenerator this class
     * creates.
     */
    private final SecureRandom secureRandom = new SecureRandom();

    /**
     * The order of the steps matters. Settings must exist before readState, because readState
     * looks up the stored state id, and parsing an OIDC provider can persist it. OpenSAML is set
     * up before any provider or key code runs.
     */
    @Inject
    public IdpConfManager(
            @ComponentImport ApplicationProperties applicationProperties,
            @ComponentImport PluginSettingsFactory pluginSettingsFactory,
            @ComponentImport PluginLicenseManager pluginLicenseManager,
            OidcLibWrapper oidcLibWrapper,
            HostAppFactory hostAppFactory) {
        this.hostApp = hostAppFactory.getInstance();
        // Registers this manager with the host app object so the host side can call back into it.
        this.hostApp.setIdpConfManager(this);
        this.applicationProperties = applicationProperties;
        this.pluginLicenseManager = pluginLicenseManager;
        this.oidcLibWrapper = oidcLibWrapper;
        OpenSamlInit.init();
        this.settings = pluginSettingsFactory.createGlobalSettings();
        // Fills the cache at startup; later reads go through currentState, which reloads whenever
        // the stored state id has changed.
        readState();
    }

    /**
     * Decides whether a just-in-time user may be created from the IdP's group claims. When managed
     * groups are required, some are configured and incoming groups are not auto-created, the user
     * must be an IdP member of at least one managed group. When incoming groups are auto-created,
     * AutoCreateUserPolicy decides: MATCHED_GROUPS needs an IdP group whose name matches an auto
     * group, ANY_GROUP needs any IdP group, and ALWAYS passes. Every other case returns true.
     */
    public static boolean hasRequiredGroupsForCreation(final IdpConfiguration idp, final GroupEvaluation groupEvaluation) {
        try {
            log.debug("KSSO Group evaluation...");
            log.debug("KSSO groupEvaluation.getAllIdpGroupNames(): " + ListParseUtils.iterableToCommaSeparatedString(groupEvaluation.getAllIdpGroupNames()));
            log.debug("KSSO groupEvaluation.getManagedGroups(): " + Option.of(groupEvaluation.getManagedGroups())
                    .map(groups -> groups.stream().map(GroupResult::getName).collect(Collectors.toSet()))
                    .map(ListParseUtils::iterableToCommaSeparatedString)
                    .getOrElse("<empty>"));
            log.debug("KSSO groupEvaluation.getUnmanagedIdpGroups(): " + ListParseUtils.iterableToCommaSeparatedString(groupEvaluation.getUnmanagedIdpGroups()));
            log.debug("KSSO groupEvaluation.getUnknownIdpGroups(): " + ListParseUtils.iterableToCommaSeparatedString(groupEvaluation.getUnknownIdpGroups()));
            // An empty managed group list switches the required-managed-group rule off even when
            // its flag is set, so the call falls through to the later branches.
            final boolean idpConfiguredWithManagedGroups = !idp.getManagedGroups().isEmpty();
            // Example: flag on, managed groups A and B, auto-create off. A response where only B's
            // GroupResult reports isIdpGroupMember returns true, and one where neither does
            // returns false.
            if (idp.isManagedGroupsRequiredForJITCreation() && idpConfiguredWithManagedGroups && !idp.isCreateAllIncomingGroups()) {
                final boolean responseContainsManagedGroup = isResponseContainsManagedGroup(groupEvaluation.getManagedGroups());
                log.debug("Running KSSO Managed groups...");
                log.debug("KSSO Response contains managed group: " + responseContainsManagedGroup);
                return responseContainsManagedGroup;
            } else if (idp.isCreateAllIncomingGroups()) {
                log.debug("Running KSSO Auto create groups...");
                log.debug("KSSO auto create user policy: " + idp.getAutoCreateUserPolicy());
                if (idp.getAutoCreateUserPolicy() == IdpConfiguration.AutoCreateUserPolicy.MATCHED_GROUPS) {
                    final boolean responseContainsAutoGroups = isResponseContainsAutoGroups(idp, groupEvaluation);
                    log.debug("KSSO Matched groups, responseContainsAutoGroups: " + responseContainsAutoGroups);
                    return responseContainsAutoGroups;
                } else if (idp.getAutoCreateUserPolicy() == IdpConfiguration.AutoCreateUserPolicy.ANY_GROUP) {
                    final boolean responseContainsGroups = isResponseContainsAnyGroup(groupEvaluation);
                    log.debug("Response contains group: " + responseContainsGroups);
                    return responseContainsGroups;
                } else if (idp.getAutoCreateUserPolicy() == IdpConfiguration.AutoCreateUserPolicy.ALWAYS) {
                    log.debug("Always create user, creating user...");
                    return true;
                }
            }
            // Reached when neither group rule applies, and also when auto-create is on but the
            // policy is none of the three values handled above.
            log.debug("Will create user, no groups required...");
            return true;
        } catch (final Exception ignored) {
            return false;
        }
    }

    /**
     * A null set of group names counts as empty, so this returns false instead of throwing.
     */
    private static boolean isResponseContainsAnyGroup(final GroupEvaluation groupEvaluation) {
        final Set<String> groupNames = Option.of(groupEvaluation.getAllIdpGroupNames()).getOrElse(HashSet::new);
        return !groupNames.isEmpty();
    }

    /**
     * True as soon as one GroupResult says the user is a member at the IdP; an empty collection
     * gives false.
     */
    private static boolean isResponseContainsManagedGroup(final Collection<GroupResult> managedGroups) {
        return managedGroups.stream().anyMatch(GroupResult::isIdpGroupMember);
    }

    /**
     * A null auto-group list, a null evaluation or a null name set each become an empty vavr list
     * before the overlap check, so missing data cannot throw here.
     */
    private static boolean isResponseContainsAutoGroups(final IdpConfiguration idp, final GroupEvaluation groupEvaluation) {
        final io.vavr.collection.List<String> idpAutoGroups =
                Option.of(idp.getAutoGroups())
                        .map(io.vavr.collection.List::ofAll)
                        .map(autoGroups -> autoGroups.map(ManagedGroup::getName))
                        .getOrElse(io.vavr.collection.List.empty());
        final io.vavr.collection.List<String> groupNames =
                Option.of(groupEvaluation)
                        .flatMap(evaluation -> Option.of(evaluation.getAllIdpGroupNames()))
                        .map(io.vavr.collection.List::ofAll)
                        .getOrElse(io.vavr.collection.List.empty());

        return ListParseUtils.isListIntersection(groupNames, idpAutoGroups);
    }

    /**
     * Accepts only non-blank ids made of letters and digits, at most 20 characters long. For
     * example "abc123" passes, "my-idp" fails on the hyphen, a 21-character id fails on length and
     * null fails. Since the id becomes a folder name under providers, this also rules out path
     * separators in validated ids.
     */
    public static boolean isValidIdpId(final String id) {
        return Option.of(id).filter(StringUtils::isNotBlank)
                .filter(StringUtils::isAlphanumeric)
                .filter(idStr -> idStr.length() <= IDP_ID_MAX_LENGTH).isDefined();
    }

    /**
     * Collects only the KEYS settings whose stored value is a String. Missing or non-string
     * entries are left out, so the map can hold fewer entries than KEYS has.
     */
    public Map<String, String> getSettings() {
        final Map<String, String> result = new HashMap<>();
        for (final KEYS key : KEYS.values()) {
            final Object value = settings.get(key.key);
            if (value instanceof String) {
                result.put(key.key, (String) value);
            }
        }
        return result;
    }

    /**
     * Every KEYS entry is removed first, so a key absent from props ends up unset instead of
     * keeping its old value.
     */
    public void restoreSettings(final Properties props) {
        for (final KEYS key : KEYS.values()) {
            settings.remove(key.key);
        }
        for (final KEYS key : KEYS.values()) {
            final String value = props.getProperty(key.key);
            if (value != null) {
                settings.put(key.key, value);
            }
        }
        // A new state id overwrites any samlStateId that came in with props, and currentState then
        // reloads providers and drafts against it.
        updateStateId();
        currentState();
    }

    /**
     * Public so callers can force a reload. It rebuilds the snapshot from disk under whatever
     * state id is stored at this moment.
     */
    public void readState() {
        this.state.set(readState(currentStateId()));
    }

    /**
     * Stays null until some change stores an id; ProviderState.isCurrent treats a null id as
     * matching a snapshot built with null.
     */
    private String currentStateId() {
        return (String) settings.get(KEYS.SAML_STATE_ID.key);
    }

    /**
     * A random UUID is enough for the cache, because it only has to differ from the id the current
     * snapshot was built with.
     */
    private void updateStateId() {
        final String nextId = UUID.randomUUID().toString();
        settings.put(KEYS.SAML_STATE_ID.key, nextId);
    }

    /**
     * The id is only a tag for the snapshot. Providers and drafts are read straight from the files
     * on disk at call time, providers first.
     */
    private ProviderState readState(final String stateId) {
        return new ProviderState(stateId,
                readIdpConfigurations(),
                readDrafts());
    }

    /**
     * Returns the cached, name-sorted list after currentState has checked it against the stored
     * id.
     */
    public Collection<IdpConfiguration> getIdentityProviders() {
        return currentState().getIdpConfigurations();
    }

    public boolean hasEnabledIdentityProviders() {
        return io.vavr.collection.List.ofAll(getIdentityProviders())
                .exists(IdpConfiguration::isEnabled);
    }

    /**
     * True only if some provider is both enabled and SAML; an enabled OIDC provider alone gives
     * false.
     */
    public boolean hasEnabledSamlProviders() {
        return io.vavr.collection.List.ofAll(getIdentityProviders())
                .exists(idp -> idp.isEnabled() && idp.isSaml());
    }

    public Collection<JSONObject> getDrafts() {
        return currentState().getDrafts();
    }

    /**
     * Compares the snapshot's id with the one in settings and rebuilds the snapshot on a mismatch.
     * If two threads rebuild at once, only one compareAndSet wins. The losing thread discards its
     * work and returns whatever is now cached, so all callers end up sharing one snapshot object.
     */
    private ProviderState currentState() {
        final ProviderState cachedState = this.state.get();
        final String currentStateId = currentStateId();
        if (!cachedState.isCurrent(currentStateId)) {
            final ProviderState nextState = readState(currentStateId);
            if (this.state.compareAndSet(cachedState, nextState)) {
                return nextState;
            } else {
                return this.state.get();
            }
        } else {
            return cachedState;
        }
    }

    /**
     * Only subfolders that contain provider.xml count. A missing providers folder, or a listing
     * error where listFiles gives null, yields an empty list.
     */
    private Collection<IdpConfiguration> readIdpConfigurations() {
        final File providersDir = getProvidersDirectory();
        if (!providersDir.exists()) {
            return Collections.emptyList();
        }
        final File[] providerDirs = providersDir.listFiles(file -> file.isDirectory() && getProviderXmlFile(file).exists());
        if (providerDirs == null) {
            return Collections.emptyList();
        }
        final List<IdpConfiguration> configurations = new ArrayList<>();
        for (final File providerDir : providerDirs) {
            final File providerXmlFile = getProviderXmlFile(providerDir);
            try {
                final IdpConfiguration provider = parseIdpProvider(providerXmlFile);
                configurations.add(provider);
            } catch (final Exception e) {
                log.error("Exception parsing provider xml file: " + providerXmlFile.getAbsolutePath(), e);
            }
        }
        // Sorting by name gives callers a stable order, since listFiles returns folders in no
        // fixed order.
        configurations.sort(Comparator.comparing(IdpConfiguration::getName));
        return configurations;
    }

    /**
     * Each draft lives in its own subfolder of drafts and is stored as provider_draft.json there.
     * Files that cannot be read or parsed are logged and skipped.
     */
    private Collection<JSONObject> readDrafts(){
        final File draftsDir = getDraftsDirectory();
        if(!draftsDir.exists()) {
            return Collections.emptyList();
        }
        final File[] providerDirs = draftsDir.listFiles(file -> file.isDirectory() && getDraftFile(file).exists());
        if (providerDirs == null) {
            return Collections.emptyList();
        }
        final List<JSONObject> drafts = new ArrayList<>();
        for (final File providerDir : providerDirs) {
            final File draftFile = getDraftFile(providerDir);
            try(final InputStream is = Files.newInputStream(draftFile.toPath())) {
                final String jsonText = IOUtils.toString(is, StandardCharsets.UTF_8);
                // A draft without commonWizardState makes getJSONObject throw, so it is logged and
                // skipped. A draft whose submitStatus is empty or exactly "submitted" is read but
                // not listed. For example, "inProgress" is shown, while "submitted" and "" are
                // not.
                final JSONObject draft = new JSONObject(jsonText);
                // get draft status
                // do not show draft if draft submitted
                boolean shouldShowDraft = Option.of(draft.getJSONObject("commonWizardState"))
                        .map(json -> json.optString("submitStatus"))
                        .filter(StringUtils::isNotEmpty)
                        .filter(status -> !status.equals("submitted"))
                        .isDefined();
                if (shouldShowDraft){
                    drafts.add(draft);
                }
            } catch (final Exception e) {
                log.error("Exception parsing draft json file: " + draftFile.getAbsolutePath(), e);
            }
        }
        return drafts;
    }

    private File getProviderXmlFile(final File providerDir) {
        return new File(providerDir, "provider.xml");
    }

    private File getDraftFile(File providerDir) {
        return new File(providerDir, "provider_draft.json");
    }

    /**
     * Turns one provider.xml into an OidcIdpConfiguration or a SamlIdpConfiguration, chosen by the
     * protocol attribute; an empty protocol means SAML. DOM getAttribute returns "" for a missing
     * attribute, so most defaults rest on empty checks. Flags compared with "true" default to
     * false, and flags compared with "false" default to true. Unknown names in most enum
     * attributes throw from valueOf, and readIdpConfigurations catches that.
     */
    private IdpConfiguration parseIdpProvider(final File providerFile) {
        final Document doc = SamlXmlParser.parseProviderDocument(providerFile);
        final Element element = doc.getDocumentElement();
        final String name = element.getAttribute(NAME);
        final String idpURL = element.getAttribute(IDP_URL);
        // A missing or unparsable mapping becomes an empty map.
        final Map<String, String> userProfileKeyMapping = JsonMapping.Read.stringMapFromJson(element.getAttribute(USER_PROFILE_KEY_MAPPING)).getOrElse(HashMap::new);
        final String mfaAttribute = Option.of(element.getAttribute(MFA_ATTRIBUTE)).getOrElse("");
        // getAttribute gives "" for a missing attribute, so Option.of is always defined here and
        // parseBoolean("") yields false.
        final boolean mfaRequired = Option.of(element.getAttribute(MFA_REQUIRED)).toTry().mapTry(Boolean::parseBoolean).getOrElse(false);
        final String userNotFoundPolicyName = element.getAttribute(USER_NOT_FOUND_POLICY);
        // Defaults to REJECT when blank; a non-blank unknown name throws.
        IdpConfiguration.UserNotFoundPolicy userNotFoundPolicy = IdpConfiguration.UserNotFoundPolicy.REJECT;
        if (StringUtils.isNotBlank(userNotFoundPolicyName)) {
            userNotFoundPolicy = IdpConfiguration.UserNotFoundPolicy.valueOf(userNotFoundPolicyName);
        }
        final String userUpdateNamePolicyName = element.getAttribute(USER_UPDATE_NAME_POLICY);
        IdpConfiguration.UserUpdateNamePolicy userUpdateNamePolicy;
        // When the newer name policy is blank, the legacy combined policy is converted through
        // KssoUpdateManager; with neither attribute set, the policy is NONE. The email policy
        // below uses the same fallback.
        if (StringUtils.isBlank(userUpdateNamePolicyName)) {
            final String deprecatedUserUpdatePolicyName = element.getAttribute(OLD_USER_UPDATE_POLICY);
            if (StringUtils.isNotBlank(deprecatedUserUpdatePolicyName)) {
                userUpdateNamePolicy = KssoUpdateManager.IdpConfigurationUpdate.convertNamePolicyFromOldConfig(IdpConfiguration.UserUpdatePolicy.valueOf(deprecatedUserUpdatePolicyName));
            } else {
                userUpdateNamePolicy = IdpConfiguration.UserUpdateNamePolicy.NONE;
            }
        } else {
            userUpdateNamePolicy = IdpConfiguration.UserUpdateNamePolicy.valueOf(userUpdateNamePolicyName);
        }
        final String userUpdateEmailPolicyName = element.getAttribute(USER_UPDATE_EMAIL_POLICY);
        IdpConfiguration.UserUpdateEmailPolicy userUpdateEmailPolicy;
        if (StringUtils.isBlank(userUpdateEmailPolicyName)) {
            final String deprecatedUserUpdatePolicyName = element.getAttribute(OLD_USER_UPDATE_POLICY);
            if (StringUtils.isNotBlank(deprecatedUserUpdatePolicyName)) {
                userUpdateEmailPolicy = KssoUpdateManager.IdpConfigurationUpdate.convertEmailPolicyFromOldConfig(IdpConfiguration.UserUpdatePolicy.valueOf(deprecatedUserUpdatePolicyName));
            } else {
                userUpdateEmailPolicy = IdpConfiguration.UserUpdateEmailPolicy.NONE;
            }
        } else {
            userUpdateEmailPolicy = IdpConfiguration.UserUpdateEmailPolicy.valueOf(userUpdateEmailPolicyName);
        }
        final String autoCreateUserPolicyName = element.getAttribute(AUTO_CREATE_USER_POLICY);
        // Tries the stored policy name first. If that is blank or unknown, it falls back to the
        // legacy managed-group flag: "true" gives ANY_GROUP and anything else gives ALWAYS. For
        // example, a missing policy with atLeastOneManagedGroupRequiredForJITCreation="true" gives
        // ANY_GROUP.
        final IdpConfiguration.AutoCreateUserPolicy autoCreateUserPolicy = Try.of(() -> IdpConfiguration.AutoCreateUserPolicy.valueOf(autoCreateUserPolicyName))
                .getOrElse(() -> Try.of(() -> Boolean.parseBoolean(element.getAttribute(MANAGED_GROUPS_REQUIRED_FOR_USER_CREATION)) ? IdpConfiguration.AutoCreateUserPolicy.ANY_GROUP : IdpConfiguration.AutoCreateUserPolicy.ALWAYS).getOrElse(IdpConfiguration.AutoCreateUserPolicy.ALWAYS));
        final String userActivatePolicyName = element.getAttribute(USER_ACTIVATE_POLICY);
        IdpConfiguration.UserActivatePolicy userActivatePolicy = IdpConfiguration.UserActivatePolicy.NONE;
        if (StringUtils.isNotBlank(userActivatePolicyName)) {
            userActivatePolicy = IdpConfiguration.UserActivatePolicy.valueOf(userActivatePolicyName);
        }
        final Set<String> defaultGroups = SamlXmlParser.parseSet(element.getAttribute(DEFAULT_GROUPS));
        final Map<String, String> defaultGroupsRules = JsonMapping.Read.stringMapFromJson(element.getAttribute(DEFAULT_GROUPS_RULES)).getOrElse(new HashMap<>());
        final LinkedHashSet<String> knownDomains = SamlXmlParser.parseSet(element.getAttribute(KNOWN_DOMAINS));
        // Only the exact text "true" turns this on; "TRUE" or "yes" do not.
        final boolean autoUpdateKnownDomains =  "true".equals(element.getAttribute(AUTO_UPDATE_KNOWN_DOMAINS));
        final Set<String> redirectGroups = SamlXmlParser.parseSet(element.getAttribute(REDIRECT_GROUPS));
        final String metadataURL = element.getAttribute(METADATA_URL);
        final String tlsFingerprint = element.getAttribute(TLS_FINGERPRINT);
        // The provider id comes from the name of the folder holding provider.xml, not from an
        // attribute.
        final String id = providerFile.getParentFile().getName();
        // Enabled unless the attribute is literally "false", so a file without this attribute
        // loads as enabled.
        final boolean enabled = !"false".equals(element.getAttribute(ENABLED));
        final boolean singleLogoutEnabled = Boolean.parseBoolean(element.getAttribute(SINGLE_LOGOUT_ENABLED));
        final String singleLogoutServiceURL = element.getAttribute(SINGLE_LOGOUT_SERVICE_URL);
        final String singleLogoutReturnURL = element.getAttribute(SINGLE_LOGOUT_RETURN_URL);
        final boolean authenticatedAnonymousBrowsingEnabled = Boolean.parseBoolean(element.getAttribute(AUTHENTICATED_ANONYMOUS_BROWSING_ENABLED));
        // Blank means null. persistProvider writes this attribute only for a non-default policy,
        // so a saved default also reads back as null.
        final SAMLSessionIdentification.ValidationPolicy sessionIdentificationValidationPolicy =
                Optional.of(element.getAttribute(SESSION_IDENTIFICATION_VALIDATION_POLICY))
                        .filter(StringUtils::isNotBlank)
                        .map(SAMLSessionIdentification.ValidationPolicy::valueOf)
                        .orElse(null);
        // An empty address list is stored as null.
        String notificationEmails = element.getAttribute(TEST_NOTIFICATIONS_EMAIL);
        if (notificationEmails.isEmpty()) {
            notificationEmails = null;
        }

        final String usernamePolicyName = element.getAttribute(USERNAME_POLICY);
        IdpConfiguration.UsernamePolicy usernamePolicy;
        if (StringUtils.isBlank(usernamePolicyName)) {
            usernamePolicy = IdpConfiguration.UsernamePolicy.ANY;
        } else {
            usernamePolicy = IdpConfiguration.UsernamePolicy.valueOf(usernamePolicyName);
        }
        // Optional.ofNullable never sees null here, and Boolean.valueOf("") is false, so a missing
        // attribute means false. Boolean.valueOf ignores letter case, and the next two flags
        // follow the same rules.
        final boolean encryptedAssertionsRequired =
                Optional.ofNullable(element.getAttribute(ENCRYPTED_ASSERTIONS_REQUIRED))
                        .map(Boolean::valueOf)
                        .orElse(false);
        final boolean instantLoginUrlInSession =
                Optional.ofNullable(element.getAttribute(INSTANT_LOGINURL_IN_SESSION))
                        .map(Boolean::valueOf)
                        .orElse(false);
        final boolean usePostBinding =
                Optional.ofNullable(element.getAttribute(USE_POST_BINDING))
                        .map(Boolean::valueOf)
                        .orElse(false);

        // Each certificate child element holds one base64-encoded certificate, and they are
        // decoded in document order.
        final List<byte[]> certs = new ArrayList<>();
        final NodeList certList = element.getElementsByTagName(CERTIFICATE);
        for (int i = 0; i < certList.getLength(); i++) {
            final Element certE = (Element) certList.item(i);
            certs.add(Base64.decodeBase64(certE.getTextContent()));
        }

        final boolean visible = "true".equals(element.getAttribute(VISIBLE));
        final boolean hostedDomain = "true".equals(element.getAttribute(HOSTED_DOMAIN));
        // sendLoginHint defaults to true; visible, hostedDomain and inverted group matching
        // default to false.
        final boolean sendLoginHint = !"false".equals(element.getAttribute(SEND_LOGIN_HINT));
        final boolean invertUserGroupMatch = "true".equals(element.getAttribute(INVERT_REDIRECT_GROUPS));

        final String userLookupVal = element.getAttribute(USER_LOOKUP_ATTRIBUTE);
        IdpConfiguration.UserLookupAttribute userLookupAttribute = IdpConfiguration.UserLookupAttribute.USERNAME;
        // Defaults to USERNAME. The check is isEmpty rather than isBlank, so whitespace-only text
        // reaches valueOf and throws.
        if(!userLookupVal.isEmpty()){
            userLookupAttribute = IdpConfiguration.UserLookupAttribute.valueOf(userLookupVal);
        }

        final String userLookupTransformVal = element.getAttribute(USER_LOOKUP_TRANSFORM);
        IdpConfiguration.UserLookupTransform userLookupTransform = IdpConfiguration.UserLookupTransform.NONE;
        if(!userLookupTransformVal.isEmpty()){
            userLookupTransform = IdpConfiguration.UserLookupTransform.valueOf(userLookupTransformVal);
        }

        // Unlike the other enums, an unknown kind does not drop the provider; a blank or unknown
        // name falls back to GENERIC.
        IdpConfiguration.Kind kind = Try.of(() -> element.getAttribute(KIND))
                .filter(StringUtils::isNotBlank)
                .mapTry(IdpConfiguration.Kind::valueOf)
                .getOrElse(IdpConfiguration.Kind.GENERIC);

        IdpConfiguration.SSOProtocol protocol = IdpConfiguration.SSOProtocol.SAML;
        String protocolAttr = element.getAttribute(PROTOCOL);
        if(!protocolAttr.isEmpty()) {
            protocol = IdpConfiguration.SSOProtocol.valueOf(protocolAttr);
        }

        // Defaults to ALL. A stored MANUAL value is rewritten on load: KNOWN_DOMAIN when known
        // domains exist, otherwise USER_DIRECTORY. For example, redirectPolicy="MANUAL" with
        // knownDomains="a.com" gives KNOWN_DOMAIN. The new value reaches the file only when this
        // provider is next saved.
        IdpConfiguration.RedirectPolicy redirectPolicy = IdpConfiguration.RedirectPolicy.ALL;
        String redirectPolicyVal = element.getAttribute(REDIRECT_POLICY);
        if (!redirectPolicyVal.isEmpty()) {
            redirectPolicy = IdpConfiguration.RedirectPolicy.valueOf(redirectPolicyVal);
            if (redirectPolicy == IdpConfiguration.RedirectPolicy.MANUAL) {
                if (!knownDomains.isEmpty()) {
                    redirectPolicy = IdpConfiguration.RedirectPolicy.KNOWN_DOMAIN;
                } else {
                    redirectPolicy = IdpConfiguration.RedirectPolicy.USER_DIRECTORY;
                }
            }
        }
        final String customNameAttribute = element.getAttribute(CUSTOM_NAME_ATTRIBUTE);
        final String customGivenNameAttribute = element.getAttribute(CUSTOM_GIVEN_NAME_ATTRIBUTE);
        final String customSurnameAttribute = element.getAttribute(CUSTOM_SURNAME_ATTRIBUTE);
        // Only the exact text FIRST_AND_LAST_NAME selects that mapping; any other or missing value
        // means FULL_NAME.
        final NAME_ATTRIBUTE_MAPPING nameAttributeMapping = "FIRST_AND_LAST_NAME".equals(element.getAttribute(NAME_ATTRIBUTE_MAPPING_FIELD)) ? NAME_ATTRIBUTE_MAPPING.FIRST_AND_LAST_NAME : NAME_ATTRIBUTE_MAPPING.FULL_NAME;
        final String customEmailAttribute = element.getAttribute(CUSTOM_EMAIL_ATTRIBUTE);
        SamlIdpConfiguration.RequestedAuthnContextComparison requestedAuthnContextComparison = SamlIdpConfiguration.RequestedAuthnContextComparison.EXACT;
        String authnContextClassRef = element.getAttribute(AUTHN_CONTEXT_CLASS_REF);
        String requestedAuthnContextPolicyVal = element.getAttribute(REQUESTED_AUTHN_CONTEXT_POLICY);
        SamlIdpConfiguration.RequestedAuthnContextPolicy requestedAuthnContextPolicy;

        // With no stored policy, the policy becomes CUSTOM with the password-protected-transport
        // class reference. AZURE_AD providers are the exception and get DO_NOT_SEND, though the
        // class reference is still filled in. The comparison stays EXACT in both cases.
        if(requestedAuthnContextPolicyVal.isEmpty()) {
            requestedAuthnContextPolicy = SamlIdpConfiguration.RequestedAuthnContextPolicy.CUSTOM;
            authnContextClassRef = "urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport";
            if (kind == IdpConfiguration.Kind.AZURE_AD) {
                requestedAuthnContextPolicy = SamlIdpConfiguration.RequestedAuthnContextPolicy.DO_NOT_SEND;
            }
        } else {
            // With a stored policy, the comparison is read when present, and an empty class
            // reference falls back to the same password-protected-transport value.
            requestedAuthnContextPolicy = SamlIdpConfiguration.RequestedAuthnContextPolicy.valueOf(requestedAuthnContextPolicyVal);
            String requestedAuthnContextComparisonVal = element.getAttribute(REQUESTED_AUTHN_CONTEXT_COMPARISON);
            if (!requestedAuthnContextComparisonVal.isEmpty()) {
                requestedAuthnContextComparison = SamlIdpConfiguration.RequestedAuthnContextComparison.valueOf(requestedAuthnContextComparisonVal);
            }
            if(authnContextClassRef.isEmpty()) {
                authnContextClassRef = "urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport";
            }
        }

        SamlIdpConfiguration.IssuerPolicy issuerPolicy = SamlIdpConfiguration.IssuerPolicy.DEFAULT;

        String issuerPolicyVal = element.getAttribute(ISSUER_POLICY);
        if(!issuerPolicyVal.isEmpty()){
            issuerPolicy = SamlIdpConfiguration.IssuerPolicy.valueOf(issuerPolicyVal);
        }

        // An empty issuer becomes null, so persistProvider writes the issuer back only when one is
        // set.
        String issuer = element.getAttribute(ISSUER);

        if(issuer.isEmpty()){
            issuer = null;
        }

        // Defaults to TRUE; an unknown name throws.
        IdpConfiguration.AllowCreate allowCreate = IdpConfiguration.AllowCreate.TRUE;

        String allowCreateVal = element.getAttribute(ALLOW_CREATE);
        if(!allowCreateVal.isEmpty()) {
            allowCreate = IdpConfiguration.AllowCreate.valueOf(allowCreateVal);
        }

        IdpConfiguration.NameIdFormat nameIdFormat = IdpConfiguration.NameIdFormat.DEFAULT;

        String nameIdFormatVal = element.getAttribute(NAMEID_FORMAT);
        if(!nameIdFormatVal.isEmpty()) {
            nameIdFormat = IdpConfiguration.NameIdFormat.valueOf(nameIdFormatVal);
        }

        String customNameIdFormat = element.getAttribute(CUSTOM_NAMEID_FORMAT);

        // These three flags are on only for "true" in any letter case, because Boolean.valueOf
        // ignores case; a missing attribute means false.
        final boolean createAllIncomingGroups = Option.of(element.getAttribute(CREATE_ALL_INCOMING_GROUPS)).map(Boolean::valueOf).getOrElse(false);
        final boolean removeNonIdpGroupsFromUser = Option.of(element.getAttribute(REMOVE_NON_IDP_GROUPS_FROM_USER)).map(Boolean::valueOf).getOrElse(false);
        final boolean autoRefreshMetadataEnabled = Option.of(element.getAttribute(AUTO_REFRESH_METADATA_ENABLED)).map(Boolean::valueOf).getOrElse(false);

        // parseGroups returns a map, and only its values are kept, in that map's iteration order.
        final List<ManagedGroup> managedGroups = new ArrayList<>(SamlXmlParser.parseGroups(element.getElementsByTagName(MANAGED_GROUP)).values());
        final List<ManagedGroup> autoGroups = new ArrayList<>(SamlXmlParser.parseGroups(element.getElementsByTagName(AUTO_GROUP)).values());
        // Stays false unless the attribute holds text that parseBoolean accepts as true.
        boolean atLeastOneManagedGroupRequiredForJITCreation = false;
        final String atLeastOneManagedGroupRequiredVal = element.getAttribute(MANAGED_GROUPS_REQUIRED_FOR_USER_CREATION);
        if (!atLeastOneManagedGroupRequiredVal.isEmpty()) {
            atLeastOneManagedGroupRequiredForJITCreation = Boolean.parseBoolean(atLeastOneManagedGroupRequiredVal);
        }
        // The TreeSet keeps directory ids in ascending order, which is also the order
        // commaSeparatedLongs writes them back in.
        final Set<Long> matchedUserDirectoryIds = new TreeSet<>(SamlXmlParser.parseLongSet(element.getAttribute(MATCHED_USER_DIRECTORIES)));
        // Defaults to true, like sendLoginHint.
        final boolean knownAutoRedirect = !"false".equals(element.getAttribute(KNOWN_AUTO_REDIRECT));

        List<Pair<String, String>> regexTuples = new ArrayList<>();

        // Only the first regexTuples element is used. All of its child nodes, including any
        // whitespace text nodes, are passed to parseRegexTuples.
        final Node tuplesNode = element.getElementsByTagName(REGEX_TUPLES).item(0);
        if (tuplesNode != null) {
            final NodeList tupleNodeList = tuplesNode.getChildNodes();
            regexTuples = SamlXmlParser.parseRegexTuples(tupleNodeList);
        }

        List<Pair<UsernameAttribute, String>> usernameAttributePriority = new ArrayList<>();
        final Node priorityNode = element.getElementsByTagName(USERNAME_ATTRIBUTE_PRIORITY).item(0);
        if (priorityNode != null) {
            final NodeList priorityNodeList = priorityNode.getChildNodes();
            usernameAttributePriority = SamlXmlParser.parseUsernameAttributePriority(priorityNodeList);
        }

        // The default username attribute depends on both kind and protocol. A stored value
        // overrides it, and an unknown name throws.
        UsernameAttribute usernameAttribute = kind.getDefaultUsernameAttribute(protocol);
        String usernameAttributeValue = element.getAttribute(USERNAME_ATTRIBUTE);
        if (StringUtils.isNotBlank(usernameAttributeValue)) {
            usernameAttribute = UsernameAttribute.valueOf(usernameAttributeValue);
        }
        final String customUsernameAttributeName = element.getAttribute(CUSTOM_USERNAME_ATTRIBUTE_NAME);
        // When no priority list is stored, or the stored one parses to nothing, a one-entry list
        // is built from the single username attribute and its custom name, so the list is never
        // left empty here.
        if (usernameAttributePriority.size() == 0) {
            usernameAttributePriority.add(Pair.of(usernameAttribute, customUsernameAttributeName));
        }

        final Optional<Long> jitDirectory;
        // Only a non-blank, all-digit value becomes a directory id: "12" gives 12, while "abc" or
        // "-1" gives empty.
        if (StringUtils.isNotBlank(element.getAttribute(JIT_DIRECTORY)) && StringUtils.isNumeric(element.getAttribute(JIT_DIRECTORY))) {
            jitDirectory = Optional.of(Long.valueOf(element.getAttribute(JIT_DIRECTORY)));
        } else {
            jitDirectory = Optional.empty();
        }
        // Splits on commas without trimming and drops empty pieces. For example, "groups,roles"
        // gives two names, "" gives an empty set, and "a, b" keeps " b" with its leading space.
        // persistProvider joins with a bare comma, so stored values round-trip unchanged.
        Set<String> idpGroupsAttributes = new HashSet<>(Arrays.asList(element.getAttribute(IDP_GROUPS_ATTRIBUTE).split(",")));
        idpGroupsAttributes.removeIf(it -> StringUtils.equals(it, ""));

        final RedirectProperties redirectProperties = new RedirectProperties(
                redirectPolicy,
                redirectGroups,
                sendLoginHint,
                knownAutoRedirect,
                visible,
                matchedUserDirectoryIds,
                invertUserGroupMatch
        );

        // Without a jsmRedirectProperties child, the JSM settings are the very same
        // RedirectProperties object as the main ones, not a copy.
        final Element jsmRedirectPropertiesElement = (Element) element.getElementsByTagName(JSM_REDIRECT_PROPERTIES).item(0);
        RedirectProperties jsmRedirectProperties;

        if (jsmRedirectPropertiesElement != null){
            // Inside the child element the defaults match the top level, but a MANUAL policy is
            // kept as it is instead of being migrated.
            IdpConfiguration.RedirectPolicy jsmRedirectPolicy = IdpConfiguration.RedirectPolicy.ALL;
            String jsmRedirectPolicyVal = jsmRedirectPropertiesElement.getAttribute(REDIRECT_POLICY);
            if (!jsmRedirectPolicyVal.isEmpty()) {
                jsmRedirectPolicy = IdpConfiguration.RedirectPolicy.valueOf(jsmRedirectPolicyVal);
            }
            Set<String> jsmRedirectGroups = SamlXmlParser.parseSet(jsmRedirectPropertiesElement.getAttribute(REDIRECT_GROUPS));
            final boolean jsmSendLoginHint = !"false".equals(jsmRedirectPropertiesElement.getAttribute(SEND_LOGIN_HINT));
            final boolean jsmKnownAutoRedirect = !"false".equals(jsmRedirectPropertiesElement.getAttribute(KNOWN_AUTO_REDIRECT));
            final Set<Long> jsmMatchedUserDirectoryIds = new TreeSet<>(SamlXmlParser.parseLongSet(jsmRedirectPropertiesElement.getAttribute(MATCHED_USER_DIRECTORIES)));
            boolean jsmVisible = "true".equals(jsmRedirectPropertiesElement.getAttribute(VISIBLE));
            final boolean jsmInvertUserGroupMatch = "true".equals(jsmRedirectPropertiesElement.getAttribute(INVERT_REDIRECT_GROUPS));

            jsmRedirectProperties = new RedirectProperties(
                    jsmRedirectPolicy,
                    jsmRedirectGroups,
                    jsmSendLoginHint,
                    jsmKnownAutoRedirect,
                    jsmVisible,
                    jsmMatchedUserDirectoryIds,
                    jsmInvertUserGroupMatch
            );
        } else {
            jsmRedirectProperties = redirectProperties;
        }
        
        if (protocol == IdpConfiguration.SSOProtocol.OIDC) {
            final String clientId = element.getAttribute(OIDC_CLIENT_ID);
            final String clientSecret = element.getAttribute(OIDC_CLIENT_SECRET);
            // The expiry must be numeric text. A missing attribute gives "", parseLong throws, and
            // readIdpConfigurations drops the provider.
            final Long clientSecretExpiry = Long.parseLong(element.getAttribute(OIDC_CLIENT_SECRET_EXPIRY));
            final String discoveryUrl = element.getAttribute(OIDC_DISCOVERY_URL);
            // Whitespace is removed before splitting on commas, so " a, b " gives ["a", "b"]; an
            // empty attribute gives an empty array.
            final String[] issuerAllowList = Try.of(() -> element.getAttribute(OIDC_ISSUER_ALLOWLIST))
                    .mapTry(StringUtils::deleteWhitespace)
                    .mapTry(allowlist -> StringUtils.split(allowlist, ","))
                    .getOrElse(new String[0]);

            boolean shouldDoUpdate = false;
            final Set<String> scopes;
            // Failures in the OIDC data setup or in discovery are only logged and leave the scopes
            // empty. The configuration is still saved, so this migration runs only once whatever
            // its outcome.
            if (!element.hasAttribute(OIDC_SCOPES)) {
                // No stored scopes: derive them from the discovery document and persist the configuration
                Set<String> migrationScopes = new HashSet<>();
                final Either<String, OidcData> maybeOidcData = oidcLibWrapper.createOidcData(io.vavr.collection.HashMap.of("discovery_url", discoveryUrl, "workaround", kind));
                if (maybeOidcData.isLeft()) {
                    log.error(ErrorUtils.createErrorMessage("KSSO-811AXICDRJ", "Failed to run OIDC while parsing IdP: " + maybeOidcData.getLeft()));
                } else {
                    OidcData oidcData = maybeOidcData.get();
                    final Either<String, OidcData> maybeDiscovery = oidcLibWrapper.discover(oidcData);
                    if (maybeDiscovery.isLeft()) {
                        log.error(ErrorUtils.createErrorMessage("KSSO-Z5BGY9CVOF", "Failed to perform discovery while parsing IdP: " + maybeDiscovery.getLeft()));
                    } else {
                        oidcData = maybeDiscovery.get();
                        final io.vavr.collection.List<String> scopesSupported = oidcData.getScopesSupported();

                        // Example: if discovery lists openid, email and offline_access, the scopes
                        // become {openid, email}. If discovery lists no scopes at all, all nine
                        // fixed scopes are used.
                        final io.vavr.collection.HashSet<String> upgradeScopes = io.vavr.collection.HashSet.of("openid", "address", "email", "profile", "phone", "name", "groups", "read:user", "user:email");
                        if (scopesSupported.isEmpty()) {
                            migrationScopes = upgradeScopes.toJavaSet();
                        } else {
                            migrationScopes = upgradeScopes.filter(scopesSupported::contains).toJavaSet();
                        }
                    }
                }
                scopes = migrationScopes;
                shouldDoUpdate = true;
            } else {
                scopes = SamlXmlParser.parseSet(element.getAttribute(OIDC_SCOPES));
            }

            final OidcIdpConfiguration configuration = new OidcIdpConfiguration(mfaRequired,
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
                    managedGroups, autoGroups,
                    atLeastOneManagedGroupRequiredForJITCreation,
                    name,
                    notificationEmails,
                    regexTuples,
                    usernameAttributePriority,
                    singleLogoutEnabled,
                    singleLogoutReturnURL,
                    userActivatePolicy,
                    userLookupAttribute,
                    userLookupTransform,
                    usernamePolicy,
                    userNotFoundPolicy,
                    userUpdateNamePolicy,
                    userUpdateEmailPolicy,
                    autoCreateUserPolicy,
                    hostedDomain,
                    idpGroupsAttributes,
                    userProfileKeyMapping,
                    authenticatedAnonymousBrowsingEnabled,
                    tlsFingerprint,
                    clientId,
                    clientSecret,
                    clientSecretExpiry,
                    discoveryUrl,
                    scopes,
                    issuerAllowList,
                    redirectProperties,
                    jsmRedirectProperties
            );

            // Persisting stores a new state id, so the snapshot being built here is already stale.
            // The next currentState call rereads the providers and then finds the scopes attribute
            // in place.
            if (shouldDoUpdate) {
                updateIdpConfiguration(configuration);
            }

            return configuration;
        } else {
            // SAML providers also get the certificate, authn-context, NameID, issuer, binding and
            // metadata values read above, which the OIDC branch does not use.
            return new SamlIdpConfiguration(
                    mfaRequired,
                    mfaAttribute,
                    allowCreate,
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
                    managedGroups, autoGroups,
                    atLeastOneManagedGroupRequiredForJITCreation,
                    name,
                    notificationEmails,
                    regexTuples,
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
                    idpGroupsAttributes,
                    userProfileKeyMapping,
                    authenticatedAnonymousBrowsingEnabled,
                    tlsFingerprint,
                    authnContextClassRef,
                    customNameIdFormat,
                    encryptedAssertionsRequired,
                    instantLoginUrlInSession,
                    usePostBinding,
                    idpURL,
                    issuer,
                    issuerPolicy,
                    metadataURL,
                    nameIdFormat,
                    sessionIdentificationValidationPolicy,
                    certs,
                    singleLogoutServiceURL,
                    singleLogoutReturnURL,
                    requestedAuthnContextComparison,
                    requestedAuthnContextPolicy,
                    autoRefreshMetadataEnabled,
                    redirectProperties,
                    jsmRedirectProperties);
        }
    }

    public File getProvidersDirectory() {
        return new File(getSamlDirectory(), IDENTITY_PROVIDERS_URL_ROOT);
    }

    public  File getDraftsDirectory() {
        return new File(getSamlDirectory(), "drafts");
    }

    /**
     * The root for all stored data: providers, drafts and keys are its subfolders.
     */
    private File getSamlDirectory() {
        return new File(hostApp.getHomeDirectory(), "saml");
    }

    /**
     * Makes sure an active signing key exists before the first provider is saved, passing the
     * provider's name to the key generator. The config must already carry its id, because that id
     * names the folder.
     */
    public void addIdpConfiguration(final IdpConfiguration config) {
        final String id = config.getId();
        ensureKeysExist(config.getName());
        // The folder is created first so persistProviderDocument can open its temporary file
        // there; an existing folder is fine.
        getProviderDirectory(id).mkdirs();
        persistProvider(config);
    }

    /**
     * Uses the same write path as add, without the key step. It fully rewrites provider.xml from
     * config, so any attribute persistProvider does not produce is gone afterwards.
     */
    public void updateIdpConfiguration(final IdpConfiguration config) {
        getProviderDirectory(config.getId()).mkdirs();
        persistProvider(config);
    }

    /**
     * Turns 32 random bytes into a SHA-1 fingerprint string, giving a printable password of fixed
     * length.
     */
    String generateSamlPrivateKeyPassword() {
        final byte[] passwordBytes = new byte[32];
        secureRandom.nextBytes(passwordBytes);
        return Fingerprint.sha1Fingerprint(passwordBytes);
    }

    /**
     * Delay in seconds before the redirect progress continues; defaults to 2.
     */
    public int getRedirectProgressDelay() {
        // Any problem, whether a missing setting, a non-numeric value or a non-string entry, falls
        // back to 2.
        try {
            return Integer.parseInt((String) settings.get(REDIRECT_CUSTOM_PROGRESS_DELAY));
        } catch (Exception e) {
            // Default value is 2s
            return 2;
        }
     }
     /**
      * Stores the parsed number, or "2" when the text is not an integer. For example, "5" stores
      * "5", while "abc" or null stores "2".
      */
     public void setRedirectProgressDelay(String delaySeconds) {
        int savedSeconds = 2;
        try {
            savedSeconds = Integer.parseInt(delaySeconds);
        } catch (Exception ignored) {}
        settings.put(REDIRECT_CUSTOM_PROGRESS_DELAY, ""+savedSeconds);
    }

    /**
     * Whether the username/password login link is shown; disabled unless set in plugin settings.
     */
    public boolean getUsernamePasswordLinkEnabled() {
        // Only a stored string equal to "true" in any letter case enables the link; a non-string
        // value is caught and treated as disabled.
        try {
            if (settings.get(USERNAME_PASSWORD_LOGIN_LINK_ENABLED) == null) {
                return false;
            }
            return Boolean.parseBoolean((String) settings.get(USERNAME_PASSWORD_LOGIN_LINK_ENABLED));
        } catch (Exception e) {
            return false;
        }
    }

    public void setUsernamePasswordLinkEnabled(boolean value) {
        settings.put(USERNAME_PASSWORD_LOGIN_LINK_ENABLED, "" + value);
    }

    /**
     * Whether login is enabled for JSM at plugin level; enabled unless set otherwise.
     */
    public boolean isLoginEnabledForJSM() {
        // The only way to turn it off is a stored value other than "true" in any letter case. A
        // non-string value is caught and leaves it on.
        boolean returnValue = true;
        try {
            if (settings.get(LOGIN_ENABLED_FOR_JSD) != null) {
                returnValue = Boolean.parseBoolean((String) settings.get(LOGIN_ENABLED_FOR_JSD));
            }
        } catch (Exception ignored) {

        }
        return returnValue;
    }

    public void setInheritRedirectRulesInJsm(boolean value) {
        settings.put(INHERIT_REDIRECT_RULES_IN_JSM, "" + value);
    }

    /**
     * Defaults to true, like isLoginEnabledForJSM; any stored text other than "true" in some
     * letter case turns inheritance off.
     */
    public boolean getInheritRedirectRulesInJsm() {
        boolean returnValue = true;
        try {
            if (settings.get(INHERIT_REDIRECT_RULES_IN_JSM) != null) {
                returnValue = Boolean.parseBoolean((String) settings.get(INHERIT_REDIRECT_RULES_IN_JSM));
            }
        } catch (Exception ignored) {
        }
        return returnValue;
    }

    public void setLoginEnabledForJSD(boolean value) {
        settings.put(LOGIN_ENABLED_FOR_JSD, "" + value);
    }

    /**
     * Read by generateKeyFile and getSpSigningCredential to open the keystores; returns null when
     * it was never set.
     */
    String getSamlPrivateKeyPassword() {
        return (String) settings.get(KEYS.SAML_PRIVATE_KEY_PASSWORD.key);
    }

    void setSamlPrivateKeyPassword(final String samlPrivateKeyPassword) {
        settings.put(KEYS.SAML_PRIVATE_KEY_PASSWORD.key, samlPrivateKeyPassword);
    }

    /**
     * Generates and activates a key only when isActiveSigningKeyDefined fails. That also covers a
     * marker that points to a missing or unreadable keystore.
     */
    public void ensureKeysExist(final String serverName) {
        if (!isActiveSigningKeyDefined()) {
            final String id = generateKeyFile(serverName);
            promoteActiveCertificate(id);
        }
    }

    /**
     * Writes the new keystore next to the active one without touching the marker, so it appears in
     * getStandbyCertificates.
     */
    void addStandbyKey(final String serverName) {
        generateKeyFile(serverName);
    }

    /**
     * Standby keys are the .jks files in the keys folder whose names do not start with the active
     * key's fingerprint. Files that fail to parse are logged and skipped, and the rest are sorted
     * with the newest notBefore date first. Without an active key the list is empty.
     */
    public List<CertDetails> getStandbyCertificates() {
        if (isActiveSigningKeyDefined()) {
            final String active = getActiveSigningKeyShaId();
            final File[] files = getSigningKeysDirectory().listFiles(pathname -> pathname.getName().endsWith(".jks") && !pathname.getName().startsWith(active));
            if (files != null && files.length > 0) {
                final List<CertDetails> certs = new ArrayList<>();
                for (File file : files) {
                    try {
                        final X509Certificate cert = parseCert(new SamlKeyGenerator(secureRandom).getSigningCertificate(file));
                        certs.add(new CertDetails(cert, file.getName()));
                    } catch (final Exception e) {
                        log.error("Exception parsing certificate file: " + file, e);
                    }
                }
                certs.sort((o1, o2) -> o2.getCert().getNotBefore().compareTo(o1.getCert().getNotBefore()));
                return certs;
            }
        }
        return Collections.emptyList();
    }

    /**
     * Compares each standby certificate's SHA-256 fingerprint from CertTool with hash and returns
     * the first match, or null when none matches. A certificate that cannot be encoded is logged
     * and passed over.
     */
    public CertDetails getStandbyCertificate(final String hash) {
        final List<CertDetails> certs = getStandbyCertificates();
        for (CertDetails cert : certs) {
            try {
                if (hash.equals(CertTool.sha256FingerPrint(cert.getCert().getEncoded()))) {
                    return cert;
                }
            } catch (final CertificateEncodingException e) {
                log.warn("Unable to read cert file: " + cert.getFilename());
            }
        }
        return null;
    }

    /**
     * Writes the fingerprint to a temporary file and moves it over the marker, so the marker is
     * replaced by one move instead of being rewritten in place. After this call,
     * getActiveSigningKeyShaId returns id.
     */
    void promoteActiveCertificate(final String id) {
        try {
            final File activeSigningKeyFile = getActiveSigningKeyMarkerFile();
            final File temp = new File(getSigningKeysDirectory(), ".temp");
            FileUtils.writeStringToFile(temp, id);
            renameFile(temp, activeSigningKeyFile);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Removes the file with exactly this name from the keys folder.
     */
    void deleteCertificate(final String id) {
        new File(getSigningKeysDirectory(), id).delete();
    }

    /**
     * Creates a keystore whose certificate is stored under the alias "myCert". The file is named
     * after that certificate's SHA-256 fingerprint plus .jks, and the method returns the
     * fingerprint, which is the form the marker file holds.
     */
    private String generateKeyFile(final String serverName) {
        try {
            final SamlKeyGenerator samlKeyGenerator = new SamlKeyGenerator(secureRandom);
            final KeyStore keyStore = samlKeyGenerator.generateKeyStore(serverName, getSamlPrivateKeyPassword());
            final String sha256 = Fingerprint.sha256Fingerprint(keyStore.getCertificate("myCert").getEncoded());
            final File keyFile = new File(getSigningKeysDirectory(), sha256 + ".jks");
            samlKeyGenerator.writeKeyStore(keyFile, keyStore);
            return sha256;
        } catch (final CertificateEncodingException | KeyStoreException e) {
            throw new RuntimeException(e);
        }
    }

    private File getActiveSigningKeyFile() {
        return new File(getSigningKeysDirectory(), getActiveSigningKeyShaId() + ".jks");
    }

    /**
     * Makes three checks in order: the marker exists, the keystore it names exists, and the
     * signing certificate can be read from that keystore. A read failure is logged and reported as
     * false instead of being thrown.
     */
    public boolean isActiveSigningKeyDefined() {
        final File markerFile = getActiveSigningKeyMarkerFile();
        if (!markerFile.exists()) {
            return false;
        }
        final File activeSigningKeyFile = getActiveSigningKeyFile(getActiveSigningKeyShaId());
        if (!activeSigningKeyFile.exists()) {
            return false;
        }
        try {
            getSigningCert();
            return true;
        } catch (Exception e) {
            log.error("Exception parsing signing key file: " + activeSigningKeyFile.getAbsolutePath(), e);
            return false;
        }
    }

    /**
     * Trimmed so that a trailing newline in the marker does not end up in the keystore file name.
     * A missing marker throws RuntimeException; isActiveSigningKeyDefined checks that the marker
     * exists before reaching this.
     */
    public String getActiveSigningKeyShaId() {
        try {
            return FileUtils.readFileToString(getActiveSigningKeyMarkerFile()).trim();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private File getActiveSigningKeyMarkerFile() {
        return new File(getSigningKeysDirectory(), "activekey-sha256.txt");
    }

    private File getActiveSigningKeyFile(final String sha256) {
        return new File(getSigningKeysDirectory(), sha256 + ".jks");
    }

    public File getSigningKeysDirectory() {
        return new File(getSamlDirectory(), "keys");
    }

    private File getProviderDirectory(final String uid) {
        final File providersDirectory = getProvidersDirectory();
        return new File(providersDirectory, uid);
    }

    /**
     * Builds a new DOM document from config and hands it to persistProviderDocument, replacing
     * provider.xml as a whole. Common attributes are always written. Optional ones such as the JIT
     * directory and the single-logout return URL are written only when set, matching the
     * empty-string defaults parseIdpProvider applies. Protocol-specific attributes come from
     * ifSaml and ifOidc, and certificates are written only for SAML.
     */
    private void persistProvider(final IdpConfiguration config) {
        final File providerDir = getProviderDirectory(config.getId());
        try {
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

            final DocumentBuilder documentBuilder = factory.newDocumentBuilder();
            final Document document = documentBuilder.newDocument();

            final Element provider = document.createElement(PROVIDER_ELEM);

            provider.setAttribute(MFA_ATTRIBUTE, config.getMfaAttribute());
            provider.setAttribute(MFA_REQUIRED, Boolean.toString(config.mfaRequired()));
            provider.setAttribute(KIND, config.getKind().name());
            provider.setAttribute(PROTOCOL, config.getProtocol().toString());
            provider.setAttribute(NAME, config.getName());
            provider.setAttribute(USER_NOT_FOUND_POLICY, config.getUserNotFoundPolicy().name());
            provider.setAttribute(USER_UPDATE_NAME_POLICY, config.getUserUpdateNamePolicy().name());
            provider.setAttribute(USER_UPDATE_EMAIL_POLICY, config.getUserUpdateEmailPolicy().name());
            provider.setAttribute(USER_ACTIVATE_POLICY, config.getUserActivatePolicy().name());
            provider.setAttribute(AUTO_CREATE_USER_POLICY, config.getAutoCreateUserPolicy().key);
            provider.setAttribute(USERNAME_POLICY, config.getUsernamePolicy().name());
            provider.setAttribute(DEFAULT_GROUPS, commaSeparated(config.getDefaultGroups()));
            // A map that cannot be turned into JSON is stored as "", which parseIdpProvider reads
            // back as an empty map.
            provider.setAttribute(DEFAULT_GROUPS_RULES, JsonMapping.Write.mapAsJson(config.getDefaultGroupsRules()).map(JSONObject::toString).getOrElse(""));
            provider.setAttribute(KNOWN_DOMAINS, commaSeparated(config.getKnownDomains()));
            provider.setAttribute(AUTO_UPDATE_KNOWN_DOMAINS, Boolean.toString(config.isAutoUpdateKnownDomains()));
            provider.setAttribute(CREATE_ALL_INCOMING_GROUPS, Boolean.toString(config.isCreateAllIncomingGroups()));
            provider.setAttribute(REMOVE_NON_IDP_GROUPS_FROM_USER, Boolean.toString(config.isRemoveNonIdpGroupsFromUser()));
            provider.setAttribute(SINGLE_LOGOUT_ENABLED, String.valueOf(config.isSingleLogoutEnabled()));
            provider.setAttribute(MANAGED_GROUPS_REQUIRED_FOR_USER_CREATION, Boolean.toString(config.isManagedGroupsRequiredForJITCreation()));
            provider.setAttribute(ENABLED, Boolean.toString(config.isEnabled()));
            provider.setAttribute(HOSTED_DOMAIN, Boolean.toString(config.isHostedDomain()));
            provider.setAttribute(USER_LOOKUP_ATTRIBUTE, config.getUserLookupAttribute().name());
            provider.setAttribute(USER_LOOKUP_TRANSFORM, config.getUserLookupTransform().name());
            provider.setAttribute(AUTHENTICATED_ANONYMOUS_BROWSING_ENABLED, Boolean.toString(config.isAuthenticatedAnonymousBrowsingEnabled()));
            // Joined with a bare comma, so parseIdpProvider's split, which does not trim, restores
            // the same names.
            provider.setAttribute(IDP_GROUPS_ATTRIBUTE, String.join(",", config.getIdpGroupsAttributes()));
            // toString(0) writes the JSON without indentation; a failure stores "" and reloads as
            // an empty map.
            provider.setAttribute(USER_PROFILE_KEY_MAPPING,
                    JsonMapping.Write.mapAsJson(config.getUserProfileKeyMap())
                            .mapTry(json -> json.toString(0))
                            .getOrElse(""));

            // Each managed and auto group becomes its own child element holding just the name;
            // parseGroups rebuilds the lists from these elements.
            addGroupElements(provider, MANAGED_GROUP, config.getManagedGroups());
            addGroupElements(provider, AUTO_GROUP, config.getAutoGroups());

            // Written only when present; parseIdpProvider maps a missing attribute back to an
            // empty Optional.
            if (config.getJitDirectory().isPresent()) {
                provider.setAttribute(JIT_DIRECTORY, String.valueOf(config.getJitDirectory().get()));
            }
            if (config.getCustomNameAttribute() != null) {
                provider.setAttribute(CUSTOM_NAME_ATTRIBUTE, config.getCustomNameAttribute());
            } else {
                provider.removeAttribute(CUSTOM_NAME_ATTRIBUTE);
            }

            if (config.getCustomGivenNameAttribute() != null) {
                provider.setAttribute(CUSTOM_GIVEN_NAME_ATTRIBUTE, config.getCustomGivenNameAttribute());
            } else {
                provider.removeAttribute(CUSTOM_GIVEN_NAME_ATTRIBUTE);
            }

            if (config.getCustomSurnameAttribute() != null) {
                provider.setAttribute(CUSTOM_SURNAME_ATTRIBUTE, config.getCustomSurnameAttribute());
            } else {
                provider.removeAttribute(CUSTOM_SURNAME_ATTRIBUTE);
            }

            if (config.getCustomEmailAttribute() != null) {
                provider.setAttribute(CUSTOM_EMAIL_ATTRIBUTE, config.getCustomEmailAttribute());
            } else {
                provider.removeAttribute(CUSTOM_EMAIL_ATTRIBUTE);
            }
            // Saved as the enum text, which is exactly what parseIdpProvider compares against for
            // FIRST_AND_LAST_NAME.
            if (config.getNameAttributeMapping() != null) {
                provider.setAttribute(NAME_ATTRIBUTE_MAPPING_FIELD, config.getNameAttributeMapping().toString());
            }

            // When a helper returns null, no element is appended. parseIdpProvider then leaves the
            // regexes empty and builds a one-entry username priority list.
            Element regexTupleListElement = SamlXmlParser.listOfTuplesToXml(document, REGEX_TUPLES, config.getUserTransformationRegexes());
            if (regexTupleListElement != null) {
                provider.appendChild(regexTupleListElement);
            }
            Element usernameAttributePriorityElement = listOfTuplesToXml(document, config.getUsernameAttributePriority());
            if (usernameAttributePriorityElement != null) {
                provider.appendChild(usernameAttributePriorityElement);
            }
            final String singleLogoutReturnURL = config.getSingleLogoutReturnURL();
            if (StringUtils.isNotBlank(singleLogoutReturnURL)) {
                provider.setAttribute(SINGLE_LOGOUT_RETURN_URL, singleLogoutReturnURL);
            }

            // Redirect properties
            final RedirectProperties redirectProperties = config.getRedirectProperties();
            // The main redirect settings live on the provider element itself. The JSM set always
            // gets its own child element below, even when both were the same object at load time,
            // so after a save the two are read separately.
            provider.setAttribute(REDIRECT_POLICY, redirectProperties.getRedirectPolicy().name());
            provider.setAttribute(MATCHED_USER_DIRECTORIES, commaSeparatedLongs(redirectProperties.getMatchedUserDirectoryIds()));
            provider.setAttribute(REDIRECT_GROUPS, commaSeparated(redirectProperties.getRedirectGroups()));
            provider.setAttribute(VISIBLE, Boolean.toString(redirectProperties.isVisible()));
            provider.setAttribute(INVERT_REDIRECT_GROUPS, Boolean.toString(redirectProperties.getInvertUserGroupMatch()));
            provider.setAttribute(KNOWN_AUTO_REDIRECT, Boolean.toString(redirectProperties.isKnownAutoRedirect()));
            provider.setAttribute(SEND_LOGIN_HINT, Boolean.toString(redirectProperties.isSendLoginHint()));


            final RedirectProperties jsmRedirectProperties = config.getJsmRedirectProperties();
            final Element jsmRedirectPropertiesElement = provider.getOwnerDocument().createElement(JSM_REDIRECT_PROPERTIES);
            jsmRedirectPropertiesElement.setAttribute(REDIRECT_POLICY, jsmRedirectProperties.getRedirectPolicy().name());
            jsmRedirectPropertiesElement.setAttribute(MATCHED_USER_DIRECTORIES, commaSeparatedLongs(jsmRedirectProperties.getMatchedUserDirectoryIds()));
            jsmRedirectPropertiesElement.setAttribute(REDIRECT_GROUPS, commaSeparated(jsmRedirectProperties.getRedirectGroups()));
            jsmRedirectPropertiesElement.setAttribute(VISIBLE, Boolean.toString(jsmRedirectProperties.isVisible()));
            jsmRedirectPropertiesElement.setAttribute(INVERT_REDIRECT_GROUPS, Boolean.toString(jsmRedirectProperties.getInvertUserGroupMatch()));
            jsmRedirectPropertiesElement.setAttribute(KNOWN_AUTO_REDIRECT, Boolean.toString(jsmRedirectProperties.isKnownAutoRedirect()));
            jsmRedirectPropertiesElement.setAttribute(SEND_LOGIN_HINT, Boolean.toString(jsmRedirectProperties.isSendLoginHint()));

            provider.appendChild(jsmRedirectPropertiesElement);

            provider.setAttribute(TLS_FINGERPRINT, StringUtils.trimToNull(config.getTlsFingerprint()));

            // The single-logout service URL, metadata URL and issuer are written only when
            // present. For missing ones parseIdpProvider sees "", and it maps the issuer back to
            // null.
            config.ifSaml(samlConfig -> {
                provider.setAttribute(IDP_URL, samlConfig.getIdpURL());
                provider.setAttribute(ENCRYPTED_ASSERTIONS_REQUIRED, Boolean.toString(samlConfig.isEncryptedAssertionsRequired()));
                provider.setAttribute(INSTANT_LOGINURL_IN_SESSION, Boolean.toString(samlConfig.isInstantLoginUrlInSession()));
                provider.setAttribute(USE_POST_BINDING, Boolean.toString(samlConfig.isUsePostBinding()));
                provider.setAttribute(REQUESTED_AUTHN_CONTEXT_POLICY, samlConfig.getRequestedAuthnContextPolicy().name());
                provider.setAttribute(REQUESTED_AUTHN_CONTEXT_COMPARISON, samlConfig.getRequestedAuthnContextComparison().name());
                provider.setAttribute(AUTHN_CONTEXT_CLASS_REF, samlConfig.getAuthnContextClassRef());
                provider.setAttribute(ISSUER_POLICY, samlConfig.getIssuerPolicy().name());
                provider.setAttribute(ALLOW_CREATE, samlConfig.getAllowCreate().name());
                provider.setAttribute(NAMEID_FORMAT, samlConfig.getNameIdFormat().name());
                provider.setAttribute(CUSTOM_NAMEID_FORMAT, samlConfig.getCustomNameIdFormat());
                provider.setAttribute(AUTO_REFRESH_METADATA_ENABLED, Boolean.toString(samlConfig.isAutoRefreshMetadataEnabled()));

                // On this freshly built element the call only adds certificates, and
                // addCertificate drops exact duplicates, so two identical byte arrays are stored
                // once.
                replaceCertificates(provider, samlConfig.getSigningCerts());
                final SAMLSessionIdentification.ValidationPolicy siPolicy = samlConfig.getSessionIdentificationValidationPolicy();
                // The default policy is left out of the file, and parseIdpProvider reads the
                // missing attribute as null.
                if (siPolicy != null && siPolicy != SAMLSessionIdentification.ValidationPolicy.getDefault()) {
                    provider.setAttribute(SESSION_IDENTIFICATION_VALIDATION_POLICY, siPolicy.name());
                }
                final String singleLogoutServiceURL = samlConfig.getSingleLogoutServiceURL();
                if (StringUtils.isNotBlank(singleLogoutServiceURL)) {
                    provider.setAttribute(SINGLE_LOGOUT_SERVICE_URL, singleLogoutServiceURL);
                }
                if (StringUtils.isNotBlank(samlConfig.getMetadataUrl())) {
                    provider.setAttribute(METADATA_URL, samlConfig.getMetadataUrl());
                }
                if (samlConfig.getIssuer() != null) {
                    provider.setAttribute(ISSUER, samlConfig.getIssuer());
                }
            });

            // Scopes and the issuer allowlist are written with ", " separators. The allowlist
            // loses its order and duplicates through the set in commaSeparated(String[]), and
            // parsing deletes the whitespace again.
            config.ifOidc(oidcConfig -> {
                provider.setAttribute(OIDC_CLIENT_ID, oidcConfig.getClientId());
                provider.setAttribute(OIDC_CLIENT_SECRET, oidcConfig.getClientSecret());
                provider.setAttribute(OIDC_CLIENT_SECRET_EXPIRY, oidcConfig.getClientSecretExpiry().toString());
                provider.setAttribute(OIDC_DISCOVERY_URL, oidcConfig.getDiscoveryUrl());
                provider.setAttribute(OIDC_SCOPES, commaSeparated(oidcConfig.getScope()));
                provider.setAttribute(OIDC_ISSUER_ALLOWLIST, commaSeparated(oidcConfig.getIssuerAllowList()));
            });

            // The provider element becomes the document root only after all its attributes and
            // children are set.
            document.appendChild(provider);

            persistProviderDocument(providerDir, document);

        } catch (ParserConfigurationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Turns each pair's attribute into its enum text and a null custom name into "", so every
     * stored pair has both values.
     */
    private static Element listOfTuplesToXml(final Document document, final List<Pair<UsernameAttribute, String>> tuples) {
        final List<Pair<String, String>> stringTuples = new ArrayList<>();
        for (Pair<UsernameAttribute, String> p : tuples) {
            stringTuples.add(Pair.of(p.getLeft().toString(), p.getRight() == null ? "" : p.getRight()));
        }
        return SamlXmlParser.listOfTuplesToXml(document, USERNAME_ATTRIBUTE_PRIORITY, stringTuples);
    }

    /**
     * getElementsByTagName returns a live list that shrinks as elements are removed, so the
     * matches are first copied into toRemove. New certificates are added only after all old ones
     * are gone.
     */
    private void replaceCertificates(final Element provider, final List<byte[]> signingCerts) {
        final NodeList existing = provider.getElementsByTagName(CERTIFICATE);
        final List<Element> toRemove = new LinkedList<>();
        for (int i = 0; i < existing.getLength(); i++) {
            toRemove.add((Element) existing.item(i));
        }
        // Need to 2-step because we mutate
        for (final Element element : toRemove) {
            provider.removeChild(element);
        }

        for (final byte[] certBytes : signingCerts) {
            addCertificate(provider, certBytes);
        }
    }

    /**
     * Compares base64 text with the existing certificate elements, so a certificate already
     * present is not added a second time.
     */
    private void addCertificate(final Element provider, final byte[] certBytes) {
        final String base64 = Base64.encodeBase64String(certBytes);
        final NodeList existingCerts = provider.getElementsByTagName(CERTIFICATE);
        for (int i = 0; i < existingCerts.getLength(); i++) {
            if (base64.equals(existingCerts.item(i).getTextContent())) {
                // Cert is already defined on provider, ignore
                return;
            }
        }
        final Element certE = provider.getOwnerDocument().createElement(CERTIFICATE);
        certE.setTextContent(base64);
        provider.appendChild(certE);
    }

    /**
     * getSession(false) checks without creating a session. A null request or a missing session
     * gives false, and the OIDC check below differs only in the attribute it reads.
     */
    public boolean isSamlSessionActive(final HttpServletRequest request) {
        return Option.of(request).flatMap(req -> Option.of(req.getSession(false)))
                .map(session -> session.getAttribute("ksso.saml.idp.id") != null)
                .getOrElse(false);
    }

    public boolean isOidcSessionActive(final HttpServletRequest request) {
        return Option.of(request).flatMap(req -> Option.of(req.getSession(false)))
                .map(session -> session.getAttribute("ksso.oidc.idp.id") != null)
                .getOrElse(false);
    }

    /**
     * True only when the stored id names a provider that is configured now, whether enabled or
     * not; the id of a removed provider gives false.
     */
    public boolean isAuthenticatedAnonymousBrowsingSessionActive(final HttpServletRequest request) {
        return Option.of(request).flatMap(req -> Option.of(req.getSession(false)))
                .map(session -> findIdentityProviderById((String) session.getAttribute("KSSO_AUTH_ANONYMOUS_BROWSING_SESSION_IDP_ID"))
                        .isDefined())
                .getOrElse(false);
    }

    /**
     * The document is written to _provider.xml in the same folder and then moved over
     * provider.xml, so the real file is never the target of a half-written stream. The state id is
     * renewed afterwards so cached snapshots reload.
     */
    private void persistProviderDocument(final File providerDir, final Document document) {
        try {
            final File tempFile = new File(providerDir, "_provider.xml");

            final Transformer transformer = XmlSecurity.secureTransformer();
            try (final OutputStreamWriter out = new OutputStreamWriter(Files.newOutputStream(tempFile.toPath()), StandardCharsets.UTF_8)) {
                transformer.transform(new DOMSource(document), new StreamResult(out));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            renameFile(tempFile, getProviderXmlFile(tempFile.getParentFile()));
            updateStateId();
        } catch (TransformerException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * REPLACE_EXISTING lets the move overwrite the target; any IO failure is rethrown as an
     * unchecked exception.
     */
    private void renameFile(final File sourceFile, final File destFile) {
        try {
            Files.move(sourceFile.toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Joins with a comma and a space in the set's iteration order: {a, b} gives "a, b", and an
     * empty set gives "".
     */
    public String commaSeparated(final Set<String> values) {
        final StringBuilder sb = new StringBuilder();
        for (String value : values) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(value);
        }
        return sb.toString();
    }

    /**
     * A null array gives "". Otherwise the items pass through a set, so ["x", "y", "x"] becomes
     * "x, y" in set order.
     */
    String commaSeparated(final String[] items) {
        return Option.of(items).map(Arrays::stream).map(stream -> stream.collect(Collectors.toSet())).map(this::commaSeparated).getOrElse("");
    }

    /**
     * Returns null both when the id is unknown and when the provider is disabled.
     */
    IdpConfiguration getEnabledIdentityProviderById(final String id) {
        final IdpConfiguration config = getIdentityProviderById(id);
        return config != null && config.isEnabled() ? config : null;
    }

    /**
     * Linear scan of the cached snapshot. A null id never matches, so the result is then null.
     */
    public IdpConfiguration getIdentityProviderById(final String id) {
        for(IdpConfiguration configuration : getIdentityProviders()) {
            if(configuration.getId().equals(id)) {
                return configuration;
            }
        }
        return null;
    }

    /**
     * Null-tolerant form: a null id, a provider with a null id, or no match all give an empty
     * Option.
     */
    public Option<IdpConfiguration> findIdentityProviderById(final String maybeId) {
        return Option.of(getIdentityProviders())
                .map(io.vavr.collection.List::ofAll)
                .flatMap(idpConfigurations -> idpConfigurations.find(idpConfiguration -> Option.of(idpConfiguration.getId()).exists(id -> Option.of(maybeId).contains(id))));
    }

    public Option<IdpConfiguration> findIdentityProviderByIdFromPath(final HttpServletRequest request) {
        return findIdentityProviderById(getIdPIdFromPath(request));
    }

    /**
     * Returns the same text as IDENTITY_PROVIDERS_URL_ROOT, so path parsing and folder names
     * agree.
     */
    public String getIdentityProvidersSubpathRoot() {
        return "providers";
    }
    /**
     * Takes the text between "providers/" and the next slash, so "/admin/providers/abc/config"
     * gives "abc". A path without "providers" gives "". When no slash follows the id,
     * substringBetween returns null, and that null is what comes back.
     */
    public String getIdPIdFromPath(final HttpServletRequest request) {
        return Option.of(request)
                .map(HttpUrlUtils::getInternalPath)
                .filter(path -> path.contains(getIdentityProvidersSubpathRoot()))
                .map(path -> StringUtils.substringBetween(path, getIdentityProvidersSubpathRoot() + "/", "/"))
                .getOrElse("");
    }

    /**
     * A provider of the other protocol makes this throw a RuntimeException naming the actual
     * class; the OIDC lookup below behaves the same way.
     */
    public SamlIdpConfiguration getSamlIdpById(final String id) {
        final IdpConfiguration cfg = getIdentityProviderById(id);
        if (!(cfg instanceof SamlIdpConfiguration))  {
            throw new RuntimeException(id + " is not SAMLIdpConfiguration: " + cfg.getClass().getSimpleName());
        } else {
            return (SamlIdpConfiguration) cfg;
        }
    }

    public OidcIdpConfiguration getOidcIdpById(final String id) {
        final IdpConfiguration cfg = getIdentityProviderById(id);
        if (!(cfg instanceof OidcIdpConfiguration))  {
            throw new RuntimeException(id + " is not OidcIdpConfiguration: " + cfg.getClass().getSimpleName());
        } else {
            return (OidcIdpConfiguration) cfg;
        }
    }

    /**
     * A null, non-SAML or failing lookup gives false, because the whole chain runs inside Try.
     */
    public boolean isEncryptedAssertionsRequiredForIdpOrDraft(final String id) {
        return Try.of(() -> getIdentityProviderById(id))
                .filter(IdpConfiguration::isSaml)
                .map(SamlIdpConfiguration.class::cast)
                .map(SamlIdpConfiguration::isEncryptedAssertionsRequired)
                .getOrElse(false);
    }

    public boolean isInstantLoginUrlInSession(final String id) {
        return Try.of(() -> getIdentityProviderById(id))
                .filter(IdpConfiguration::isSaml)
                .map(SamlIdpConfiguration.class::cast)
                .map(SamlIdpConfiguration::isInstantLoginUrlInSession)
                .getOrElse(false);
    }

    /**
     * Unlike the two Try-based checks above, this one applies to OIDC providers too.
     */
    public boolean isSingleLogoutEnabledForIdpOrDraft(final String id) {
        return Option.of(getIdentityProviderById(id))
                .map(IdpConfiguration::isSingleLogoutEnabled)
                .getOrElse(false);
    }

    /**
     * Reads the certificate from the keystore named in the marker file and throws if that marker
     * is missing.
     */
    public byte[] getSigningCert() {
        final File signingKeyFile = getActiveSigningKeyFile();
        return new SamlKeyGenerator(secureRandom).getSigningCertificate(signingKeyFile);
    }

    /**
     * Builds a certificate-only credential from X.509 bytes; parse and stream errors become a
     * RuntimeException.
     */
    Credential getIdpSigningCredential(final byte[] buf) {
        try (final InputStream in = new ByteArrayInputStream(buf)) {
            final CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            final X509Certificate certificate = (X509Certificate) certificateFactory.generateCertificate(in);
            // Certificate only, no private key
            return new BasicX509Credential(certificate);
        } catch (CertificateException | IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Opens the active keystore with the password from plugin settings to get the SP signing
     * credential.
     */
    public Credential getSpSigningCredential() {
        return new SamlKeyGenerator(secureRandom).getSpSigningCredentials(getActiveSigningKeyFile(), getSamlPrivateKeyPassword());
    }

    /**
     * Base URL of the admin provider pages, made from the context path, the plugin admin servlet
     * and "/providers". The overview, config, test and evaluate-test URLs append "/<id>/..." to
     * it.
     */
    public String getIdpConfigUrl(final HttpServletRequest request) {
        return getPluginAdminBase(request) + "/" + IDENTITY_PROVIDERS_URL_ROOT;
    }

    private String getPluginAdminBase(HttpServletRequest request) {
        return request.getContextPath() + "/plugins/servlet/no.obredor.kerberosauth.kerberosauth-plugin";
    }

    private String getSAMLRequestCertPath(HttpServletRequest request) {
        return getPluginAdminBase(request) + "/certs/request/" + request.getServerName() + "-saml-request-cert.cer";
    }

    public String getSAMLRequestCertUrl(HttpServletRequest request) {
        try {
            URI uri = new URI(request.getRequestURL().toString());
            URI serviceUri = new URI(uri.getScheme(), null, uri.getHost(), uri.getPort(), getSAMLRequestCertPath(request), null, null);
            return serviceUri.toString();
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    public String getProviderOverviewUrl(final HttpServletRequest request, final String idpId) {
        return getIdpConfigUrl(request) + "/" + idpId + "/overview";
    }

    public String getProviderAdminUrl(final String idpId, final HttpServletRequest request) {
        return getIdpConfigUrl(request) + "/" + idpId + "/config";
    }

    public String getServiceProviderLoginUrl(final HttpServletRequest req, final String id) {
        return getServiceProviderUrl(req, id, "/login");
    }

    public String getServiceProviderLoginUrl(final String id) {
        return getServiceProviderUrl(id, "/login");
    }

    public String getServiceProviderTestUrl(final HttpServletRequest req, final String id) {
        return getIdpConfigUrl(req) + "/" + id + "/test";
    }

    public String getServiceProviderNonAdminTestUrl(final HttpServletRequest req, final String id) {
        return getServiceProviderUrl(req, id, "/usertest");
    }

    public String getServiceProviderNonAdminTestUrl(final String id) {
        return getServiceProviderUrl(id, "/usertest");
    }

    public String getServiceProviderEvaluateTestUrl(final HttpServletRequest req, final String id) {
        return getIdpConfigUrl(req) + "/" + id + "/evaluate-test";
    }

    public String getServiceProviderMetadataUrl(final HttpServletRequest req, final String id) {
        return getServiceProviderUrl(req, id, "/metadata.xml");
    }

    public String getServiceProviderLogoutServiceUrl(final HttpServletRequest req, final String id) {
        return getServiceProviderUrl(req, id, "/logout");
    }

    private String getServiceProviderUrl(final HttpServletRequest req, final String id, final String path) {
        try {
            URI uri = new URI(req.getRequestURL().toString());
            URI serviceUri = new URI(uri.getScheme(), null, uri.getHost(), uri.getPort(), req.getContextPath() + "/plugins/servlet/no.obredor.saml/sp/" + id + path, null, null);
            return serviceUri.toString();
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Uses the configured absolute base URL instead of a request. A null base URL leaves a result
     * that starts with the servlet path.
     */
    private String getServiceProviderUrl( final String id, final String path) {
        final String serviceProviderPath = "/plugins/servlet/no.obredor.saml/sp/";
        final String baseUrl = Option.of(applicationProperties.getBaseUrl(UrlMode.ABSOLUTE)).getOrElse("");
        return baseUrl + serviceProviderPath + id + path;
    }

    public X509Certificate parseCert(final byte[] signingCert) {
        try {
            final CertificateFactory factory = CertificateFactory.getInstance("X509");
            return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(signingCert));
        } catch (CertificateException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns only enabled providers, as do the two redirect-policy lookups below.
     */
    public List<IdpConfiguration> getProvidersByKind(final IdpConfiguration.Kind identityProviderKind) {
        return getIdentityProviders().stream()
                .filter(idp -> idp.getKind() == identityProviderKind && idp.isEnabled())
                .collect(Collectors.toList());
    }

    public List<IdpConfiguration> getProvidersByRedirectPolicy(final IdpConfiguration.RedirectPolicy redirectPolicy) {
        return getIdentityProviders().stream()
                .filter(idp -> idp.getRedirectProperties().getRedirectPolicy() == redirectPolicy && idp.isEnabled())
                .collect(Collectors.toList());
    }

    public List<IdpConfiguration> getProvidersByJsmRedirectPolicy(final IdpConfiguration.RedirectPolicy redirectPolicy) {
        return getIdentityProviders().stream()
                .filter(idp -> idp.getJsmRedirectProperties().getRedirectPolicy() == redirectPolicy && idp.isEnabled())
                .collect(Collectors.toList());
    }

    /**
     * Deletes the whole provider folder, including its recorded tests, then renews the state id so
     * the provider is gone from the next read.
     */
    public void removeIdentityProvider(final String id) {
        final File providerDirectory = getProviderDirectory(id);
        try {
            FileUtils.deleteDirectory(providerDirectory);
            updateStateId();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes the request XML to a temporary file and moves it to request.xml in the test folder
     * named by id. It then merges request time, address and protocol into test.properties and
     * prunes the provider's tests to the ten newest.
     */
    public void recordTestStarted(final String idpConfigurationId, final String id, final String xml,
                                  final String remoteAddr) {
        final File testDirectory = getTestDirectory(idpConfigurationId, id);
        testDirectory.mkdirs();
        try {
            File tmpFile = new File(testDirectory, "_request.xml");
            FileUtils.writeStringToFile(tmpFile, xml, StandardCharsets.UTF_8);
            final File requestFile = getRecordedTestRequestFile(idpConfigurationId, id);

            renameFile(tmpFile, requestFile);

            // Test properties
            final Properties props = readTestProperties(testDirectory);
            // Timestamps use ISO-8601 in the JVM's default time zone, through Joda's
            // DateTime.now().
            props.setProperty("requestTime", ISODateTimeFormat.dateTime().print(DateTime.now()));
            props.setProperty("requestAddress", remoteAddr);
            props.setProperty("ssoProtocol", IdpConfiguration.SSOProtocol.SAML.name());
            writeTestProperties(testDirectory, props);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        deleteOldTests(idpConfigurationId,getTestDirectories(idpConfigurationId));
    }

    /**
     * The folder is keyed by the result's AuthnRequestID, so the result lands in the folder whose
     * name equals that request ID. When xml is null, only test.properties is updated.
     */
    void recordTestResult(final String idpConfigurationId, final SamlResponseValidationResult result,
                          final SAMLResponseEvaluationResult evaluationResult, final String xml, final String remoteAddr) {
        final File testDirectory = getTestDirectory(idpConfigurationId, result.getAuthnRequestID());
        testDirectory.mkdirs();
        final File tmpFile = new File(testDirectory,"_response.xml");
        final File responseFile = getRecordedTestResponseFile(idpConfigurationId, result.getAuthnRequestID());
        if (xml != null) {
            try {
                FileUtils.writeStringToFile(tmpFile, xml, StandardCharsets.UTF_8);
                renameFile(tmpFile, responseFile);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        // Test properties
        final Properties props = readTestProperties(testDirectory);
        // Protocol and result fields are merged into the existing properties, so request time and
        // address from the start of the test are kept.
        props.setProperty("ssoProtocol", IdpConfiguration.SSOProtocol.SAML.name());
        updateResultProps(evaluationResult, props);
        props.setProperty("responseTime", ISODateTimeFormat.dateTime().print(result.getNow()));
        props.setProperty("responseAddress", remoteAddr);

        writeTestProperties(testDirectory, props);
    }

    /**
     * The test id is the OIDC state value when present, otherwise a fresh UUID, so later OIDC
     * recordings must pass the same id to find this folder.
     */
    public void recordOidcTestStarted(final String idpConfigurationId, final String targetUrl,
                                      final OidcData oidcData) {
        final String testId = oidcData.get("state").getOrElse(UUID.randomUUID().toString());
        try {
            final File testDirectory = getTestDirectory(idpConfigurationId, testId);

            final File tmpFile = new File(testDirectory, "_oidcProcedureInit.json");
            // When no sanitized form is available, a fixed error JSON is stored instead.
            final String json = oidcData.sanitizedStringRepresentation().getOrElse("{'error':'Failed test recording'}");
            FileUtils.writeStringToFile(tmpFile, json, StandardCharsets.UTF_8);
            final File requestFile = getRecordedTestStartedOIDCProcedureFile(idpConfigurationId, testId);

            renameFile(tmpFile, requestFile);

            // Test properties
            final Properties props = readTestProperties(testDirectory);
            props.setProperty("requestTime", ISODateTimeFormat.dateTime().print(DateTime.now()));
            Option.of(targetUrl).peek(url -> props.setProperty("targetUrl", url));
            props.setProperty("ssoProtocol", IdpConfiguration.SSOProtocol.OIDC.name());
            writeTestProperties(testDirectory, props);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (SecurityException e) {
            log.warn(ErrorUtils.createErrorMessage("KSSO-51ZKNC8IWP", "Failed saving OIDC test started: " + e));
        }
        deleteOldTests(idpConfigurationId, getTestDirectories(idpConfigurationId));
    }

    public void recordOidcTestResult(final String idpConfigurationId, final String testId,
                          final OidcResponseEvaluationResult evaluationResult, final JSONObject profileJson) {
        final File testDirectory = getTestDirectory(idpConfigurationId, testId);
        testDirectory.mkdirs();
        final File tmpFile = new File(testDirectory,"_response.json");
        final File responseFile = getRecordedOidcTestResponseFile(idpConfigurationId, testId);
        try {
            // Stores the profile JSON as its single-line toString form, through the same
            // temp-file-then-move step as the other recorders.
            FileUtils.writeStringToFile(tmpFile, profileJson.toString(), StandardCharsets.UTF_8);
            renameFile(tmpFile, responseFile);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // Test properties
        final Properties props = readTestProperties(testDirectory);
        updateResultProps(evaluationResult, props);
        props.setProperty("responseTime", ISODateTimeFormat.dateTime().print(DateTime.now()));
        props.setProperty("ssoProtocol", IdpConfiguration.SSOProtocol.OIDC.name());

        writeTestProperties(testDirectory, props);
    }

    /**
     * Stores the OIDC data as it stood before the request was sent, plus optional error details
     * and a response code. A null error or code leaves those properties as they were.
     */
    public void recordTestOidcDataBeforeRequest(final String idpConfigurationId, final String testId,
                                                                   final OidcData oidcData, final ErrorUtils.KssoError kssoError, final ResponseEvaluationCode code) {
        final File testDirectory = getTestDirectory(idpConfigurationId, testId);
        testDirectory.mkdirs();
        final File tmpFile = new File(testDirectory, "_oidcProcedureSetupBeforeRequest.json");
        final File responseFile = getRecordedTestOidcProcedureFileBeforeRequest(idpConfigurationId, testId);
        try {
            final String json = oidcData.sanitizedStringRepresentation().getOrElse("{'error':'Failed test recording'}");
            FileUtils.writeStringToFile(tmpFile, json, StandardCharsets.UTF_8);
            renameFile(tmpFile, responseFile);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // Test properties
        final Properties props = readTestProperties(testDirectory);
        Option.of(kssoError).peek(error -> {
            props.setProperty("errorCode", error.code);
            props.setProperty("errorMessage", error.message);
            props.setProperty("error", error.toString());
        });
        Option.of(code).peek(respCode -> props.setProperty("code", respCode.name()));
        props.setProperty("ssoProtocol", IdpConfiguration.SSOProtocol.OIDC.name());
        writeTestProperties(testDirectory, props);
    }

    public void recordTestOidcProcedureBeforeRequest(final String idpConfigurationId,
                                                     final String testId,
                                                     final OidcData oidcData,
                                                     final ResponseEvaluationCode code) {
         // Form without error details; it still records the data and the response code.
         recordTestOidcDataBeforeRequest(idpConfigurationId, testId, oidcData, null, code);
    }

    /**
     * Same shape as the before-request recorder but for the state after the response, and it also
     * stamps responseTime.
     */
    public void recordTestOidcDataAfterResponse(final String idpConfigurationId, final String testId,
                                      final OidcData oidcData, final ErrorUtils.KssoError kssoError, final ResponseEvaluationCode code) {
        final File testDirectory = getTestDirectory(idpConfigurationId, testId);
        testDirectory.mkdirs();
        final File tmpFile = new File(testDirectory, "_oidcProcedureSetupAfterResponse.json");
        final File responseFile = getRecordedTestOidcProcedureFileAfterResponse(idpConfigurationId, testId);
        try {
            final String json = oidcData.sanitizedStringRepresentation().getOrElse("{'error':'Failed test recording'}");
            FileUtils.writeStringToFile(tmpFile, json, StandardCharsets.UTF_8);
            renameFile(tmpFile, responseFile);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        //Test properties
        final Properties props = readTestProperties(testDirectory);
        props.setProperty("responseTime", ISODateTimeFormat.dateTime().print(DateTime.now()));
        props.setProperty("ssoProtocol", IdpConfiguration.SSOProtocol.OIDC.name());

        Option.of(kssoError).peek(error -> {
            props.setProperty("errorCode", error.code);
            props.setProperty("errorMessage", error.message);
            props.setProperty("error", error.toString());
        });
        Option.of(code).peek(respCode -> props.setProperty("code", respCode.name()));
        writeTestProperties(testDirectory, props);

    }

    public void recordTestOidcProcedureAfterResponse(final String idpConfigurationID,
                                                     final String testId,
                                                     final OidcData oidcData,
                                                     final ResponseEvaluationCode code) {
        recordTestOidcDataAfterResponse(idpConfigurationID, testId, oidcData, null, code);
    }

    /**
     * Rewrites only test.properties of an existing SAML test, found by AuthnRequestID, without
     * touching any stored XML.
     */
    void updateAndStoreTestResults(final String idpConfigurationID, final SamlResponseValidationResult result,
                                   final SAMLResponseEvaluationResult evaluationResult) {
        final File testDirectory = getTestDirectory(idpConfigurationID, result.getAuthnRequestID());
        final Properties props = readTestProperties(testDirectory);
        props.setProperty("ssoProtocol", IdpConfiguration.SSOProtocol.SAML.name());
        updateResultProps(evaluationResult, props);
        writeTestProperties(testDirectory, props);
    }

    /**
     * OIDC counterpart, found by the test record id.
     */
    void updateAndStoreTestResults(final String idpConfigurationID, final String testRecordId,
                                   final OidcResponseEvaluationResult evaluationResult) {
        final File testDirectory = getTestDirectory(idpConfigurationID, testRecordId);
        final Properties props = readTestProperties(testDirectory);
        props.setProperty("ssoProtocol", IdpConfiguration.SSOProtocol.OIDC.name());
        updateResultProps(evaluationResult, props);
        writeTestProperties(testDirectory, props);
    }

    /**
     * A null result changes nothing. Otherwise the code is always set, and username is set or
     * removed so an earlier username cannot outlive a result without one. Fullname is only ever
     * added, never cleared.
     */
    private void updateResultProps(FederatedIdentityResponseEvaluationResult evaluationResult, Properties props) {
        if (evaluationResult != null) {
            final ResponseEvaluationCode code = evaluationResult.getCode();
            props.setProperty("code", code.name());
            final String username = evaluationResult.getUsername();
            if (username != null) {
                props.setProperty("username", username);
            } else {
                props.remove("username");
            }
            final String fullname = evaluationResult.getFullname();
            if (fullname != null) {
                props.setProperty("fullname", fullname);
            }
        }
    }

    Properties getTestProperties(final String idpConfigurationID, TestRecord testRecord) {
        return readTestProperties(getTestDirectory(idpConfigurationID, testRecord.getId()));
    }

    /**
     * A missing file gives empty properties, so the first writer in a test folder starts from
     * scratch; a read failure is rethrown as unchecked.
     */
    private Properties readTestProperties(final File testDirectory) {
        final File testPropertiesFile = getTestPropertiesFile(testDirectory);
        final Properties props = new Properties();
        if (testPropertiesFile.exists()) {
            try (InputStream is = new FileInputStream(testPropertiesFile)) {
                props.load(is);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return props;
    }

    /**
     * Overwrites test.properties with the whole merged set; store also writes a timestamp comment
     * line at the top.
     */
    private void writeTestProperties(final File testDirectory, final Properties props) {
        try (OutputStream out = new FileOutputStream(getTestPropertiesFile(testDirectory))) {
            props.store(out, null);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private File getTestPropertiesFile(File testDirectory) {
        return new File(testDirectory, "test.properties");
    }

    /**
     * testDirs must already be sorted newest first, as getTestDirectories returns them. The loop
     * deletes from the end down to index 10. For example, 13 folders lose indices 12, 11 and 10,
     * and the ten newest stay.
     */
    private void deleteOldTests(final String idpConfigurationID, final File[] testDirs) {
        final int MAX_TEST_RECORDS = 10;
        if (testDirs.length > MAX_TEST_RECORDS) {

            // Delete the oldest test directories beyond the limit
            for (int i = testDirs.length - 1; i >= MAX_TEST_RECORDS; i--) {
                deleteTestDirectory(idpConfigurationID, testDirs[i]);
            }
        }
    }

    private File[] getTestDirectories(final String idpConfigurationID) {
        final File directory = getTestsDirectory(idpConfigurationID);
        final File[] testDirs = directory.listFiles(File::isDirectory);
        if (testDirs == null) {
            return new File[0];
        }
        // The long difference is mapped to its sign rather than cast to int, which could overflow;
        // equal times compare as 0.
        Arrays.sort(testDirs, (o1, o2) -> {
            // Newest first
            long diff = o2.lastModified() - o1.lastModified();
            return diff > 0 ? 1 : diff < 0 ? -1 : 0;
        });

        return testDirs;
    }

    private File getTestDirectory(final String idpConfigurationID, final String testName) {
        return new File(getTestsDirectory(idpConfigurationID), testName);
    }

    /**
     * Test folders live in providers/<id>/tests, so removeIdentityProvider deletes them along with
     * the provider.
     */
    private File getTestsDirectory(final String idpConfigurationID) {
        final File providerDirectory = getProviderDirectory(idpConfigurationID);
        return new File(providerDirectory, "tests");
    }

    /**
     * Listing also cleans up. Folders last modified more than three days ago (259,200,000 ms) are
     * deleted instead of returned, and the rest come back newest first.
     */
    public List<TestRecord> getRecordedTests(final String idpConfigurationID) {
        final List<TestRecord> records = new ArrayList<>();
        for (File dir : getTestDirectories(idpConfigurationID)) {
            if (System.currentTimeMillis() - dir.lastModified() > 3 * DAY) {
                deleteTestDirectory(idpConfigurationID, dir);
            } else {
                records.add(readRecord(dir));
            }
        }
        return records;
    }


    /**
     * The record's id is the folder name, and its date is the folder's last-modified time.
     */
    private TestRecord readRecord(final File dir) {
        final Properties props = readTestProperties(dir);
        return new TestRecord(dir.getName(), new Date(dir.lastModified()), props);
    }

    private OidcTestRecord readOidcRecord(final File dir) {
        final Properties props = readTestProperties(dir);
        return new OidcTestRecord(dir.getName(), new Date(dir.lastModified()), props);
    }

    TestRecord getRecordedTest(final String idpConfigurationID, final String testId) {
        return readRecord(getTestDirectory(idpConfigurationID, testId));
    }

    OidcTestRecord getRecordedOIDCTest(final String idpConfigurationID, final String testId) {
        return readOidcRecord(getTestDirectory(idpConfigurationID, testId));
    }

    public File getRecordedTestRequestFile(final String idpConfigurationID, final String id) {
        return new File(getTestDirectory(idpConfigurationID, id), "request.xml");
    }

    public File getRecordedTestResponseFile(final String idpConfigurationID, final String id) {
        return new File(getTestDirectory(idpConfigurationID, id), "response.xml");
    }

    public File getRecordedTestStartedOIDCProcedureFile(final String idpConfigurationID, final String id) {
        return new File(getTestDirectory(idpConfigurationID, id), "oidcProcedureInit.json");
    }

    public File getRecordedTestOidcProcedureFileBeforeRequest(String idpConfigurationID, String id) {
        return new File(getTestDirectory(idpConfigurationID, id), "oidcProcedureSetupBeforeRequest.json");
    }

    public File getRecordedOidcTestResponseFile(final String idpConfigurationID, final String id) {
        return new File(getTestDirectory(idpConfigurationID, id), "response.json");
    }

    public File getRecordedTestOidcProcedureFileAfterResponse(final String idpConfigurationID, final String id) {
        return new File(getTestDirectory(idpConfigurationID, id), "oidcProcedureSetupAfterResponse.json");
    }

    /**
     * Resolves testId inside the provider's tests folder and hands the result to the checked
     * delete below.
     */
    public void deleteTestDirectory(final String idpConfigurationID, final String testId) {
        final File testDirectory = getTestDirectory(idpConfigurationID, testId);
        deleteTestDirectory(idpConfigurationID, testDirectory);
    }

    /**
     * Deletes only when the folder's parent is exactly the tests folder. A testId such as "../x"
     * or "a/b" resolves to another parent and is ignored without error.
     */
    private void deleteTestDirectory(final String idpConfigurationID, final File testDir) {
        if (getTestsDirectory(idpConfigurationID).equals(testDir.getParentFile())) {
            // Safety check to ensure we don't end up deleting some other directory, just in case
            try {
                FileUtils.deleteDirectory(testDir);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Draws 20 random letters and digits and calls itself again until the id does not match any
     * configured provider.
     */
    public String nextId() {
        return Try.of(() -> RandomStringUtils.randomAlphanumeric(IDP_ID_MAX_LENGTH))
                .filter(this::idpIdNotTaken)
                .getOrElse(this::nextId);
    }

    private boolean idpIdNotTaken(final String id) {
        return getIdentityProviderById(id) == null;
    }

    /**
     * Moves a provider folder to a new id by copying it and deleting the old one, then renews the
     * state id and reloads the cache. Nothing happens if the old id is unknown, or if the new id
     * is invalid or already used. The chain runs in a Try whose result is dropped, so a failing
     * step skips the remaining ones and nothing is thrown to the caller.
     */
    public void updateId(final String oldIdpId, final String newIdpId) {
        final File idpDir = new File(getSamlDirectory(), "providers");
        Option.of(oldIdpId).flatMap(oldId -> Option.of(getIdentityProviderById(oldId)))
                .map(IdpConfiguration::getId)
                .map(oldId -> new File(idpDir, oldId))
                .peek(oldIdpPath -> Option.of(newIdpId)
                        .filter(IdpConfManager::isValidIdpId)
                        .filter(this::idpIdNotTaken).
                        map(newId -> new File(idpDir, newId))
                        .peek(newIdpPath -> Try.run(() -> FileUtils.copyDirectory(oldIdpPath, newIdpPath))
                                .andThenTry(() -> FileUtils.deleteDirectory(oldIdpPath))
                                .andThenTry(this::updateStateId)
                                .andThenTry((CheckedRunnable) this::readState)));
    }

    /**
     * A null id gives false; otherwise this is a linear scan of the cached providers.
     */
    boolean isIdentityProvider(final String id) {
        if (id == null) {
            return false;
        }
        for (IdpConfiguration idpConfiguration : getIdentityProviders()) {
            if (idpConfiguration.getId().equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Edits provider.xml in place: it parses the file, adds the certificate unless the same base64
     * text is already there, and writes the file back, which renews the state id. Null or empty
     * bytes do nothing.
     */
    public void addIdpCert(final String id, final byte[] certBytes) {
        if (certBytes == null || certBytes.length == 0) {
            return;
        }
        final Document document = SamlXmlParser.parseProviderDocument(getProviderXmlFile(getProviderDirectory(id)));
        final Element element = document.getDocumentElement();
        addCertificate(element, certBytes);
        persistProviderDocument(getProviderDirectory(id), document);
    }

    /**
     * Matches certificates by their formatted SHA-1 fingerprint. The file is rewritten and the
     * state id renewed even when nothing matched.
     */
    public void deleteIdpCert(final String id, final String deleteFingerprint) {
        final Document document = SamlXmlParser.parseProviderDocument(getProviderXmlFile(getProviderDirectory(id)));
        final Element element = document.getDocumentElement();
        final NodeList certificates = element.getElementsByTagName(CERTIFICATE);
        for (int i = 0; i < certificates.getLength(); i++) {
            final Node certE = certificates.item(i);
            final String textContent = certE.getTextContent();
            final byte[] certBytes = Base64.decodeBase64(textContent);
            final String fingerprint = Fingerprint.formatSsha1Fingerprint(certBytes);
            if (deleteFingerprint.equals(fingerprint)) {
                element.removeChild(certE);
            }
        }
        persistProviderDocument(getProviderDirectory(id), document);
    }

    /**
     * Having no license at all counts as invalid.
     */
    public boolean isLicenseValid() {
        final com.atlassian.upm.api.util.Option<PluginLicense> optionalLicense = pluginLicenseManager.getLicense();
        if (!optionalLicense.isDefined()) {
            return false;
        }
        final PluginLicense pluginLicense = optionalLicense.get();
        return pluginLicense.isValid();
    }


    public int countActiveProviders() {
        return io.vavr.collection.List.ofAll(getIdentityProviders())
                .filter(IdpConfiguration::isEnabled)
                .size();
    }

    public boolean isAnyProvidersSaved() {
        return !getIdentityProviders().isEmpty();
    }

    /**
     * True once any KEYS setting holds a value, and that includes the state id stored by any
     * provider or draft change.
     */
    public boolean isAnySettingsConfigured() {
        return io.vavr.collection.List.of(KEYS.values())
                .exists(key -> Option.of(settings.get(key.key)).isDefined());
    }

    /**
     * Anything but the literal "false", including an unset value, means enabled; the key-expiry
     * warning below follows the same rule.
     */
    public boolean isFederatedSsoEnabled() {
        return !"false".equals(settings.get(KEYS.SAML_ENABLED.key));
    }

    public void setFederatedSsoEnabled(final boolean idpLoginEnabled) {
        settings.put(KEYS.SAML_ENABLED.key, Boolean.toString(idpLoginEnabled));
    }

    public boolean isWarnSamlKeyExpires() {
        return !"false".equals(settings.get(KEYS.WARN_SAML_KEY_EXPIRES.key));
    }

    public void setWarnSamlKeyExpires(final boolean warnSamlKeyExpires) {
        settings.put(KEYS.WARN_SAML_KEY_EXPIRES.key, Boolean.toString(warnSamlKeyExpires));
    }

    /**
     * Deletes drafts/<id>.draft. The state id is renewed only when the delete succeeds, and
     * failures are logged rather than thrown.
     */
    public void removeDraft(final String id){
        final File draftDirectory = new File(getDraftsDirectory(), id+".draft");
        try{
            FileUtils.deleteDirectory(draftDirectory);
            updateStateId();
        } catch (final IOException e) {
            log.error("Unable to remove draft.", e);
        }
    }

    /**
     * Requires commonWizardState.idp_id; getString throws when it is missing, before anything is
     * written. The JSON goes to drafts/<idp_id>.draft/provider_draft.json, the layout readDrafts
     * scans, and writeStringToFile creates the folders as needed.
     */
    public void addDraft(JSONObject data) throws IOException {
        final String idpId = Option.of(data.getJSONObject("commonWizardState").getString("idp_id"))
                .getOrElseThrow(() -> new IllegalArgumentException("idp_id invalid"));

        final File draftJsonFile = Option.of(getDraftsDirectory())
                .map(draftsDir -> new File(draftsDir, idpId + ".draft"))
                .map(draftDir -> new File(draftDir, "provider_draft.json"))
                .getOrElseThrow(() -> new InternalError("Could not create draft file"));

        // write to file
        FileUtils.writeStringToFile(draftJsonFile, data.toString(), StandardCharsets.UTF_8);
        updateStateId();
    }

    /**
     * Returns null when the path does not exist or cannot be read as properties; read errors are
     * logged.
     */
    Properties readDraft(final String id){
        final File draft = new File(getDraftsDirectory(), id+".draft");
        if(!draft.exists()){
            return null;
        }
        final Properties props = new Properties();
        try(final InputStreamReader in = new InputStreamReader(Files.newInputStream(draft.toPath()), StandardCharsets.UTF_8)){
            props.load(in);
        } catch (final IOException e) {
            log.error("Unable to read drafts.", e);
            return null;
        }
        return props;
    }

    /**
     * Uses the same ", " joining as commaSeparated. With the TreeSet from parsing, ids come out in
     * ascending order, so {3, 10} gives "3, 10".
     */
    private String commaSeparatedLongs(final Set<Long> longs) {
        final StringBuilder sb = new StringBuilder();
        for (Long l : longs) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(l);
        }
        return sb.toString();
    }

    /**
     * Adds one element per group, named by key, carrying only the name attribute.
     */
    private void addGroupElements(final Element provider, final String key, final Collection<ManagedGroup> managedGroups) {
        for (final ManagedGroup managedGroup : managedGroups) {
            final Element element = provider.getOwnerDocument().createElement(key);
            element.setAttribute(NAME, managedGroup.getName());
            provider.appendChild(element);
        }
    }

    /**
     * Nothing happens when both passwords are null or when they are equal, and without an active
     * key no file is touched. Otherwise every .jks file in the keys folder gets the new password,
     * standby keys included. This method does not change the password stored in plugin settings.
     */
    void updateSigningKeyPassword(final String currentPassword, final String newPassword) {
        if (currentPassword == null && newPassword == null) {
            return;
        }
        if (currentPassword != null && currentPassword.equals(newPassword)) {
            return;
        }
        if (isActiveSigningKeyDefined()) {
            final SamlKeyGenerator generator = new SamlKeyGenerator(secureRandom);
            // Read every keystore with the current password before changing any of them
            final File[] keystoreFiles = getSigningKeysDirectory().listFiles(pathname -> pathname.getName().endsWith(".jks"));
            if (keystoreFiles != null) {
                for (File file : keystoreFiles) {
                    // If reading any keystore throws, the method stops before updatePassword has
                    // touched a file.
                    generator.getPrivateKey(file, currentPassword);
                }
                for (File file : keystoreFiles) {
                    generator.updatePassword(file, currentPassword, newPassword);
                }
            }
        }
    }

    /**
     * Debug output holding the string-valued KEYS settings plus the effective redirect delay.
     */
    @Override
    public JSONObject asJson() {
        final JSONObject json = new JSONObject();
        json.put("settings", getSettings());
        json.put("redirectProgressDelay", getRedirectProgressDelay());
        return json;
    }

    /**
     * The global plugin settings that getSettings exports, restoreSettings replaces and
     * isAnySettingsConfigured checks; key is the string stored in plugin settings.
     */
    private enum KEYS {
        SAML_STATE_ID("samlStateId"),
        SAML_ENABLED("samlEnabled"),
        WARN_SAML_KEY_EXPIRES("warnSamlKeyExpires"),
        SAML_PRIVATE_KEY_PASSWORD("samlPrivateKeyPassword"),
        REDIRECT_CUSTOM_PROGRESS_DELAY("redirectCustomProgressDelay"),
        LOGIN_ENABLED_FOR_JSD("loginEnabledForJSD");
        private final String key;

        KEYS(final String key) {
            this.key = key;
        }
    }

    /**
     * Snapshot of providers and drafts with final fields, tagged with the state id it was built
     * for; currentState replaces it as a whole and never changes it in place.
     */
    private static class ProviderState {
        private final String stateId;
        private final Collection<IdpConfiguration> idpConfigurations;
        private final Collection<JSONObject> drafts;

        ProviderState(String stateId, Collection<IdpConfiguration> idpConfigurations, Collection<JSONObject> drafts) {
            this.stateId = stateId;
            this.idpConfigurations = idpConfigurations;
            this.drafts = drafts;
        }

        Collection<IdpConfiguration> getIdpConfigurations() {
            return idpConfigurations;
        }

        Collection<JSONObject> getDrafts(){return drafts;}

        /**
         * Null-safe comparison: a snapshot built with a null id matches only a null stored id, and
         * a non-null id matches only an equal one.
         */
        boolean isCurrent(final String stateId) {
            if (stateId == null) {
                return this.stateId == null;
            } else {
                return stateId.equals(this.stateId);
            }
        }
    }

    public static class IdpServletUtil {
        /**
         * Pulls the id out of the path info with a greedy regex. "/providers/abc/config" gives
         * "abc", but "/providers/abc/tests/x" gives "abc/tests", because the middle group runs to
         * the last slash. A path that does not match, such as "/providers/abc", comes back
         * unchanged, and a null request gives "".
         */
        public static String getId(final HttpServletRequest req) {
            return Option.of(req)
                    .map(HttpServletRequest::getPathInfo)
                    // "providers": "/providers/:id/*"
                    .map(pathInfo -> pathInfo.replaceAll("(.*" + IDENTITY_PROVIDERS_URL_ROOT + "/)(.+)(/.*)", "$2"))
                    .getOrElse("");
        }
    }

    /**
     * parseIdpProvider falls back to FULL_NAME for anything other than the exact text
     * FIRST_AND_LAST_NAME.
     */
    public enum NAME_ATTRIBUTE_MAPPING {
        FULL_NAME,
        FIRST_AND_LAST_NAME
    }
}
