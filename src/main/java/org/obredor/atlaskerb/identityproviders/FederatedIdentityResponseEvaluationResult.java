/*
 * Collects, field by field, what the evaluation of one identity provider response finds, and turns
 * it into a ResponseEvaluationCode. The constructor fixes the attributes and the name mapping and
 * picks the username attribute, whose value seeds searchedUsername. The domain check, search
 * results, resolved principal, profile, directory and user recipe are filled in later through
 * setters, and getCode, getUsername and getFullname read whatever has been set by then. The copy
 * constructor copies references, so the copy shares the same lists and objects with the original.
 */
package org.obredor.atlaskerb.identityproviders;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.sal.api.user.UserProfile;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.obredor.atlaskerb.identityproviders.enums.UsernameAttribute;
import org.obredor.atlaskerb.kerberos.PrincipalEntry;
import org.obredor.atlaskerb.saml.IdpConfManager;

/**
 * What the evaluation of one identity provider response found: its attributes, the configured
 * username attribute, the user searched for and found, the user recipe and the groups.
 */
public abstract class FederatedIdentityResponseEvaluationResult {
    private final IdpConfiguration idpConfiguration;
    private final List<AttributeInfo> attributeInfos;
    private final IdpConfManager.NAME_ATTRIBUTE_MAPPING nameAttributeMapping;
    private final AttributeInfo configuredUsernameAttributeInfo;
    /**
     * Starts as a fresh evaluation; with no setter, only the copy constructor replaces it.
     */
    private GroupEvaluation groupEvaluation = new GroupEvaluation();
    private String searchedUsername;
    /**
     * Defaults to allowed, so getCode reports DOMAIN_NOT_ALLOWED only after
     * setDomainAllowed(false).
     */
    private boolean domainAllowed = true;
    private String userDomain;
    /**
     * Starts empty rather than null, but setSearchResult may replace it with anything, null
     * included.
     */
    private List<UsernameSearchResult> searchResult = new ArrayList<>();
    /**
     * Null means no user was found, which sends getCode down the user-creation branch.
     */
    private PrincipalEntry resolvedPrincipalEntry;
    private UserProfile userProfile;
    private boolean readOnlyDirectory;
    private Directory resolvedUserDirectory;
    private UserRecipe userRecipe;

    /**
     * The username attribute is the first attribute info that matches an entry of the priority
     * list, tried in list order: a custom entry matches the attribute of that name, any other entry
     * an attribute tagged with that kind. Its value is the username searched for until
     * ResponseEvaluator transforms it.
     */
    protected FederatedIdentityResponseEvaluationResult(IdpConfiguration idpConfiguration, List<AttributeInfo> attributeInfos,
                                                        List<Pair<UsernameAttribute, String>> usernameAttributePriority,
                                                        IdpConfManager.NAME_ATTRIBUTE_MAPPING nameAttributeMapping) {
        this.idpConfiguration = idpConfiguration;
        this.attributeInfos = attributeInfos;
        this.nameAttributeMapping = nameAttributeMapping;
        // Must run before the next line, which reads the attribute chosen here.
        this.configuredUsernameAttributeInfo = findConfiguredUsernameAttribute(attributeInfos, usernameAttributePriority);
        // Stays null when no attribute matched, and getUsername then returns null until a setter
        // changes it.
        this.searchedUsername = configuredUsernameAttributeInfo == null ? null : configuredUsernameAttributeInfo.getValue();
    }

    /**
     * A copy sharing the group evaluation, so a changed copy still reports the same groups.
     */
    protected FederatedIdentityResponseEvaluationResult(FederatedIdentityResponseEvaluationResult other) {
        this.idpConfiguration = other.idpConfiguration;
        this.attributeInfos = other.attributeInfos;
        this.nameAttributeMapping = other.nameAttributeMapping;
        this.configuredUsernameAttributeInfo = other.configuredUsernameAttributeInfo;
        this.groupEvaluation = other.groupEvaluation;
        this.searchedUsername = other.searchedUsername;
        this.domainAllowed = other.domainAllowed;
        this.userDomain = other.userDomain;
        // The list itself is shared: adding to it through either object shows in both, while
        // setSearchResult on one only repoints that object.
        this.searchResult = other.searchResult;
        this.resolvedPrincipalEntry = other.resolvedPrincipalEntry;
        this.userProfile = other.userProfile;
        this.readOnlyDirectory = other.readOnlyDirectory;
        this.resolvedUserDirectory = other.resolvedUserDirectory;
        this.userRecipe = other.userRecipe;
    }

    private static AttributeInfo findConfiguredUsernameAttribute(List<AttributeInfo> attributeInfos,
                                                                 List<Pair<UsernameAttribute, String>> usernameAttributePriority) {
        // With no priority list no attribute is chosen, so getCode returns
        // USERNAME_ATTRIBUTE_NOT_FOUND.
        if (usernameAttributePriority == null) {
            return null;
        }
        // Priorities form the outer loop, so priority order beats attribute order. For example,
        // with priorities [custom "uid", then kind K] and attributes [K-tagged "a", "uid" = "b"],
        // the result is "b" even though it comes second; if "b" were blank it would move on to K
        // and return "a".
        for (Pair<UsernameAttribute, String> priority : usernameAttributePriority) {
            for (AttributeInfo info : attributeInfos) {
                // For a custom entry the right side is an attribute name, compared null-safely;
                // for any other entry the right side is ignored and only the tagged kind is
                // compared, so an untagged attribute matches no entry whose kind is set.
                final boolean matches = priority.getLeft() == UsernameAttribute.CUSTOM_SAML_ATTRIBUTE_NAME
                        ? StringUtils.equals(priority.getRight(), info.getName())
                        : priority.getLeft() == info.getUsernameAttribute();
                // A matching attribute with a null or blank value is skipped and the search goes
                // on.
                if (matches && StringUtils.isNotBlank(info.getValue())) {
                    return info;
                }
            }
        }
        return null;
    }

    /**
     * SUCCESS when the user exists and is active, or is unknown but can be created from a complete
     * recipe; otherwise the first rule the response breaks.
     */
    public ResponseEvaluationCode getCode() {
        // The checks run in this order and the first failure wins, so a missing username attribute
        // is reported even when the domain would also be rejected.
        if (!isConfiguredUsernameAttributeFound()) {
            return ResponseEvaluationCode.USERNAME_ATTRIBUTE_NOT_FOUND;
        }
        if (isUserDomainRejected()) {
            return ResponseEvaluationCode.DOMAIN_NOT_ALLOWED;
        }
        if (resolvedPrincipalEntry == null) {
            // Even under the CREATE policy, a missing or incomplete recipe yields USER_NOT_FOUND.
            final boolean creatable = idpConfiguration.getUserNotFoundPolicy() == IdpConfiguration.UserNotFoundPolicy.CREATE
                    && userRecipe != null && userRecipe.isComplete();
            return creatable ? ResponseEvaluationCode.SUCCESS : ResponseEvaluationCode.USER_NOT_FOUND;
        }
        // Only INACTIVE is rejected here, and every other user state counts as SUCCESS.
        if (resolvedPrincipalEntry.getUserState() == PrincipalEntry.UserState.INACTIVE) {
            return ResponseEvaluationCode.USER_INACTIVE;
        }
        return ResponseEvaluationCode.SUCCESS;
    }

    /**
     * The name of the user found, else the username searched for; null without a username
     * attribute.
     */
    public String getUsername() {
        // An entry whose principal is empty falls back to the searched username, just as a missing
        // entry does.
        if (resolvedPrincipalEntry != null && resolvedPrincipalEntry.getPrincipal().isPresent()) {
            return resolvedPrincipalEntry.getPrincipal().get().getName();
        }
        return searchedUsername;
    }

    /**
     * The name the response gives, else the found user's full name; null when neither is known.
     */
    public String getFullname() {
        // The recipe's name takes precedence over the found user's profile; if that name's value
        // is null, null is returned without consulting the profile.
        if (userRecipe != null && userRecipe.getName() != null) {
            return userRecipe.getName().getValue();
        }
        return userProfile == null ? null : userProfile.getFullName();
    }

    public List<AttributeInfo> getAttributeInfos() {
        return attributeInfos;
    }

    public IdpConfManager.NAME_ATTRIBUTE_MAPPING getNameAttributeMapping() {
        return nameAttributeMapping;
    }

    public boolean isConfiguredUsernameAttributeFound() {
        return configuredUsernameAttributeInfo != null;
    }

    public AttributeInfo getConfiguredUsernameAttributeInfo() {
        return configuredUsernameAttributeInfo;
    }

    public GroupEvaluation getGroupEvaluation() {
        return groupEvaluation;
    }

    public String getSearchedUsername() {
        return searchedUsername;
    }

    /**
     * Replaces the value taken from the attribute, for example after a transformation; getUsername
     * returns it only while no principal is resolved.
     */
    public void setSearchedUsername(String searchedUsername) {
        this.searchedUsername = searchedUsername;
    }

    public void setDomainAllowed(boolean domainAllowed) {
        this.domainAllowed = domainAllowed;
    }

    public boolean isUserDomainRejected() {
        return !domainAllowed;
    }

    public String getUserDomain() {
        return userDomain;
    }

    public void setUserDomain(String userDomain) {
        this.userDomain = userDomain;
    }

    public List<UsernameSearchResult> getSearchResult() {
        return searchResult;
    }

    public void setSearchResult(List<UsernameSearchResult> searchResult) {
        this.searchResult = searchResult;
    }

    public PrincipalEntry getResolvedPrincipalEntry() {
        return resolvedPrincipalEntry;
    }

    public void setResolvedPrincipalEntry(PrincipalEntry resolvedPrincipalEntry) {
        this.resolvedPrincipalEntry = resolvedPrincipalEntry;
    }

    public UserProfile getUserProfile() {
        return userProfile;
    }

    public void setUserProfile(UserProfile userProfile) {
        this.userProfile = userProfile;
    }

    public boolean isReadOnlyDirectory() {
        return readOnlyDirectory;
    }

    public void setReadOnlyDirectory(boolean readOnlyDirectory) {
        this.readOnlyDirectory = readOnlyDirectory;
    }

    public Directory getResolvedUserDirectory() {
        return resolvedUserDirectory;
    }

    public void setResolvedUserDirectory(Directory resolvedUserDirectory) {
        this.resolvedUserDirectory = resolvedUserDirectory;
    }

    public UserRecipe getUserRecipe() {
        return userRecipe;
    }

    public void setUserRecipe(UserRecipe userRecipe) {
        this.userRecipe = userRecipe;
    }
}
