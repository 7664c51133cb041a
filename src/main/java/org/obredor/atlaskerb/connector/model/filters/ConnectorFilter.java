package org.obredor.atlaskerb.connector.model.filters;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A selection of groups by name. Both the included and the excluded names are kept whatever the
 * mode; the mode says which of them applies.
 */
public abstract class ConnectorFilter {

    public enum SelectionMode {
        ALL,
        INCLUDE_SUBSET,
        EXCLUDE_SUBSET
    }

    private final SelectionMode mode;
    private final Set<String> includedGroups;
    private final Set<String> excludedGroups;

    protected ConnectorFilter(SelectionMode mode, Set<String> includedGroups, Set<String> excludedGroups) {
        this.mode = mode;
        this.includedGroups = Collections.unmodifiableSet(new LinkedHashSet<>(includedGroups));
        this.excludedGroups = Collections.unmodifiableSet(new LinkedHashSet<>(excludedGroups));
    }

    public SelectionMode getMode() {
        return mode;
    }

    public Set<String> getIncludedGroups() {
        return includedGroups;
    }

    public Set<String> getExcludedGroups() {
        return excludedGroups;
    }
}
