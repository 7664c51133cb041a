// Stand-in for the host's API (SAL): only the members this plug-in calls.
package com.atlassian.sal.api.transaction;

public interface TransactionCallback<T> {
    T doInTransaction();
}
