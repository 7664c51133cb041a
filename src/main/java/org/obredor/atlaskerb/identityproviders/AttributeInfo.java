package org.obredor.atlaskerb.identityproviders;

import org.obredor.atlaskerb.identityproviders.enums.UsernameAttribute;

/**
 * One attribute value from an identity provider's response (a SAML attribute or NameID, an OIDC
 * claim), tagged with the kind of username it could supply; null when it supplies none.
 */
public class AttributeInfo {
    private final String name;
    private final String value;
    private final UsernameAttribute usernameAttribute;

    public AttributeInfo(String name, String value) {
        this(name, value, null);
    }

    public AttributeInfo(String name, String value, UsernameAttribute usernameAttribute) {
        this.name = name;
        this.value = value;
        this.usernameAttribute = usernameAttribute;
    }

    /**
     * The attribute's identifier in the response: its name (for a NameID, its format).
     */
    public String getId() {
        return name;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public UsernameAttribute getUsernameAttribute() {
        return usernameAttribute;
    }
}
