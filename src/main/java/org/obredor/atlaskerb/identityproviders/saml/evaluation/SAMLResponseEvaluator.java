/*
 * Turns a validated SAML response into an evaluation result for the inherited ResponseEvaluator
 * logic. findAttributes gathers the bearer NameID and every attribute value from all assertions,
 * tagging each with the kind of username it could supply. The result object uses those tags to
 * pick the configured username. Only when one is found are the name and email looked up in the
 * same assertions and packed into a UserRecipe for evaluateResult. The lookup maps are filled once
 * in the constructor and only read afterwards. findSamlGroups separately collects group and role
 * values for callers.
 */
package org.obredor.atlaskerb.identityproviders.saml.evaluation;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.obredor.atlaskerb.hostapp.HostAppFactory;
import org.obredor.atlaskerb.identityproviders.AttributeInfo;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.ResponseEvaluator;
import org.obredor.atlaskerb.identityproviders.UserProperty;
import org.obredor.atlaskerb.identityproviders.UserRecipe;
import org.obredor.atlaskerb.identityproviders.enums.UsernameAttribute;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.saml.SamlIdpConfiguration;
import org.obredor.atlaskerb.userlookup.UserLookupService;
import org.obredor.samllib.validation.SamlResponseValidationResult;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.Attribute;
import org.opensaml.saml.saml2.core.AttributeStatement;
import org.opensaml.saml.saml2.core.NameID;
import org.opensaml.saml.saml2.core.SubjectConfirmation;
import org.springframework.stereotype.Component;

/**
 * Spring component whose per-kind maps link known attribute names to display labels. Their key
 * sets decide how an attribute is classified and which attributes are searched when no explicit
 * name is configured.
 */
@Component
public class SAMLResponseEvaluator extends ResponseEvaluator {

    /**
     * Union of all known attribute names plus group, role, token binding and NameID format names,
     * used only as labels through getKnownAttributeNames; no lookup in this class reads it.
     */
    private final Map<String,String> knownAttributeNames = new HashMap<>();

    /**
     * Keys of these maps are matched exactly and case-sensitively against attribute names; the
     * values are only labels.
     */
    private final Map<String,String> nameAttrs = new HashMap<>();
    private final Map<String,String> windowsAccountNameAttrs = new HashMap<>();
    private final Map<String,String> emailAttrs = new HashMap<>();
    private final Map<String,String> givenNameAttrs = new HashMap<>();
    private final Map<String,String> surnameAttrs = new HashMap<>();
    private final Map<String,String> upnAttrs = new HashMap<>();

    @Inject
    public SAMLResponseEvaluator(@ComponentImport UserManager userManager,
                                 HostAppFactory hostAppFactory,
                                 UserLookupService userLookupService) {
        // The host application instance is resolved once here from the factory and handed to the
        // base class together with the user services.
        super(userManager, userLookupService, hostAppFactory.getInstance());
        //NameAttribute
        nameAttrs.put("http://schemas.xmlsoap.org/ws/2005/05/identity/claims/name", "Name");
        nameAttrs.put("name", "Name");
        nameAttrs.put("DisplayName", "Name");
        nameAttrs.put("displayName", "Name");
        nameAttrs.put("cn", "Common Name");
        nameAttrs.put("http://schemas.xmlsoap.org/claims/CommonName", "Common Name");
        nameAttrs.put("http://wso2.org/claims/fullname", "Name");
        //Given Name
        givenNameAttrs.put("http://schemas.xmlsoap.org/ws/2005/05/identity/claims/givenname", "GivenName");
        givenNameAttrs.put("givenname", "GivenName");
        givenNameAttrs.put("givenName", "GivenName");
        //Surname
        surnameAttrs.put("http://schemas.xmlsoap.org/ws/2005/05/identity/claims/surname", "Surname");
        surnameAttrs.put("surname", "Surname");
        //Email
        emailAttrs.put("http://schemas.xmlsoap.org/ws/2005/05/identity/claims/emailaddress", "E-Mail");
        emailAttrs.put("http://schemas.xmlsoap.org/ws/2005/05/identity/claims/email", "E-Mail");
        emailAttrs.put("http://schemas.xmlsoap.org/claims/EmailAddress", "E-Mail");
        emailAttrs.put("EmailAddress", "E-Mail");
        emailAttrs.put("emailaddress", "E-Mail");
        emailAttrs.put("email", "E-Mail");
        emailAttrs.put("mail", "E-Mail");
        emailAttrs.put("e-mail", "E-Mail");
        emailAttrs.put("Email", "E-Mail");
        emailAttrs.put("http://wso2.org/claims/emailaddress", "E-Mail");
        //Windows Account Name
        windowsAccountNameAttrs.put("http://schemas.microsoft.com/ws/2008/06/identity/claims/windowsaccountname", UsernameAttribute.WINDOWS_ACCOUNT_NAME.getDisplayName());
        //UPN / User Principal Name
        upnAttrs.put("http://schemas.xmlsoap.org/ws/2005/05/identity/claims/upn", "UPN");
        upnAttrs.put("http://schemas.xmlsoap.org/claims/UPN", "UPN");
        upnAttrs.put("upn", "UPN");
        upnAttrs.put("userPrincipalName", "UPN");

        // The per-kind maps have disjoint keys, so merging them loses nothing; the Windows account
        // name is added by hand with its own label because its map is not merged.
        knownAttributeNames.putAll(nameAttrs);
        knownAttributeNames.putAll(givenNameAttrs);
        knownAttributeNames.putAll(surnameAttrs);
        knownAttributeNames.putAll(emailAttrs);
        knownAttributeNames.putAll(upnAttrs);
        knownAttributeNames.put("http://schemas.microsoft.com/ws/2008/06/identity/claims/windowsaccountname", "Windows account name");
        knownAttributeNames.put("http://schemas.microsoft.com/2015/12/devicecontext/claims/tokenbindingid", "Token Binding ID");
        knownAttributeNames.put("http://schemas.xmlsoap.org/claims/Group", "Group");
        knownAttributeNames.put("http://schemas.microsoft.com/ws/2008/06/identity/claims/role", "Role");
        knownAttributeNames.put("http://schemas.microsoft.com/ws/2008/06/identity/claims/groups", "Group");
        knownAttributeNames.put("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified", "Unspecified NameID");
        knownAttributeNames.put("urn:oasis:names:tc:SAML:2.0:nameid-format:entity", "Entity NameID");
    }

    /**
     * Both the username and the recipe come from the same samlResult.getAssertions() list. Null or
     * empty name and email settings mean auto-detect from the known maps; the value NAME_ID means
     * use the subject's NameID.
     */
    public SAMLResponseEvaluationResult evaluate(final SamlIdpConfiguration idpConfiguration,
                                                 final SamlResponseValidationResult samlResult,
                                                 final List<Pair<UsernameAttribute, String>> usernameAttributePriority,
                                                 final IdpConfiguration.UserLookupAttribute userLookupAttribute,
                                                 final IdpConfiguration.UserLookupTransform userLookupTransform,
                                                 final String nameAttribute,
                                                 final String givenNameAttribute,
                                                 final String surnameAttribute,
                                                 final IdpConfManager.NAME_ATTRIBUTE_MAPPING nameAttributeMapping,
                                                 final String emailAttribute,
                                                 boolean addDefaultGroups) {

        // Find the username
        List<AttributeInfo> attributeInfos = findAttributes(samlResult, usernameAttributePriority);

        // The result object chooses, from the tagged attribute infos and the priority list, which
        // attribute gives the username and what username to search for.
        SAMLResponseEvaluationResult result = new SAMLResponseEvaluationResult(idpConfiguration, attributeInfos, samlResult, usernameAttributePriority, nameAttributeMapping);

        UserRecipe userRecipe = null;

        // Without a configured username attribute no name or email is looked up, and
        // evaluateResult receives a null recipe.
        if (result.isConfiguredUsernameAttributeFound()) {
            // Find the name and email address
            userRecipe = findUserRecipe(samlResult.getAssertions(), result.getConfiguredUsernameAttributeInfo(), result.getSearchedUsername(), nameAttribute, givenNameAttribute, surnameAttribute, nameAttributeMapping, emailAttribute);
        }

        // The generic outcome is cast back to the SAML type; if that does not succeed, getOrElse
        // falls back to the result built above, so callers always get a
        // SAMLResponseEvaluationResult.
        return evaluateResult(idpConfiguration, result, userRecipe, addDefaultGroups)
                .mapTry(SAMLResponseEvaluationResult.class::cast)
                .getOrElse(result);
    }

    /**
     * Attribute names are compared ignoring case, so "groups" and "GROUPS" both count. The TreeSet
     * sorts values and drops duplicates across assertions: Role values "b", "a", "a" give {"a",
     * "b"}.
     */
    public Set<String> findSamlGroups(final List<Assertion> assertions) {
        Set<String> groups = new TreeSet<>();

        for (Assertion assertion : assertions) {
            for (AttributeStatement attributeStatement : assertion.getAttributeStatements()) {
                for (Attribute attribute : attributeStatement.getAttributes()) {
                    if (StringUtils.equalsAnyIgnoreCase(
                            attribute.getName(),
                            "Group", "Groups", "Role", "Roles",
                            "http://schemas.microsoft.com/ws/2008/06/identity/claims/role",
                            "http://schemas.microsoft.com/ws/2008/06/identity/claims/groups",
                            "http://schemas.xmlsoap.org/claims/Group",
                            "geVdsGroupIDmemberOf")) {
                        for (XMLObject attr : attribute.getAttributeValues()) {
                            groups.add(attr.getDOM().getTextContent());
                        }
                    }
                }
            }
        }

        return groups;
    }

    /**
     * Builds one AttributeInfo per value, in document order: NameID entries first, then
     * attributes, assertion by assertion. Attributes that match no known map and no priority entry
     * still appear, with a null username type.
     */
    private List<AttributeInfo> findAttributes(final SamlResponseValidationResult result,
                                               final List<Pair<UsernameAttribute, String>> usernameAttributePriority) {
        List<AttributeInfo> attributes = new ArrayList<>();

        List<Assertion> assertions = result.getAssertions();

        for (Assertion assertion : assertions) {
            // NameID
            //For the NameId we currently only search for the method urn:oasis:names:tc:SAML:2.0:cm:bearer
                if(assertion.getSubject() != null && assertion.getSubject().getSubjectConfirmations() != null) {
                    for (SubjectConfirmation subjectConfirmation : assertion.getSubject().getSubjectConfirmations()) {
                        // Only bearer confirmations count. The NameID is added once per matching
                        // confirmation, so a subject with two bearer confirmations gives two
                        // identical entries.
                        if(subjectConfirmation.getMethod().equals("urn:oasis:names:tc:SAML:2.0:cm:bearer")) {
                            NameID nameID = assertion.getSubject().getNameID();
                            if (nameID != null) {
                                // A NameID without a Format is recorded under the NAME_ID display
                                // name, so the info always has a name.
                                String format = nameID.getFormat() != null ? nameID.getFormat() : UsernameAttribute.NAME_ID.getDisplayName();
                                attributes.add(new AttributeInfo(format, nameID.getValue(), UsernameAttribute.NAME_ID));
                            }
                        }
                    }
                }

            if(assertion.getAttributeStatements() != null) {
                for (AttributeStatement attributeStatement : assertion.getAttributeStatements()) {
                    if (attributeStatement.getAttributes() != null) {
                        for (Attribute attribute : attributeStatement.getAttributes()) {
                            UsernameAttribute usernameAttribute = null;

                            // Known names are checked per kind. Since the map keys never overlap,
                            // at most one branch matches.
                            if (upnAttrs.containsKey(attribute.getName())) {
                                usernameAttribute = UsernameAttribute.UPN;
                            } else if (emailAttrs.containsKey(attribute.getName())) {
                                usernameAttribute = UsernameAttribute.MAIL;
                            } else if (nameAttrs.containsKey(attribute.getName())) {
                                usernameAttribute = UsernameAttribute.NAME;
                            } else if (windowsAccountNameAttrs.containsKey(attribute.getName())) {
                                usernameAttribute = UsernameAttribute.WINDOWS_ACCOUNT_NAME;
                            }

                            // A configured custom name outranks the built-in kind. If the priority
                            // list holds a pair whose right value is "mail", the "mail" attribute
                            // is tagged CUSTOM_SAML_ATTRIBUTE_NAME instead of MAIL.
                            // StringUtils.equals is exact and null-safe.
                            if(usernameAttributePriority != null) {
                                for (Pair<UsernameAttribute, String> pair : usernameAttributePriority) {
                                    if(StringUtils.equals(pair.getRight(), attribute.getName())) {
                                        usernameAttribute = UsernameAttribute.CUSTOM_SAML_ATTRIBUTE_NAME;
                                        break;
                                    }
                                }
                            }


                            // A multi-valued attribute gives several infos with the same name and
                            // type. requireNonNull throws a NullPointerException for a value that
                            // has no DOM.
                            for (XMLObject valueObject : attribute.getAttributeValues()) {
                                attributes.add(new AttributeInfo(
                                        attribute.getName(),
                                        Objects.requireNonNull(valueObject.getDOM()).getTextContent(),
                                        usernameAttribute));
                            }
                        }
                    }
                }
            }
        }

        return attributes;
    }

    /**
     * Builds the recipe from the username already chosen plus a name and an email found in the
     * assertions; name and email may each be null when nothing matches.
     */
    private UserRecipe findUserRecipe(final List<Assertion> assertions,
                                      AttributeInfo usernameAttributeInfo,
                                      String searchedUsername,
                                      final String nameAttribute,
                                      final String givenNameAttribute,
                                      final String surnameAttribute,
                                      final IdpConfManager.NAME_ATTRIBUTE_MAPPING nameAttributeMapping,
                                      final String emailAttribute) {
        // A placeholder "unknown" info keeps the username property buildable when the result
        // reports no attribute info.
        if (usernameAttributeInfo == null) {
            usernameAttributeInfo = new AttributeInfo("unknown", "unknown", UsernameAttribute.CUSTOM_SAML_ATTRIBUTE_NAME);
        }
        // The property pairs the source attribute's name with the searched username, not with the
        // raw attribute value.
        UserProperty username = new UserProperty(
                usernameAttributeInfo.getName(),
                searchedUsername);

        UserProperty name;

        // FULL_NAME uses the auto-detect or explicit rules in findNameUserAttribute. Any other
        // mapping builds the name from exactly the configured given-name and surname attributes.
        if(IdpConfManager.NAME_ATTRIBUTE_MAPPING.FULL_NAME.equals(nameAttributeMapping)) {
            name = findNameUserAttribute(assertions, nameAttrs.keySet(), givenNameAttrs.keySet(), surnameAttrs.keySet(), nameAttribute);
        } else {
            // Each lookup takes the first value of the first attribute with exactly that name.
            UserProperty givenName = findUserAttribute(assertions, Collections.singleton(givenNameAttribute));
            UserProperty surname = findUserAttribute(assertions, Collections.singleton(surnameAttribute));
            if (givenName != null && surname != null) {
                // Both parts join with one space: "Ada" and "Lovelace" give "Ada Lovelace", with
                // both source attribute names kept in order.
                name = new UserProperty(
                        new String[]{givenName.getAttributeNames()[0], surname.getAttributeNames()[0]},
                        givenName.getValue() + " " + surname.getValue());
            } else if (givenName != null) {
                name = new UserProperty(
                        new String[]{givenName.getAttributeNames()[0]},
                        givenName.getValue());
            } else if (surname != null) {
                name = new UserProperty(
                        new String[]{surname.getAttributeNames()[0]},
                        surname.getValue());
            } else {
                name = null;
            }
        }
        // The email is looked up on its own, whatever name mapping is used.
        UserProperty email = findEmailAttribute(assertions, emailAttribute);

        return new UserRecipe(
                username,
                name,
                email
        );
    }

    /**
     * The parameters shadow the fields of the same names; the caller passes the key sets of those
     * fields.
     */
    private UserProperty findNameUserAttribute(final List<Assertion> assertions,
                                               final Set<String> nameAttrs,
                                               final Set<String> givenNameAttrs,
                                               final Set<String> surnameAttrs,
                                               final String nameAttribute) {
        // Auto-detect order: given name plus surname, then a full-name attribute, then given name
        // alone, then surname alone. A response with displayName "A. L.", givenname "Ada" and
        // surname "Lovelace" gives "Ada Lovelace".
        if(nameAttribute == null || "".equals(nameAttribute)) {
            UserProperty nameProperty = findUserAttribute(assertions, nameAttrs);
            UserProperty givenName = findUserAttribute(assertions, givenNameAttrs);
            UserProperty surname = findUserAttribute(assertions, surnameAttrs);
            if(givenName != null && surname != null) {
                return new UserProperty(
                        new String[] {givenName.getAttributeNames()[0], surname.getAttributeNames()[0]},
                        givenName.getValue() + " " + surname.getValue());
            }
            if(nameProperty != null) {
                return nameProperty;
            }
            if(givenName != null) {
                return givenName;
            }
            if(surname != null) {
                return surname;
            }
            return null;
        } else {
            // The configured value is compared with the enum constant's name, not its display
            // name, to select the subject NameID.
            if(UsernameAttribute.NAME_ID.name().equals(nameAttribute)) {
                return findNameId(assertions);
            } else {
                return findUserAttribute(assertions, Collections.singleton(nameAttribute));
            }
        }
    }

    /**
     * Returns the NameID of the first assertion with a bearer confirmation. Unlike findAttributes,
     * the format is passed as it is and may be null.
     */
    private UserProperty findNameId(final List<Assertion> assertions) {
        for(Assertion assertion : assertions) {
            if(assertion.getSubject() != null && assertion.getSubject().getSubjectConfirmations() != null) {
                for (SubjectConfirmation subjectConfirmation : assertion.getSubject().getSubjectConfirmations()) {
                    if(subjectConfirmation.getMethod().equals("urn:oasis:names:tc:SAML:2.0:cm:bearer")) {
                        NameID nameID = assertion.getSubject().getNameID();
                        if (nameID != null) {
                            return new UserProperty(nameID.getFormat(), nameID.getValue());
                        }
                    }
                }
            }
        }
        return null;
    }

    private UserProperty findEmailAttribute(final List<Assertion> assertions,
                                            final String emailAttribute) {
        // An empty setting searches every known email name. The first match in document order
        // wins, not the order of the map's keys.
        if(emailAttribute == null || "".equals(emailAttribute)) {
            return findUserAttribute(assertions, emailAttrs.keySet());
        } else {
            if(UsernameAttribute.NAME_ID.name().equals(emailAttribute)) {
                return findNameId(assertions);
            } else {
                return findUserAttribute(assertions, Collections.singleton(emailAttribute));
            }
        }
    }

    /**
     * Returns the first value of the first attribute, in document order, whose name is in the set.
     * An attribute with no values is skipped and the search goes on. Null is returned when nothing
     * matches or the list is empty.
     */
    private UserProperty findUserAttribute(final List<Assertion> assertions,
                                           final Set<String> attrNames) {
        for (Assertion assertion : assertions) {
            for (AttributeStatement attributeStatement : assertion.getAttributeStatements()) {
                for (Attribute attribute : attributeStatement.getAttributes()) {
                    if (attrNames.contains(attribute.getName())) {
                        for (XMLObject attr : attribute.getAttributeValues()) {
                            return new UserProperty(attribute.getName(), attr.getDOM().getTextContent());
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Returns the field itself, not a copy, so changes made by callers affect this shared
     * component.
     */
    public Map<String, String> getKnownAttributeNames() {
        return knownAttributeNames;
    }
}
