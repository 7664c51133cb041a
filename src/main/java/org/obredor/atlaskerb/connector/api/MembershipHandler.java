/*
 * Callback that receives each membership from ConnectorAPI.findAllMemberships, one per included
 * group.
 */
package org.obredor.atlaskerb.connector.api;

import org.obredor.atlaskerb.connector.model.crowdapi.MembershipItem;

@FunctionalInterface
public interface MembershipHandler {
    void handleMembership(MembershipItem membership);
}
