/*
 * Tests the jce SimpleKeyStore with PFX files: export, import into a second store under a new
 * alias and key password, rejection of a wrong password, and persistence through close and reopen.
 * It also imports a PFX rebuilt by hand with the CA certificate first. A second test covers PKCS
 * #7 certificate exports, lookup and removal by certificate, and the failure for an unknown alias.
 */
package net.belrerix.jce;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Collection;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.AuthenticatedSafe;
import org.bouncycastle.asn1.pkcs.CertBag;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.EncryptedData;
import org.bouncycastle.asn1.pkcs.MacData;
import org.bouncycastle.asn1.pkcs.PKCS12PBEParams;
import org.bouncycastle.asn1.pkcs.Pfx;
import org.bouncycastle.asn1.pkcs.SafeBag;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.engines.RC2Engine;
import org.bouncycastle.crypto.generators.PKCS12ParametersGenerator;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.junit.Test;

import net.belrerix.TestCerts;

public class KeyStoreTest
{
    @Test
    public void pfxExportImportsIntoAnotherStoreAndCloseSaves() throws Exception
    {
        TestCerts ca = TestCerts.create("CN=CA", null);
        TestCerts user = TestCerts.create("CN=user", ca);
        SimpleKeyStore from = new SimpleKeyStore();
        from.open("from.p12", "storepw");
        from.add("user", user.keys.getPrivate(), "keypw", new Certificate[] { user.cert, ca.cert });
        byte[] pfx = from.exportPFX("user", "keypw", "pfxpw");

        // Deleting the file first keeps entries from an earlier run out of the target store.
        new File("to.p12").delete();
        SimpleKeyStore to = new SimpleKeyStore();
        to.open("to.p12", "storepw2");
        // A wrong PFX password is expected to return false and leave no entry behind, not to
        // throw.
        assertFalse(to.importPFX(new ByteArrayInputStream(pfx), "wrong", "imported", "newpw"));
        assertFalse(to.hasPrivateKey("imported"));
        assertTrue(to.importPFX(new ByteArrayInputStream(pfx), "pfxpw", "imported", "newpw"));
        // Closing is what saves; the reopened store below finds the entry only because of this
        // call.
        to.close();

        SimpleKeyStore reopened = new SimpleKeyStore();
        reopened.open("to.p12", "storepw2");
        assertTrue(reopened.hasPrivateKey("imported"));
        // The imported key is now protected by newpw, not keypw, and the chain keeps its order:
        // user first, CA second.
        assertEquals(user.keys.getPrivate(), reopened.getPrivateKey("imported", "newpw"));
        Certificate[] chain = reopened.getCertificateChain("imported");
        assertEquals(2, chain.length);
        assertEquals(user.cert, chain[0]);
        assertEquals(ca.cert, chain[1]);

        // The rebuilt PFX puts the CA's bag first, so this checks that the entry's certificate is
        // still the user's and not simply the first one in the file.
        assertTrue(reopened.importPFX(new ByteArrayInputStream(caCertFirst(pfx, ca, user, "pfxpw")), "pfxpw", "again", "newpw"));
        assertEquals(user.cert, reopened.getCertificate("again"));
    }

    /**
     * Builds a PKCS #12 password-based generator with SHA-1, the given salt and one iteration. The
     * PBE parameters and the MacData below record the same salt and count, so the reader can
     * derive the same keys.
     */
    private static PKCS12ParametersGenerator pbe(String password, byte[] salt)
    {
        PKCS12ParametersGenerator gen = new PKCS12ParametersGenerator(new SHA1Digest());
        gen.init(PBEParametersGenerator.PKCS12PasswordToBytes(password.toCharArray()), salt, 1);
        return gen;
    }

    /** The exported PFX again, its certificates each in an encrypted block of their own, the CA's bag (no attributes) first. */
    private static byte[] caCertFirst(byte[] pfx, TestCerts ca, TestCerts user, String password) throws Exception
    {
        // Takes the first ContentInfo of the exported safe as unencrypted data whose first bag is
        // the key bag; the test depends on exportPFX laying the file out that way.
        Pfx in = new Pfx(ASN1Sequence.getInstance(ASN1Object.fromByteArray(pfx)));
        ContentInfo keys = new AuthenticatedSafe(ASN1Sequence.getInstance(ASN1Object.fromByteArray(
            ASN1OctetString.getInstance(in.getAuthSafe().getContent()).getOctets()))).getContentInfo()[0];
        SafeBag keyBag = new SafeBag(ASN1Sequence.getInstance(ASN1Sequence.getInstance(ASN1Object.fromByteArray(
            ASN1OctetString.getInstance(keys.getContent()).getOctets())).getObjectAt(0)));
        DERObjectIdentifier certBag = new DERObjectIdentifier("1.2.840.113549.1.12.10.1.3");
        DERObjectIdentifier x509 = new DERObjectIdentifier("1.2.840.113549.1.9.22.1");
        // Only the user's certificate bag carries the key bag's attributes, which tie it to the
        // key; the CA's bag has none.
        SafeBag[] bags = {
            new SafeBag(certBag, new CertBag(x509, new DEROctetString(ca.cert.getEncoded())).getDERObject()),
            new SafeBag(certBag, new CertBag(x509, new DEROctetString(user.cert.getEncoded())).getDERObject(), keyBag.getBagAttributes()) };
        byte[] salt = new byte[8];
        // The key block stays first and unchanged, and the loop fills slots 1 and 2 with one
        // encrypted block per certificate bag.
        ContentInfo[] parts = { keys, null, null };
        for (int i = 0; i < bags.length; i++)
        {
            PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new RC2Engine()));
            // RC2 in CBC mode with padding, using a 40-bit key and a 64-bit IV both derived from
            // the password; the same salt serves both blocks and the MAC.
            cipher.init(true, pbe(password, salt).generateDerivedParameters(40, 64));
            byte[] plain = new DERSequence(bags[i]).getEncoded();
            byte[] sealed = new byte[cipher.getOutputSize(plain.length)];
            cipher.doFinal(sealed, cipher.processBytes(plain, 0, plain.length, sealed, 0));
            // Each EncryptedData records the algorithm together with the salt and an iteration
            // count of 1, matching the cipher set up above so a reader can derive the same key.
            parts[i + 1] = new ContentInfo(new DERObjectIdentifier("1.2.840.113549.1.7.6"), new EncryptedData(
                new DERObjectIdentifier("1.2.840.113549.1.7.1"),
                new AlgorithmIdentifier(new DERObjectIdentifier("1.2.840.113549.1.12.1.6"), new PKCS12PBEParams(salt, 1)),
                new DEROctetString(sealed)));
        }
        // The MAC covers the encoded AuthenticatedSafe with a 160-bit key derived from the same
        // password and salt, and MacData records that salt and count.
        byte[] safe = new AuthenticatedSafe(parts).getEncoded();
        HMac mac = new HMac(new SHA1Digest());
        mac.init(pbe(password, salt).generateDerivedMacParameters(160));
        mac.update(safe, 0, safe.length);
        byte[] digest = new byte[mac.getMacSize()];
        mac.doFinal(digest, 0);
        // The authSafe wraps exactly the bytes the MAC was computed over, so re-encoding them
        // differently would break the check.
        return new Pfx(new ContentInfo(new DERObjectIdentifier("1.2.840.113549.1.7.1"), new DEROctetString(safe)),
            new MacData(new DigestInfo(new AlgorithmIdentifier("1.3.14.3.2.26"), digest), salt, 1)).getEncoded();
    }

    @Test
    public void p7bHoldsTheChainAndEntriesCanBeRemoved() throws Exception
    {
        TestCerts ca = TestCerts.create("CN=CA", null);
        TestCerts user = TestCerts.create("CN=user", ca);
        SimpleKeyStore ks = new SimpleKeyStore();
        ks.open("p7b.p12", "pw");
        ks.add("user", user.keys.getPrivate(), "pw", new Certificate[] { user.cert, ca.cert });
        ks.add("ca", ca.cert);

        // Exporting by the user's certificate is expected to give the whole chain of two
        // certificates, the certificate-only entry one certificate, and an unknown alias an empty
        // array.
        Collection certs = CertificateFactory.getInstance("X.509")
            .generateCertificates(new ByteArrayInputStream(ks.exportP7b(user.cert)));
        assertEquals(2, certs.size());
        assertTrue(certs.contains(user.cert) && certs.contains(ca.cert));
        assertEquals(1, CertificateFactory.getInstance("X.509")
            .generateCertificates(new ByteArrayInputStream(ks.exportP7b("ca"))).size());
        assertEquals(0, ks.exportP7b("nobody").length);

        // getAlias, hasPrivateKey and remove find the entry by its certificate rather than by its
        // alias.
        assertEquals("ca", ks.getAlias(ca.cert));
        assertFalse(ks.hasPrivateKey(ca.cert));
        ks.remove(ca.cert);
        assertNull(ks.getCertificate("ca"));
        try
        {
            // An unknown alias must raise PFXException.
            ks.exportPFX("nobody", "pw", "pw");
            fail();
        }
        catch (PFXException expected)
        {
        }
    }
}
