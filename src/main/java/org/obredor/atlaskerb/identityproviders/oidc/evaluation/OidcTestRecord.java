package org.obredor.atlaskerb.identityproviders.oidc.evaluation;

import java.util.Date;
import java.util.Properties;

import org.obredor.atlaskerb.saml.TestRecord;

/**
 * A recorded OIDC login test; its id is the login's state value.
 */
public class OidcTestRecord extends TestRecord {

    public OidcTestRecord(String id, Date date, Properties properties) {
        super(id, date, properties);
    }

    public static OidcTestRecord ofTestRecord(TestRecord record) {
        return new OidcTestRecord(record.getId(), record.getDate(), record.getProperties());
    }
}
