// Stand-in for the maker's SAML library, written from its callers: the service provider's key
// store, one RSA key pair with a self-signed certificate (BouncyCastle) under the alias "myCert",
// kept as a JKS file. The private key is protected with the caller's password; the file itself
// carries no password of its own, so certificates can be read without one.
package org.obredor.samllib.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.opensaml.security.credential.Credential;
import org.opensaml.security.x509.BasicX509Credential;

public class SamlKeyGenerator {
    private static final String ALIAS = "myCert";
    private static final String TYPE = "JKS";
    private static final int KEY_SIZE = 2048;
    private static final long VALIDITY_DAYS = 3650;
    private static final char[] STORE_PASSWORD = new char[0];

    private final SecureRandom secureRandom;

    public SamlKeyGenerator(SecureRandom secureRandom) {
        this.secureRandom = secureRandom;
    }

    /**
     * A new key pair and a SHA256withRSA certificate for CN=serverName, valid from now for ten
     * years, in an in-memory key store.
     */
    public KeyStore generateKeyStore(String serverName, String password) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(KEY_SIZE, secureRandom);
            KeyPair keyPair = generator.generateKeyPair();
            X509Certificate certificate = selfSign(serverName, keyPair);
            KeyStore keyStore = KeyStore.getInstance(TYPE);
            keyStore.load(null, null);
            keyStore.setKeyEntry(ALIAS, keyPair.getPrivate(), chars(password), new Certificate[]{certificate});
            return keyStore;
        } catch (GeneralSecurityException | IOException | OperatorCreationException e) {
            throw new IllegalStateException("Could not generate the SAML key store", e);
        }
    }

    private X509Certificate selfSign(String serverName, KeyPair keyPair) throws OperatorCreationException, GeneralSecurityException {
        long now = System.currentTimeMillis();
        X500Name name = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, serverName).build();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
                name,
                new BigInteger(64, secureRandom),
                new Date(now),
                new Date(now + TimeUnit.DAYS.toMillis(VALIDITY_DAYS)),
                name,
                keyPair.getPublic());
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").setSecureRandom(secureRandom).build(keyPair.getPrivate())));
    }

    public void writeKeyStore(File file, KeyStore keyStore) {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            keyStore.store(out, STORE_PASSWORD);
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException("Could not write the SAML key store " + file, e);
        }
    }

    /**
     * The DER bytes of the certificate in the key store file.
     */
    public byte[] getSigningCertificate(File file) {
        try {
            return certificate(load(file)).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Could not read the certificate of " + file, e);
        }
    }

    public PrivateKey getPrivateKey(File file, String password) {
        try {
            PrivateKey key = (PrivateKey) load(file).getKey(ALIAS, chars(password));
            if (key == null) {
                throw new IllegalStateException("No private key in " + file);
            }
            return key;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Could not read the private key of " + file, e);
        }
    }

    /**
     * The certificate with its private key, for signing requests and decrypting assertions.
     */
    public Credential getSpSigningCredentials(File file, String password) {
        try {
            KeyStore keyStore = load(file);
            return new BasicX509Credential(certificate(keyStore), (PrivateKey) keyStore.getKey(ALIAS, chars(password)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Could not read the SAML key store " + file, e);
        }
    }

    /**
     * Re-protects the private key with the new password; fails, changing nothing, when the
     * current password is wrong.
     */
    public void updatePassword(File file, String currentPassword, String newPassword) {
        try {
            KeyStore keyStore = load(file);
            PrivateKey key = (PrivateKey) keyStore.getKey(ALIAS, chars(currentPassword));
            keyStore.setKeyEntry(ALIAS, key, chars(newPassword), keyStore.getCertificateChain(ALIAS));
            writeKeyStore(file, keyStore);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Could not change the password of " + file, e);
        }
    }

    private static KeyStore load(File file) throws GeneralSecurityException {
        try (InputStream in = new FileInputStream(file)) {
            KeyStore keyStore = KeyStore.getInstance(TYPE);
            keyStore.load(in, null);
            return keyStore;
        } catch (IOException e) {
            throw new IllegalStateException("Could not read the SAML key store " + file, e);
        }
    }

    private static X509Certificate certificate(KeyStore keyStore) throws GeneralSecurityException {
        X509Certificate certificate = (X509Certificate) keyStore.getCertificate(ALIAS);
        if (certificate == null) {
            throw new IllegalStateException("No certificate under " + ALIAS);
        }
        return certificate;
    }

    private static char[] chars(String password) {
        return password == null ? new char[0] : password.toCharArray();
    }
}
