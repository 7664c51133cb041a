/*
 * Immutable holder of one identity provider's redirect settings, filled once in the constructor
 * and read through getters or as a JSON object. asJson writes each field under its own field name,
 * the policy as its enum constant name and the two sets as JSON arrays.
 */
package org.obredor.atlaskerb.saml.login;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;

/**
 * When a login is sent on to an identity provider: the redirect policy with the groups and user
 * directories it matches, whether the provider shows on the login page, and the login hint.
 */
public class RedirectProperties {
    private final IdpConfiguration.RedirectPolicy redirectPolicy;
    private final Set<String> redirectGroups;
    private final boolean sendLoginHint;
    private final boolean knownAutoRedirect;
    private final boolean visible;
    private final Set<Long> matchedUserDirectoryIds;
    private final boolean invertUserGroupMatch;

    /**
     * The sets are stored as given, not copied, so later changes the caller makes to them show
     * through the getters and asJson.
     */
    public RedirectProperties(IdpConfiguration.RedirectPolicy redirectPolicy,
                              Set<String> redirectGroups,
                              boolean sendLoginHint,
                              boolean knownAutoRedirect,
                              boolean visible,
                              Set<Long> matchedUserDirectoryIds,
                              boolean invertUserGroupMatch) {
        this.redirectPolicy = redirectPolicy;
        this.redirectGroups = redirectGroups;
        this.sendLoginHint = sendLoginHint;
        this.knownAutoRedirect = knownAutoRedirect;
        this.visible = visible;
        this.matchedUserDirectoryIds = matchedUserDirectoryIds;
        this.invertUserGroupMatch = invertUserGroupMatch;
    }

    public IdpConfiguration.RedirectPolicy getRedirectPolicy() {
        return redirectPolicy;
    }

    public Set<String> getRedirectGroups() {
        return redirectGroups;
    }

    public boolean isSendLoginHint() {
        return sendLoginHint;
    }

    public boolean isKnownAutoRedirect() {
        return knownAutoRedirect;
    }

    public boolean isVisible() {
        return visible;
    }

    public Set<Long> getMatchedUserDirectoryIds() {
        return matchedUserDirectoryIds;
    }

    public boolean getInvertUserGroupMatch() {
        return invertUserGroupMatch;
    }

    public JSONObject asJson() {
        JSONObject json = new JSONObject();
        // redirectPolicy must be non-null here, since name() is called on it.
        json.put("redirectPolicy", redirectPolicy.name());
        // The array order follows the set's iteration order.
        json.put("redirectGroups", new JSONArray(redirectGroups));
        json.put("sendLoginHint", sendLoginHint);
        json.put("knownAutoRedirect", knownAutoRedirect);
        json.put("visible", visible);
        // Directory ids go out as JSON numbers, one per matched directory.
        json.put("matchedUserDirectoryIds", new JSONArray(matchedUserDirectoryIds));
        json.put("invertUserGroupMatch", invertUserGroupMatch);
        return json;
    }
}
