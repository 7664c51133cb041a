// Stand-in for the host's API (Crowd embedded): only the members this plug-in calls.
package com.atlassian.crowd.exception;

public class ApplicationAccessDeniedException extends Exception {
}
