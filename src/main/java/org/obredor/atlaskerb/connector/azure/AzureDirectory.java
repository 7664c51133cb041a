/*
 * Holds Azure AD connection settings as string entries in the inherited properties map and reads
 * them back through typed getters. The SAM flag is stored as "true" or "false" text and parsed on
 * each read.
 */
package org.obredor.atlaskerb.connector.azure;

import org.obredor.atlaskerb.connector.model.Directory;

public class AzureDirectory extends Directory {

    private static final String TENANT_ID = "tenantId";
    private static final String APPLICATION_ID = "applicationId";
    private static final String APPLICATION_SECRET = "applicationSecret";

    private static final String USE_SAM_ACCOUNT_NAME = "useSAMAccountName";

    public AzureDirectory(Common common, String tenantId, String applicationId, String applicationSecret, boolean useSAMAccountName) {
        super(common);
        properties.put(TENANT_ID, tenantId);
        properties.put(APPLICATION_ID, applicationId);
        properties.put(APPLICATION_SECRET, applicationSecret);
        properties.put(USE_SAM_ACCOUNT_NAME, Boolean.toString(useSAMAccountName));
    }

    /**
     * This constructor adds no SAM entry, so isUseSAMAccountName returns false
     * (Boolean.parseBoolean of null is false) until setUseSAMAccountName is called.
     */
    public AzureDirectory(Common common, String tenantId, String applicationId, String applicationSecret) {
        super(common);
        properties.put(TENANT_ID, tenantId);
        properties.put(APPLICATION_ID, applicationId);
        properties.put(APPLICATION_SECRET, applicationSecret);
    }

    public String getTenantId() {
        return properties.getProperty(TENANT_ID);
    }

    public String getApplicationId() {
        return properties.getProperty(APPLICATION_ID);
    }

    public String getApplicationSecret() {
        return properties.getProperty(APPLICATION_SECRET);
    }

    @Override
    public String getDisplayName() {
        // The tenant id serves as the name shown for this directory.
        return getTenantId();
    }

    public boolean isUseSAMAccountName() {
        return Boolean.parseBoolean(properties.getProperty(USE_SAM_ACCOUNT_NAME));
    }

    public void setUseSAMAccountName(boolean useSAMAccountName) {
        // The flag is changed in place on this object; the connector type carries it over when the
        // credentials are edited.
        properties.put(USE_SAM_ACCOUNT_NAME, Boolean.toString(useSAMAccountName));
    }

}
