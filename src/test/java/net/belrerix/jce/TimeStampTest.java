/*
 * Checks that signatures time-stamped by a local TsaServer parse back, verify and report a time
 * close to now. Both request styles are covered: Authenticode-style and RFC 3161, with and without
 * a requested policy. An unreachable TSA must make signing fail with TSATimeStampException. Setup
 * runs once for all tests: it starts one server and builds a CA plus a signer certificate issued
 * by it, and the server is stopped after the last test.
 */
package net.belrerix.jce;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import net.belrerix.TestCerts;
import tsastub.TsaServer;

public class TimeStampTest
{
    private static TsaServer tsa;
    private static TestCerts ca, signer;

    @BeforeClass
    public static void start() throws Exception
    {
        // Port 0 lets the system choose a free port, so tests must read the actual address through
        // getURL.
        tsa = new TsaServer(0);
        ca = TestCerts.create("CN=CA", null);
        signer = TestCerts.create("CN=signer", ca);
    }

    @AfterClass
    public static void stop()
    {
        tsa.stop();
    }

    /**
     * Carries only the signer certificate; each sign call receives the matching private key
     * separately, from a key store or as an argument.
     */
    private static SimplePKCS7SignerInfo signerInfo()
    {
        SimplePKCS7SignerInfo si = new SimplePKCS7SignerInfo();
        si.setCertificate(signer.cert);
        return si;
    }

    /**
     * Takes the first signer info because every signature built here has exactly one signer.
     */
    private static SimplePKCS7SignerInfo parseAndVerify(byte[] signed) throws Exception
    {
        SimplePKCS7SignedData parsed = new SimplePKCS7SignedData(new ByteArrayInputStream(signed));
        assertTrue(parsed.verify());
        return parsed.getSimplePKCS7SignerInfos()[0];
    }

    private static void assertNow(Date time)
    {
        assertNotNull(time);
        // The window is 5 * 60 * 1000 = 300000 ms either side of the test's own clock.
        assertTrue(Math.abs(time.getTime() - System.currentTimeMillis()) < 5 * 60 * 1000);
    }

    @Test
    public void authenticodeTimeStampVerifies() throws Exception
    {
        SimpleKeyStore ks = new SimpleKeyStore();
        // The Authenticode path takes its key from a key store, so the signer key is stored under
        // alias "signer" with the chain signer then CA.
        ks.open("ms.p12", "pw");
        ks.add("signer", signer.keys.getPrivate(), "pw", new java.security.cert.Certificate[] { signer.cert, ca.cert });

        SimplePKCS7SignedData sd = new SimplePKCS7SignedData();
        sd.setContent("time-stamped".getBytes());
        byte[] signed = sd.signWithMSTSATimeStamp(tsa.getURL(), signerInfo(), ks, "pw");

        assertNow(parseAndVerify(signed).getTSATimeStamp());
    }

    @Test
    public void pkixTimeStampVerifiesWithAndWithoutPolicy() throws Exception
    {
        // With null no policy is requested and the stub stamps under its default POLICY; the
        // second pass asks for one explicitly.
        for (String policy : new String[] { null, "1.2.3.4.5" })
        {
            SimplePKCS7SignedData sd = new SimplePKCS7SignedData();
            sd.setContent("time-stamped".getBytes());
            byte[] signed = sd.signWithPKIXTSATimeStamp(tsa.getURL(), policy, signerInfo(), signer.keys.getPrivate(), "SunRsaSign");

            assertNow(parseAndVerify(signed).getTSATimeStamp());
        }
    }

    @Test(expected = TSATimeStampException.class)
    public void unreachableTsaFails() throws Exception
    {
        SimplePKCS7SignedData sd = new SimplePKCS7SignedData();
        sd.setContent("time-stamped".getBytes());
        // Nothing is expected to listen on loopback port 1, so the TSA call fails. The test passes
        // only if that failure surfaces as TSATimeStampException.
        URL nowhere = new URL("http://127.0.0.1:1/");
        sd.signWithPKIXTSATimeStamp(nowhere, null, signerInfo(), signer.keys.getPrivate());
    }
}
