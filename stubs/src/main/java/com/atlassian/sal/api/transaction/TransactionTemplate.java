// Stand-in for the host's API (SAL): only the members this plug-in calls.
package com.atlassian.sal.api.transaction;

public interface TransactionTemplate {
    /** Runs the callback in one transaction and answers its result. */
    <T> T execute(TransactionCallback<T> callback);
}
