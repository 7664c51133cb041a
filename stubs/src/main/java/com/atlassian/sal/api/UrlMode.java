// Stand-in for the host's API (SAL): only the members this plug-in calls.
package com.atlassian.sal.api;

public enum UrlMode {
    /** The URL as configured for the product. */
    CANONICAL,
    /** The full URL, with scheme, host and port. */
    ABSOLUTE
}
