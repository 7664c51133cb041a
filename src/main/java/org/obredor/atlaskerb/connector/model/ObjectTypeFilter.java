package org.obredor.atlaskerb.connector.model;

/**
 * Which kinds of remote objects a connector reads: users together with their groups, or users only.
 */
public enum ObjectTypeFilter {
    USERS_AND_GROUPS,
    USERS_ONLY
}
