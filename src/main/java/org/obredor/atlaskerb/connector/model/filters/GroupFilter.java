package org.obredor.atlaskerb.connector.model.filters;

import java.util.Set;

/**
 * Selects the groups whose memberships are read.
 */
public class GroupFilter extends ConnectorFilter {

    public GroupFilter(SelectionMode mode, Set<String> includedGroups, Set<String> excludedGroups) {
        super(mode, includedGroups, excludedGroups);
    }
}
