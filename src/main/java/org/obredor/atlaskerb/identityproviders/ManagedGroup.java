package org.obredor.atlaskerb.identityproviders;

import java.util.Objects;

/**
 * A product group whose membership follows the identity provider's groups. Ordered and equal by
 * name.
 */
public class ManagedGroup implements Comparable<ManagedGroup> {
    private final String name;

    public ManagedGroup(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public int compareTo(ManagedGroup other) {
        return name.compareTo(other.name);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ManagedGroup && Objects.equals(name, ((ManagedGroup) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }
}
