package org.obredor.atlaskerb.identityproviders;

/**
 * A user value (username, name or email) and the names of the response attributes it was built
 * from; a full name made of a given name and a surname has two.
 */
public class UserProperty {
    private final String[] attributeNames;
    private String value;

    public UserProperty(String attributeName, String value) {
        this(new String[]{attributeName}, value);
    }

    public UserProperty(String[] attributeNames, String value) {
        this.attributeNames = attributeNames;
        this.value = value;
    }

    public String[] getAttributeNames() {
        return attributeNames;
    }

    public String getValue() {
        return value;
    }

    /**
     * ResponseEvaluator replaces the username with the transformed one it searched for.
     */
    public void setValue(String value) {
        this.value = value;
    }
}
