package org.obredor.atlaskerb.saml;

import com.kantegasso.runtimetrust.Fingerprint;

import java.io.ByteArrayInputStream;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;

import org.apache.commons.codec.binary.Base64;

/**
 * Reading and describing X.509 certificates for the admin pages.
 */
public final class CertTool {
    private CertTool() {
    }

    public static X509Certificate parse(byte[] der) {
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
        } catch (CertificateException e) {
            throw new IllegalArgumentException("Not an X.509 certificate", e);
        }
    }

    /**
     * The base64 text of a certificate, as in an XML signature's KeyInfo; whitespace in it is
     * ignored.
     */
    public static X509Certificate parse(String base64) {
        return parse(Base64.decodeBase64(base64));
    }

    /**
     * Bits of the modulus (RSA), of p (DSA) or of the order (EC); -1 for other key types.
     */
    public static int getKeySize(X509Certificate cert) {
        PublicKey key = cert.getPublicKey();
        if (key instanceof RSAPublicKey) {
            return ((RSAPublicKey) key).getModulus().bitLength();
        }
        if (key instanceof DSAPublicKey) {
            return ((DSAPublicKey) key).getParams().getP().bitLength();
        }
        if (key instanceof ECPublicKey) {
            return ((ECPublicKey) key).getParams().getOrder().bitLength();
        }
        return -1;
    }

    /**
     * The formatted SHA-1 fingerprint, the same text IdpConfManager.deleteIdpCert matches.
     */
    public static String fingerPrint(byte[] der) {
        return Fingerprint.formatSsha1Fingerprint(der);
    }

    /**
     * The SHA-256 fingerprint that names a service provider key store file.
     */
    public static String sha256FingerPrint(byte[] der) {
        return Fingerprint.sha256Fingerprint(der);
    }
}
