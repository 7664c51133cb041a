package org.obredor.atlaskerb.identityproviders;

import org.apache.commons.lang3.StringUtils;

/**
 * What a response says about its user, enough to create or update the account: username, name and
 * email. Name and email are null when the response holds none.
 */
public class UserRecipe {
    private final UserProperty username;
    private final UserProperty name;
    private final UserProperty email;

    public UserRecipe(UserProperty username, UserProperty name, UserProperty email) {
        this.username = username;
        this.name = name;
        this.email = email;
    }

    public UserProperty getUsername() {
        return username;
    }

    public UserProperty getName() {
        return name;
    }

    public UserProperty getEmail() {
        return email;
    }

    /**
     * Complete when all three properties are present with non-blank values, so an account can be
     * created from it.
     */
    public boolean isComplete() {
        return hasValue(username) && hasValue(name) && hasValue(email);
    }

    private static boolean hasValue(UserProperty property) {
        return property != null && StringUtils.isNotBlank(property.getValue());
    }
}
