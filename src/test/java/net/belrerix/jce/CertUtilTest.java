/*
 * Checks CertUtil's certificate verification against the real issuer and three wrong ones. Also
 * checks that certificates and CRLs survive conversion to BouncyCastle structures and back, both
 * with the default provider and with a named one.
 */
package net.belrerix.jce;

import static org.junit.Assert.*;

import java.math.BigInteger;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;

import org.junit.Test;

import net.belrerix.TestCerts;

public class CertUtilTest
{
    @Test
    public void verifiesTheIssuerAndRejectsOthers() throws Exception
    {
        TestCerts ca = TestCerts.create("CN=CA", null);
        TestCerts user = TestCerts.create("CN=user", ca);
        assertTrue(CertUtil.verifyX509Cert(user.cert, ca.cert));
        // A self-signed certificate is expected to verify when the issuer is null.
        assertTrue(CertUtil.verifyX509Cert(ca.cert, null));

        // An issuer with the same name but a different key is expected to give false, not an
        // exception.
        TestCerts sameName = TestCerts.create("CN=CA", null);
        assertFalse(CertUtil.verifyX509Cert(user.cert, sameName.cert));
        // This issuer has the CA's own key and name but only a one-day life, which the 30-day user
        // certificate outlives, so the check is expected to give false.
        TestCerts shortLived = TestCerts.create("CN=CA", ca.keys, null, 1);
        assertFalse(CertUtil.verifyX509Cert(user.cert, shortLived.cert));
        try
        {
            // An issuer whose name does not match must raise CertificateException instead of
            // returning false.
            CertUtil.verifyX509Cert(user.cert, TestCerts.create("CN=other", null).cert);
            fail();
        }
        catch (CertificateException expected)
        {
        }
    }

    @Test
    public void convertsCertificatesAndCrls() throws Exception
    {
        TestCerts ca = TestCerts.create("CN=CA", null);
        assertEquals(ca.cert, CertUtil.X509CertificateStructure_to_X509Certificate(
            CertUtil.X509Certificate_to_X509CertificateStructure(ca.cert)));
        assertEquals(ca.cert, CertUtil.X509CertificateStructure_to_X509Certificate(
            CertUtil.X509Certificate_to_X509CertificateStructure(ca.cert), "SUN"));

        X509CRL crl = ca.crl(BigInteger.ONE);
        assertEquals(crl, CertUtil.XCertificateList_to_X509CRL(CertUtil.X509CRL_to_CertificateList(crl)));
        assertEquals(crl, CertUtil.XCertificateList_to_X509CRL(CertUtil.X509CRL_to_CertificateList(crl),
            java.security.Security.getProvider("SUN")));
    }
}
