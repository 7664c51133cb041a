package org.obredor.atlaskerb.identityproviders;

/**
 * The state of one managed group for one login: whether the response puts the user in it, whether
 * the group exists in the product and whether the user already is a member.
 */
public class GroupResult {
    private final String name;
    private final boolean idpGroupMember;
    private final boolean existingGroup;
    private final boolean userMember;

    public GroupResult(String name, boolean idpGroupMember, boolean existingGroup, boolean userMember) {
        this.name = name;
        this.idpGroupMember = idpGroupMember;
        this.existingGroup = existingGroup;
        this.userMember = userMember;
    }

    public String getName() {
        return name;
    }

    public boolean isIdpGroupMember() {
        return idpGroupMember;
    }

    public boolean isExistingGroup() {
        return existingGroup;
    }

    public boolean isUserMember() {
        return userMember;
    }

    @Override
    public String toString() {
        return "GroupResult{name='" + name + "', idpGroupMember=" + idpGroupMember
                + ", existingGroup=" + existingGroup + ", userMember=" + userMember + "}";
    }
}
