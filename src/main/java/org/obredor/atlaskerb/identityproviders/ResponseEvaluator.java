/*
 * Works out who a federated login response refers to, and which groups that user should be in.
 * evaluateResult fills in the caller's result object step by step. It takes the domain from the
 * username attribute, rewrites the username by the configured transform, and runs the account
 * search. From the first resolved match it records the principal, profile and directory, and it
 * attaches the user recipe when a create or update policy needs it. updateUser then writes a
 * complete recipe to the host app, or adds error messages. evaluateGroups records managed group
 * state into a GroupEvaluation and sorts incoming IdP group names into unknown and unmanaged ones.
 */
package org.obredor.atlaskerb.identityproviders;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import io.vavr.CheckedFunction0;
import io.vavr.control.Try;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.obredor.atlaskerb.UserMappingUtils;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.identityproviders.saml.evaluation.SAMLResponseEvaluator;
import org.obredor.atlaskerb.kerberos.PrincipalEntry;
import org.obredor.atlaskerb.userlookup.UserLookupService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses inherit all three evaluation steps unchanged; the shared services come in through the
 * constructor.
 */
public abstract class ResponseEvaluator {

    protected final UserLookupService userLookupService;
    protected final HostApp hostApp;
    protected final UserManager userManager;
    private final Logger log = LoggerFactory.getLogger(SAMLResponseEvaluator.class);


    @Inject
    public ResponseEvaluator(@ComponentImport UserManager userManager, UserLookupService userLookupService, HostApp hostApp) {
        this.userManager = userManager;
        this.userLookupService = userLookupService;
        this.hostApp = hostApp;
    }

    /**
     * Mutates and returns the passed-in result rather than building a new one. Any exception
     * thrown inside the lambda, including from the lookup service or host calls, becomes a Failure
     * instead of propagating. The intersection cast makes the lambda Serializable.
     */
    public Try<? extends FederatedIdentityResponseEvaluationResult> evaluateResult(IdpConfiguration idpConfiguration, FederatedIdentityResponseEvaluationResult result, UserRecipe userRecipe, boolean addDefaultGroups) {

        return Try.of((CheckedFunction0<FederatedIdentityResponseEvaluationResult> & Serializable) () -> {

            // When the configured username attribute is missing, none of the steps below run and
            // the result comes back untouched.
            if (result.isConfiguredUsernameAttributeFound()) {

                final String idpUsername = result.getConfiguredUsernameAttributeInfo().getValue();

                final String userDomain = idpUsername.contains("@") ? idpUsername.substring(idpUsername.indexOf("@") + 1).toLowerCase() : null;
                result.setDomainAllowed(idpConfiguration.isDomainAllowed(userDomain));
                result.setUserDomain(userDomain);

                final String searchedUsername;
                if (idpConfiguration.getUserLookupTransform() == IdpConfiguration.UserLookupTransform.NAME_PART) {
                    final String namePart;
                    if (idpUsername.contains("@")) {
                        namePart = idpUsername.substring(0, idpUsername.indexOf("@"));
                    } else {
                        namePart = idpUsername;
                    }
                    searchedUsername = namePart;
                } else if (idpConfiguration.getUserLookupTransform() == IdpConfiguration.UserLookupTransform.REGEX) {
                    searchedUsername = UserMappingUtils.transformUsername(idpUsername, idpConfiguration.getUserTransformationRegexes())
                            .orElse(idpUsername);
                } else {
                    searchedUsername = idpUsername;
                }
                result.setSearchedUsername(searchedUsername);

                // The full list is stored even when no entry resolves, so later steps can still
                // inspect what was tried.
                final List<UsernameSearchResult> searchResults = userLookupService.searchUserAccount(searchedUsername,
                                                                        idpConfiguration.getUserNotFoundPolicy(),
                                                                        idpConfiguration.getUserLookupAttribute(),
                                                                        addDefaultGroups);
                result.setSearchResult(searchResults);

                // Only the first entry with a resolved principal counts, in the order the lookup
                // service returned them; if none qualifies, the principal, profile and directory
                // are left unset.
                final Optional<UsernameSearchResult> first = searchResults.stream()
                            .filter(r -> r.getResolvedUserPrincipalEntry() != null)
                            .findFirst();

                if (first.isPresent()) {
                    UsernameSearchResult usernameSearchResult = first.get();
                    result.setResolvedPrincipalEntry(usernameSearchResult.getResolvedUserPrincipalEntry());

                    if (usernameSearchResult.getUserProfile() == null) {
                        // Falls back to a profile lookup by the searched name as it stands, not
                        // normalized by the host app.
                        result.setUserProfile(userManager.getUserProfile(searchedUsername));
                    } else {
                        result.setUserProfile(usernameSearchResult.getUserProfile());
                    }

                    Directory directory = usernameSearchResult.getDirectory();
                    // Read-only means a directory is known but does not allow UPDATE_GROUP; a null
                    // directory counts as writable here.
                    result.setReadOnlyDirectory(directory != null && !directory.getAllowedOperations().contains(OperationType.UPDATE_GROUP));
                    result.setResolvedUserDirectory(usernameSearchResult.getDirectory());

                }

                // The recipe's username is overwritten with the searched name and attached only
                // when the config may create a user or update name or email; otherwise the result
                // carries no recipe.
                if (idpConfiguration.getUserNotFoundPolicy() == IdpConfiguration.UserNotFoundPolicy.CREATE ||
                        idpConfiguration.getUserUpdateNamePolicy() == IdpConfiguration.UserUpdateNamePolicy.UPDATE_NAME ||
                        idpConfiguration.getUserUpdateEmailPolicy() == IdpConfiguration.UserUpdateEmailPolicy.UPDATE_EMAIL) {
                    userRecipe.getUsername().setValue(searchedUsername);
                    result.setUserRecipe(userRecipe);
                }

            }
            return result;

        });

    }

    /**
     * Has three outcomes: a complete recipe updates the account through the host app, a null
     * recipe adds one error, and a partial recipe adds an error for each missing name or email
     * attribute.
     */
    public void updateUser(UserProfile userProfile, Directory directory, List<String> errors, UserRecipe userRecipe, IdpConfiguration.UserUpdateNamePolicy userUpdateNamePolicy, IdpConfiguration.UserUpdateEmailPolicy userUpdateEmailPolicy, IdpConfiguration.UserActivatePolicy userActivatePolicy, PrincipalEntry.UserState userState, IdpConfiguration.SSOProtocol protocol) {
        if (userRecipe != null && userRecipe.isComplete()) {
            // Update user
            String username = hostApp.normalizeUsername(userRecipe.getUsername().getValue());
            if (userProfile == null) { // Should not happen?
                log.debug("Userprofile was not found for " + username + ", using attributes from " + protocol.getName());
            }

            // Should we update name of the user?
            String fullname =
                    ((userUpdateNamePolicy == IdpConfiguration.UserUpdateNamePolicy.UPDATE_NAME || userProfile == null) ?
                            userRecipe.getName().getValue() :
                            userProfile.getFullName());
            // Should we update email address of the user?
            String email =
                    ((userUpdateEmailPolicy == IdpConfiguration.UserUpdateEmailPolicy.UPDATE_EMAIL || userProfile == null) ?
                            userRecipe.getEmail().getValue() :
                            userProfile.getEmail());

            // Should we reactivate deactivated user?
            boolean isActive = userActivatePolicy == IdpConfiguration.UserActivatePolicy.ACTIVATE ||
                    userState != PrincipalEntry.UserState.INACTIVE; //user is not inactive
            // isActive is true under ACTIVATE, and otherwise whenever userState is anything but
            // INACTIVE, null included.
            hostApp.updateUser(directory, username, fullname, email, isActive);

        } else if (userRecipe == null) {
            errors.add("Account cannot be updated because of missing user recipe");
        } else { // recipe is partial
            // Any protocol other than OIDC is reported as coming from a SAML response.
            String userInfoSource = (protocol == IdpConfiguration.SSOProtocol.OIDC) ? "user info endpoint"
                    : "SAML response";

            // The two checks are independent, so both errors can be added. An incomplete recipe
            // that has both name and email adds no error at all.
            if (userRecipe.getName() == null) {
                errors.add("Account cannot be updated because no name attributes were included in " + userInfoSource);
            }
            if (userRecipe.getEmail() == null) {
                errors.add("Account cannot be updated because no email attribute was included in " + userInfoSource);
            }
        }
    }

    /**
     * Writes only into groupEvaluation and, outside test runs, may create groups in the host app.
     * It does not change memberships.
     */
    public void evaluateGroups(String username, List<ManagedGroup> managedGroups, Set<String> idpGroups, GroupEvaluation groupEvaluation,
                               boolean createAllIncomingGroups, boolean isTest) {
        groupEvaluation.setAllIdpGroupNames(idpGroups);

        // The guard skips building the two joined strings when debug logging is off.
        if (log.isDebugEnabled()) {
            log.debug("Evaluating Groups. Managed[{}] SAML/OIDC[{}]",
                    managedGroups.stream().map(mg -> String.format("'%s'", mg.getName())).collect(Collectors.joining(",")),
                    idpGroups.stream().map(sg -> String.format("'%s'", sg)).collect(Collectors.joining(","))
            );
        }

        // For each managed group, GroupResult records whether the IdP asserts it, whether it
        // exists and whether the user is already a member. That means two host calls per group.
        for (ManagedGroup group : managedGroups) {
            final GroupResult groupResult = new GroupResult(group.getName(),
                    // Should user be in group?
                    idpGroups.contains(group.getName()),
                    // Does the group exist?
                    hostApp.isExistingGroup(group.getName()),
                    // Is user a member of group?
                    hostApp.isUserInGroup(username, group.getName())
            );
            groupEvaluation.addManagedGroups(groupResult);
            log.debug("GroupResult: {}", groupResult);
        }
        // Find unmanaged groups that user should be added to and create event and optionally create group
        Set<String> managedGroupNames = new HashSet<>();
        // Name set used only to tell existing IdP groups that are managed from those that are not.
        for (ManagedGroup group : managedGroups) {
            managedGroupNames.add(group.getName());
        }
        // A missing group is reported as unknown even when it is created just after, and creation
        // happens only if createAllIncomingGroups is set and this is not a test. An existing
        // managed group adds nothing here, because the loop above already covered it.
        for (String idpGroup : idpGroups) {
            if (!hostApp.isExistingGroup(idpGroup)) {
                groupEvaluation.addUnknownIdpGroup(idpGroup);
                if (createAllIncomingGroups && !isTest) {
                    hostApp.addGroup(idpGroup);
                }
            } else if (!managedGroupNames.contains(idpGroup)) {
                groupEvaluation.addUnmanagedIdpGroup(idpGroup);
            }
        }
    }

}
