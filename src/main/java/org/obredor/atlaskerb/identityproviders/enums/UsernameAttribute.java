/*
 * Lists the places a username can be read from in an IdP response, each paired with a
 * human-readable label from getDisplayName that is separate from the constant's name().
 */
package org.obredor.atlaskerb.identityproviders.enums;

public enum UsernameAttribute {
    MAIL("E-Mail"),
    NAME("Name"),
    PREFERRED_USERNAME("preferred_username"),
    SUB("sub"),
    NAME_ID("Subject's Name ID"),
    UPN("User Principal Name"),
    USERNAME("username"),
    WINDOWS_ACCOUNT_NAME("Windows Account Name"),
    CUSTOM_SAML_ATTRIBUTE_NAME("Custom username attribute");

    private final String displayName;

    UsernameAttribute(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
