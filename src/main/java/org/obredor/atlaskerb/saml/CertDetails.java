package org.obredor.atlaskerb.saml;

import java.security.cert.X509Certificate;

/**
 * A service provider certificate with the name of the key store file it was read from.
 */
public class CertDetails {
    private final X509Certificate cert;
    private final String filename;

    public CertDetails(X509Certificate cert, String filename) {
        this.cert = cert;
        this.filename = filename;
    }

    public X509Certificate getCert() {
        return cert;
    }

    public String getFilename() {
        return filename;
    }
}
