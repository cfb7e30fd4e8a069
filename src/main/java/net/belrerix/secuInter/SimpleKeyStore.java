/*
 * Drives a keystore from the keystorefile, keypassword and cacertfile settings. genKeyStore makes
 * a self-signed key, and genCertReq writes a PEM request for it. importChainToCacerts adds the CA
 * certificates as trusted entries. importCertToKeyStore replaces the self-signed certificate with
 * the CA-issued one and its chain. Each public operation opens the store itself and closes it on
 * its normal path.
 */
package net.belrerix.secuInter;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.x509.X509V3CertificateGenerator;

import net.belrerix.jce.CertUtil;

/**
 * 按 cert.properties 的设置(keystorefile, keypassword, cacertfile)使用的密钥库:
 * 生成密钥对、证书请求, 导入CA证书和CA的应答。
 */
public class SimpleKeyStore extends net.belrerix.jce.SimpleKeyStore
{
	private static final String SIGALG = "SHA256WithRSA";

	private PropertyFile properties = new PropertyFile();
	/**
	 * Set by open() and used as both the store password and the key password; getStorePassword
	 * needs open() to have run first, since this is null until then.
	 */
	private String password;

	/*
	 * 打开 keystorefile, 口令为 keypassword; 文件不存在时新建空密钥库
	 */
	public void open() throws KeyStoreException,IOException,NoSuchAlgorithmException,CertificateException
	{
		password = properties.getProperty("keypassword");
		open(properties.getProperty("keystorefile"), password);
	}

	public char[] getStorePassword()
	{
		return password.toCharArray();
	}

	/*
	 * 生成RSA密钥对和自签名证书(CN=alias), 别名已有私钥时保持不变
	 */
	public void genKeyStore(String alias) throws Exception
	{
		open();
		// An alias that already has a key is left alone, so a second call does not replace a key
		// the CA has already certified.
		if (!hasPrivateKey(alias))
		{
			KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
			kpg.initialize(2048);
			KeyPair kp = kpg.generateKeyPair();

			X500Principal subject = new X500Principal("CN=" + alias);
			long now = System.currentTimeMillis();
			X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
			gen.setSerialNumber(BigInteger.valueOf(now));
			gen.setIssuerDN(subject);
			gen.setSubjectDN(subject);
			gen.setNotBefore(new Date(now));
			// 365L keeps the product in long arithmetic: 365 * 24 * 3600 * 1000 is 31,536,000,000,
			// beyond the int maximum of 2,147,483,647.
			gen.setNotAfter(new Date(now + 365L * 24 * 3600 * 1000));
			gen.setPublicKey(kp.getPublic());
			gen.setSignatureAlgorithm(SIGALG);
			X509Certificate cert = gen.generate(kp.getPrivate());

			add(alias, kp.getPrivate(), password, new Certificate[] { cert });
		}
		close();
	}

	/*
	 * 为别名的密钥和主题生成PKCS#10证书请求, 写入 alias.csr (PEM)
	 */
	public void genCertReq(String alias) throws Exception
	{
		open();
		X509Certificate cert = (X509Certificate)getCertificate(alias);
		Key key = getPrivateKey(alias, password);
		// Only the certificate and key are needed from here on, so the store is closed first.
		close();
		if (cert == null || key == null)
			throw new KeyStoreException("no key for alias " + alias);

		PKCS10CertificationRequest req = new PKCS10CertificationRequest(SIGALG,
			cert.getSubjectX500Principal(), cert.getPublicKey(), new DERSet(),
			(PrivateKey)key, null);
		String nl = System.lineSeparator();
		FileOutputStream fos = new FileOutputStream(alias + ".csr");
		// The request is written as Base64 in 64-character lines, joined by the platform line
		// separator and placed between PEM markers, to alias.csr in the working directory.
		fos.write(("-----BEGIN NEW CERTIFICATE REQUEST-----" + nl
			+ Base64.getMimeEncoder(64, nl.getBytes()).encodeToString(req.getEncoded()) + nl
			+ "-----END NEW CERTIFICATE REQUEST-----" + nl).getBytes());
		fos.close();
	}

	/*
	 * 以给定口令打开密钥库, 将 cacertfile 中的CA证书作为信任证书导入
	 */
	public void importChainToCacerts(String password) throws Exception
	{
		// The file is read before the store is opened, so an unreadable file fails with the store
		// untouched; aliases follow file order as cacert0, cacert1 and so on.
		Collection cacerts = readCertificates(properties.getProperty("cacertfile"));
		open(properties.getProperty("keystorefile"), password);
		int i = 0;
		for (Iterator it = cacerts.iterator(); it.hasNext(); i++)
			add("cacert" + i, (Certificate)it.next());
		close();
	}

	/*
	 * 导入CA的应答(.p7b 或 .cer): 含别名公钥的证书替换自签名证书, 证书链由应答和信任证书补全
	 */
	public void importCertToKeyStore(String alias, String file) throws Exception
	{
		Collection reply = readCertificates(file);
		open();
		Certificate old = getCertificate(alias);
		Key key = getPrivateKey(alias, password);
		if (old == null || key == null)
		{
			close();
			throw new KeyStoreException("no key for alias " + alias);
		}

		X509Certificate cert = null;
		for (Iterator it = reply.iterator(); it.hasNext();)
		{
			X509Certificate c = (X509Certificate)it.next();
			// The reply certificate whose public key equals the stored one is chosen; if several
			// match, the last one wins.
			if (c.getPublicKey().equals(old.getPublicKey()))
				cert = c;
		}
		if (cert == null)
		{
			close();
			throw new KeyStoreException("the reply holds no certificate for the key of " + alias);
		}

		// Candidate issuers are the reply's certificates plus every store entry without a private
		// key, such as the cacertN entries.
		ArrayList issuers = new ArrayList(reply);
		for (Enumeration e = aliases(); e.hasMoreElements();)
		{
			String a = (String)e.nextElement();
			if (!hasPrivateKey(a))
				issuers.add(getCertificate(a));
		}

		ArrayList chain = new ArrayList();
		chain.add(cert);
		X509Certificate last = cert;
		// The chain climbs until it reaches a self-issued certificate or until no candidate
		// verifies the last one, and it is stored as far as it got.
		while (!last.getSubjectX500Principal().equals(last.getIssuerX500Principal()))
		{
			X509Certificate issuer = findIssuer(last, issuers);
			if (issuer == null)
				break;
			chain.add(issuer);
			last = issuer;
		}

		add(alias, key, password, (Certificate[])chain.toArray(new Certificate[0]));
		close();
	}

	/**
	 * Returns the first candidate that verifies cert, or null; an exception from the check counts
	 * as no match.
	 */
	private X509Certificate findIssuer(X509Certificate cert, Collection candidates)
	{
		for (Iterator it = candidates.iterator(); it.hasNext();)
		{
			X509Certificate c = (X509Certificate)it.next();
			try
			{
				if (CertUtil.verifyX509Cert(cert, c))
					return c;
			}
			catch (Exception e)
			{
			}
		}
		return null;
	}

	private Collection readCertificates(String file) throws Exception
	{
		FileInputStream fis = new FileInputStream(file);
		try
		{
			// generateCertificates reads every certificate in the stream, so both a .p7b bundle
			// and a .cer file work; the finally block closes the file either way.
			return CertificateFactory.getInstance("X.509").generateCertificates(fis);
		}
		finally
		{
			fis.close();
		}
	}
}
