package org.obredor.atlaskerb.identityproviders;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.sal.api.user.UserProfile;

import org.obredor.atlaskerb.kerberos.PrincipalEntry;

/**
 * The search for one username in one user directory. The entry and profile are null when the
 * directory holds no matching user.
 */
public class UsernameSearchResult {
    private final Directory directory;
    private final PrincipalEntry resolvedUserPrincipalEntry;
    private final UserProfile userProfile;

    public UsernameSearchResult(Directory directory, PrincipalEntry resolvedUserPrincipalEntry, UserProfile userProfile) {
        this.directory = directory;
        this.resolvedUserPrincipalEntry = resolvedUserPrincipalEntry;
        this.userProfile = userProfile;
    }

    public Directory getDirectory() {
        return directory;
    }

    public PrincipalEntry getResolvedUserPrincipalEntry() {
        return resolvedUserPrincipalEntry;
    }

    public UserProfile getUserProfile() {
        return userProfile;
    }
}
