/*
 * Exercises SignedData and EnvelopedData against a PKCS #12 store written once before the tests.
 * Signing is tried in three digest modes, and altered content and an unknown alias must fail.
 * Every envelope mode must round trip, and a signature must carry an Authenticode time stamp.
 * Setup rewrites cert.properties through SimpleKeyStoreTest.writeProperties and fills the store
 * with a "testuser" key. The classes under test are then given only that alias.
 */
package net.belrerix.secuInter;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;

import org.junit.BeforeClass;
import org.junit.Test;

import net.belrerix.TestCerts;
import net.belrerix.jce.SimplePKCS7SignedData;
import tsastub.TsaServer;

public class SecuInterDataTest
{
    private static final byte[] CONTENT = "abcdef".getBytes();

    @BeforeClass
    public static void keystore() throws Exception
    {
        // Deletes any earlier data.p12 first, so open() begins with no entries. This file never
        // writes none.cer.
        SimpleKeyStoreTest.writeProperties("data.p12", "none.cer");
        TestCerts ca = TestCerts.create("CN=CA", null);
        TestCerts user = TestCerts.create("CN=testuser", ca);
        SimpleKeyStore ks = new SimpleKeyStore();
        ks.open();
        // The key password 123456 equals the keypassword that writeProperties puts in
        // cert.properties.
        ks.add("testuser", user.keys.getPrivate(), "123456", new Certificate[] { user.cert, ca.cert });
        ks.close();
    }

    /**
     * Reads the first entry of the digestAlgorithms set, whose printed form contains the algorithm
     * OID.
     */
    private static String digestOf(byte[] signed)
    {
        SimplePKCS7SignedData sd = new SimplePKCS7SignedData(new ByteArrayInputStream(signed));
        return sd.toSignedData().getDigestAlgorithms().getObjectAt(0).getDERObject().toString();
    }

    @Test
    public void signModesVerifyAndAlteredDataFails() throws Exception
    {
        // Expected digest OIDs by mode: 1 is SHA-1, 2 is MD5 and 3 is MD2; oids[mode - 1] maps
        // modes 1..3 onto indexes 0..2.
        String[] oids = { "1.3.14.3.2.26", "1.2.840.113549.2.5", "1.2.840.113549.2.2" };
        SignedData sd = new SignedData();
        for (int mode = 1; mode <= 3; mode++)
        {
            byte[] signed = sd.sign(CONTENT, "testuser", mode);
            assertTrue(sd.verify(signed));
            assertTrue(digestOf(signed).contains(oids[mode - 1]));

            // ISO-8859-1 maps each byte to one char and back. Replacing "abcdef" therefore changes
            // one byte wherever the content appears and leaves every other byte intact. Verify
            // must then answer false rather than throw.
            String text = new String(signed, "ISO-8859-1").replace("abcdef", "abcdeg");
            assertFalse(sd.verify(text.getBytes("ISO-8859-1")));
        }
        // An alias absent from the store makes sign return null instead of throwing.
        assertNull(sd.sign(CONTENT, "nobody", 1));
    }

    @Test
    public void envelopeModesOpenAgain() throws Exception
    {
        EnvelopedData env = new EnvelopedData();
        for (int mode = 1; mode <= 6; mode++)
            assertArrayEquals(CONTENT, env.decrypt(env.encrypt(CONTENT, "testuser", mode)));
        // Only modes 1 to 6 are valid; 7 makes encrypt return null.
        assertNull(env.encrypt(CONTENT, "testuser", 7));
    }

    @Test
    public void signatureWithAuthenticodeTimeStampVerifies() throws Exception
    {
        // The server gets its own free port and is stopped in finally, even when an assertion
        // fails.
        TsaServer tsa = new TsaServer(0);
        try
        {
            SignedData sd = new SignedData();
            byte[] signed = sd.signWithMSTSATimeStamp(tsa.getURL(), CONTENT, "testuser", 1);
            assertTrue(sd.verify(signed));
            SimplePKCS7SignedData parsed = new SimplePKCS7SignedData(new ByteArrayInputStream(signed));
            parsed.verify();
            assertNotNull(parsed.getSimplePKCS7SignerInfos()[0].getTSATimeStamp());
        }
        finally
        {
            tsa.stop();
        }
    }
}
