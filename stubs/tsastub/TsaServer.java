/*
 * Stand-in for a time-stamping authority (TSA), for tests and tries on machines that reach none.
 * It is not part of the library. It answers on 127.0.0.1 the two requests that
 * net.belrerix.jce.SimplePKCS7SignerInfo sends:
 *  - Authenticode style: base64 of SEQUENCE { 1.3.6.1.4.1.311.3.2.1, ContentInfo(data, signature) },
 *    answered with base64 of a PKCS #7 SignedData over that signature (with signingTime);
 *  - RFC 3161: an application/timestamp-query, answered with a granted TimeStampResp.
 * Its key and certificate (extended key usage timeStamping) are made at start.
 * Start: java tsastub.TsaServer PORT
 */
package tsastub;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.x509.X509V3CertificateGenerator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class TsaServer
{
    public static final String POLICY = "1.3.6.1.4.1.99999.1";
    private static final String MS_TS_OID = "1.3.6.1.4.1.311.3.2.1";
    private static final String PROVIDER = "SunRsaSign";

    private final HttpServer server;
    private final KeyPair keyPair;
    private final X509Certificate cert;
    private final CertStore certs;
    private BigInteger serial = BigInteger.ONE;

    public TsaServer(int port) throws Exception
    {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        keyPair = kpg.generateKeyPair();

        X500Principal name = new X500Principal("CN=Test TSA");
        long now = System.currentTimeMillis();
        X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
        gen.setSerialNumber(BigInteger.valueOf(now));
        gen.setIssuerDN(name);
        gen.setSubjectDN(name);
        gen.setNotBefore(new Date(now - 60000));
        gen.setNotAfter(new Date(now + 365L * 24 * 3600 * 1000));
        gen.setPublicKey(keyPair.getPublic());
        gen.setSignatureAlgorithm("SHA1WithRSA");
        gen.addExtension(X509Extensions.ExtendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
        cert = gen.generate(keyPair.getPrivate());
        certs = CertStore.getInstance("Collection", new CollectionCertStoreParameters(Collections.singletonList(cert)));

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public URL getURL() throws Exception
    {
        return new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    public void stop()
    {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange ex)
    {
        try
        {
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if ("application/timestamp-query".equals(type))
                respond(ex, "application/timestamp-reply", pkixReply(body));
            else
                respond(ex, "application/octet-stream", Base64.encode(authenticodeReply(body)));
        }
        catch (Exception e)
        {
            // Errors answer HTTP 400 with the exception text, whereas an RFC 3161 TSA answers a
            // bad query with a TimeStampResp whose status is rejection.
            try
            {
                byte[] msg = String.valueOf(e).getBytes();
                ex.getResponseHeaders().set("Content-Type", "text/plain");
                ex.sendResponseHeaders(400, msg.length);
                ex.getResponseBody().write(msg);
            }
            catch (Exception ignored)
            {
            }
        }
        finally
        {
            ex.close();
        }
    }

    private byte[] authenticodeReply(byte[] body) throws Exception
    {
        ASN1Sequence req = (ASN1Sequence)ASN1Object.fromByteArray(Base64.decode(new String(body, "US-ASCII")));
        if (!DERObjectIdentifier.getInstance(req.getObjectAt(0)).getId().equals(MS_TS_OID))
            throw new IllegalArgumentException("not a time-stamp request");
        ContentInfo ci = ContentInfo.getInstance(req.getObjectAt(1));
        byte[] signature = ASN1OctetString.getInstance(ci.getContent()).getOctets();

        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        gen.addSigner(keyPair.getPrivate(), cert, CMSSignedDataGenerator.DIGEST_SHA1);
        gen.addCertificatesAndCRLs(certs);
        return gen.generate(new CMSProcessableByteArray(signature), true, PROVIDER).getEncoded();
    }

    private byte[] pkixReply(byte[] body) throws Exception
    {
        TimeStampRequest req = new TimeStampRequest(body);
        // A requested policy is granted as given, whereas an RFC 3161 TSA rejects a policy it does
        // not support with unacceptedPolicy; only requests without one get POLICY.
        String policy = req.getReqPolicy() != null ? req.getReqPolicy() : POLICY;
        TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(keyPair.getPrivate(), cert, TSPAlgorithms.SHA1, policy);
        tokens.setCertificatesAndCRLs(certs);
        serial = serial.add(BigInteger.ONE);
        return new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED)
            .generate(req, serial, new Date(), PROVIDER).getEncoded();
    }

    private static void respond(HttpExchange ex, String type, byte[] body) throws Exception
    {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void main(String[] args) throws Exception
    {
        TsaServer tsa = new TsaServer(Integer.parseInt(args[0]));
        System.out.println("TSA stand-in listening at " + tsa.getURL());
    }
}
