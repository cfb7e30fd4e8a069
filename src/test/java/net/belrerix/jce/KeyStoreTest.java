package net.belrerix.jce;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Collection;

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

        new File("to.p12").delete();
        SimpleKeyStore to = new SimpleKeyStore();
        to.open("to.p12", "storepw2");
        assertFalse(to.importPFX(new ByteArrayInputStream(pfx), "wrong", "imported", "newpw"));
        assertFalse(to.hasPrivateKey("imported"));
        assertTrue(to.importPFX(new ByteArrayInputStream(pfx), "pfxpw", "imported", "newpw"));
        to.close();

        SimpleKeyStore reopened = new SimpleKeyStore();
        reopened.open("to.p12", "storepw2");
        assertTrue(reopened.hasPrivateKey("imported"));
        assertEquals(user.keys.getPrivate(), reopened.getPrivateKey("imported", "newpw"));
        Certificate[] chain = reopened.getCertificateChain("imported");
        assertEquals(2, chain.length);
        assertEquals(user.cert, chain[0]);
        assertEquals(ca.cert, chain[1]);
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

        Collection certs = CertificateFactory.getInstance("X.509")
            .generateCertificates(new ByteArrayInputStream(ks.exportP7b(user.cert)));
        assertEquals(2, certs.size());
        assertTrue(certs.contains(user.cert) && certs.contains(ca.cert));
        assertEquals(1, CertificateFactory.getInstance("X.509")
            .generateCertificates(new ByteArrayInputStream(ks.exportP7b("ca"))).size());
        assertEquals(0, ks.exportP7b("nobody").length);

        assertEquals("ca", ks.getAlias(ca.cert));
        assertFalse(ks.hasPrivateKey(ca.cert));
        ks.remove(ca.cert);
        assertNull(ks.getCertificate("ca"));
        try
        {
            ks.exportPFX("nobody", "pw", "pw");
            fail();
        }
        catch (PFXException expected)
        {
        }
    }
}
