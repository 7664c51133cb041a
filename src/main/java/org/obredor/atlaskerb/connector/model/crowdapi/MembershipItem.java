package org.obredor.atlaskerb.connector.model.crowdapi;

import java.util.ArrayList;
import java.util.List;

/**
 * The members of one group, named by the group's name.
 */
public class MembershipItem {

    public static class UserCollection {
        private final List<UserMember> users = new ArrayList<>();

        public List<UserMember> getUsers() {
            return users;
        }
    }

    private String name;
    private final UserCollection userCollection = new UserCollection();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public UserCollection getUserCollection() {
        return userCollection;
    }
}
