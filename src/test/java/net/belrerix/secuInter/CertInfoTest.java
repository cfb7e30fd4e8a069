/*
 * Checks that CertInfo exposes a certificate's decimal serial number, SHA-1 thumbprint and subject
 * name parts. The certificate is supplied either directly or through a servlet request. The
 * request is a dynamic proxy that answers only the client-certificate attribute lookup.
 */
package net.belrerix.secuInter;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

import net.belrerix.TestCerts;

public class CertInfoTest
{
    /**
     * Holds a value for every field assertFields checks, including the email attribute.
     */
    private static final String DN = "EMAILADDRESS=lubber@example.com, CN=Lubber, OU=Dev, O=Belrerix, L=Haidian, ST=Beijing, C=CN";

    private static void assertFields(CertInfo info, X509Certificate cert) throws Exception
    {
        assertEquals(cert.getSerialNumber().toString(), info.getSerialNumber());
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(cert.getEncoded());
        // Expects SHA-1 of the DER encoding as 40 upper-case hex digits. BigInteger(1, …) keeps
        // the value positive, and %040X pads leading zeros, so a digest starting with byte 0x00
        // still yields 40 characters.
        assertEquals(String.format("%040X", new java.math.BigInteger(1, sha1)), info.getThumbprint());
        assertEquals("lubber@example.com", info.getEmailAddress());
        assertEquals("Lubber", info.getCN());
        assertEquals("Dev", info.getOU());
        assertEquals("Belrerix", info.getO());
        assertEquals("Haidian", info.getL());
        assertEquals("Beijing", info.getST());
        assertEquals("CN", info.getC());
    }

    @Test
    public void setCertReadsThumbprintSerialAndSubject() throws Exception
    {
        X509Certificate cert = TestCerts.create(DN, null).cert;
        CertInfo info = new CertInfo();
        info.setCert(cert);
        assertFields(info, cert);

        // Reusing the same CertInfo with a subject lacking the email attribute shows that setCert
        // replaces earlier values, so the email reads back null rather than the old address.
        cert = TestCerts.create("CN=Lubber, OU=Dev, O=Belrerix, L=Haidian, ST=Beijing, C=CN", null).cert;
        info.setCert(cert);
        assertNull(info.getEmailAddress());
        assertEquals("Lubber", info.getCN());
        assertEquals("CN", info.getC());
        assertEquals(cert.getSerialNumber().toString(), info.getSerialNumber());
    }

    @Test
    public void setRequestReadsTheClientCertificate() throws Exception
    {
        final X509Certificate cert = TestCerts.create(DN, null).cert;
        HttpServletRequest request = (HttpServletRequest)Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] { HttpServletRequest.class },
            (proxy, method, args) -> "javax.servlet.request.X509Certificate".equals(args[0])
                ? new X509Certificate[] { cert } : null);
        CertInfo info = new CertInfo();
        info.setRequest(request);
        assertEquals(cert, info.getCert());
        assertFields(info, cert);
    }
}
