/*
 * Keeps one java.security.KeyStore file open, lets callers manage its entries, and converts
 * entries to and from PKCS#7 certificate bundles and PKCS#12 (PFX) files. One of the open
 * overloads must run first: it sets the file path, store type, provider name and store password in
 * fields that every later call reads. close() writes the store back to that path only when a
 * password was given, then drops the KeyStore. The entry helpers pass through to the KeyStore and
 * turn its exceptions into null, false or empty arrays. exportPFX and importPFX build and parse
 * PKCS#12 by hand with Bouncy Castle ASN.1 and cipher classes, and get all their keys, IVs and MAC
 * keys from Derive, which is built on nhash and adjI.
 */
package net.belrerix.jce;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.AuthenticatedSafe;
import org.bouncycastle.asn1.pkcs.CertBag;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.EncryptedData;
import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.MacData;
import org.bouncycastle.asn1.pkcs.PKCS12PBEParams;
import org.bouncycastle.asn1.pkcs.Pfx;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPrivateKeyStructure;
import org.bouncycastle.asn1.pkcs.SafeBag;
import org.bouncycastle.asn1.pkcs.SignedData;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.StreamCipher;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.RC2Engine;
import org.bouncycastle.crypto.engines.RC4Engine;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.DESParameters;
import org.bouncycastle.crypto.params.DESedeParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

public class SimpleKeyStore
{
	/**
	 * Store type passed to KeyStore.getInstance: the platform default, or the caller's choice in
	 * the four-argument overloads.
	 */
	private String keystoretype;
	/**
	 * Name of the provider that serves the store, read back from the loaded KeyStore or taken from
	 * the caller.
	 */
	private String providername;
	/**
	 * Path the store was loaded from and that close() overwrites.
	 */
	private String filename;
	/**
	 * The live store. It is null before any open call and after close(), so every entry method
	 * needs an open store.
	 */
	private KeyStore keystore;
	/**
	 * Store password as chars. Null means the store is read-only from this class's view, because
	 * close() skips writing when it is null.
	 */
	private char[] storepassword;

	/**
	 * Leaves every field null, so an open overload must be called before anything else.
	 */
	public SimpleKeyStore()
	{
	}

	/*
	 * 打开默认口令为空的密钥库
	 * 如果默认密钥库不存在则抛出FileNotFoundException
	 * CertificateException为密钥库无法加载,不是有效的密钥库文件或者加载口令错误
	 */
	public void open() throws KeyStoreException,IOException,NoSuchAlgorithmException,CertificateException
	{
		// A null store password also means close() will never write this store back.
		this.storepassword = null;	
		this.keystoretype = KeyStore.getDefaultType();
		this.keystore = KeyStore.getInstance(this.keystoretype);
		// The default store is the file .keystore in the user's home directory.
		this.filename = System.getProperty("user.home") + File.separator + ".keystore";
		File f = new File(this.filename);
		// This overload never creates a store, since without a password it could not be saved.
		if(!f.exists())
			throw new FileNotFoundException(this.filename);
		FileInputStream fis = new FileInputStream(f);
		try
		{
			// A wrong password or a file that is not a store of the default type makes load throw,
			// as the comment above says.
			this.keystore.load(fis,this.storepassword);
			// The provider is only known after getInstance has picked one, so its name is read
			// from the store.
			this.providername = keystore.getProvider().getName();
		}
		finally
		{
			// The stream is closed even when load throws.
			fis.close();
		}
	}

	/*
	 * 打开默认口令非空密钥库
	 * 如果默认密钥库不存在,新建一个空密钥库,需要设定口令
	 * CertificateException为密钥库无法加载,不是有效的密钥库文件或者加载口令错误
	 */
	public void open(String password) throws KeyStoreException,IOException,NoSuchAlgorithmException,CertificateException
	{
		// A null password is kept as null, which makes close() skip saving.
		if(password == null)
			this.storepassword = null;
		else
			this.storepassword = password.toCharArray();	
		this.keystoretype = KeyStore.getDefaultType();
		this.keystore = KeyStore.getInstance(this.keystoretype);
		this.filename = System.getProperty("user.home") + File.separator + ".keystore";
		File f = new File(this.filename);
		if(!f.exists())
		{
			// A new store is only created when it can later be saved, which needs a non-null
			// password.
			if (password == null)
				throw new FileNotFoundException(this.filename);

			// load(null,null) gives an empty in-memory store. Nothing reaches the disk until
			// close() stores it under the password.
			this.keystore.load(null,null);
			this.providername = this.keystore.getProvider().getName();	
		}
		else
		{
			FileInputStream fis = new FileInputStream(f);
			try
			{
				this.keystore.load(fis,storepassword);
				this.providername = keystore.getProvider().getName();
			}
			finally
			{
				fis.close();
			}
		}
	}

	/*
	 * 打开密钥库
	 * 如果密钥库不存在,新建一个空密钥库,需要设定口令
	 * CertificateException为密钥库无法加载,不是有效的密钥库文件或者加载口令错误
	 */
	public void open(String fn,String password) throws KeyStoreException,IOException,NoSuchAlgorithmException,CertificateException
	{
		if(password == null)
			this.storepassword = null;
		else
			this.storepassword = password.toCharArray();	
		this.keystoretype = KeyStore.getDefaultType();
		this.keystore = KeyStore.getInstance(this.keystoretype);
		// Same flow as open(String), but with a caller-supplied path instead of the home-directory
		// default.
		this.filename = fn;
		File f = new File(this.filename);
		if(!f.exists())
		{
			if (password == null)
				throw new FileNotFoundException(this.filename);

			this.keystore.load(null,null);
			this.providername = this.keystore.getProvider().getName();	
		}
		else
		{
			FileInputStream fis = new FileInputStream(f);
			try
			{
				this.keystore.load(fis,storepassword);
				this.providername = keystore.getProvider().getName();
			}
			finally
			{
				fis.close();
			}
		}
	}

	/*
	 * 打开密钥库
	 * 如果密钥库不存在,新建一个空密钥库,需要设定口令
	 * CertificateException为密钥库无法加载,不是有效的密钥库文件或者加载口令错误
	 */
	public void open(String fn,String password,String providername,String keystoretype) throws KeyStoreException,IOException,NoSuchAlgorithmException,CertificateException,NoSuchProviderException
	{
		if(password == null)
			this.storepassword = null;
		else
			this.storepassword = password.toCharArray();	
		// The caller picks the type and provider, so providername is set here rather than read
		// from the loaded store.
		this.keystoretype = keystoretype;
		this.providername = providername;
		// The provider must already be registered by this name, or getInstance throws
		// NoSuchProviderException.
		this.keystore = KeyStore.getInstance(this.keystoretype,this.providername);
		this.filename = fn;
		File f = new File(this.filename);
		if(!f.exists())
		{
			if (password == null)
				throw new FileNotFoundException(this.filename);

			// Empty new store. It is written to fn on close() because the password is non-null
			// here.
			this.keystore.load(null,null);
		}
		else
		{
			FileInputStream fis = new FileInputStream(f);
			try
			{
				this.keystore.load(fis,storepassword);
			}
			finally
			{
				fis.close();
			}
		}
	}

	/*
	 * 打开密钥库
	 * 如果密钥库不存在,新建一个空密钥库,需要设定口令
	 * CertificateException为密钥库无法加载,不是有效的密钥库文件或者加载口令错误
	 */
	public void open(String fn,String password,Provider provider,String keystoretype) throws KeyStoreException,IOException,NoSuchAlgorithmException,CertificateException,NoSuchProviderException
	{
		if(password == null)
			this.storepassword = null;
		else
			this.storepassword = password.toCharArray();	
		this.keystoretype = keystoretype;
		// Only the provider's name is passed on, so this Provider must be installed under that
		// name, or getInstance throws NoSuchProviderException.
		this.providername = provider.getName();
		this.keystore = KeyStore.getInstance(this.keystoretype,this.providername);
		this.filename = fn;
		File f = new File(this.filename);
		if(!f.exists())
		{
			if (password == null)
				throw new FileNotFoundException(this.filename);

			this.keystore.load(null,null);
		}
		else
		{
			FileInputStream fis = new FileInputStream(f);
			try
			{
				// A null store password is handed straight to load for an existing file.
				this.keystore.load(fis,storepassword);
			}
			finally
			{
				fis.close();
			}
		}
	}

	/*
	 * 返回当前密钥库
	 */
	public KeyStore getKeyStore()
	{
		// Returns the live object, so changes made through it are saved by close() as well. It is
		// null after close().
		return this.keystore;
	}

	/*
	 * 返回Provider名称
	 */
	public String getProviderName()
	{
		// Null until an open overload has run.
		return providername;
	}

	/*
	 * 关闭密钥库
	 */
	public void close() throws KeyStoreException,IOException,NoSuchAlgorithmException,CertificateException
	{
		// Only stores opened with a password are saved. Stores opened by open() or with a null
		// password are closed without writing.
		if(this.storepassword != null)
		{
			// Opening the stream truncates the file before store runs, so a failure in store can
			// leave the file empty or partial.
			FileOutputStream fos = new FileOutputStream(this.filename);
			try
			{
				this.keystore.store(fos,this.storepassword);
			}
			finally
			{
				fos.close();
			}
			// The password chars are wiped after saving so the array no longer holds the secret.
			for(int i=0;i<this.storepassword.length;i++)
				this.storepassword[i] = 0;
			this.storepassword = null;
		}
		// Any later entry call will hit a null keystore until open is called again.
		this.keystore = null;
	}

	public void add(String alias,Key key,String password,Certificate[] chain) throws KeyStoreException
	{
		// The entry password protects this key inside the store and may differ from the store
		// password. It is needed again by getPrivateKey and exportPFX.
		this.keystore.setKeyEntry(alias,key,password.toCharArray(),chain);
	}

	public void add(String alias,Certificate cert) throws KeyStoreException
	{
		// Adds a certificate-only entry under the alias.
		this.keystore.setCertificateEntry(alias,cert);
	}

	public void remove(String alias) throws KeyStoreException
	{
		// Removes key or certificate entries alike.
		this.keystore.deleteEntry(alias);
	}

	public void remove(Certificate cert) throws KeyStoreException
	{
		String alias;

		// getCertificateAlias gives the first matching entry only, so only one alias is removed if
		// the certificate appears under several. Nothing happens when it is absent.
		if((alias = keystore.getCertificateAlias(cert)) != null)
			this.keystore.deleteEntry(alias);
	}

	public boolean hasPrivateKey(String alias)
	{
		try
		{
			// Any KeyStoreException is reported as false, the same as an alias that is missing or
			// holds only a certificate.
			return this.keystore.isKeyEntry(alias);
		}
		catch(KeyStoreException kse)
		{
			return false;
		}
	}

	public boolean hasPrivateKey(Certificate cert)
	{
		try
		{
			String alias;
			// A certificate that is not in the store counts as having no key.
			if((alias = keystore.getCertificateAlias(cert)) == null)
				return false;

			return this.keystore.isKeyEntry(alias);
		}
		catch(KeyStoreException kse)
		{
			return false;
		}
	}

	public Enumeration aliases() throws KeyStoreException
	{
		// Returned live from the KeyStore, not as a snapshot.
		return this.keystore.aliases();
	}

	public Iterator cetificates() throws KeyStoreException
	{
		// Gathers one certificate per alias. For a key entry KeyStore.getCertificate returns the
		// first certificate of its chain, and aliases with no certificate are skipped.
		ArrayList al = new ArrayList();
		Certificate cert;

		Enumeration e = this.keystore.aliases();
		while(e.hasMoreElements())
		{
			String alias = (String)e.nextElement();
			if((cert = this.keystore.getCertificate(alias)) != null)
				al.add(cert);
		}
		return al.iterator();
	}

	public Certificate getCertificate(String alias)
	{
		try
		{
			// Null covers both a missing alias and a store error.
			return this.keystore.getCertificate(alias);
		}
		catch(KeyStoreException kse)
		{
			return null;
		}
	}

	public String getAlias(Certificate cert)
	{
		try
		{
			// Null when no entry holds this certificate or the store fails.
			return this.keystore.getCertificateAlias(cert);
		}
		catch(KeyStoreException kse)
		{
			return null;
		}
	}

	public Certificate[] getCertificateChain(String alias)
	{
		try
		{
			// Certificate-only entries have no chain, so callers get an empty array there instead
			// of null, and also on a store error.
			Certificate[] chain = this.keystore.getCertificateChain(alias);
			if(chain != null)
				return chain;
			else
				return new Certificate[0];
		}
		catch(KeyStoreException kse)
		{
			return new Certificate[0];
		}
	}

	public Certificate[] getCertificateChain(Certificate cert)
	{
		try
		{
			String alias;
			
			// The certificate is resolved to its first alias, then that entry's chain is returned.
			// An unknown certificate gives an empty array.
			if((alias = keystore.getCertificateAlias(cert)) == null)
				return new Certificate[0];
			Certificate[] chain = this.keystore.getCertificateChain(alias);
			if(chain != null)
				return chain;
			else
				return new Certificate[0];
		}
		catch(KeyStoreException kse)
		{
			return new Certificate[0];
		}
	}

	public Key getPrivateKey(String alias,String password)
	{
		try
		{
			// Any failure gives null, including a wrong entry password, a missing alias and a null
			// password (NullPointerException).
			return this.keystore.getKey(alias,password.toCharArray());
		}
		catch(Exception e)
		{
			return null;
		}
	}

	public Key getPrivateKey(Certificate cert,String password)
	{
		try
		{
			String alias;
			
			// An unknown certificate yields null rather than an exception.
			if((alias = keystore.getCertificateAlias(cert)) == null)
				return null;
			return this.keystore.getKey(alias,password.toCharArray());
		}
		catch(Exception e)
		{
			return null;
		}
	}

	public byte[] exportP7b(String alias)
	{
		// Builds a certificate-only PKCS#7 SignedData. A key entry contributes its whole chain,
		// and a certificate entry, which has no chain, contributes its single certificate.
		Certificate[] chain = this.getCertificateChain(alias);
		ASN1EncodableVector v = new ASN1EncodableVector();
		X509CertificateStructure temp;
		
		if(chain.length != 0)
		{
			for(int i=0;i<chain.length;i++)
			{
				// Chain elements are cast to X509Certificate. Those that CertUtil cannot convert
				// (null result) are dropped, and an empty vector gives an empty result.
				if((temp = CertUtil.X509Certificate_to_X509CertificateStructure((X509Certificate)chain[i])) != null)
					v.add(temp);
			}
			if(v.size() == 0)
				return new byte[0];
		}
		else
		{
			// No chain: fall back to the entry's lone certificate, or return empty bytes if the
			// alias is unknown.
			Certificate cert = this.getCertificate(alias);
			if(cert == null)
				return new byte[0];
			temp = CertUtil.X509Certificate_to_X509CertificateStructure((X509Certificate)cert);
			if(temp == null)
				return new byte[0];
			v.add(temp);
		}
		
		// Degenerate SignedData: version 1, no digest algorithms, an empty data content, the
		// certificate set, no CRLs and no signer infos. It only carries certificates.
		SignedData sd = new SignedData(
			new DERInteger(1),
			new DERSet(),
			new ContentInfo(
				new DERObjectIdentifier(SimplePKCS7SignedData.DATA),
				null),
			new DERSet(v),
			null,
			new DERSet());

		// The SignedData is wrapped in a ContentInfo of the signed-data type, so the output is a
		// complete PKCS#7 message.
		ContentInfo ci = new ContentInfo(new DERObjectIdentifier(SimplePKCS7SignedData.SIGNEDDATA),sd);
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Any encoding failure yields an empty array instead of an exception, so callers must
			// check the length.
			new DEROutputStream(baos).writeObject(ci);
			return baos.toByteArray();
		}
		catch(Exception e)
		{
			return new byte[0];
		}
	}

	public byte[] exportP7b(Certificate cert)
	{
		// Same as exportP7b(String), but the chain is found through the certificate's alias.
		Certificate[] chain = this.getCertificateChain(cert);
		ASN1EncodableVector v = new ASN1EncodableVector();
		X509CertificateStructure temp;
		
		if(chain.length != 0)
		{
			for(int i=0;i<chain.length;i++)
			{
				if((temp = CertUtil.X509Certificate_to_X509CertificateStructure((X509Certificate)chain[i])) != null)
					v.add(temp);
			}
			if(v.size() == 0)
				return new byte[0];
		}
		else
		{
			// If the certificate is not in the store the chain is empty, so the certificate itself
			// is exported; this works even for certificates the store does not hold.
			if(cert == null)
				return new byte[0];
			temp = CertUtil.X509Certificate_to_X509CertificateStructure((X509Certificate)cert);
			if(temp == null)
				return new byte[0];
			v.add(temp);
		}
		
		// Same certificate-only SignedData layout as in exportP7b(String).
		SignedData sd = new SignedData(
			new DERInteger(1),
			new DERSet(),
			new ContentInfo(
				new DERObjectIdentifier(SimplePKCS7SignedData.DATA),
				null),
			new DERSet(v),
			null,
			new DERSet());

		ContentInfo ci = new ContentInfo(new DERObjectIdentifier(SimplePKCS7SignedData.SIGNEDDATA),sd);
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			new DEROutputStream(baos).writeObject(ci);
			return baos.toByteArray();
		}
		catch(Exception e)
		{
			return new byte[0];
		}
	}

	// PKCS#12 key derivation with SHA-1; id 1 = key, 2 = IV, 3 = MAC key
	private byte[] Derive(byte id,String password,byte[] salt,int iterations,int n) throws Exception
	{
		byte[] pass;
		// The password becomes big-endian two-byte units plus a two-byte zero terminator. For
		// example "ab" gives 00 61 00 62 00 00.
		if(password != null)
		{
			int passlen = password.length();
			pass = new byte[passlen*2+2];
			char[] password_unicode = password.toCharArray();
			int j = 0;
			for(int i=0;i<passlen;i++)
			{
				pass[j++]=(byte)(password_unicode[i]/256);
				pass[j++]=(byte)(password_unicode[i]%256);
			}
			pass[j++]=0;
			pass[j]=0;
		}
		else
		{
			// A null password becomes just the terminator, the same bytes an empty string
			// produces.
			pass=new byte[2];
			pass[1] = pass[0] = 0;
		}

		// u and v drive the sizes below, and nhash always returns exactly u/8 = 20 bytes.
		int u = 160;	// SHA-1 output size in bits
		int v = 512;	// SHA-1 block size in bits

		int i,j;

		// D is one 64-byte block filled with the purpose id, so key, IV and MAC key differ for the
		// same password and salt.
		byte[] D = new byte[v/8];
		for(i=0;i<v/8;i++)
			D[i]=id;

		// The salt is repeated to fill a whole number of 64-byte blocks. An 8-byte salt gives slen
		// = 512*((64+511)/512)/8 = 64, a 70-byte salt gives 128, and an empty salt gives 0.
		int slen = v*((salt.length*8+v-1)/v)/8; 
		byte[] S = new byte[slen];
		j=0;
		while(j<slen)
		{
			for(int k=0;k<salt.length && j<slen;k++)
				S[j++]=salt[k];
		}

		int plen;
		// When the password is only the terminator (null or empty), the password part is left out
		// entirely. For "abc" (8 bytes), plen = 64, so the bytes are repeated 8 times.
		if(pass.length == 2)
			plen = 0;
		else
			plen = v*((pass.length*8+v-1)/v)/8;

		byte[] P = new byte[plen];
		j=0;
		while(j<plen)
		{
			for(int k=0;k<pass.length && j<plen;k++)
				P[j++]=pass[k];
		}
		// The encoded password copy is wiped once P holds it.
		for(i=0;i<pass.length;i++)
			pass[i]=0;

		// I = S followed by P, always a multiple of 64 bytes, which adjI's block loop relies on.
		byte[] I=new byte[S.length+P.length];
		for(i=0;i<S.length;i++)
			I[i]=S[i];
		for(i=0;i<P.length;i++)
			I[i+S.length]=P[i];
			
		// c is the number of 20-byte hash outputs needed. n = 24 gives c = (192+159)/160 = 2, and
		// n = 20, 8 or 5 give c = 1.
		int c=((n*8+u-1)/u);
		byte[] A=new byte[u/8*c];

		byte[] B=new byte[v/8];
		byte[] Ai=new byte[D.length+I.length];
		byte[] a;
		for(i=0;i<D.length;i++)
			Ai[i]=D[i];
		for(int m=0;m<c;m++)
		{
			for(j=0;j<I.length;j++)
				Ai[j+D.length]=I[j];
			a=this.nhash(Ai,iterations);
			for(i=0;i<a.length;i++)
				A[m*u/8+i]=a[i];
			if((m+1)*u/8>=n)
				break;
			// B is the 20-byte hash repeated to 64 bytes: three full copies, then its first 4
			// bytes.
			for(i=0;i<B.length;i++)
				B[i]=a[i%a.length];
			for(j=0;j<I.length*8/v;j++)
				this.adjI(I,j*B.length,B);
		}
			
		// Only the first n bytes of A are returned. Any extra from the last round is discarded.
		byte[] ret=new byte[n];
		for(i=0;i<n;i++)
			ret[i]=A[i];
		return ret;
	}

	/**
	 * Hashes the input once with SHA-1, then hashes the 20-byte result again iterations-1 times.
	 * Counts of 0 or 1 both give a single hash.
	 */
	private byte[] nhash(byte[] temp,int iterations) throws Exception
	{
		byte[] a = new byte[20];	//a = 20 for sha1
		byte[] b = new byte[20];

		Digest digest = new SHA1Digest();
	
		digest.update(temp,0,temp.length);
		digest.doFinal(a,0);

		for(int m=1;m<iterations;m++)
		{
			digest.reset(); 
			int i;
			for(i=0;i<a.length;i++)
				b[i] = a[i];
			digest.update(b,0,b.length);
			digest.doFinal(a,0);
		}
		return a;
	}

	// buffer[offset..] = buffer[offset..] + b + 1, as big-endian numbers
	private void adjI(byte[] buffer,int offset,byte[] b)
	{
		// c starts at 1, which supplies the "+1" of the block update.
		char c=1;
		int i;
		char x;
		for(i=b.length-1;i>=0;i--)
		{
			// A negative byte cast to char sign-extends (0xFF becomes 0xFFFF), and %256 gets back
			// the unsigned value 255 before adding. Example: FF + 00 + carry 1 = 0x100, which
			// stores 00 and carries 1.
			x=(char)((char)buffer[i+offset]%256+(char)b[i]%256+c);
			buffer[i+offset]=(byte)(x%256);
			// The carry out of the top byte is dropped, so the sum wraps modulo 2^(8*b.length).
			c=(char)(x/256);
		}
	}

	/**
	 * password opens the key entry in this store, and protpassword protects the PFX. The output
	 * holds the key in a plain data part and the certificates in an RC2-encrypted part, with an
	 * HMAC-SHA1 over both.
	 */
	public byte[] exportPFX(String alias,String password,String protpassword) throws PFXException
	{
		// Only key entries can be exported. Certificate entries and unknown aliases are refused
		// here.
		if(hasPrivateKey(alias) == false)
			throw new PFXException("no Private Key");

		Certificate cert = getCertificate(alias);
		Certificate[] certchain = getCertificateChain(alias);
		// A wrong entry password makes this null, and the getEncoded call below then throws. That
		// ends as a PFXException without a message.
		Key key = getPrivateKey(alias,password);

		try
		{
			ContentInfo[] tempContentInfo = new ContentInfo[2];

			byte[] keyEncoded = key.getEncoded();

			// Each encryption gets a fresh random 8-byte salt, stored in its PKCS12PBEParams so
			// the importer can derive the same key.
			byte[] salt = new byte[8] ;
			SecureRandom random = new SecureRandom();
			random.nextBytes(salt);
			int iterations = 2000;

			// Purpose ids 1 and 2 give a 24-byte triple-DES key and an 8-byte IV from the same
			// salt and count.
			byte[] k = Derive((byte)1,protpassword,salt,iterations,24);
			byte[] iv = Derive((byte)2,protpassword,salt,iterations,8);

			ParametersWithIV param;
			// DES keys carry a parity bit in each byte, so parity is set before the key is used.
			DESParameters.setOddParity(k);
			param = new ParametersWithIV(new DESedeParameters(k),iv);
			CBCBlockCipher cipher = new CBCBlockCipher(new DESedeEngine());

			PaddedBufferedBlockCipher cip;

			cip=new  PaddedBufferedBlockCipher(cipher);
			cip.init(true,param);
	
			int len1;
			// The buffer size matches PKCS#7 padding, which adds 1 to 8 bytes. A 1217-byte key
			// needs (152+1)*8 = 1224, and a 1216-byte key also needs 1224 because a full pad block
			// is added.
			if((keyEncoded.length%8)==0)
				len1=(keyEncoded.length+8);
			else
				len1=(keyEncoded.length/8+1)*8;
	
			byte[] encrypted = new byte[len1];
	
			// With that padding the ciphertext fills encrypted exactly, so the whole array can be
			// wrapped below.
			len1=cip.processBytes(keyEncoded,0,keyEncoded.length,encrypted,0);
			len1+=cip.doFinal(encrypted,len1);
			int i;
			// Plain key bytes, key and IV are wiped once the ciphertext exists.
			for(i=0;i<keyEncoded.length;i++)
				keyEncoded[i]=0;		// Erase the plain private key

			for(i=0;i<k.length;i++)
				k[i]=0;

			for(i=0;i<iv.length;i++)
				iv[i]=0;

			PKCS12PBEParams algparam = new PKCS12PBEParams(salt,iterations);

			// This algorithm identifier is the one importPFX decodes with a 24-byte triple-DES
			// key.
			AlgorithmIdentifier algorithm = new  AlgorithmIdentifier(new DERObjectIdentifier("1.2.840.113549.1.12.1.3"),algparam);

			EncryptedPrivateKeyInfo encinfo = new EncryptedPrivateKeyInfo(algorithm,encrypted);

			// A fixed local key id. The same attribute is put on the key bag and on the leaf
			// certificate bag so a reader can pair them, as importPFX does.
			byte[] keyid = new byte[4];
			keyid[0]=1;keyid[1]=0;keyid[2]=0;keyid[3]=0;

			Attribute localKeyIdAttr = 
				new Attribute(
					new DERObjectIdentifier("1.2.840.113549.1.9.21"),
					new DERSet(
						new DEROctetString(keyid)));

			// The encrypted key goes in a safe bag that is not encrypted again. It sits in a plain
			// data ContentInfo, the kind importPFX reads key bags from.
			SafeBag keybag = new SafeBag(
				new DERObjectIdentifier("1.2.840.113549.1.12.10.1.2"),
				encinfo.getDERObject(),
				new DERSet(localKeyIdAttr));

			ASN1EncodableVector v = new ASN1EncodableVector();
			v.add(keybag);
			DERSequence bags = new DERSequence(v);

			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			DEROutputStream dos = new DEROutputStream(bao);
			dos.writeObject(bags);
			byte[] data = bao.toByteArray();
			dos.close();

			tempContentInfo[0] = new ContentInfo(
				new DERObjectIdentifier(SimplePKCS7SignedData.DATA),
				new DEROctetString(data));

			// For a key entry this is the first certificate of the chain, the one the key belongs
			// to.
			byte[] certencoded = cert.getEncoded();

			ASN1EncodableVector certattribute = new ASN1EncodableVector();
			certattribute.add(localKeyIdAttr);

			CertBag certbag = new CertBag(
				new DERObjectIdentifier("1.2.840.113549.1.9.22.1"),
				new DEROctetString(certencoded));

			// Only the leaf's bag carries the local key id attribute.
			SafeBag certsafebag = new SafeBag(
				new DERObjectIdentifier("1.2.840.113549.1.12.10.1.3"),
				certbag.getDERObject(),
				new DERSet(certattribute));

			ASN1EncodableVector certbags = new ASN1EncodableVector();
			certbags.add(certsafebag);

			// The other chain certificates get bags without attributes. The leaf is skipped by
			// comparing encodings so it is not written twice.
			for(i=0;i<certchain.length;i++)
			{
				byte[] temp = certchain[i].getEncoded();
				if(!Arrays.equals(certencoded,temp))
				{
					CertBag cb = new CertBag(
						new DERObjectIdentifier("1.2.840.113549.1.9.22.1"),
						new DEROctetString(temp));
					SafeBag sb = new SafeBag(
						new DERObjectIdentifier("1.2.840.113549.1.12.10.1.3"),
						cb.getDERObject());
					certbags.add(sb);
				}
			}

			DERSequence certsequence1 = new DERSequence(certbags);

			bao = new ByteArrayOutputStream();
			dos = new DEROutputStream(bao);
			dos.writeObject(certsequence1);

			data=bao.toByteArray();

			dos.close();

			// A new salt for the certificate encryption, separate from the key's.
			salt = new byte[8];
			random.nextBytes(salt);
			
			// A 5-byte (40-bit) RC2 key, matching the identifier set below that importPFX decodes
			// with a 5-byte RC2 key.
			k=Derive((byte)1,protpassword,salt,iterations,5);
			iv=Derive((byte)2,protpassword,salt,iterations,8);
	
			param=new ParametersWithIV(new KeyParameter(k),iv); 
			cipher=new CBCBlockCipher(new RC2Engine());
			cip=new PaddedBufferedBlockCipher(cipher);
			cip.init(true,param);

			// Same padded size rule as for the key, so encrypted is again filled exactly by the
			// RC2 ciphertext.
			if((data.length%8)==0)
				len1=data.length+8;
			else	
				len1=(data.length/8+1)*8;

			encrypted=new byte[len1];
			len1=cip.processBytes(data,0,data.length,encrypted,0);
			len1=cip.doFinal(encrypted,len1); 

			for(i=0;i<k.length;i++)
				k[i]=0;		// Erase the RC2 encryption key
			for(i=0;i<iv.length;i++)
				iv[i]=0;

			algparam = new PKCS12PBEParams(salt,iterations);
			algorithm = new AlgorithmIdentifier(
				new DERObjectIdentifier("1.2.840.113549.1.12.1.6"),
				algparam);

			// The certificate bags travel as encrypted data whose inner content type is data.
			EncryptedData ed=new EncryptedData(
				new DERObjectIdentifier(SimplePKCS7SignedData.DATA),
				algorithm,
				new DEROctetString(encrypted));

			DERObjectIdentifier ptr=new DERObjectIdentifier(SimplePKCS7SignedData.ENCRYPTEDDATA);
			tempContentInfo[1] = new ContentInfo(ptr,ed);

			// The AuthenticatedSafe puts the plain key part first and the encrypted certificate
			// part second.
			AuthenticatedSafe authenticatedSafe=new AuthenticatedSafe(tempContentInfo);

			bao=new ByteArrayOutputStream();
			dos=new DEROutputStream(bao);
			dos.writeObject(authenticatedSafe);
			data=bao.toByteArray();

			dos.close();
			ptr=new DERObjectIdentifier(SimplePKCS7SignedData.DATA);
			// The DER bytes of the AuthenticatedSafe are both the outer content and the exact
			// input to the MAC below.
			ContentInfo macci=new ContentInfo(ptr,new DEROctetString(data));

			// These 20 random bytes are the MAC salt, not the MAC value. They are stored in
			// MacData so the MAC key can be derived again.
			byte[] mac=new byte[20];
			random.nextBytes(mac);

			// Purpose id 3 gives a 20-byte HMAC key from the PFX password and that salt.
			byte[] md=Derive((byte)3,protpassword,mac,iterations,20);

			Digest digest = new SHA1Digest();
			Mac hmacsha1 = new HMac(digest);
			hmacsha1.init(new KeyParameter(md));
			hmacsha1.update(data,0,data.length);
			byte[] result1 = new byte[hmacsha1.getMacSize()];
			hmacsha1.doFinal(result1,0);

			for(i=0;i<md.length;i++)
				md[i]=0;

			// MacData stores the HMAC result, its salt and the iteration count. importPFX reads
			// all three to check the file.
			DigestInfo di=new DigestInfo(new AlgorithmIdentifier(SimplePKCS7SignerInfo.SHA1),result1);
			MacData maci=new MacData(di,mac,iterations);

			Pfx pkcs12=new Pfx(macci,maci);

			bao=new ByteArrayOutputStream();
			dos=new DEROutputStream(bao);
			dos.writeObject(pkcs12);
			data=bao.toByteArray();

			dos.close();
			return data;
		}
		catch(Exception e)
		{
			// Every failure, including the null-key case, is reported as a PFXException without a
			// message.
			throw new PFXException();
		}
	}

	public byte[] exportPFX(Certificate cert,String password,String protpassword) throws PFXException
	{
		String alias;
		// The certificate must be in the store. Its first alias picks the key entry to export.
		if((alias = getAlias(cert)) == null)
			throw new PFXException("no such certificate in Keystore");

		return exportPFX(alias,password,protpassword);
	}

	/**
	 * The parameter roles are reversed compared with exportPFX: password opens the PFX, and
	 * protpassword protects the key entry stored under alias. Returns true only after the key and
	 * chain are added. They reach the disk only when close() saves the store.
	 */
	public boolean importPFX(InputStream is,String password,String alias,String protpassword)
	{
		PrivateKey privateKey=null;
		ArrayList certList=new ArrayList();
		Certificate certificate=null;
		byte[] keyid=null;
		byte[][] certkeyids=new byte[0][];
		int l1;
		byte[] indata;
		byte[] k;
		byte[] kl;
		byte[] iv;
		ASN1InputStream autoSafe;
		ASN1InputStream autoSafeStuff;
		ASN1InputStream bagAttributes;

		try
		{
			autoSafe = new ASN1InputStream(is);
			// The stream must start with a DER sequence, read as the PFX.
			ASN1Sequence seq = ASN1Sequence.getInstance(autoSafe.readObject());
			Pfx pfx = new Pfx(seq);

			ContentInfo tempInfo = pfx.getAuthSafe();
			ASN1OctetString tempS = ASN1OctetString.getInstance(tempInfo.getContent());

			MacData macData = pfx.getMacData();

			int itCount;
			// A missing iteration count is treated as 1.
			if(macData.getIterationCount() == null)
				itCount = 1;
			else
				itCount = macData.getIterationCount().intValue();

			int i;
			// The MAC key is derived with purpose id 3 from the PFX password and the MAC salt
			// stored in the file.
			kl = Derive(
				(byte)3,
				password,
				macData.getSalt(),
				itCount,
				20);

			Digest digest = new SHA1Digest();
			Mac hmacsha1 = new HMac(digest);

			hmacsha1.init(new KeyParameter(kl));
			hmacsha1.update(tempS.getOctets(),0,tempS.getOctets().length);
			byte[] result = new byte[hmacsha1.getMacSize()];
			hmacsha1.doFinal(result,0);

			for(i=0;i<kl.length;i++)
				kl[i]=0;

			// A wrong password or changed content gives a different HMAC. The import stops here
			// before anything is decrypted.
			boolean verifypfx = Arrays.equals(result,macData.getMac().getDigest());

			if (!verifypfx)
				return false;
			   
			// The MAC-checked octets are parsed as the AuthenticatedSafe, a sequence of
			// ContentInfos.
			bagAttributes = new ASN1InputStream(new ByteArrayInputStream(tempS.getOctets()));
			seq = ASN1Sequence.getInstance(bagAttributes.readObject());
			bagAttributes.close();
			AuthenticatedSafe as = new AuthenticatedSafe(seq);

			ContentInfo[] cs = as.getContentInfo();
			ASN1OctetString os;
			for(int m=0;m<cs.length;m++)	// There may be more than one
			{
				// Plain data parts hold unencrypted safe bags, which is where key bags are looked
				// for. Parts of any type other than the two handled here are skipped.
				if(cs[m].getContentType().getId().equals(SimplePKCS7SignedData.DATA))
				{
					os = ASN1OctetString.getInstance(cs[m].getContent());

					autoSafeStuff = new ASN1InputStream(new ByteArrayInputStream(os.getOctets()));
					seq = ASN1Sequence.getInstance(autoSafeStuff.readObject());
					autoSafeStuff.close();

					Enumeration e;
					for(e = seq.getObjects();e.hasMoreElements();)
					{
						SafeBag sb = new SafeBag(ASN1Sequence.getInstance(e.nextElement()));

						ASN1Set bagAttr = sb.getBagAttributes();
						// In a plain data part, every bag must carry attributes, including a
						// single-valued local key id, or the whole import fails.
						if((bagAttr == null) || (bagAttr.size() < 1))
						{
							return false;
						}

						Enumeration enu1 = bagAttr.getObjects();
						while(enu1.hasMoreElements())
						{
							Attribute attr = Attribute.getInstance(enu1.nextElement());
							if(attr.getAttrType().getId().equals("1.2.840.113549.1.9.21"))
							{
								bagAttr = attr.getAttrValues();
								if((bagAttr == null) || (bagAttr.size() != 1))
								{
									return false;
								}
							   
								keyid = ASN1OctetString.getInstance(bagAttr.getObjectAt(0)).getOctets();
								break;
							}
						}

						// keyid keeps the value from the latest bag read. Certificates are later
						// matched against it.
						if(keyid == null)
						{
							return false;
						}

						// Only key bags are decrypted. Other bag types in a data part are only
						// checked for their attributes.
						if(sb.getBagId().getId().equals("1.2.840.113549.1.12.10.1.2"))
						{
							EncryptedPrivateKeyInfo epki = new EncryptedPrivateKeyInfo(ASN1Sequence.getInstance(sb.getBagValue()));

							AlgorithmIdentifier algorithm = epki.getEncryptionAlgorithm();

							DERObjectIdentifier algOID = algorithm.getObjectId();

							// Each branch derives the key (purpose 1) and, for block ciphers, the
							// IV (purpose 2) from the salt, which PKCS12PBEParams returns through
							// getIV, and from the stored iteration count.
							if(algOID.getId().equals("1.2.840.113549.1.12.1.3")) // 3des cbc pad 168bits
							{
								PKCS12PBEParams algParams = PKCS12PBEParams.getInstance(algorithm.getParameters());

								kl=Derive((byte)1,password,algParams.getIV(),algParams.getIterations().intValue(),24);
								iv=Derive((byte)2,password,algParams.getIV(),algParams.getIterations().intValue(),8);

								ParametersWithIV params;
								DESParameters.setOddParity(kl);
								params = new ParametersWithIV(new DESedeParameters(kl),iv);
								CBCBlockCipher c = new CBCBlockCipher(new DESedeEngine());

								PaddedBufferedBlockCipher cip;

								cip=new PaddedBufferedBlockCipher(c);

								cip.init(false,params);

								// indata is as long as the ciphertext. Removing the padding makes
								// the plaintext shorter, and l1 holds its real length.
								indata=new byte[epki.getEncryptedData().length];

								l1=cip.processBytes(
									epki.getEncryptedData(),
									0,
									epki.getEncryptedData().length,
									indata,
									0);

								l1+=cip.doFinal(indata,l1);
								for(i=0;i<kl.length;i++)
									kl[i]=0;
								for(i=0;i<iv.length;i++)
									iv[i]=0;
							}
							else if(algOID.getId().equals("1.2.840.113549.1.12.1.4")) // 3des cbc pad  128 bits
							{
								PKCS12PBEParams algParams = PKCS12PBEParams.getInstance(algorithm.getParameters());
								// Two-key triple DES: 16 derived bytes are stretched to 24 as
								// K1|K2|K1.
								k=new byte[24];
							
								kl=Derive((byte)1,password,algParams.getIV(),algParams.getIterations().intValue(),16);
								iv=Derive((byte)2,password,algParams.getIV(),algParams.getIterations().intValue(),8);

								for(i=0;i<16;i++)
								{
									k[i]=kl[i];
									kl[i]=0;
								}
								// Bytes 0-7 are copied to 16-23, so the third DES key equals the
								// first.
								for(i=0;i<8;i++)
									k[i+16]=k[i];
						
								ParametersWithIV params;
								DESParameters.setOddParity(k);
								params=new ParametersWithIV(new DESedeParameters(k),iv); 
								CBCBlockCipher c = new CBCBlockCipher(new DESedeEngine());

								PaddedBufferedBlockCipher cip;

								cip=new PaddedBufferedBlockCipher(c);
								cip.init(false,params);
								indata=new byte[epki.getEncryptedData().length];
								l1=cip.processBytes(
									epki.getEncryptedData(),
									0,
									epki.getEncryptedData().length,
									indata,
									0);
								l1+=cip.doFinal(indata,l1);

								for(i=0;i<k.length;i++)
									k[i]=0;
								for(i=0;i<iv.length;i++)
									iv[i]=0;
							}
							else if(algOID.getId().equals("1.2.840.113549.1.12.1.1")) // rc4 128 bits
							{
								PKCS12PBEParams algParams = PKCS12PBEParams.getInstance(algorithm.getParameters());
								k=Derive((byte)1,password,algParams.getIV(),algParams.getIterations().intValue(),16);
								KeyParameter params=new KeyParameter(k);
								StreamCipher engine = new RC4Engine();
								engine.init(false,params);
								// RC4 is a stream cipher with no padding, so the plaintext length
								// equals the ciphertext length.
								l1=epki.getEncryptedData().length;
								indata=new byte[l1];
								engine.processBytes(epki.getEncryptedData(),0,epki.getEncryptedData().length,indata,0);
								for(i=0;i<k.length;i++)
									k[i]=0;
							}
							else if(algOID.getId().equals("1.2.840.113549.1.12.1.2")) // rc4 40 bits
							{
								PKCS12PBEParams algParams = PKCS12PBEParams.getInstance(algorithm.getParameters());
								k=Derive((byte)1,password,algParams.getIV(),algParams.getIterations().intValue(),5);
								KeyParameter params=new KeyParameter(k);
								StreamCipher engine = new RC4Engine();
								engine.init(false,params);
								l1=epki.getEncryptedData().length;
								indata = new byte[l1];
								engine.processBytes(epki.getEncryptedData(),0,epki.getEncryptedData().length,indata,0);
								for(i=0;i<k.length;i++)
									k[i]=0;
							}
							else if(algOID.getId().equals("1.2.840.113549.1.12.1.5")) // rc2 128 bits
							{
								PKCS12PBEParams algParams = PKCS12PBEParams.getInstance(algorithm.getParameters());
								k=Derive((byte)1,password,algParams.getIV(),algParams.getIterations().intValue(),16);
								iv=Derive((byte)2,password,algParams.getIV(),algParams.getIterations().intValue(),8);
								ParametersWithIV params = new ParametersWithIV(new KeyParameter(k),iv);
								CBCBlockCipher c = new CBCBlockCipher(new RC2Engine());
								PaddedBufferedBlockCipher cip;
								cip=new  PaddedBufferedBlockCipher(c);
								cip.init(false,params);
								indata = new byte[epki.getEncryptedData().length];
								l1=cip.processBytes(epki.getEncryptedData(),0,epki.getEncryptedData().length,indata,0);
								l1+=cip.doFinal(indata,l1);
								for(i=0;i<k.length;i++)
									k[i]=0;
								for(i=0;i<iv.length;i++)
									iv[i]=0;
							}
							else if(algOID.getId().equals("1.2.840.113549.1.12.1.6")) // rc2 cbc pad 40 bits
							{
								PKCS12PBEParams algParams = PKCS12PBEParams.getInstance(algorithm.getParameters());
								k=Derive((byte)1,password,algParams.getIV(),algParams.getIterations().intValue(),5);
								iv=Derive((byte)2,password,algParams.getIV(),algParams.getIterations().intValue(),8);
								ParametersWithIV params = new ParametersWithIV(new KeyParameter(k),iv);
								CBCBlockCipher c = new CBCBlockCipher(new RC2Engine());
								PaddedBufferedBlockCipher cip;
								cip=new PaddedBufferedBlockCipher(c);
								cip.init(false,params);
								indata=new byte[epki.getEncryptedData().length];
								l1 =cip.processBytes(epki.getEncryptedData(),0,epki.getEncryptedData().length,indata,0);
								l1 += cip.doFinal(indata,l1);
								for(i=0;i<k.length;i++)
									k[i]=0;
								for(i=0;i<iv.length;i++)
									iv[i]=0;
							}
							else
							{
								return false;
							}
					
							// indata contains the encoded representation of the private key
							autoSafeStuff = new ASN1InputStream(new ByteArrayInputStream(indata,0,l1));
							seq = ASN1Sequence.getInstance(autoSafeStuff.readObject());
							autoSafeStuff.close();
							for(i=0;i<l1;i++)
								indata[i]=0;
							PrivateKeyInfo pki = new PrivateKeyInfo(seq);

							algorithm = pki.getAlgorithmId();
							// Only keys whose algorithm identifier is RSA are accepted. Any other
							// key type makes the import fail.
							if(!algorithm.getObjectId().getId().equals("1.2.840.113549.1.1.1"))
							{
								return false;
							}
							seq =	ASN1Sequence.getInstance(pki.getPrivateKey());
							RSAPrivateKeyStructure pk = new RSAPrivateKeyStructure(seq);
							// All CRT fields from the key structure go into the spec, so the
							// platform RSA KeyFactory can rebuild the private key.
							RSAPrivateCrtKeySpec keySpec = new RSAPrivateCrtKeySpec(
								pk.getModulus(),
								pk.getPublicExponent(),
								pk.getPrivateExponent(),
								pk.getPrime1(),
								pk.getPrime2(),
								pk.getExponent1(),
								pk.getExponent2(),
								pk.getCoefficient());

							KeyFactory fact=KeyFactory.getInstance("RSA");
							privateKey = fact.generatePrivate(keySpec);

							if(privateKey == null)
								return false;
						}
					}
				}
				else if(cs[m].getContentType().getId().equals(SimplePKCS7SignedData.ENCRYPTEDDATA))  // Certificates
				{
					// Encrypted parts are expected to hold the certificate bags, and each is
					// decrypted according to its algorithm identifier.
					seq = ASN1Sequence.getInstance(cs[m].getContent());
					EncryptedData ed = new EncryptedData(seq);
					AlgorithmIdentifier algorithm = ed.getEncryptionAlgorithm();
					DERObjectIdentifier algOID = algorithm.getObjectId();
					if(algOID.getId().equals("1.2.840.113549.1.12.1.6"))	// rc2 cbc pad
					{
						PKCS12PBEParams algParams = PKCS12PBEParams.getInstance(ed.getEncryptionAlgorithm().getParameters());
						k=Derive((byte)1,password,algParams.getIV(),algParams.getIterations().intValue(),5);
						iv=Derive((byte)2,password,algParams.getIV(),algParams.getIterations().intValue(),8);
							
						ParametersWithIV params = new ParametersWithIV(new KeyParameter(k),iv);
						CBCBlockCipher c = new CBCBlockCipher(new RC2Engine());
						PaddedBufferedBlockCipher cip;
						cip=new  PaddedBufferedBlockCipher(c);
						cip.init(false,params);
						// Same length handling as for key bags: the buffer is as long as the
						// ciphertext and l1 is the unpadded length.
						indata = new byte[(ed.getContent()).getOctets().length];
						l1 = cip.processBytes((ed.getContent()).getOctets(),0,(ed.getContent()).getOctets().length,indata,0);
						l1 += cip.doFinal(indata,l1);
						for(i=0;i<k.length;i++)
							k[i]=0;
						for(i=0;i<iv.length;i++)
							iv[i]=0;
					}
					else if(algOID.getId().equals("1.2.840.113549.1.12.1.5")) //rc2 128 bits
					{
						PKCS12PBEParams algParams = PKCS12PBEParams.getInstance(ed.getEncryptionAlgorithm().getParameters());
						k = Derive((byte)1,password,algParams.getIV(),algParams.getIterations().intValue(),16);
						iv = Derive((byte)2,password,algParams.getIV(),algParams.getIterations().intValue(),8);
							
						ParametersWithIV params = new ParametersWithIV(new KeyParameter(k),iv);

						CBCBlockCipher c = new CBCBlockCipher(new RC2Engine());
						PaddedBufferedBlockCipher cip;
						cip=new  PaddedBufferedBlockCipher(c);
						cip.init(false,params);
						indata=new byte[(ed.getContent()).getOctets().length];
						l1 = cip.processBytes((ed.getContent()).getOctets(),0,(ed.getContent()).getOctets().length,indata,0);
						l1 += cip.doFinal(indata,l1);
						for(i=0;i<k.length;i++)
							k[i]=0;
						for(i=0;i<iv.length;i++)
							iv[i]=0;

					}
					else if(algOID.getId().equals("1.2.840.113549.1.12.1.4")) // 3des cbc pad  128 bits
					{
						PKCS12PBEParams algParams = PKCS12PBEParams.getInstance(ed.getEncryptionAlgorithm().getParameters());
						kl = Derive((byte)1,password,algParams.getIV(),algParams.getIterations().intValue(),16);
						iv = Derive((byte)2,password,algParams.getIV(),algParams.getIterations().intValue(),8);
						// Same K1|K2|K1 stretching as the key-bag branch, here wrapped as a plain
						// KeyParameter.
						byte[] k1=new byte[24];

						for(i=0;i<16;i++)
						{
							k1[i]=kl[i];
							kl[i]=0;
						}
						for(i=0;i<8;i++)
							k1[i+16]=k1[i];

						DESParameters.setOddParity(k1);
						ParametersWithIV params;
						params=new ParametersWithIV(new KeyParameter(k1),iv);
						CBCBlockCipher c = new CBCBlockCipher(new DESedeEngine());
						PaddedBufferedBlockCipher cip;
						cip = new PaddedBufferedBlockCipher(c);
						cip.init(false,params);
						indata = new byte[(ed.getContent()).getOctets().length];
						l1 = cip.processBytes((ed.getContent()).getOctets(),0,(ed.getContent()).getOctets().length,indata,0);
						l1 += cip.doFinal(indata,l1);

						for(i=0;i<k1.length;i++)
							k1[i]=0;
						for(i=0;i<iv.length;i++)
							iv[i]=0;
					}
					else if(algOID.getId().equals("1.2.840.113549.1.12.1.3")) // 3des cbc pad 168bits
					{
						PKCS12PBEParams algParams = PKCS12PBEParams.getInstance(ed.getEncryptionAlgorithm().getParameters());
						k = Derive((byte)1,password,algParams.getIV(),algParams.getIterations().intValue(),24);
						iv = Derive((byte)2,password,algParams.getIV(),algParams.getIterations().intValue(),8);
						DESParameters.setOddParity(k);
							
						ParametersWithIV params;
						params = new ParametersWithIV(new KeyParameter(k),iv);
						CBCBlockCipher c = new CBCBlockCipher(new DESedeEngine());
						PaddedBufferedBlockCipher cip;
						cip = new PaddedBufferedBlockCipher(c);
						cip.init(false,params);
						indata = new byte[(ed.getContent()).getOctets().length];
						l1 = cip.processBytes((ed.getContent()).getOctets(),0,(ed.getContent()).getOctets().length,indata,0);
						l1 += cip.doFinal(indata,l1);
						for(i=0;i<k.length;i++)
							k[i]=0;
						for(i=0;i<iv.length;i++)
							iv[i]=0;
					}
					else if(algOID.getId().equals("1.2.840.113549.1.12.1.1")) 	// rc4 128 bits
					{
						PKCS12PBEParams algParams = PKCS12PBEParams.getInstance(ed.getEncryptionAlgorithm().getParameters());
						k=Derive((byte)1,password,algParams.getIV(),algParams.getIterations().intValue(),16);
						KeyParameter params = new KeyParameter(k);
						StreamCipher engine = new RC4Engine();
						engine.init(false,params);						
						indata = new byte[(ed.getContent()).getOctets().length];
						// RC4 output is not padded, so every decrypted byte is used.
						l1 = indata.length;
						engine.processBytes((ed.getContent()).getOctets(),0,(ed.getContent()).getOctets().length, indata,0);
						for(i=0;i<k.length;i++)
							k[i]=0;
					}
					else if(algOID.getId().equals("1.2.840.113549.1.12.1.2"))   // rc4 40 bits
					{
						PKCS12PBEParams algParams = PKCS12PBEParams.getInstance(ed.getEncryptionAlgorithm().getParameters());
						k = Derive((byte)1,password,algParams.getIV(),algParams.getIterations().intValue(),5);
						KeyParameter params = new KeyParameter(k);
						StreamCipher engine = new RC4Engine();
						engine.init(false,params);						
						indata = new byte[(ed.getContent()).getOctets().length];
						l1 = indata.length;
						engine.processBytes((ed.getContent()).getOctets(),0,(ed.getContent()).getOctets().length, indata,0);
						for(i=0;i<k.length;i++)
							k[i]=0;
					}
					else
					{
						return false;
					}

					// The decrypted bytes must be a non-empty sequence of safe bags.
					bagAttributes = new ASN1InputStream(new ByteArrayInputStream(indata,0,l1));
					seq = ASN1Sequence.getInstance(bagAttributes.readObject());
					bagAttributes.close();
					if(seq.size() == 0)
					{
						return false;
					}

					// certkeyids grows by this sequence's size so it has a slot for each possible
					// new certificate. Slot index erecord stays aligned with certList.
					certkeyids = Arrays.copyOf(certkeyids,certList.size() + seq.size());
					Enumeration e;
					int erecord = certList.size();
					for(e = seq.getObjects();e.hasMoreElements();)
					{
						ASN1Sequence xseq = ASN1Sequence.getInstance(e.nextElement());
						SafeBag sb2 = new SafeBag(xseq);

						// Only certificate bags with the X.509 certificate id are used. Other bags
						// here are ignored without error.
						if(sb2.getBagId().getId().equals("1.2.840.113549.1.12.10.1.3"))
						{
							CertBag cb = new CertBag(ASN1Sequence.getInstance(sb2.getBagValue()));
							if(cb.getCertId().getId().equals("1.2.840.113549.1.9.22.1"))
							{
								os = ASN1OctetString.getInstance(cb.getCertValue());
								CertificateFactory factory=CertificateFactory.getInstance("X509");
								certList.add(factory.generateCertificate(new ByteArrayInputStream(os.getOctets())));

								ASN1Set bagAttr = sb2.getBagAttributes();
								// A certificate bag with no attributes leaves its slot null. One
								// with attributes but no single-valued local key id gets an empty
								// array. Neither can match keyid.
								if((bagAttr != null) && (bagAttr.size() >= 1))
								{
									Enumeration enu2 = bagAttr.getObjects();
									boolean in = false;
									while(enu2.hasMoreElements())
									{
										Attribute attr = Attribute.getInstance(enu2.nextElement());     
										if(attr.getAttrType().getId().equals("1.2.840.113549.1.9.21"))
										{
											ASN1Set attrValues = attr.getAttrValues();
											if((attrValues != null) && (attrValues.size() == 1))
											{
												certkeyids[erecord] = ASN1OctetString.getInstance(attrValues.getObjectAt(0)).getOctets();
												in = true;
												break;
											}
										}
									}
									if(!in)
									{
										certkeyids[erecord] = new byte[0];
									}
								}
								// erecord advances once per added certificate, keeping certkeyids
								// aligned with certList.
								erecord++;
							}
						}
					}
				}
			}

			X509Certificate certx=null;
			boolean b=false;

			for(int ii=0;ii<certList.size();ii++)
			{
				// The candidate leaf is the first certificate whose local key id equals the key
				// bag's.
				if(!Arrays.equals(certkeyids[ii],keyid))
					continue;

				// A fixed five-byte message is signed with the private key and checked with the
				// certificate's public key, under the certificate's own signature algorithm. A
				// mismatch ends the import.
				indata = new byte[]{'N','E','T','C','A'};

				// check that the private key belongs to this certificate
				certx = (X509Certificate)certList.get(ii);
				Signature sig = Signature.getInstance(certx.getSigAlgName());
				sig.initSign(privateKey);
				sig.update(indata);
				byte[] signature = sig.sign();
				sig = Signature.getInstance(certx.getSigAlgName());
				sig.initVerify(certx.getPublicKey());
				sig.update(indata);
				if(!sig.verify(signature))
					return false;

				b = true;
				certificate = (Certificate)certList.get(ii);
				break;
			}
			// No certificate matched the key's id, so there is no pair to store.
			if(!b)	// not a pair
			{
				return false;
			}

			// The chain starts at the paired certificate. It grows one link at a time while the
			// current end does not pass CertUtil.verifyX509Cert against itself.
			ArrayList chain = new ArrayList();
			chain.add(certificate); 	
			if(certList.size() > 1)
			{	
				int j = 0;
				boolean findit = false;
				X509Certificate issuerCert = (X509Certificate)chain.get(j);
				while(true)
				{
					b=false;
					try
					{
						// Exceptions count as false. A true result ends the chain at the current
						// certificate.
						b = CertUtil.verifyX509Cert(issuerCert,issuerCert);
					}
					catch(Exception ne)
					{
					}

					if(b)
					{
						findit=false;
						break;
					}

					findit =false;
					// The first list entry for which CertUtil.verifyX509Cert(current, entry)
					// returns true is appended and becomes the current end. Entries that throw are
					// skipped.
					for(int ii=0;ii<certList.size();ii++)
					{
						certx=(X509Certificate)certList.get(ii);
						try
						{
							b = false;
							b = CertUtil.verifyX509Cert(issuerCert,certx);
						}
						catch(Exception ne)
						{
							continue;
						}

						if(b)
						{
							issuerCert = certx;
							findit = true;
							chain.add(certx);
							break;
						}
					}
					// Chain building stops when no entry passed for the current end.
					if(findit == false ) 
						break;
				}                                        
			}
			// The key entry is written under the caller's alias, protected by protpassword, with
			// the chain built above. An existing entry with that alias is replaced by setKeyEntry.
			add(alias,privateKey,protpassword,(Certificate[])chain.toArray(new Certificate[0]));
		}
		catch(Exception e)
		{
			// Any parse, decryption, padding, certificate or store error is reported as false, not
			// as an exception.
			return false;
		}
		return true;
	}
}
