/*
 * Tests SimplePKCS7SignedData and SimplePKCS7SignerInfo: attached and detached signatures under
 * each digest, and keys taken from the default keystore, from a given store or through a provider.
 * Further cases cover two signers with extra certificates and a CRL, a signer whose certificate is
 * missing, an authenticated signing time, and a counter-signature lifted from a time-stamped
 * message. BouncyCastle's CMS parser cross-checks the output.
 */
package net.belrerix.jce;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Date;

import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.SignedData;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.BeforeClass;
import org.junit.Test;

import net.belrerix.TestCerts;
import tsastub.TsaServer;

public class SignedDataTest
{
    private static final byte[] CONTENT = "content to sign".getBytes();
    private static TestCerts ca, alice, bob;

    @BeforeClass
    public static void certs() throws Exception
    {
        ca = TestCerts.create("CN=CA", null);
        alice = TestCerts.create("CN=alice", ca);
        bob = TestCerts.create("CN=bob", ca);
    }

    /**
     * The signer info names only the certificate and the digest; the key is passed to sign
     * separately.
     */
    private static SimplePKCS7SignerInfo signerInfo(TestCerts who, String digest)
    {
        SimplePKCS7SignerInfo si = new SimplePKCS7SignerInfo();
        si.setCertificate(who.cert);
        si.setDigestAlgorithm(digest);
        return si;
    }

    private static SimplePKCS7SignedData parse(byte[] signed)
    {
        return new SimplePKCS7SignedData(new ByteArrayInputStream(signed));
    }

    @Test
    public void attachedAndDetachedSignaturesVerifyForEachDigest() throws Exception
    {
        String[] digests = { SimplePKCS7SignerInfo.SHA1, SimplePKCS7SignerInfo.MD5, SimplePKCS7SignerInfo.MD2 };
        for (String digest : digests)
        {
            for (boolean detached : new boolean[] { false, true })
            {
                SimplePKCS7SignedData sd = new SimplePKCS7SignedData();
                sd.setContent(CONTENT);
                sd.setDetached(detached);
                // sign returns the encoded message, signed here with alice's key.
                byte[] signed = sd.sign(signerInfo(alice, digest), alice.keys.getPrivate());

                SimplePKCS7SignedData parsed = parse(signed);
                assertEquals(detached, parsed.isDetached());
                if (detached)
                {
                    // Parsed detached data carries no content, so verify is expected to return
                    // false until the content is supplied again.
                    assertFalse(parsed.verify());
                    parsed.setContent(CONTENT);
                }
                assertTrue(digest, parsed.verify());
                // BouncyCastle needs detached content to be given separately; for attached data
                // the message alone is enough.
                CMSSignedData other = detached ? new CMSSignedData(new CMSProcessableByteArray(CONTENT), signed) : new CMSSignedData(signed);
                SignerInformation signerInfo = (SignerInformation)other.getSignerInfos().getSigners().iterator().next();
                assertTrue(signerInfo.verify(alice.cert.getPublicKey(), new BouncyCastleProvider()));
                assertEquals(alice.cert, parsed.getSignCertificates()[0]);
                // The digest constants are compared with the dotted identifier of the parsed
                // algorithm, so they must be identifier strings.
                assertEquals(digest, parsed.getSimplePKCS7SignerInfos()[0].toSignerInfo().getDigestAlgorithm().getObjectId().getId());

                // Changing the content afterwards must make the same signature fail.
                parsed.setContent("altered content".getBytes());
                assertFalse(parsed.verify());
            }
        }
    }

    @Test
    public void keyFromDefaultOrGivenKeyStoreAndFromProviders() throws Exception
    {
        // Writes alice's key under keypw to the default keystore, where sign given only a password
        // is expected to find it.
        TestCerts.writeDefaultKeyStore("alice", "keypw", alice, ca);
        SimplePKCS7SignedData sd = new SimplePKCS7SignedData();
        sd.setContent(CONTENT);
        assertTrue(parse(sd.sign(signerInfo(alice, SimplePKCS7SignerInfo.SHA1), "keypw")).verify());
        // After signing, the object's first signer info carries alice's certificate.
        assertEquals(alice.cert, sd.getSimplePKCS7SignerInfos()[0].getCertificate());

        SimpleKeyStore ks = new SimpleKeyStore();
        ks.open("given.p12", "storepw");
        ks.add("bob", bob.keys.getPrivate(), "keypw", new Certificate[] { bob.cert });
        sd = new SimplePKCS7SignedData();
        sd.setContent(CONTENT);
        // The given store holds only bob's key, so signing as bob succeeds and signing as alice
        // must raise PrivateKeyNotFoundException.
        assertTrue(parse(sd.sign(signerInfo(bob, SimplePKCS7SignerInfo.SHA1), ks, "keypw")).verify());
        try
        {
            sd.sign(signerInfo(alice, SimplePKCS7SignerInfo.SHA1), ks, "keypw");
            fail("alice has no key in this store");
        }
        catch (PrivateKeyNotFoundException expected)
        {
        }

        sd = new SimplePKCS7SignedData();
        sd.setContent(CONTENT);
        // The provider is passed by name here and as an object below; SunRsaSign supplies the RSA
        // signature.
        assertTrue(parse(sd.sign(signerInfo(bob, SimplePKCS7SignerInfo.MD5), bob.keys.getPrivate(), "SunRsaSign")).verify());
        sd = new SimplePKCS7SignedData();
        sd.setContent(CONTENT);
        assertTrue(parse(sd.sign(signerInfo(bob, SimplePKCS7SignerInfo.MD5), bob.keys.getPrivate(),
            Security.getProvider("SunRsaSign"))).verify());
    }

    @Test
    public void twoSignersCertificatesAndCrlsRoundTrip() throws Exception
    {
        SimplePKCS7SignedData sd = new SimplePKCS7SignedData();
        sd.setContent(CONTENT);
        // The CA certificate is added twice; the parsed message is expected to hold three
        // certificates in all.
        sd.addCertficates(new Certificate[] { ca.cert, ca.cert });
        sd.addCRL(ca.crl(BigInteger.TEN));
        // A second sign call on the same object adds a second signer; only the last output is
        // kept, because it holds both signers.
        sd.sign(signerInfo(alice, SimplePKCS7SignerInfo.SHA1), alice.keys.getPrivate());
        byte[] signed = sd.sign(signerInfo(bob, SimplePKCS7SignerInfo.MD5), bob.keys.getPrivate());

        SimplePKCS7SignedData parsed = parse(signed);
        assertEquals(2, parsed.getSignerCount());
        assertEquals(3, parsed.getCertificates().length);
        assertEquals(1, parsed.getCRLs().length);
        assertNotNull(parsed.getCRLs()[0].getRevokedCertificate(BigInteger.TEN));
        // SHA-1 and MD5 give two digest algorithms, and getSignCertificates returns one
        // certificate per signer.
        assertEquals(2, parsed.toSignedData().getDigestAlgorithms().size());
        assertTrue(parsed.verify());
        assertEquals(2, parsed.getSignCertificates().length);
    }

    @Test
    public void signerWithoutItsCertificateIsReported() throws Exception
    {
        SimplePKCS7SignedData sd = new SimplePKCS7SignedData();
        sd.setContent(CONTENT);
        sd.sign(signerInfo(alice, SimplePKCS7SignerInfo.SHA1), alice.keys.getPrivate());
        // Rebuilds the same signature with only bob's certificate and no CRLs, so alice's signer
        // has no certificate to verify against.
        SignedData s = sd.toSignedData();
        SimplePKCS7SignedData other = new SimplePKCS7SignedData(new SignedData(s.getVersion(), s.getDigestAlgorithms(),
            s.getContentInfo(), new DERSet(CertUtil.X509Certificate_to_X509CertificateStructure(bob.cert)), null, s.getSignerInfos()));
        try
        {
            other.verify();
            fail();
        }
        catch (SignCertNotFoundException expected)
        {
        }
    }

    @Test
    public void authenticatedSigningTimeRoundTrips() throws Exception
    {
        // Milliseconds are dropped because the encoded time holds whole seconds; without this the
        // parsed time would not compare equal.
        Date when = new Date((System.currentTimeMillis() / 1000) * 1000);
        SimplePKCS7SignerInfo si = signerInfo(alice, SimplePKCS7SignerInfo.SHA1);
        // As an authenticated attribute the signing time is covered by the signature, and changing
        // the content below must still fail.
        si.addAuthenticatedAttributes(SimplePKCS7SignerInfo.SigningTimeOID, new Time(when));
        SimplePKCS7SignedData sd = new SimplePKCS7SignedData();
        sd.setContent(CONTENT);
        SimplePKCS7SignedData parsed = parse(sd.sign(si, alice.keys.getPrivate()));

        assertTrue(parsed.verify());
        assertEquals(when, parsed.getSimplePKCS7SignerInfos()[0].getSigningTime());
        parsed.setContent("altered".getBytes());
        assertFalse(parsed.verify());
    }

    @Test(expected = CounterSignatureVerifyFailException.class)
    public void counterSignatureOverAnotherSignatureFails() throws Exception
    {
        // The stub time-stamp server is stopped in finally, so it never outlives the test whatever
        // the outcome.
        TsaServer tsa = new TsaServer(0);
        try
        {
            URL url = tsa.getURL();
            SimplePKCS7SignedData stamped = new SimplePKCS7SignedData();
            stamped.setContent("other content".getBytes());
            // bob's signer info gets a time-stamp counter-signature from the stub, which the test
            // then reads as its first unauthenticated attribute.
            stamped.signWithMSTSATimeStamp(url, signerInfo(bob, SimplePKCS7SignerInfo.SHA1), bob.keys.getPrivate());
            SimplePKCS7SignerInfo counterSigned = stamped.getSimplePKCS7SignerInfos()[0];

            SimplePKCS7SignerInfo si = signerInfo(alice, SimplePKCS7SignerInfo.SHA1);
            Attribute counter = Attribute.getInstance(
                counterSigned.getUnauthenticatedAttributes().getObjectAt(0));
            // That counter-signature was made for bob's signature on other content; attached to
            // alice's signer info it cannot match, so verify is expected to throw
            // CounterSignatureVerifyFailException.
            si.addUnauthenticatedAttributes(SimplePKCS7SignerInfo.CounterSignatureOID, counter.getAttrValues());
            SimplePKCS7SignedData sd = new SimplePKCS7SignedData();
            sd.setContent(CONTENT);
            // Copies the stamped message's certificates, bob's included, so the failure comes from
            // the counter-signature itself and not from a missing certificate.
            sd.addCertficates(stamped.getCertificates());
            parse(sd.sign(si, alice.keys.getPrivate())).verify();
        }
        finally
        {
            tsa.stop();
        }
    }
}
