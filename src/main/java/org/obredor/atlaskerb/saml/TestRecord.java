package org.obredor.atlaskerb.saml;

import java.util.Date;
import java.util.Properties;

import org.json.JSONObject;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;

/**
 * One recorded login test: the name of its directory under the provider's tests directory (the
 * request id), the directory's last change, and its test.properties (requestTime, requestAddress,
 * responseTime, responseAddress, ssoProtocol, code, username, fullname, ...).
 */
public class TestRecord {
    private final String id;
    private final Date date;
    private final Properties properties;

    public TestRecord(String id, Date date, Properties properties) {
        this.id = id;
        this.date = date;
        this.properties = properties;
    }

    public String getId() {
        return id;
    }

    public Date getDate() {
        return date;
    }

    public Properties getProperties() {
        return properties;
    }

    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    /**
     * Records written before the protocol was stored have none and count as SAML.
     */
    public IdpConfiguration.SSOProtocol getSsoProtocol() {
        String protocol = properties.getProperty("ssoProtocol");
        return protocol == null ? IdpConfiguration.SSOProtocol.SAML : IdpConfiguration.SSOProtocol.valueOf(protocol);
    }

    public JSONObject asJson() {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("date", date.getTime());
        JSONObject props = new JSONObject();
        properties.stringPropertyNames().forEach(key -> props.put(key, properties.getProperty(key)));
        json.put("properties", props);
        return json;
    }
}
