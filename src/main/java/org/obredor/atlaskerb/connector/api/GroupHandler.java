/*
 * Callback that receives each group ConnectorAPI.findAllGroups pages through.
 */
package org.obredor.atlaskerb.connector.api;

import org.obredor.atlaskerb.connector.model.crowdapi.GroupItem;

@FunctionalInterface
public interface GroupHandler {
    void handleGroup(GroupItem group);
}
