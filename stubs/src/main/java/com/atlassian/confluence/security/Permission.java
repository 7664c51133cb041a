// Stand-in for the host's API (Confluence): only the members this plug-in calls.
package com.atlassian.confluence.security;

public final class Permission {
    public static final Permission VIEW = new Permission("VIEW");

    private final String name;

    private Permission(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
