package org.obredor.atlaskerb.connector.model.crowdapi;

/**
 * A remote user as a connector hands it on: its remote key (id), its username and profile.
 */
public class UserItem {

    public enum UserType {
        MEMBER,
        GUEST;

        /**
         * Azure AD's userType is "Member" or "Guest"; anything but "Guest" (in any case) is a member.
         */
        public static UserType fromAzure(String userType) {
            return "Guest".equalsIgnoreCase(userType) ? GUEST : MEMBER;
        }
    }

    private String key;
    private String name;
    private String firstName;
    private String lastName;
    private String displayName;
    private String email;
    private boolean active;
    private UserType userType;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public UserType getUserType() {
        return userType;
    }

    public void setUserType(UserType userType) {
        this.userType = userType;
    }
}
