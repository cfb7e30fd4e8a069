/*
 * Builds throwaway RSA keys, certificates and CRLs for the tests. create makes a self-signed CA or
 * a certificate issued by one. crl lets a TestCerts act as a CRL issuer. writeDefaultKeyStore puts
 * a chain where code that opens the default keystore finds it.
 */
package net.belrerix;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.x509.X509V2CRLGenerator;
import org.bouncycastle.x509.X509V3CertificateGenerator;

/** Keys, certificates and CRLs that the tests make for themselves. */
public final class TestCerts
{
    private static final long DAY = 24L * 3600 * 1000;
    /**
     * Starts at the current time and is incremented for each certificate, so certificates made
     * within one run get distinct serial numbers.
     */
    private static long serial = System.currentTimeMillis();

    public final KeyPair keys;
    public final X509Certificate cert;

    private TestCerts(KeyPair keys, X509Certificate cert)
    {
        this.keys = keys;
        this.cert = cert;
    }

    public static KeyPair newKeys() throws Exception
    {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(1024);
        return kpg.generateKeyPair();
    }

    /** A self-signed certificate (issuer == null) or one issued by the given CA, which it never outlives. */
    public static TestCerts create(String dn, TestCerts issuer) throws Exception
    {
        // Self-signed certificates last 60 days and issued ones 30; since both start a day back,
        // an issued certificate ends 30 days before its issuer.
        return create(dn, newKeys(), issuer, issuer == null ? 60 : 30);
    }

    public static TestCerts create(String dn, KeyPair keys, TestCerts issuer, int days) throws Exception
    {
        long now = System.currentTimeMillis();
        X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
        gen.setSerialNumber(BigInteger.valueOf(++serial));
        gen.setSubjectDN(new X500Principal(dn));
        gen.setIssuerDN(issuer == null ? new X500Principal(dn) : issuer.cert.getSubjectX500Principal());
        // Backdated one day so the certificate is already valid when a test checks it.
        gen.setNotBefore(new Date(now - DAY));
        // days * DAY is computed as a long because DAY is a long.
        gen.setNotAfter(new Date(now + days * DAY));
        gen.setPublicKey(keys.getPublic());
        gen.setSignatureAlgorithm("SHA1WithRSA");
        X509Certificate c = gen.generate(issuer == null ? keys.getPrivate() : issuer.keys.getPrivate());
        // Re-reading the encoding through the standard X.509 factory gives the tests the
        // platform's certificate object rather than the generator's.
        return new TestCerts(keys, (X509Certificate)CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(c.getEncoded())));
    }

    /**
     * Issues a CRL under this certificate's name and key that lists one revoked serial with reason
     * code 0 and is valid for a day.
     */
    public X509CRL crl(BigInteger revoked) throws Exception
    {
        X509V2CRLGenerator gen = new X509V2CRLGenerator();
        gen.setIssuerDN(cert.getSubjectX500Principal());
        gen.setThisUpdate(new Date());
        gen.setNextUpdate(new Date(System.currentTimeMillis() + DAY));
        gen.addCRLEntry(revoked, new Date(), 0);
        gen.setSignatureAlgorithm("SHA1WithRSA");
        return (X509CRL)CertificateFactory.getInstance("X.509")
            .generateCRL(new ByteArrayInputStream(gen.generate(keys.getPrivate()).getEncoded()));
    }

    /** Writes the default keystore (user.home/.keystore, JKS so that it opens without a password). */
    public static void writeDefaultKeyStore(String alias, String password, TestCerts... chain) throws Exception
    {
        KeyStore ks = KeyStore.getInstance("JKS");
        ks.load(null, null);
        Certificate[] certs = new Certificate[chain.length];
        for (int i = 0; i < chain.length; i++)
            certs[i] = chain[i].cert;
        // chain[0] supplies the private key and must exist. The certificates follow in the given
        // order, leaf first, and the key and the store share one password. Any .keystore in the
        // user's home directory is overwritten.
        ks.setKeyEntry(alias, chain[0].keys.getPrivate(), password.toCharArray(), certs);
        FileOutputStream out = new FileOutputStream(System.getProperty("user.home") + "/.keystore");
        ks.store(out, password.toCharArray());
        out.close();
    }
}
