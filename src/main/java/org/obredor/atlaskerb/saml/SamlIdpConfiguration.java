/*
 * Holds the settings of one SAML identity provider on top of the shared identity-provider settings
 * in IdpConfiguration, and serializes them to JSON. The constructor forwards the common settings
 * to the superclass and keeps the SAML-specific ones in final fields, which the getters return as
 * stored. asJson extends the superclass JSON with these fields, turning each stored signing
 * certificate into a summary object and each enum into its constant name. getProtocol, isOidc and
 * isSaml return constants that mark every instance as SAML.
 */
package org.obredor.atlaskerb.saml;

import io.vavr.control.Option;

import java.security.cert.X509Certificate;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.ManagedGroup;
import org.obredor.atlaskerb.identityproviders.enums.UsernameAttribute;
import org.obredor.atlaskerb.saml.login.RedirectProperties;
import org.obredor.samllib.validation.SAMLSessionIdentification;

public class SamlIdpConfiguration extends IdpConfiguration {


    /**
     * The parameters are split between two places: allowCreate, singleLogoutServiceURL and the
     * other SAML settings are kept in this class, while singleLogoutReturnURL, redirectProperties,
     * jsmRedirectProperties and tlsFingerprint go to the superclass. Adding or moving a parameter
     * therefore means editing both this list and the super call.
     */
    public SamlIdpConfiguration(boolean mfaRequired, String mfaAttribute, AllowCreate allowCreate, Set<String> defaultGroups, Map<String, String> defaultGroupsRules, boolean autoUpdateKnownDomains, String customEmailAttribute, String customNameAttribute, String customGivenNameAttribute, String customSurnameAttribute, IdpConfManager.NAME_ATTRIBUTE_MAPPING nameAttributeMapping, boolean enabled, String id, Optional<Long> jitDirectory, Kind kind, LinkedHashSet<String> knownDomains, boolean createAllIncomingGroups, boolean removeNonIdpGroupsFromUser, List<ManagedGroup> managedGroups, List<ManagedGroup> autoGroups, boolean managedGroupsRequiredForJITCreation, String name, String notificationEmails, List<Pair<String, String>> userTransformationRegexes, List<Pair<UsernameAttribute, String>> usernameAttributePriority, boolean singleLogoutEnabled, UserActivatePolicy userActivatePolicy, UserLookupAttribute userLookupAttribute, UserLookupTransform userLookupTransform, UsernamePolicy usernamePolicy, UserNotFoundPolicy userNotFoundPolicy, UserUpdateNamePolicy userUpdateNamePolicy, UserUpdateEmailPolicy userUpdateEmailPolicy, AutoCreateUserPolicy autoCreateUserPolicy, boolean hostedDomain, Set<String> idpGroupsAttribute, Map<String, String> userProfileKeyTransformations, boolean authenticatedAnonymousBrowsingEnabled, String tlsFingerprint, String authnContextClassRef, String customNameIdFormat, boolean encryptedAssertionsRequired, boolean instantLoginUrlInSession, boolean usePostBinding, String idpURL, String issuer, IssuerPolicy issuerPolicy, String metadataURL, NameIdFormat nameIdFormat, SAMLSessionIdentification.ValidationPolicy sessionIdentificationValidationPolicy, List<byte[]> signingCerts, String singleLogoutServiceURL, String singleLogoutReturnURL, RequestedAuthnContextComparison requestedAuthnContextComparison, RequestedAuthnContextPolicy requestedAuthnContextPolicy, boolean autoRefreshMetadataEnabled, RedirectProperties redirectProperties, RedirectProperties jsmRedirectProperties) {
        // The super call takes its own order: singleLogoutReturnURL comes after idpGroupsAttribute
        // and tlsFingerprint comes last, not where they sit in this constructor's list.
        super(mfaRequired, mfaAttribute, defaultGroups, defaultGroupsRules, autoUpdateKnownDomains, customEmailAttribute, customNameAttribute, customGivenNameAttribute, customSurnameAttribute, nameAttributeMapping, enabled, id, jitDirectory, kind, knownDomains, createAllIncomingGroups, removeNonIdpGroupsFromUser, managedGroups, autoGroups, managedGroupsRequiredForJITCreation, name, notificationEmails, userTransformationRegexes, usernameAttributePriority, singleLogoutEnabled, userActivatePolicy, userLookupAttribute, userLookupTransform, usernamePolicy, userNotFoundPolicy, userUpdateNamePolicy, userUpdateEmailPolicy, autoCreateUserPolicy, hostedDomain, idpGroupsAttribute, singleLogoutReturnURL, userProfileKeyTransformations, authenticatedAnonymousBrowsingEnabled, redirectProperties, jsmRedirectProperties, tlsFingerprint);
        this.idpURL = idpURL;
        // The list is stored by reference. Each entry is certificate bytes that CertTool.parse and
        // CertTool.fingerPrint accept in asJson.
        this.signingCerts = signingCerts;
        this.encryptedAssertionsRequired = encryptedAssertionsRequired;
        this.instantLoginUrlInSession = instantLoginUrlInSession;
        this.usePostBinding = usePostBinding;
        this.metadataURL = metadataURL;
        this.singleLogoutServiceURL = singleLogoutServiceURL;
        this.sessionIdentificationValidationPolicy = sessionIdentificationValidationPolicy;
        this.requestedAuthnContextPolicy = requestedAuthnContextPolicy;
        this.requestedAuthnContextComparison = requestedAuthnContextComparison;
        this.authnContextClassRef = authnContextClassRef;
        this.issuerPolicy = issuerPolicy;
        this.issuer = issuer;
        this.nameIdFormat = nameIdFormat;
        this.customNameIdFormat = customNameIdFormat;
        this.allowCreate = allowCreate;
        this.autoRefreshMetadataEnabled = autoRefreshMetadataEnabled;
    }

    public static final String IDP_ID_SESSION_KEY = "ksso.saml.idp.id";

    public static final String SESSION_USER = "ksso.saml.session.user";

    /**
     * How the issuer of a ksso saml authentication request should be set
     *
     */
    public enum IssuerPolicy {
        DEFAULT,
        CUSTOM
    }

    /**
     * asJson writes this by constant name, so renaming a constant changes the serialized value.
     */
    public enum RequestedAuthnContextPolicy {
        DO_NOT_SEND,
        CUSTOM
    }

    /**
     * The constants match, in upper case, the comparison values of the SAML 2.0
     * RequestedAuthnContext element, and asJson writes them by name.
     */
    public enum RequestedAuthnContextComparison {
        EXACT,
        MINIMUM,
        MAXIMUM,
        BETTER
    }
    private final String idpURL;
    private final List<byte[]> signingCerts;
    private final boolean encryptedAssertionsRequired;
    private final boolean instantLoginUrlInSession;
    private final boolean usePostBinding;
    private final String metadataURL;
    private final String singleLogoutServiceURL;
    private final RequestedAuthnContextPolicy requestedAuthnContextPolicy;
    private final RequestedAuthnContextComparison requestedAuthnContextComparison;
    private final String authnContextClassRef;
    private final IssuerPolicy issuerPolicy;
    private final String issuer;
    private final AllowCreate allowCreate;
    private final NameIdFormat nameIdFormat;
    private final String customNameIdFormat;
    /**
     * May be null; asJson then reports the library's default policy in its place.
     */
    private final SAMLSessionIdentification.ValidationPolicy sessionIdentificationValidationPolicy;

    private final boolean autoRefreshMetadataEnabled;

    /**
     * The SAML 2.0 authentication context class for password login over a protected transport,
     * taken from the standard's list of classes.
     */
    public static final String DEFAULT_AUTHN_CONTEXT_CLASS_REF = "urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport";

    @Override
    public SSOProtocol getProtocol() {
        return SSOProtocol.SAML;
    }


    public IssuerPolicy getIssuerPolicy() {
        return issuerPolicy;
    }

    public String getIssuer() {
        return issuer;
    }

    public String getIdpURL() {
        return idpURL;
    }

    public String getMetadataUrl() {
        return this.metadataURL;
    }

    public String getSingleLogoutServiceURL() {
        return this.singleLogoutServiceURL;
    }
    /**
     * The result depends only on the IdP URL. It is true when the URL is non-null and contains
     * "/adfs/ls", and false for a null URL or any other path. For example, a URL ending in
     * /adfs/ls/ gives true.
     */
    public boolean supportForceAuthn() {
        //currently only ADFS is supported
        return getIdpURL() != null && getIdpURL().contains("/adfs/ls");
    }


    /**
     * Returns the stored list itself, so callers share it with this object.
     */
    public List<byte[]> getSigningCerts() {
        return signingCerts;
    }


    public RequestedAuthnContextPolicy getRequestedAuthnContextPolicy() {
        return requestedAuthnContextPolicy;
    }

    public RequestedAuthnContextComparison getRequestedAuthnContextComparison() {
        return requestedAuthnContextComparison;
    }

    public String getAuthnContextClassRef() {
        return authnContextClassRef;
    }

    public NameIdFormat getNameIdFormat() {
        return nameIdFormat;
    }

    public String getCustomNameIdFormat() {
        return customNameIdFormat;
    }

    public boolean isEncryptedAssertionsRequired() {
        return encryptedAssertionsRequired;
    }

    public boolean isInstantLoginUrlInSession() {
        return instantLoginUrlInSession;
    }

    public boolean isUsePostBinding() {
        return usePostBinding;
    }

    public SAMLSessionIdentification.ValidationPolicy getSessionIdentificationValidationPolicy() {
        return sessionIdentificationValidationPolicy;
    }

    public AllowCreate getAllowCreate() {
        return allowCreate;
    }

    public boolean isAutoRefreshMetadataEnabled() { return autoRefreshMetadataEnabled; }

    /**
     * Fixed answers: every instance of this class is SAML and never OIDC.
     */
    @Override
    public boolean isOidc() {
        return false;
    }

    @Override
    public boolean isSaml() {
        return true;
    }

    @Override
    public JSONObject asJson() {
        // Starts from the superclass JSON so the shared settings appear next to the SAML ones. A
        // key put below with the same name would replace the superclass value.
        JSONObject json = super.asJson();
        json.put("idpURL", getIdpURL());
        // Each signing certificate is parsed and reduced to a summary object, in list order, and
        // the raw bytes are not written. The vavr list is mapped and then turned back into a
        // java.util.List for the JSONArray.
        json.put("signingCerts", new JSONArray(io.vavr.collection.List.ofAll(getSigningCerts()).map(
                bytes -> {
                    X509Certificate cert = CertTool.parse(bytes);
                    JSONObject certJson = new JSONObject();
                    // The dates use Date.toString, so they carry the JVM's default time zone, and
                    // the key size is written as a string, not as a number.
                    certJson.put("subjectDn", cert.getSubjectDN().getName());
                    certJson.put("notBefore", cert.getNotBefore().toString());
                    certJson.put("notAfter", cert.getNotAfter().toString());
                    certJson.put("sigAlgName", cert.getSigAlgName());
                    certJson.put("keySize",String.valueOf(CertTool.getKeySize(cert)));
                    // The fingerprint is computed from the raw bytes rather than from the parsed
                    // certificate.
                    certJson.put("fingerPrint", CertTool.fingerPrint(bytes));
                    return certJson;
                }).asJava()));
        json.put("encryptedAssertionsRequired", isEncryptedAssertionsRequired());
        json.put("instantLoginUrlInSession", isInstantLoginUrlInSession());
        json.put("usePostBinding", isUsePostBinding());
        json.put("metadataURL", getMetadataUrl());
        json.put("singleLogoutServiceURL", getSingleLogoutServiceURL());
        // The enums are written with name(), so renaming a constant changes the JSON output.
        json.put("requestedAuthnContextPolicy", getRequestedAuthnContextPolicy().name());
        json.put("requestedAuthnContextComparison", getRequestedAuthnContextComparison().name());
        json.put("authnContextClassRef", getAuthnContextClassRef());
        json.put("issuerPolicy", getIssuerPolicy().name());
        json.put("issuer", getIssuer());
        json.put("allowCreate", getAllowCreate().name());
        json.put("nameIdFormat", getNameIdFormat().name());
        json.put("customNameIdFormat", getCustomNameIdFormat());
        // Option.of turns a null policy into an empty option, so an unset policy is written as the
        // default policy's name instead of being left out.
        json.put("sessionIdentificationValidationPolicy", Option.of(getSessionIdentificationValidationPolicy()).getOrElse(SAMLSessionIdentification.ValidationPolicy.getDefault()).name());



        return json;
    }


}
