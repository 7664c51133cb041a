package org.obredor.atlaskerb.identityproviders;

/**
 * A product group whose membership follows the identity provider's groups. Ordered by name.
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
}
