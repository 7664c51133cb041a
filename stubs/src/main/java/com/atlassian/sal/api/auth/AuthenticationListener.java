// Stand-in for the host's API (SAL): only the members this plug-in calls (none: it is only injected).
package com.atlassian.sal.api.auth;

public interface AuthenticationListener {
}
