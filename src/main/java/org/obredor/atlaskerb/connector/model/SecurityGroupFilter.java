package org.obredor.atlaskerb.connector.model;

/**
 * Which remote groups a connector reads: only security-enabled groups, or all groups.
 */
public enum SecurityGroupFilter {
    SECURITY_GROUPS_ONLY,
    ALL_GROUPS
}
