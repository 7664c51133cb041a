package org.obredor.atlaskerb.connector.model.filters;

/**
 * Selects users by their remote user type (member or guest).
 */
public class UserTypeSelectionFilter {

    public enum SelectionMode {
        ALL,
        MEMBERS_ONLY,
        GUESTS_ONLY
    }

    private final SelectionMode mode;

    public UserTypeSelectionFilter(SelectionMode mode) {
        this.mode = mode;
    }

    public SelectionMode getMode() {
        return mode;
    }
}
