package org.obredor.atlaskerb.connector.model.filters;

import java.util.Set;

/**
 * Selects users by the groups they are members of.
 */
public class UserMembershipFilter extends ConnectorFilter {

    public UserMembershipFilter(SelectionMode mode, Set<String> includedGroups, Set<String> excludedGroups) {
        super(mode, includedGroups, excludedGroups);
    }
}
