package org.obredor.atlaskerb.update;

import org.obredor.atlaskerb.identityproviders.IdpConfiguration;

/**
 * Upgrades of stored settings written by older versions.
 */
public class KssoUpdateManager {

    private KssoUpdateManager() {
    }

    /**
     * Older provider files hold one userUpdatePolicy for name and email together; it now splits
     * into a name policy and an email policy, each updating when the old one did.
     */
    public static class IdpConfigurationUpdate {

        private IdpConfigurationUpdate() {
        }

        @SuppressWarnings("deprecation")
        public static IdpConfiguration.UserUpdateNamePolicy convertNamePolicyFromOldConfig(IdpConfiguration.UserUpdatePolicy oldPolicy) {
            return oldPolicy == IdpConfiguration.UserUpdatePolicy.UPDATE
                    ? IdpConfiguration.UserUpdateNamePolicy.UPDATE_NAME
                    : IdpConfiguration.UserUpdateNamePolicy.NONE;
        }

        @SuppressWarnings("deprecation")
        public static IdpConfiguration.UserUpdateEmailPolicy convertEmailPolicyFromOldConfig(IdpConfiguration.UserUpdatePolicy oldPolicy) {
            return oldPolicy == IdpConfiguration.UserUpdatePolicy.UPDATE
                    ? IdpConfiguration.UserUpdateEmailPolicy.UPDATE_EMAIL
                    : IdpConfiguration.UserUpdateEmailPolicy.NONE;
        }
    }
}
