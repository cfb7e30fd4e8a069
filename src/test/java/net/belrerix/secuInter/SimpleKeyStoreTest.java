/*
 * Walks a key through enrollment with a test CA. SimpleKeyStore generates a key for "testuser" and
 * writes a PEM certificate request. The test issues a certificate for the requested public key and
 * imports the CA file. A reply certifying a different key must be refused, and the matching reply
 * accepted. Afterwards the entry holds the issued certificate, then the CA, and the unchanged
 * private key. writeProperties is shared with SecuInterDataTest.
 */
package net.belrerix.secuInter;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Base64;

import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.junit.Test;

import net.belrerix.TestCerts;

public class SimpleKeyStoreTest
{
    /**
     * Removes the old store file, then points cert.properties in the working directory at the
     * given store and CA file, with key password 123456.
     */
    static void writeProperties(String keystore, String cacert) throws Exception
    {
        new File(keystore).delete();
        FileOutputStream out = new FileOutputStream("cert.properties");
        out.write(("keystorefile=" + keystore + "\nkeypassword=123456\ncacertfile=" + cacert + "\n").getBytes());
        out.close();
    }

    /**
     * The certificates are encoded as a PKCS #7 cert path in the order given.
     */
    private static void writeP7b(String file, Certificate... certs) throws Exception
    {
        Files.write(new File(file).toPath(),
            CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(certs)).getEncoded("PKCS7"));
    }

    @Test
    public void enrollmentWithACertificateAuthority() throws Exception
    {
        writeProperties("enroll.p12", "enroll-ca.cer");
        SimpleKeyStore ks = new SimpleKeyStore();
        ks.genKeyStore("testuser");
        ks.genCertReq("testuser");

        String pem = new String(Files.readAllBytes(new File("testuser.csr").toPath()));
        assertTrue(pem.startsWith("-----BEGIN NEW CERTIFICATE REQUEST-----"));
        // The regex strips both armor lines, and the MIME decoder skips the line breaks left
        // behind.
        PKCS10CertificationRequest csr = new PKCS10CertificationRequest(Base64.getMimeDecoder()
            .decode(pem.replaceAll("-----[A-Z ]+-----", "")));
        // Checks the request's signature against its own public key; null names no particular
        // provider.
        assertTrue(csr.verify((String)null));
        assertEquals("CN=testuser", csr.getCertificationRequestInfo().getSubject().toString());

        TestCerts ca = TestCerts.create("CN=Test CA", null);
        Files.write(new File("enroll-ca.cer").toPath(), ca.cert.getEncoded());
        // The issued certificate binds the public key taken from the request; the private half
        // stays null because only the CA key signs.
        TestCerts issued = TestCerts.create("CN=testuser", new KeyPair(csr.getPublicKey((String)null), null), ca, 30);
        writeP7b("server.p7b", issued.cert);
        // Same subject as the real reply but a new key pair, so only the public key tells the two
        // apart.
        TestCerts foreign = TestCerts.create("CN=testuser", ca);
        writeP7b("foreign.p7b", foreign.cert, ca.cert);

        // server.p7b carries only the issued certificate, yet the final chain ends with ca.cert,
        // which enroll-ca.cer supplies.
        ks.importChainToCacerts("123456");
        try
        {
            ks.importCertToKeyStore("testuser", "foreign.p7b");
            fail("a reply for another key is refused");
        }
        catch (KeyStoreException expected)
        {
        }
        ks.open();
        // The refused import must leave the entry with its single original certificate; the key
        // read here is kept for the final comparison.
        assertEquals(1, ks.getCertificateChain("testuser").length);
        Key key = ks.getPrivateKey("testuser", "123456");
        ks.close();

        ks.importCertToKeyStore("testuser", "server.p7b");
        // genKeyStore runs again after the import, and the checks below require it to keep the
        // existing key and chain.
        ks.genKeyStore("testuser");
        ks.open();
        Certificate[] chain = ks.getCertificateChain("testuser");
        assertEquals(2, chain.length);
        assertEquals(issued.cert, chain[0]);
        assertEquals(ca.cert, chain[1]);
        // The key must be the same one read before the import, here read with the store's own
        // password.
        assertEquals(key, ks.getPrivateKey("testuser", new String(ks.getStorePassword())));
        ks.close();
    }
}
