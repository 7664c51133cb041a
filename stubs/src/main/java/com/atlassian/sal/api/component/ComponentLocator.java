// Stand-in for the host's API (SAL): only the members this plug-in calls.
package com.atlassian.sal.api.component;

import java.util.function.Function;

/** Finds the host's components by type, from the lookup the host sets at start. */
public final class ComponentLocator {
    private static volatile Function<Class<?>, Object> lookup = type -> null;

    private ComponentLocator() {
    }

    /** The host sets how components are found; the lookup answers null for a type it does not have. */
    public static void setLookup(Function<Class<?>, Object> componentLookup) {
        lookup = componentLookup;
    }

    /** The host's component of this type, or null. */
    public static <T> T getComponent(Class<T> type) {
        return type.cast(lookup.apply(type));
    }
}
