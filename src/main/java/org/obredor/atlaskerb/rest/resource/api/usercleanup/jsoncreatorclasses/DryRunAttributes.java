package org.obredor.atlaskerb.rest.resource.api.usercleanup.jsoncreatorclasses;

/**
 * How a cleanup of inactive users runs: a dry run only reports the users it would deactivate;
 * listUsers makes the run log the name of every user it deactivates (or would deactivate).
 */
public class DryRunAttributes {
    private final boolean dryRun;
    private final boolean listUsers;

    public DryRunAttributes(boolean dryRun, boolean listUsers) {
        this.dryRun = dryRun;
        this.listUsers = listUsers;
    }

    public boolean isDryRun() {
        return dryRun;
    }

    public boolean isListUsers() {
        return listUsers;
    }
}
