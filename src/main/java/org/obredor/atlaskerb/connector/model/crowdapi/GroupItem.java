package org.obredor.atlaskerb.connector.model.crowdapi;

/**
 * A remote group as a connector hands it on: its remote id, name and description.
 */
public class GroupItem {

    private String id;
    private String name;
    private String description;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setActive(boolean active) {
    }
}
