package org.obredor.atlaskerb.connector.model.crowdapi;

import java.util.Objects;

/**
 * A user in a group's membership, by username. Equal names are the same member.
 */
public class UserMember {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UserMember && Objects.equals(name, ((UserMember) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }
}
