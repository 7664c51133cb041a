/*
 * Callback that receives each user ConnectorAPI.findAllUsers reads from the remote directory.
 */
package org.obredor.atlaskerb.connector.api;

import org.obredor.atlaskerb.connector.model.crowdapi.UserItem;

@FunctionalInterface
public interface UserHandler {
    void handleUser(UserItem user);
}
