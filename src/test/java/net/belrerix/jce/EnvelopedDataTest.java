/*
 * Round-trips PKCS #7 envelopes that SimplePKCS7EnvelopedData makes for two recipients, alice and
 * bob, under each symmetric algorithm. They are opened through a keystore, through a bare private
 * key chosen by recipient index, through a provider, and through BouncyCastle's CMS parser. eve
 * has a certificate from the same CA but is never a recipient.
 */
package net.belrerix.jce;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.security.Security;
import java.security.cert.Certificate;

import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.BeforeClass;
import org.junit.Test;

import net.belrerix.TestCerts;

public class EnvelopedDataTest
{
    /**
     * The message is longer than one block, so the ciphers process more than one block.
     */
    private static final byte[] PLAIN = "a secret message that is longer than one block".getBytes();
    private static TestCerts ca, alice, bob, eve;

    @BeforeClass
    public static void certs() throws Exception
    {
        ca = TestCerts.create("CN=CA", null);
        alice = TestCerts.create("CN=alice", ca);
        bob = TestCerts.create("CN=bob", ca);
        eve = TestCerts.create("CN=eve", ca);
    }

    /**
     * Recipients are added alice first, then bob; the index-based decrypt calls rely on this, with
     * index 0 for alice and index 1 for bob.
     */
    private static byte[] envelope(int algorithm) throws Exception
    {
        SimplePKCS7EnvelopedData env = new SimplePKCS7EnvelopedData();
        env.setEncryptionAlgorithm(algorithm);
        env.addCertficate(alice.cert);
        env.addCertficate(bob.cert);
        env.setPlaintext(PLAIN);
        return env.encrypt();
    }

    private static SimplePKCS7EnvelopedData parse(byte[] enveloped)
    {
        return new SimplePKCS7EnvelopedData(new ByteArrayInputStream(enveloped));
    }

    private static SimpleKeyStore storeWith(String file, TestCerts who) throws Exception
    {
        SimpleKeyStore ks = new SimpleKeyStore();
        // The only entry uses the alias "me", so a successful decrypt shows the key is found
        // without knowing the recipient's name.
        ks.open(file, "pw");
        ks.add("me", who.keys.getPrivate(), "pw", new Certificate[] { who.cert });
        return ks;
    }

    @Test
    public void eachAlgorithmOpensForEachRecipient() throws Exception
    {
        SimpleKeyStore bobStore = storeWith("bob.p12", bob);
        int[] algorithms = { SimplePKCS7EnvelopedData.RC4, SimplePKCS7EnvelopedData.RC2_128bits,
            SimplePKCS7EnvelopedData.RC2_40bits, SimplePKCS7EnvelopedData.DES, SimplePKCS7EnvelopedData.DESede };
        for (int algorithm : algorithms)
        {
            byte[] enveloped = envelope(algorithm);
            assertEquals(2, parse(enveloped).getRecipientCount());

            // Each decrypt runs on a fresh parse so that no check depends on state left by an
            // earlier one; this parse also checks that the stored algorithm matches the one
            // chosen.
            SimplePKCS7EnvelopedData env = parse(enveloped);
            assertArrayEquals(PLAIN, env.decrypt(bobStore, "pw"));
            assertEquals(algorithm, env.getEncryptionAlgorithm());
            assertArrayEquals(PLAIN, parse(enveloped).decrypt(0, alice.keys.getPrivate()));
            assertArrayEquals(PLAIN, parse(enveloped).decrypt(1, bob.keys.getPrivate(), "SunJCE"));
            assertArrayEquals(PLAIN, parse(enveloped).decrypt(1, bob.keys.getPrivate(), Security.getProvider("SunJCE")));
            // The first recipient that BouncyCastle reports is opened with alice's key, showing
            // that an independent CMS implementation can read the envelope.
            RecipientInformation other = (RecipientInformation)new CMSEnvelopedData(enveloped)
                .getRecipientInfos().getRecipients().iterator().next();
            assertArrayEquals(PLAIN, other.getContent(alice.keys.getPrivate(), new BouncyCastleProvider()));
        }
    }

    @Test
    public void defaultKeyStoreOpensTheEnvelope() throws Exception
    {
        // alice's key and chain go into the default keystore, so decrypt given only a password has
        // to find the key there.
        TestCerts.writeDefaultKeyStore("alice", "pw", alice, ca);
        assertArrayEquals(PLAIN, parse(envelope(SimplePKCS7EnvelopedData.DESede)).decrypt("pw"));
    }

    @Test(expected = PrivateKeyNotFoundException.class)
    public void keyOfNoRecipientIsNotFound() throws Exception
    {
        // eve's key is in the store but matches no recipient, so decrypt is expected to throw
        // PrivateKeyNotFoundException.
        parse(envelope(SimplePKCS7EnvelopedData.DESede)).decrypt(storeWith("eve.p12", eve), "pw");
    }

    @Test
    public void badIndexAndUnknownAlgorithm() throws Exception
    {
        try
        {
            // With two recipients the valid indexes are 0 and 1.
            parse(envelope(SimplePKCS7EnvelopedData.DES)).decrypt(2, alice.keys.getPrivate());
            fail();
        }
        catch (InvildIndexException expected)
        {
        }
        SimplePKCS7EnvelopedData env = new SimplePKCS7EnvelopedData();
        // 7 is none of the algorithm constants; the test expects encrypt to return an empty array
        // rather than throw.
        env.setEncryptionAlgorithm(7);
        env.addCertficate(alice.cert);
        env.setPlaintext(PLAIN);
        assertEquals(0, env.encrypt().length);
    }
}
