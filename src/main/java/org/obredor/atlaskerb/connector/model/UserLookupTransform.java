package org.obredor.atlaskerb.connector.model;

/**
 * How a connector's remote username is turned into the local one: kept as it is, or cut to the
 * name part before "@".
 */
public enum UserLookupTransform {
    NONE,
    NAME_PART
}
