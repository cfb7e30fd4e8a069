/*
 * Builds and opens enveloped messages in which the content is encrypted once under a fresh
 * symmetric key, and that key is wrapped with the public key of each recipient certificate.
 * encrypt() draws a key and IV, encrypts the plaintext with the algorithm chosen through
 * setEncryptionAlgorithm, wraps the key for each added certificate whose key algorithm matches,
 * and DER-encodes the result inside a ContentInfo. The constructors parse that structure back into
 * recipientInfos and encryptedContentInfo. The decrypt overloads then choose a RecipientInfo,
 * either by matching keystore certificates or by index, unwrap the key, and select the content
 * cipher from the stored algorithm identifier. The RSA, RC4 and RC2 steps try the JCE first and
 * fall back to Bouncy Castle lightweight engines when that throws. plaintext, certs and
 * encryptionAlgorithm are mutable state that both directions read and overwrite.
 */
package net.belrerix.jce;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERInputStream;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import org.bouncycastle.asn1.pkcs.RC2CBCParameter;
import net.belrerix.asn1.pkcs.RecipientInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.StreamCipher;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RC2Engine;
import org.bouncycastle.crypto.engines.RC4Engine;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.RC2Parameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;

/**
 * One instance serves either direction, so no lock or copy guards its fields; share an instance
 * between threads only with outside synchronization.
 */
public class SimplePKCS7EnvelopedData
{
	/**
	 * Set from the parsed message by the two parsing constructors; encrypt() does not change it
	 * and builds its EnvelopedData without passing it.
	 */
	private DERInteger							version;
	/**
	 * Null after the default constructor until encrypt() succeeds; every decrypt overload checks
	 * for null or too few entries before reading it.
	 */
	private ASN1Set								recipientInfos;
	/**
	 * Replaced by encrypt() before the recipient loop runs, so it holds the new ciphertext even
	 * when encrypt() later returns an empty array.
	 */
	private EncryptedContentInfo				encryptedContentInfo;

	/**
	 * Kept non-null by every path: constructors start it empty, setPlaintext maps null to empty,
	 * and each decrypt overload assigns it before returning.
	 */
	private byte[] plaintext;
	/**
	 * Holds the recipient certificates for encrypt(); the keystore-based decrypt overloads also
	 * append the certificate that matched, so the list grows with each successful call.
	 */
	private ArrayList certs=new ArrayList();
	/**
	 * Only the default constructor sets DESede; the parsing constructors leave the field at 0
	 * (UNKNOWNALGORITHM) until a decrypt call records the algorithm it found.
	 */
	private int encryptionAlgorithm;

	/**
	 * AlgorithmBegin and AlgorithmEnd bound the valid codes, 0 to 5; setEncryptionAlgorithm
	 * replaces anything outside that range with UNKNOWNALGORITHM.
	 */
	private static final int AlgorithmBegin=0;
	public static final int UNKNOWNALGORITHM = 0;
	public static final int RC4 = 1;
	public static final int RC2_128bits = 2;
    /**
     * RC2 shares the value 2 with RC2_128bits, so the single RC2 case in encrypt() handles both
     * names.
     */
    public static final int RC2 = 2;
    public static final int RC2_40bits = 3;
	public static final int DES =4;
	public static final int DESede=5;
	private static final int AlgorithmEnd=5;

	/**
	 * These dotted strings are compared with getId() output when parsing and wrapped in
	 * DERObjectIdentifier when encoding, so they must keep this exact text form.
	 */
	private static final String pkcs7envelopeddata = "1.2.840.113549.1.7.3";
	private static final String rc4oid = "1.2.840.113549.3.4";
	private static final String rc2oid = "1.2.840.113549.3.2";
	private static final String descbcoid = "1.3.14.3.2.7";
	private static final String desedecbcoid = "1.2.840.113549.3.7";


	/**
	 * Prepares an instance for encrypt(): DESede is the default algorithm and recipientInfos stays
	 * null until encryption succeeds.
	 */
	public SimplePKCS7EnvelopedData(){
		version = new DERInteger(0);
		encryptionAlgorithm=DESede;
		plaintext=new byte[0];
	}

	/**
	 * Adopts the parts of an already parsed EnvelopedData; the caller's object is not kept, only
	 * the three values read from it.
	 */
	public SimplePKCS7EnvelopedData(net.belrerix.asn1.pkcs.EnvelopedData envelopedData)
	{
		version = envelopedData.getVersion();
		recipientInfos = envelopedData.getRecipientInfos();
		encryptedContentInfo = envelopedData.getEncryptedContentInfo();
		plaintext=new byte[0];
	}

	/**
	 * Reads one ASN.1 object from the stream and accepts it only if its ContentInfo type equals
	 * pkcs7envelopeddata.
	 */
	public SimplePKCS7EnvelopedData(InputStream enveloped){
		try {
			ASN1InputStream stream = new ASN1InputStream(enveloped);
			org.bouncycastle.asn1.pkcs.ContentInfo info =org.bouncycastle.asn1.pkcs.ContentInfo.getInstance(stream.readObject());
			if (!info.getContentType().getId().equals(pkcs7envelopeddata))
				throw new IllegalArgumentException("decode error");
			net.belrerix.asn1.pkcs.EnvelopedData envelopedData = net.belrerix.asn1.pkcs.EnvelopedData.getInstance(info.getContent());
			version = envelopedData.getVersion();
			recipientInfos = envelopedData.getRecipientInfos();
			encryptedContentInfo = envelopedData.getEncryptedContentInfo();
			plaintext=new byte[0];
		} catch (Exception e) {
			throw new IllegalArgumentException("decode error");
		}

	}


	/**
	 * Values outside 0..5 become UNKNOWNALGORITHM; for example 9 is stored as 0, and encrypt()
	 * then returns an empty array.
	 */
	public void setEncryptionAlgorithm(int alg){
		encryptionAlgorithm=alg;
		if (encryptionAlgorithm<AlgorithmBegin || encryptionAlgorithm > AlgorithmEnd)
		{
			encryptionAlgorithm=UNKNOWNALGORITHM;
		}
	}
	
	public int getEncryptionAlgorithm()
	{
	    return encryptionAlgorithm;
	}
	
    public byte[] getPlaintext()
    {
        return plaintext;
    }
	/**
	 * The array is stored as passed, so later changes the caller makes to it show up in the next
	 * encrypt().
	 */
	public void setPlaintext(byte[] plaintext){
		if (plaintext==null)
			this.plaintext=new byte[0];
		else
			this.plaintext=plaintext;
	}
	
	/**
	 * Accepts any certificate; whether its key can wrap the content key is decided only in
	 * encrypt(), where unmatched certificates are skipped.
	 */
	public void addCertficate(java.security.cert.X509Certificate cert)
	{
	    certs.add(cert);
	}
	
	/**
	 * Returns the DER-encoded ContentInfo, or an empty array when there is nothing to send or no
	 * recipient could be built; a NoSuchAlgorithmException means the content encryption step
	 * itself failed.
	 */
	public byte[] encrypt() throws NoSuchAlgorithmException
	{
		// Missing input is reported as an empty result rather than an exception; the three checks
		// run before any key material is generated.
		if (plaintext.length==0)
			return new byte[0];

		if (certs.size()==0)
			return new byte[0];

		if (encryptionAlgorithm==UNKNOWNALGORITHM)
			return new byte[0];

		AlgorithmIdentifier contentEncryptionAlgorithm;
		byte[] encryptedText=null;
		// A new SecureRandom and new key and IV on every call, so encrypting the same plaintext
		// twice gives different ciphertext and wrapped keys.
		SecureRandom random = new SecureRandom();
		byte[] key=null;
		byte[] iv=null;

		try {
			switch (encryptionAlgorithm) {
			case DESede:
				// 24 random bytes form a three-key DESede key; decrypt rejects a DESede key of any
				// other length.
				key = new byte[24];
				random.nextBytes(key);
				SecretKeySpec secretkey =new SecretKeySpec(key, "desede");
				IvParameterSpec ivspec = null;
				iv= new byte[8];
				random.nextBytes(iv);
				// The IV is stored as the algorithm parameter octet string; the decrypt overloads
				// cast getParameters() to ASN1OctetString and use those bytes as the CBC IV.
				contentEncryptionAlgorithm = new AlgorithmIdentifier(
						new DERObjectIdentifier(desedecbcoid), new DEROctetString(iv));
				ivspec=new IvParameterSpec(iv);
				{
				    Cipher cipher=Cipher.getInstance("DESEDE/CBC/PKCS5Padding");
				    cipher.init(Cipher.ENCRYPT_MODE,secretkey,ivspec);
				    encryptedText = cipher.doFinal(plaintext);
				}
				break;
			case DES:
				// DES uses an 8-byte key and 8-byte IV, matching the length check in the decrypt
				// DES branch.
				key = new byte[8];
				random.nextBytes(key);
				secretkey =new SecretKeySpec(key, "des");
			    iv= new byte[8];
				random.nextBytes(iv);
				contentEncryptionAlgorithm = new AlgorithmIdentifier(
						new DERObjectIdentifier(descbcoid),
						new DEROctetString(iv));
				ivspec=new IvParameterSpec(iv);
				{
	                Cipher cipher=Cipher.getInstance("DES/CBC/PKCS5Padding");
	                cipher.init(Cipher.ENCRYPT_MODE,secretkey,ivspec);
	                encryptedText = cipher.doFinal(plaintext);
				}
				break;
			case RC4:
				key = new byte[16];
				random.nextBytes(key);
				// RC4 is written without parameters, so on decrypt the unwrapped 16-byte key is
				// used as-is rather than being extended with parameter bytes.
				contentEncryptionAlgorithm = new AlgorithmIdentifier(rc4oid);
				// If the JCE has no RC4 provider, the lightweight engine produces the same
				// keystream; as a stream cipher its output is exactly as long as the input.
				try{
					SecretKeySpec sks =new SecretKeySpec(key, "rc4");
                    Cipher cipher;
                    cipher = Cipher.getInstance ("RC4");
                    cipher.init(Cipher.ENCRYPT_MODE,sks);
                    encryptedText=cipher.doFinal(plaintext);
				}
				catch(Exception ie){
					KeyParameter kp=new KeyParameter(key);
					StreamCipher streamCipher=new RC4Engine();
					streamCipher.init(true,kp);
					encryptedText = new byte[plaintext.length];
					streamCipher.processBytes(plaintext,0,plaintext.length,encryptedText,0);
				}
				break;
			case RC2:
				key = new byte[16];
				random.nextBytes(key);
				iv= new byte[8];
				random.nextBytes(iv);
				// The parameter version 58 is the value the decrypt overloads map to 128 effective
				// key bits, and they also require the unwrapped key to be 16 bytes.
				RC2CBCParameter param=new RC2CBCParameter(58,iv);
				contentEncryptionAlgorithm = new AlgorithmIdentifier(
						new DERObjectIdentifier(rc2oid),param);
				try {
					SecretKeySpec sks =new SecretKeySpec(key, "rc2");
					Cipher cipher=Cipher.getInstance("RC2/CBC/PKCS5Padding");
					// The effective key size of 128 bits matches the 16-byte key and the version
					// 58 written above, so both sides derive the same RC2 key schedule.
					RC2ParameterSpec rcparam=new RC2ParameterSpec(128,iv);
					cipher.init(Cipher.ENCRYPT_MODE,sks,rcparam);
					encryptedText = cipher.doFinal(plaintext);
				} catch (Exception e1) {
			    	BufferedBlockCipher blkCipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new RC2Engine()));
			    	blkCipher.init(true,new ParametersWithIV(new RC2Parameters(key,128),iv));
			    	// PKCS padding always adds between 1 and 8 bytes, so the output is the length
			    	// rounded down to a block plus one block: 13 bytes need 16, and 16 bytes need
			    	// 24.
			    	encryptedText = new byte[(plaintext.length/8)*8+8];
			    	// processBytes returns the bytes written so far, and doFinal appends the
			    	// padded last block at that offset.
			    	int len=blkCipher.processBytes(plaintext,0,plaintext.length,encryptedText,0);
			    	blkCipher.doFinal(encryptedText,len);
				}
				break;
			case RC2_40bits:
				// A 5-byte key with version 160 and 40 effective bits; decrypt maps 160 back to 40
				// bits and requires exactly 5 key bytes.
				key = new byte[5];
				random.nextBytes(key);
				iv= new byte[8];
				random.nextBytes(iv);
				param=new RC2CBCParameter(160,iv);
				contentEncryptionAlgorithm = new AlgorithmIdentifier(
						new DERObjectIdentifier(rc2oid),param);
				try {
					SecretKeySpec sks =new SecretKeySpec(key, "rc2");
					Cipher cipher=Cipher.getInstance("RC2/CBC/PKCS5Padding");
					RC2ParameterSpec rcparam=new RC2ParameterSpec(40,iv);
					cipher.init(Cipher.ENCRYPT_MODE,sks,rcparam);
					encryptedText = cipher.doFinal(plaintext);
				} catch (Exception e1) {
			    	BufferedBlockCipher blkCipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new RC2Engine()));
			    	blkCipher.init(true,new ParametersWithIV(new RC2Parameters(key,40),iv));
			    	encryptedText = new byte[(plaintext.length/8)*8+8];
			    	int len=blkCipher.processBytes(plaintext,0,plaintext.length,encryptedText,0);
			    	blkCipher.doFinal(encryptedText,len);
				}
				break;
			// The thrown exception is caught by the outer handler below and replaced with an
			// identical one.
			default:{
					throw new NoSuchAlgorithmException("unspported Algorithm");
				}
			}
		} catch (Exception e) {
			throw new NoSuchAlgorithmException("unspported Algorithm");
		}

		// The inner content type comes from SimplePKCS7SignedData.DATA; the encrypted bytes are
		// stored as a definite-length octet string.
		encryptedContentInfo=new EncryptedContentInfo(
				new DERObjectIdentifier(SimplePKCS7SignedData.DATA),
				contentEncryptionAlgorithm,
				new DEROctetString(encryptedText));

		Iterator iter=certs.iterator();
		ASN1EncodableVector v =new ASN1EncodableVector();
		// The key-encryption algorithm identifier; a certificate is used only if its subject
		// public key algorithm has this same identifier.
		String spkioid="1.2.840.113549.1.1.1";

		try{
			while(iter.hasNext())
			{
			    java.security.cert.X509Certificate cert=(java.security.cert.X509Certificate)iter.next();
				// The certificate is re-parsed from its encoding so that issuer and serial number
				// can be taken in Bouncy Castle form for the RecipientInfo.
				ByteArrayInputStream in = new ByteArrayInputStream(cert.getEncoded());
				X509CertificateStructure certstructure = X509CertificateStructure.getInstance(new DERInputStream(in).readObject());
				IssuerAndSerialNumber  issuer = new IssuerAndSerialNumber(certstructure.getIssuer(),certstructure.getSerialNumber());

				byte[] encryptedKey = null;
				
				// Certificates with any other key algorithm are skipped without error and get no
				// RecipientInfo.
				if (certstructure.getSubjectPublicKeyInfo().getAlgorithmId().getObjectId().getId().equals(spkioid)){
					// Written with a DER NULL parameter, and matched by identifier only when
					// decrypting.
					AlgorithmIdentifier algoid=new AlgorithmIdentifier(
						new DERObjectIdentifier(spkioid),
						new DERNull());
				
                    // The JCE cipher is initialised straight from the certificate; if that throws,
                    // the lightweight PKCS#1 engine wraps the key with the certificate's modulus
                    // and public exponent.
                    try{
                        Cipher cipher=Cipher.getInstance("RSA/ECB/PKCS1Padding");
                        cipher.init(Cipher.ENCRYPT_MODE,cert);
                        encryptedKey=cipher.doFinal(key);
                    }
                    catch(Exception ie){
	                    // This cast throws if the certificate key is not an RSAPublicKey; that
	                    // exception reaches the catch at the end and turns the whole result into
	                    // an empty array.
	                    RSAPublicKey rsaPublicKey=(RSAPublicKey)cert.getPublicKey();
					    RSAKeyParameters keyparam=new RSAKeyParameters(false,rsaPublicKey.getModulus(),rsaPublicKey.getPublicExponent());
					    PKCS1Encoding pkcs1=new PKCS1Encoding(new RSAEngine());
				 		pkcs1.init(true,keyparam);
				 		encryptedKey= pkcs1.processBlock(key,0,key.length);
	                }
					// Each RecipientInfo pairs issuer and serial number with the wrapped key; the
					// decrypt overloads compare the DER bytes of that pair to find their own
					// entry.
					v.add(new RecipientInfo(issuer,algoid,new DEROctetString(encryptedKey)));
				}
			}

			// Clears the content key once every recipient has been processed; it is not needed
			// after wrapping.
			Arrays.fill(key,(byte)0);

			// When no certificate qualified, the result is empty even though encryptedContentInfo
			// already holds ciphertext.
			if (v.size()==0) return new byte[0];
			// A DERSet holds the recipients; DER encoding sorts set members, so their encoded
			// order need not follow the order of certs.
			recipientInfos = new DERSet(v);

			net.belrerix.asn1.pkcs.EnvelopedData enveloped =new net.belrerix.asn1.pkcs.EnvelopedData(recipientInfos,encryptedContentInfo);
			ByteArrayOutputStream bo=new ByteArrayOutputStream();
			DEROutputStream o =new DEROutputStream(bo);
			// The EnvelopedData is wrapped in a ContentInfo typed pkcs7envelopeddata, the same
			// type the stream constructor checks.
			o.writeObject(new org.bouncycastle.asn1.pkcs.ContentInfo(new DERObjectIdentifier(pkcs7envelopeddata),enveloped));
			return bo.toByteArray();
		}
		catch(Exception ex){
			return new byte[0];
		}
	}
	
	/**
	 * Opens a SimpleKeyStore, tries each stored certificate with the password, and decrypts with
	 * the first certificate whose private key unwraps a matching RecipientInfo; the keystore is
	 * closed before the content is decrypted.
	 */
	public byte[] decrypt(String password) throws KeyStoreException, PrivateKeyNotFoundException, NoSuchAlgorithmException {
		// With no recipients or no encrypted content the result is an empty array and plaintext is
		// reset, without touching the keystore.
		if ( (recipientInfos ==null) || (recipientInfos.size()==0) ) {
			plaintext =new byte[0];
			return plaintext;
		}
		if (encryptedContentInfo == null){
			plaintext=new byte[0];
			return plaintext;
		}
		
		Iterator iter;
		SimpleKeyStore keyStore;
		// Failure to create, open or list the keystore is reported as KeyStoreException before any
		// certificate is tried.
		try {
			keyStore=new SimpleKeyStore();
			keyStore.open();
			iter = keyStore.cetificates();
		} catch (Exception e) {
			throw new KeyStoreException("open keystore fail.");
		}
		
		boolean isFound=false;
		String spkioid="1.2.840.113549.1.1.1";
		byte[] key=new byte[0];
		
		// Outer loop over keystore certificates, inner loop over recipients; the first recipient
		// whose identifier matches and whose key unwraps ends both loops.
		while(iter.hasNext()){
			try{
				java.security.cert.Certificate cert=(java.security.cert.Certificate )iter.next();
				PrivateKey privateKey=null;
				// Wrong password or no private key for this certificate counts as not a recipient,
				// and the loop moves on.
				try {
					privateKey=(PrivateKey)keyStore.getPrivateKey(cert,password);
				} catch (Exception eq) {
					privateKey=null;
				}
				
				if (privateKey != null ){	//got the private key.
					// The stored certificate is parsed again to build the issuer and serial number
					// pair used for matching.
					ByteArrayInputStream in = new ByteArrayInputStream(cert.getEncoded());
					X509CertificateStructure certstructure = X509CertificateStructure.getInstance(new DERInputStream(in).readObject());
					IssuerAndSerialNumber issuer = new IssuerAndSerialNumber(certstructure.getIssuer(),certstructure.getSerialNumber());
					Enumeration recipinentInfo_enum = recipientInfos.getObjects();
					while(recipinentInfo_enum.hasMoreElements()){
						RecipientInfo info=RecipientInfo.getInstance(recipinentInfo_enum.nextElement());
						// RecipientInfos with a different key-encryption algorithm are never
						// tried.
						if (info.getKeyEncryptionAlgorithm().getObjectId().getId().equals(spkioid)){
							IssuerAndSerialNumber recipientId=info.getRecipientIdentifier();
							// Identifiers are compared by their DER encodings, so two equal names
							// encoded differently would not match.
							ByteArrayOutputStream bo=new ByteArrayOutputStream();
							ByteArrayOutputStream bo2=new ByteArrayOutputStream();
							DEROutputStream o1 =new DEROutputStream(bo);
							DEROutputStream o2 =new DEROutputStream(bo2);
							o1.writeObject(issuer);
							o2.writeObject(recipientId);
							if (Arrays.equals(bo.toByteArray(),bo2.toByteArray())){
                                try{
                                    // If the JCE unwrap throws, a CRT private key is retried with
                                    // the lightweight PKCS#1 engine; any other key type rethrows,
                                    // and the per-certificate catch moves on.
                                    Cipher cipher=Cipher.getInstance("RSA/ECB/PKCS1Padding");
                                    cipher.init(Cipher.DECRYPT_MODE,privateKey);
                                    key=cipher.doFinal(info.getEncryptedKey().getOctets());
                                }
                                catch(Exception ie){
             	                    if (!(privateKey instanceof RSAPrivateCrtKey)){
                                        throw ie;
                                    }
                                    RSAPrivateCrtKey rsaPrivateKey=(RSAPrivateCrtKey)privateKey;
					                RSAPrivateCrtKeyParameters keyparam=new RSAPrivateCrtKeyParameters(
					                        rsaPrivateKey.getModulus(),
					                        rsaPrivateKey.getPublicExponent(),
					                        rsaPrivateKey.getPrivateExponent(),
					                        rsaPrivateKey.getPrimeP(),
					                        rsaPrivateKey.getPrimeQ(),
					                        rsaPrivateKey.getPrimeExponentP(),
					                        rsaPrivateKey.getPrimeExponentQ(),
					                        rsaPrivateKey.getCrtCoefficient());
					                PKCS1Encoding pkcs1=new PKCS1Encoding(new RSAEngine());
				 		            pkcs1.init(false,keyparam);
    		    		            key = pkcs1.processBlock(info.getEncryptedKey().getOctets(),0,info.getEncryptedKey().getOctets().length);
	                            }
								// isFound is set only after a key was unwrapped, and the matched
								// certificate is appended to certs, so repeated calls add it
								// again.
								isFound=true;
								certs.add(cert);
								break;
							}
						}
					}
				}
				// Stops the certificate loop as soon as one recipient succeeded.
				if (isFound)
					break;
			}
			catch(Exception ie){
			}
		}
		// The keystore is closed whether or not a key was found, and before the found check
		// throws.
		try {
			keyStore.close();
		} catch (Exception e) {
			throw new KeyStoreException("close keystore fail.");
		}

		// No certificate could unwrap any recipient key.
		if (!isFound){
			throw new PrivateKeyNotFoundException();
		}
		
		// The content algorithm identifier selects the branch; each branch checks the unwrapped
		// key length first and records the algorithm in encryptionAlgorithm.
		AlgorithmIdentifier contentEncryptionAlgorithm= encryptedContentInfo.getContentEncryptionAlgorithm();
		String oid =contentEncryptionAlgorithm.getObjectId().getId();
		try {
		if (oid.equals(rc4oid))	{
			encryptionAlgorithm=RC4;
			// When parameters are present, their octets are appended after the unwrapped key; for
			// example a 5-byte key plus 11 parameter bytes gives the 16-byte RC4 key, while 5 plus
			// 10 returns an empty result.
			if (contentEncryptionAlgorithm.getParameters() != null){
				ASN1OctetString octs=ASN1OctetString.getInstance(contentEncryptionAlgorithm.getParameters());
				byte [] randomkey=octs.getOctets();
				if (randomkey.length +key.length != 16){
					plaintext=new byte[0];
					return plaintext;
				}
				byte[] combinekey=new byte[16];
				System.arraycopy(key,0,combinekey,0,key.length);
				System.arraycopy(randomkey,0,combinekey,key.length,randomkey.length);
				Arrays.fill(key,(byte)0);
				key=combinekey;
			}
			try{
			    // Messages from encrypt() carry no RC4 parameters, so the 16-byte unwrapped key is
			    // used unchanged; the lightweight engine is the fallback.
			    Cipher cipher =Cipher.getInstance("RC4");
			    SecretKeySpec sks =new SecretKeySpec(key, "rc4");
			    cipher.init(Cipher.DECRYPT_MODE,sks);
                plaintext=cipher.doFinal(encryptedContentInfo.getEncryptedContent().getOctets());
			}
			catch(Exception ie){
				KeyParameter kp=new KeyParameter(key);
				StreamCipher streamCipher=new RC4Engine();
				streamCipher.init(false,kp);
				byte[] ciphertext =encryptedContentInfo.getEncryptedContent().getOctets();
    			plaintext = new byte[ciphertext.length];
    			streamCipher.processBytes(ciphertext,0,ciphertext.length,plaintext,0);
			}
		}
		else if(oid.equals(rc2oid))	{
			// The RC2 parameters hold a version number and an IV; an IV of any length other than 8
			// bytes gives an empty result.
			RC2CBCParameter rc2param=RC2CBCParameter.getInstance(contentEncryptionAlgorithm.getParameters());
			byte [] iv= rc2param.getIV();
			if (iv.length != 8){
				plaintext=new byte [0];
				return plaintext;
			}
			// map the RC2 parameter version to the effective key bits
			int keybits=128;
			// Version 160 needs a 5-byte key and 40 bits, 120 needs 8 bytes and 64 bits, and 58
			// needs 16 bytes and 128 bits; for example a 58 message with a 5-byte key returns
			// empty.
			int bits=rc2param.getRC2ParameterVersion().intValue();
			if (bits == 160){
				if (key.length !=5 ){
					plaintext =new byte[0];
					return plaintext;
				}
				keybits=40;
				encryptionAlgorithm=RC2_40bits;
			}
			else if (bits==120){
				if (key.length !=8 ){
					plaintext =new byte[0];
					return plaintext;
				}
				encryptionAlgorithm=RC2_128bits;
				keybits=64;
			}
			else if (bits==58){
				if (key.length !=16 ){
					plaintext =new byte[0];
					return plaintext;
				}
				encryptionAlgorithm=RC2_128bits;
				keybits=128;
			}
			else{
				// Other versions below 256 are refused, while 256 or more is used directly as the
				// effective bit count, with no key length check.
				if (bits<256){
					plaintext =new byte[0];
					return plaintext;
				}
				encryptionAlgorithm=RC2_128bits;
				keybits=bits;
			}
			// The JCE is tried with the effective bit count from the table above; if it throws,
			// the lightweight CBC engine is used with the same key, bit count and IV.
			try{
    			Cipher cipher =Cipher.getInstance("RC2/CBC/PKCS5Padding");
    			SecretKeySpec sks =new SecretKeySpec(key, "rc2");
    			RC2ParameterSpec rcparam=new RC2ParameterSpec(keybits,iv);
    			cipher.init(Cipher.DECRYPT_MODE,sks,rcparam);
    			plaintext=cipher.doFinal(encryptedContentInfo.getEncryptedContent().getOctets());
			}
			catch(Exception ie){
				BufferedBlockCipher blkcipher =new PaddedBufferedBlockCipher(
						new CBCBlockCipher(
								new RC2Engine()));
				blkcipher.init(false, new ParametersWithIV(new RC2Parameters(key,keybits),iv));

				byte[] ciphertext =encryptedContentInfo.getEncryptedContent().getOctets();
    			// Removing padding only shortens the data, so a buffer as long as the ciphertext
    			// is enough; the exact len bytes are then copied and the work buffer is cleared.
    			byte[] decrypted = new byte[ciphertext.length];
    			int len=blkcipher.processBytes(ciphertext,0,ciphertext.length,decrypted,0);
    			len += blkcipher.doFinal(decrypted,len);
    			plaintext = new byte[len];
    			System.arraycopy(decrypted,0,plaintext,0,len);
    			Arrays.fill(decrypted,(byte)0);
			}
		}
		else if(oid.equals(descbcoid))	{
			// DES requires an 8-byte key; the IV comes from the algorithm parameters, and a
			// missing or non-octet-string parameter throws into the catch below.
			if (key.length !=8){
				plaintext=new byte[0];
				return plaintext;
			}
			encryptionAlgorithm=DES;
			
   			Cipher cipher =Cipher.getInstance("DES/CBC/PKCS5Padding");
 			SecretKeySpec sks =new SecretKeySpec(key, "des");
 			ASN1OctetString os = (ASN1OctetString)contentEncryptionAlgorithm.getParameters();
 			cipher.init(Cipher.DECRYPT_MODE,sks,new IvParameterSpec(os.getOctets()));
 			plaintext=cipher.doFinal(encryptedContentInfo.getEncryptedContent().getOctets());
		}
		else if(oid.equals(desedecbcoid)){
			// DESede requires a 24-byte key and, like DES, decrypts through the JCE only with the
			// IV taken from the parameters.
			if (key.length !=24){
				plaintext =new byte[0];
				return plaintext;
			}
			encryptionAlgorithm=DESede;
			
   			Cipher cipher =Cipher.getInstance("DESede/CBC/PKCS5Padding");
 			SecretKeySpec sks =new SecretKeySpec(key, "desede");
 			ASN1OctetString os = (ASN1OctetString)contentEncryptionAlgorithm.getParameters();
 			cipher.init(Cipher.DECRYPT_MODE,sks,new IvParameterSpec(os.getOctets()));
 			plaintext=cipher.doFinal(encryptedContentInfo.getEncryptedContent().getOctets());
		}
		else{
	 			// An unrecognised content algorithm records UNKNOWNALGORITHM, clears the key and
	 			// throws; the outer catch rethrows it with the same message.
	 			encryptionAlgorithm=UNKNOWNALGORITHM;
				Arrays.fill(key,(byte)0);
				throw new NoSuchAlgorithmException("unspported Algorithm");
		}
		Arrays.fill(key,(byte)0);
		} catch (Exception e) {
			throw new NoSuchAlgorithmException("unspported Algorithm");
		}
		return plaintext;
	}
	
	/**
	 * Same search as decrypt(String), but uses a keystore the caller supplies and neither opens
	 * nor closes it, so the caller must open it first and close it afterwards.
	 */
	public byte[] decrypt(net.belrerix.jce.SimpleKeyStore keyStore, String password)throws KeyStoreException, PrivateKeyNotFoundException, NoSuchAlgorithmException
	{

		if ( (recipientInfos ==null) || (recipientInfos.size()==0) ) {
			plaintext =new byte[0];
			return plaintext;
		}
		if (encryptedContentInfo == null){
			plaintext=new byte[0];
			return plaintext;
		}
		
		Iterator iter;
		try {
			// Only listing the certificates is wrapped; a failure here becomes KeyStoreException
			// with its own message.
			iter = keyStore.cetificates();
		} catch (Exception e) {
			throw new KeyStoreException("enumerate cetificate fail");
		}
		
		boolean isFound=false;
		String spkioid="1.2.840.113549.1.1.1";
		byte[] key=new byte[0];
		
		// The certificate and recipient matching below behaves as in decrypt(String): the first
		// certificate whose key unwraps a recipient with equal issuer and serial DER bytes wins.
		while(iter.hasNext()){
			try{
				java.security.cert.Certificate cert=(java.security.cert.Certificate )iter.next();
				PrivateKey privateKey=null;
				try {
					// A password that fails for this certificate just skips it; the keystore is
					// not closed on any path here.
					privateKey=(PrivateKey)keyStore.getPrivateKey(cert,password);
				} catch (Exception eq) {
					privateKey=null;
				}
				
				if (privateKey != null ){	//got the private key.
					ByteArrayInputStream in = new ByteArrayInputStream(cert.getEncoded());
					X509CertificateStructure certstructure = X509CertificateStructure.getInstance(new DERInputStream(in).readObject());
					IssuerAndSerialNumber issuer = new IssuerAndSerialNumber(certstructure.getIssuer(),certstructure.getSerialNumber());
					Enumeration recipinentInfo_enum = recipientInfos.getObjects();
					while(recipinentInfo_enum.hasMoreElements()){
						RecipientInfo info=RecipientInfo.getInstance(recipinentInfo_enum.nextElement());
						if (info.getKeyEncryptionAlgorithm().getObjectId().getId().equals(spkioid)){
							IssuerAndSerialNumber recipientId=info.getRecipientIdentifier();
							ByteArrayOutputStream bo=new ByteArrayOutputStream();
							ByteArrayOutputStream bo2=new ByteArrayOutputStream();
							DEROutputStream o1 =new DEROutputStream(bo);
							DEROutputStream o2 =new DEROutputStream(bo2);
							o1.writeObject(issuer);
							o2.writeObject(recipientId);
							// Only a byte-for-byte match of the encoded issuer and serial number
							// selects this recipient.
							if (Arrays.equals(bo.toByteArray(),bo2.toByteArray())){
                                try{
                                    Cipher cipher=Cipher.getInstance("RSA/ECB/PKCS1Padding");
                                    cipher.init(Cipher.DECRYPT_MODE,privateKey);
                                    key=cipher.doFinal(info.getEncryptedKey().getOctets());
                                }
                                catch(Exception ie){
             	                    if (!(privateKey instanceof RSAPrivateCrtKey)){
                                        throw ie;
                                    }
                                    RSAPrivateCrtKey rsaPrivateKey=(RSAPrivateCrtKey)privateKey;
					                RSAPrivateCrtKeyParameters keyparam=new RSAPrivateCrtKeyParameters(
					                        rsaPrivateKey.getModulus(),
					                        rsaPrivateKey.getPublicExponent(),
					                        rsaPrivateKey.getPrivateExponent(),
					                        rsaPrivateKey.getPrimeP(),
					                        rsaPrivateKey.getPrimeQ(),
					                        rsaPrivateKey.getPrimeExponentP(),
					                        rsaPrivateKey.getPrimeExponentQ(),
					                        rsaPrivateKey.getCrtCoefficient());
					                PKCS1Encoding pkcs1=new PKCS1Encoding(new RSAEngine());
				 		            pkcs1.init(false,keyparam);
    		    		            key = pkcs1.processBlock(info.getEncryptedKey().getOctets(),0,info.getEncryptedKey().getOctets().length);
                                }
								isFound=true;
								// The matched certificate is recorded in certs, as in the other
								// keystore overload.
								certs.add(cert);
								break;
							}
						}
					}
				}
				if (isFound)
					break;
			}
			catch(Exception ie){
			}
		}

		// Thrown after the search fails; unlike decrypt(String) there is no keystore to close.
		if (!isFound){
			throw new PrivateKeyNotFoundException();
		}
		
		// From here the content is decrypted by the same algorithm dispatch and length rules as in
		// decrypt(String).
		AlgorithmIdentifier contentEncryptionAlgorithm= encryptedContentInfo.getContentEncryptionAlgorithm();
		String oid =contentEncryptionAlgorithm.getObjectId().getId();
		try {
		if (oid.equals(rc4oid))	{
			encryptionAlgorithm=RC4;
			// Parameters on RC4 are appended to the unwrapped key to make 16 bytes; any other
			// total returns an empty result.
			if (contentEncryptionAlgorithm.getParameters() != null){
				ASN1OctetString octs=ASN1OctetString.getInstance(contentEncryptionAlgorithm.getParameters());
				byte [] randomkey=octs.getOctets();
				if (randomkey.length +key.length != 16){
					plaintext=new byte[0];
					return plaintext;
				}
				byte[] combinekey=new byte[16];
				System.arraycopy(key,0,combinekey,0,key.length);
				System.arraycopy(randomkey,0,combinekey,key.length,randomkey.length);
				Arrays.fill(key,(byte)0);
				key=combinekey;
			}
			try{
			    Cipher cipher =Cipher.getInstance("RC4");
			    SecretKeySpec sks =new SecretKeySpec(key, "rc4");
			    cipher.init(Cipher.DECRYPT_MODE,sks);
                plaintext=cipher.doFinal(encryptedContentInfo.getEncryptedContent().getOctets());
			}
			catch(Exception ie){
				KeyParameter kp=new KeyParameter(key);
				StreamCipher streamCipher=new RC4Engine();
				streamCipher.init(false,kp);
				byte[] ciphertext =encryptedContentInfo.getEncryptedContent().getOctets();
    			plaintext = new byte[ciphertext.length];
    			streamCipher.processBytes(ciphertext,0,ciphertext.length,plaintext,0);
			}
		}
		else if(oid.equals(rc2oid))	{
			RC2CBCParameter rc2param=RC2CBCParameter.getInstance(contentEncryptionAlgorithm.getParameters());
			byte [] iv= rc2param.getIV();
			if (iv.length != 8){
				plaintext=new byte [0];
				return plaintext;
			}
			int keybits=128;
			// Same version-to-bits mapping as above: 160 to 40, 120 to 64, 58 to 128, and 256 or
			// more used as is.
			int bits=rc2param.getRC2ParameterVersion().intValue();
			if (bits == 160){
				if (key.length !=5 ){
					plaintext =new byte[0];
					return plaintext;
				}
				keybits=40;
				encryptionAlgorithm=RC2_40bits;
			}
			else if (bits==120){
				if (key.length !=8 ){
					plaintext =new byte[0];
					return plaintext;
				}
				encryptionAlgorithm=RC2_128bits;
				keybits=64;
			}
			else if (bits==58){
				if (key.length !=16 ){
					plaintext =new byte[0];
					return plaintext;
				}
				encryptionAlgorithm=RC2_128bits;
				keybits=128;
			}
			else{
				if (bits<256){
					plaintext =new byte[0];
					return plaintext;
				}
				encryptionAlgorithm=RC2_128bits;
				keybits=bits;
			}
			// The JCE is tried first and the lightweight engine is used only if it throws, with
			// the same key, bit count and IV.
			try{
    			Cipher cipher =Cipher.getInstance("RC2/CBC/PKCS5Padding");
    			SecretKeySpec sks =new SecretKeySpec(key, "rc2");
    			RC2ParameterSpec rcparam=new RC2ParameterSpec(keybits,iv);
    			cipher.init(Cipher.DECRYPT_MODE,sks,rcparam);
    			plaintext=cipher.doFinal(encryptedContentInfo.getEncryptedContent().getOctets());
			}
			catch(Exception ie){
				BufferedBlockCipher blkcipher =new PaddedBufferedBlockCipher(
						new CBCBlockCipher(
								new RC2Engine()));
				blkcipher.init(false, new ParametersWithIV(new RC2Parameters(key,keybits),iv));

				byte[] ciphertext =encryptedContentInfo.getEncryptedContent().getOctets();
    			byte[] decrypted = new byte[ciphertext.length];
    			int len=blkcipher.processBytes(ciphertext,0,ciphertext.length,decrypted,0);
    			len += blkcipher.doFinal(decrypted,len);
    			plaintext = new byte[len];
    			System.arraycopy(decrypted,0,plaintext,0,len);
    			Arrays.fill(decrypted,(byte)0);
			}
		}
		else if(oid.equals(descbcoid))	{
			if (key.length !=8){
				plaintext=new byte[0];
				return plaintext;
			}
			encryptionAlgorithm=DES;
			
   			Cipher cipher =Cipher.getInstance("DES/CBC/PKCS5Padding");
 			SecretKeySpec sks =new SecretKeySpec(key, "des");
 			// The IV is read from the parameters by a direct cast, so a message without an
 			// octet-string parameter fails into the catch.
 			ASN1OctetString os = (ASN1OctetString)contentEncryptionAlgorithm.getParameters();
 			cipher.init(Cipher.DECRYPT_MODE,sks,new IvParameterSpec(os.getOctets()));
 			plaintext=cipher.doFinal(encryptedContentInfo.getEncryptedContent().getOctets());
		}
		else if(oid.equals(desedecbcoid)){
			if (key.length !=24){
				plaintext =new byte[0];
				return plaintext;
			}
			encryptionAlgorithm=DESede;
			
   			Cipher cipher =Cipher.getInstance("DESede/CBC/PKCS5Padding");
 			SecretKeySpec sks =new SecretKeySpec(key, "desede");
 			ASN1OctetString os = (ASN1OctetString)contentEncryptionAlgorithm.getParameters();
 			cipher.init(Cipher.DECRYPT_MODE,sks,new IvParameterSpec(os.getOctets()));
 			plaintext=cipher.doFinal(encryptedContentInfo.getEncryptedContent().getOctets());
		}
		else{
	 			// Unknown content algorithms clear the key and throw, and the outer catch rethrows
	 			// with the same message.
	 			encryptionAlgorithm=UNKNOWNALGORITHM;
				Arrays.fill(key,(byte)0);
				throw new NoSuchAlgorithmException("unspported Algorithm");
		}
		Arrays.fill(key,(byte)0);
		} catch (Exception e) {
			throw new NoSuchAlgorithmException("unspported Algorithm");
		}
		return plaintext;
	}

	/**
	 * Decrypts using the RecipientInfo at a given position with a caller-supplied private key,
	 * skipping identifier matching; providerName applies only to the key-unwrap cipher.
	 */
	public byte[] decrypt(int index,PrivateKey privateKey,String providerName) throws InvildIndexException, NoSuchAlgorithmException{
		// Negative indexes and indexes at or past the recipient count both raise
		// InvildIndexException; for example index 2 with 2 recipients is refused.
		if (index<0){
			throw new InvildIndexException("the RecipientInfo is not found");
		}
		if ( (recipientInfos ==null) || (recipientInfos.size() <= index) ) {
			throw new InvildIndexException("the RecipientInfo is not found");
		}
		
		if (encryptedContentInfo == null){
			plaintext=new byte[0];
			return plaintext;
		}
		
		String spkioid="1.2.840.113549.1.1.1";
		byte[] key=new byte[0];
		
		// The entry is taken by position in the stored set, which for DER-encoded input follows
		// the encoded order.
		RecipientInfo info=RecipientInfo.getInstance(recipientInfos.getObjectAt(index));
		if (info.getKeyEncryptionAlgorithm().getObjectId().getId().equals(spkioid)){
            try{
                // An unknown provider name makes getInstance throw, which leads to the lightweight
                // fallback below rather than an exception to the caller.
                Cipher cipher=Cipher.getInstance("RSA/ECB/PKCS1Padding",providerName);
                cipher.init(Cipher.DECRYPT_MODE,privateKey);
                key=cipher.doFinal(info.getEncryptedKey().getOctets());
            }
            catch(Exception ie){
                    // A non-CRT key cannot use the fallback, so the result is an empty array
                    // instead of an exception.
                    if (!(privateKey instanceof RSAPrivateCrtKey)){
                        plaintext=new byte[0];
                        return plaintext;
                    }
                    RSAPrivateCrtKey rsaPrivateKey=(RSAPrivateCrtKey)privateKey;
	                RSAPrivateCrtKeyParameters keyparam=new RSAPrivateCrtKeyParameters(
	                        rsaPrivateKey.getModulus(),
	                        rsaPrivateKey.getPublicExponent(),
	                        rsaPrivateKey.getPrivateExponent(),
	                        rsaPrivateKey.getPrimeP(),
	                        rsaPrivateKey.getPrimeQ(),
	                        rsaPrivateKey.getPrimeExponentP(),
	                        rsaPrivateKey.getPrimeExponentQ(),
	                        rsaPrivateKey.getCrtCoefficient());
	                PKCS1Encoding pkcs1=new PKCS1Encoding(new RSAEngine());
 		            pkcs1.init(false,keyparam);
		            // A wrong key or corrupted block makes the fallback unwrap throw, which gives
		            // an empty result rather than an exception.
		            try {
                        key = pkcs1.processBlock(info.getEncryptedKey().getOctets(),0,info.getEncryptedKey().getOctets().length);
                    } catch (Exception e) {
                        plaintext=new byte[0];
                        return plaintext;
                    }
            }
        }
        else
        {
            // A RecipientInfo whose key-encryption algorithm differs from spkioid gives an empty
            // result.
            plaintext=new byte[0];
            return plaintext;
        }


		AlgorithmIdentifier contentEncryptionAlgorithm= encryptedContentInfo.getContentEncryptionAlgorithm();
		String oid =contentEncryptionAlgorithm.getObjectId().getId();
		try {
		// Content decryption mirrors the keystore overloads; the RC4, RC2, DES and DESede ciphers
		// use the default providers, not providerName.
		if (oid.equals(rc4oid))	{
			encryptionAlgorithm=RC4;
			if (contentEncryptionAlgorithm.getParameters() != null){
				ASN1OctetString octs=ASN1OctetString.getInstance(contentEncryptionAlgorithm.getParameters());
				byte [] randomkey=octs.getOctets();
				if (randomkey.length +key.length != 16){
					plaintext=new byte[0];
					return plaintext;
				}
				byte[] combinekey=new byte[16];
				System.arraycopy(key,0,combinekey,0,key.length);
				System.arraycopy(randomkey,0,combinekey,key.length,randomkey.length);
				Arrays.fill(key,(byte)0);
				key=combinekey;
			}
			try{
				Cipher cipher =Cipher.getInstance("RC4");
	 			cipher.init(Cipher.DECRYPT_MODE,new SecretKeySpec(key,"rc4"));
    			plaintext=cipher.doFinal(encryptedContentInfo.getEncryptedContent().getOctets());
			}
			catch(Exception ie){
				KeyParameter kp=new KeyParameter(key);
				StreamCipher streamCipher=new RC4Engine();
				streamCipher.init(false,kp);
				byte[] ciphertext =encryptedContentInfo.getEncryptedContent().getOctets();
    			plaintext = new byte[ciphertext.length];
    			streamCipher.processBytes(ciphertext,0,ciphertext.length,plaintext,0);
			}
		}
		else if(oid.equals(rc2oid))	{
			// The IV must be 8 bytes, and the version number picks the effective key bits and the
			// expected key length as in the other overloads.
			RC2CBCParameter rc2param=RC2CBCParameter.getInstance(contentEncryptionAlgorithm.getParameters());
			byte [] iv= rc2param.getIV();
			if (iv.length != 8){
				plaintext=new byte [0];
				return plaintext;
			}
			int keybits=128;
			int bits=rc2param.getRC2ParameterVersion().intValue();
			if (bits == 160){
				if (key.length !=5 ){
					plaintext =new byte[0];
					return plaintext;
				}
				keybits=40;
				encryptionAlgorithm=RC2_40bits;
			}
			else if (bits==120){
				if (key.length !=8 ){
					plaintext =new byte[0];
					return plaintext;
				}
				encryptionAlgorithm=RC2_128bits;
				keybits=64;
			}
			else if (bits==58){
				if (key.length !=16 ){
					plaintext =new byte[0];
					return plaintext;
				}
				encryptionAlgorithm=RC2_128bits;
				keybits=128;
			}
			else{
				if (bits<256){
					plaintext =new byte[0];
					return plaintext;
				}
				encryptionAlgorithm=RC2_128bits;
				keybits=bits;
			}
			// The JCE is tried first and the lightweight CBC engine is used only if it throws.
			try{
    			Cipher cipher =Cipher.getInstance("RC2/CBC/PKCS5Padding");
    			SecretKeySpec sks =new SecretKeySpec(key, "rc2");
    			RC2ParameterSpec rcparam=new RC2ParameterSpec(keybits,iv);
    			cipher.init(Cipher.DECRYPT_MODE,sks,rcparam);
    			plaintext=cipher.doFinal(encryptedContentInfo.getEncryptedContent().getOctets());
			}
			catch(Exception ie){
				BufferedBlockCipher blkcipher =new PaddedBufferedBlockCipher(
						new CBCBlockCipher(
								new RC2Engine()));
				blkcipher.init(false, new ParametersWithIV(new RC2Parameters(key,keybits),iv));

				byte[] ciphertext =encryptedContentInfo.getEncryptedContent().getOctets();
    			byte[] decrypted = new byte[ciphertext.length];
    			int len=blkcipher.processBytes(ciphertext,0,ciphertext.length,decrypted,0);
    			len += blkcipher.doFinal(decrypted,len);
    			plaintext = new byte[len];
    			System.arraycopy(decrypted,0,plaintext,0,len);
    			Arrays.fill(decrypted,(byte)0);
			}
		}
		else if(oid.equals(descbcoid))	{
			if (key.length !=8){
				plaintext=new byte[0];
				return plaintext;
			}
			encryptionAlgorithm=DES;
			
   			Cipher cipher =Cipher.getInstance("DES/CBC/PKCS5Padding");
 			SecretKeySpec sks =new SecretKeySpec(key, "des");
 			// The parameter is cast straight to ASN1OctetString for the IV; any cast or padding
 			// error surfaces as NoSuchAlgorithmException.
 			ASN1OctetString os = (ASN1OctetString)contentEncryptionAlgorithm.getParameters();
 			cipher.init(Cipher.DECRYPT_MODE,sks,new IvParameterSpec(os.getOctets()));
 			plaintext=cipher.doFinal(encryptedContentInfo.getEncryptedContent().getOctets());
		}
		else if(oid.equals(desedecbcoid)){
			if (key.length !=24){
				plaintext =new byte[0];
				return plaintext;
			}
			encryptionAlgorithm=DESede;
			
   			Cipher cipher =Cipher.getInstance("DESede/CBC/PKCS5Padding");
 			SecretKeySpec sks =new SecretKeySpec(key, "desede");
 			ASN1OctetString os = (ASN1OctetString)contentEncryptionAlgorithm.getParameters();
 			cipher.init(Cipher.DECRYPT_MODE,sks,new IvParameterSpec(os.getOctets()));
 			plaintext=cipher.doFinal(encryptedContentInfo.getEncryptedContent().getOctets());
		}
		else{
	 			// Unknown content algorithms clear the key, record UNKNOWNALGORITHM and throw.
	 			encryptionAlgorithm=UNKNOWNALGORITHM;
				Arrays.fill(key,(byte)0);
				throw new NoSuchAlgorithmException("unspported Algorithm");
		}
		Arrays.fill(key,(byte)0);
		} catch (Exception e) {
			throw new NoSuchAlgorithmException("unspported Algorithm");
		}
		return plaintext;
	
	}
	
	/**
	 * Same as the providerName overload, but takes a Provider object for the key-unwrap cipher;
	 * content ciphers still use the default providers.
	 */
	public byte[] decrypt(int index,PrivateKey privateKey,Provider provider) throws InvildIndexException, NoSuchAlgorithmException{
		// Out-of-range indexes raise InvildIndexException, while missing encrypted content only
		// yields an empty array.
		if (index<0){
			throw new InvildIndexException("the RecipientInfo is not found");
		}
		if ( (recipientInfos ==null) || (recipientInfos.size() <= index) ) {
			throw new InvildIndexException("the RecipientInfo is not found");
		}
		
		if (encryptedContentInfo == null){
			plaintext=new byte[0];
			return plaintext;
		}
		
		String spkioid="1.2.840.113549.1.1.1";
		byte[] key=new byte[0];
		
		RecipientInfo info=RecipientInfo.getInstance(recipientInfos.getObjectAt(index));
		if (info.getKeyEncryptionAlgorithm().getObjectId().getId().equals(spkioid)){
            try{
                // The given Provider is used for the unwrap; if it throws, a CRT key is retried
                // with the lightweight engine.
                Cipher cipher=Cipher.getInstance("RSA/ECB/PKCS1Padding",provider);
                cipher.init(Cipher.DECRYPT_MODE,privateKey);
                key=cipher.doFinal(info.getEncryptedKey().getOctets());
            }
            catch(Exception ie){
                    if (!(privateKey instanceof RSAPrivateCrtKey)){
                        plaintext=new byte[0];
                        return plaintext;
                    }
                    RSAPrivateCrtKey rsaPrivateKey=(RSAPrivateCrtKey)privateKey;
	                RSAPrivateCrtKeyParameters keyparam=new RSAPrivateCrtKeyParameters(
	                        rsaPrivateKey.getModulus(),
	                        rsaPrivateKey.getPublicExponent(),
	                        rsaPrivateKey.getPrivateExponent(),
	                        rsaPrivateKey.getPrimeP(),
	                        rsaPrivateKey.getPrimeQ(),
	                        rsaPrivateKey.getPrimeExponentP(),
	                        rsaPrivateKey.getPrimeExponentQ(),
	                        rsaPrivateKey.getCrtCoefficient());
	                PKCS1Encoding pkcs1=new PKCS1Encoding(new RSAEngine());
 		            pkcs1.init(false,keyparam);
		            // Failure of the fallback unwrap returns an empty array rather than an
		            // exception.
		            try {
                        key = pkcs1.processBlock(info.getEncryptedKey().getOctets(),0,info.getEncryptedKey().getOctets().length);
                    } catch (Exception e) {
                        plaintext=new byte[0];
                        return plaintext;
                    }
            }
        }
        else
        {
            // Recipients using another key-encryption algorithm yield an empty result.
            plaintext=new byte[0];
            return plaintext;
        }


		AlgorithmIdentifier contentEncryptionAlgorithm= encryptedContentInfo.getContentEncryptionAlgorithm();
		String oid =contentEncryptionAlgorithm.getObjectId().getId();
		try {
		// RC4 branch: parameter bytes, when present, extend the unwrapped key to exactly 16 bytes
		// before decryption.
		if (oid.equals(rc4oid))	{
			encryptionAlgorithm=RC4;
			if (contentEncryptionAlgorithm.getParameters() != null){
				ASN1OctetString octs=ASN1OctetString.getInstance(contentEncryptionAlgorithm.getParameters());
				byte [] randomkey=octs.getOctets();
				if (randomkey.length +key.length != 16){
					plaintext=new byte[0];
					return plaintext;
				}
				byte[] combinekey=new byte[16];
				System.arraycopy(key,0,combinekey,0,key.length);
				System.arraycopy(randomkey,0,combinekey,key.length,randomkey.length);
				Arrays.fill(key,(byte)0);
				key=combinekey;
			}
			try{
    			Cipher cipher =Cipher.getInstance("RC4");
    			cipher.init(Cipher.DECRYPT_MODE,new SecretKeySpec(key,"rc4"));
                plaintext=cipher.doFinal(encryptedContentInfo.getEncryptedContent().getOctets());
			}
			catch(Exception ie){
				KeyParameter kp=new KeyParameter(key);
				StreamCipher streamCipher=new RC4Engine();
				streamCipher.init(false,kp);
				byte[] ciphertext =encryptedContentInfo.getEncryptedContent().getOctets();
    			plaintext = new byte[ciphertext.length];
    			streamCipher.processBytes(ciphertext,0,ciphertext.length,plaintext,0);
			}
		}
		else if(oid.equals(rc2oid))	{
			RC2CBCParameter rc2param=RC2CBCParameter.getInstance(contentEncryptionAlgorithm.getParameters());
			byte [] iv= rc2param.getIV();
			if (iv.length != 8){
				plaintext=new byte [0];
				return plaintext;
			}
			int keybits=128;
			// Version 160 gives 40 bits, 120 gives 64, 58 gives 128, and values of 256 or more are
			// used as the bit count.
			int bits=rc2param.getRC2ParameterVersion().intValue();
			if (bits == 160){
				if (key.length !=5 ){
					plaintext =new byte[0];
					return plaintext;
				}
				keybits=40;
				encryptionAlgorithm=RC2_40bits;
			}
			else if (bits==120){
				if (key.length !=8 ){
					plaintext =new byte[0];
					return plaintext;
				}
				encryptionAlgorithm=RC2_128bits;
				keybits=64;
			}
			else if (bits==58){
				// Only a 16-byte key is accepted for version 58; any other length returns a new
				// empty array.
				if (key.length !=16 ){
					return new byte[0];
				}
				encryptionAlgorithm=RC2_128bits;
				keybits=128;
			}
			else{
				if (bits<256){
					plaintext =new byte[0];
					return plaintext;
				}
				encryptionAlgorithm=RC2_128bits;
				keybits=bits;
			}
			// The JCE is tried first and the lightweight CBC engine is used only if it throws.
			try{
    			Cipher cipher =Cipher.getInstance("RC2/CBC/PKCS5Padding");
    			SecretKeySpec sks =new SecretKeySpec(key, "rc2");
    			RC2ParameterSpec rcparam=new RC2ParameterSpec(keybits,iv);
    			cipher.init(Cipher.DECRYPT_MODE,sks,rcparam);
    			plaintext=cipher.doFinal(encryptedContentInfo.getEncryptedContent().getOctets());
			}
			catch(Exception ie){
				BufferedBlockCipher blkcipher =new PaddedBufferedBlockCipher(
						new CBCBlockCipher(
								new RC2Engine()));
				blkcipher.init(false, new ParametersWithIV(new RC2Parameters(key,keybits),iv));

				byte[] ciphertext =encryptedContentInfo.getEncryptedContent().getOctets();
    			byte[] decrypted = new byte[ciphertext.length];
    			int len=blkcipher.processBytes(ciphertext,0,ciphertext.length,decrypted,0);
    			len += blkcipher.doFinal(decrypted,len);
    			plaintext = new byte[len];
    			System.arraycopy(decrypted,0,plaintext,0,len);
    			Arrays.fill(decrypted,(byte)0);
			}
		}
		else if(oid.equals(descbcoid))	{
			// DES needs exactly 8 key bytes; any other length returns a new empty array.
			if (key.length !=8){
				return new byte[0];
			}
			encryptionAlgorithm=DES;
			
   			Cipher cipher =Cipher.getInstance("DES/CBC/PKCS5Padding");
 			SecretKeySpec sks =new SecretKeySpec(key, "des");
 			ASN1OctetString os = (ASN1OctetString)contentEncryptionAlgorithm.getParameters();
 			cipher.init(Cipher.DECRYPT_MODE,sks,new IvParameterSpec(os.getOctets()));
 			plaintext=cipher.doFinal(encryptedContentInfo.getEncryptedContent().getOctets());
		}
		else if(oid.equals(desedecbcoid)){
			// DESede needs exactly 24 key bytes; any other length returns a new empty array.
			if (key.length !=24){
				return new byte[0];
			}
			encryptionAlgorithm=DESede;
			
   			Cipher cipher =Cipher.getInstance("DESede/CBC/PKCS5Padding");
 			SecretKeySpec sks =new SecretKeySpec(key, "desede");
 			ASN1OctetString os = (ASN1OctetString)contentEncryptionAlgorithm.getParameters();
 			cipher.init(Cipher.DECRYPT_MODE,sks,new IvParameterSpec(os.getOctets()));
 			plaintext=cipher.doFinal(encryptedContentInfo.getEncryptedContent().getOctets());
		}
		else{
				// The key is cleared before the unknown-algorithm exception, which the outer catch
				// rethrows with the same message.
				Arrays.fill(key,(byte)0);
	 			encryptionAlgorithm=UNKNOWNALGORITHM;
				throw new NoSuchAlgorithmException("unspported Algorithm");
		}
		Arrays.fill(key,(byte)0);
		} catch (Exception e) {
			throw new NoSuchAlgorithmException("unspported Algorithm");
		}
		return plaintext;
	}

	/**
	 * Index-based decrypt that uses the default providers for every step, including the key
	 * unwrap.
	 */
	public byte[] decrypt(int index,PrivateKey privateKey) throws InvildIndexException, NoSuchAlgorithmException{
		if (index<0){
			throw new InvildIndexException("the RecipientInfo is not found");
		}
		// The recipient must exist at the index; a null or too-small recipient set raises
		// InvildIndexException.
		if ( (recipientInfos ==null) || (recipientInfos.size() <= index) ) {
			throw new InvildIndexException("the RecipientInfo is not found");
		}
		
		if (encryptedContentInfo == null){
			plaintext=new byte[0];
			return plaintext;
		}
		
		String spkioid="1.2.840.113549.1.1.1";
		byte[] key=new byte[0];
		
		RecipientInfo info=RecipientInfo.getInstance(recipientInfos.getObjectAt(index));
		if (info.getKeyEncryptionAlgorithm().getObjectId().getId().equals(spkioid)){
            // The default-provider JCE unwrap is tried first; a CRT key is retried with the
            // lightweight PKCS#1 engine if it throws.
            try{
                Cipher cipher=Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.DECRYPT_MODE,privateKey);
                key=cipher.doFinal(info.getEncryptedKey().getOctets());
            }
            catch(Exception ie){
                    if (!(privateKey instanceof RSAPrivateCrtKey)){
                        plaintext=new byte[0];
                        return plaintext;
                    }
                    RSAPrivateCrtKey rsaPrivateKey=(RSAPrivateCrtKey)privateKey;
	                RSAPrivateCrtKeyParameters keyparam=new RSAPrivateCrtKeyParameters(
	                        rsaPrivateKey.getModulus(),
	                        rsaPrivateKey.getPublicExponent(),
	                        rsaPrivateKey.getPrivateExponent(),
	                        rsaPrivateKey.getPrimeP(),
	                        rsaPrivateKey.getPrimeQ(),
	                        rsaPrivateKey.getPrimeExponentP(),
	                        rsaPrivateKey.getPrimeExponentQ(),
	                        rsaPrivateKey.getCrtCoefficient());
	                PKCS1Encoding pkcs1=new PKCS1Encoding(new RSAEngine());
 		            pkcs1.init(false,keyparam);
		            // A failed fallback unwrap yields an empty array rather than an exception.
		            try {
                        key = pkcs1.processBlock(info.getEncryptedKey().getOctets(),0,info.getEncryptedKey().getOctets().length);
                    } catch (Exception e) {
                        plaintext=new byte[0];
                        return plaintext;
                    }
            }
        }
        else
        {
            // Recipients whose key-encryption algorithm differs from spkioid produce an empty
            // result.
            plaintext=new byte[0];
            return plaintext;
        }


		AlgorithmIdentifier contentEncryptionAlgorithm= encryptedContentInfo.getContentEncryptionAlgorithm();
		String oid =contentEncryptionAlgorithm.getObjectId().getId();
		try {
		if (oid.equals(rc4oid))	{
			encryptionAlgorithm=RC4;
			// Present RC4 parameters are appended after the unwrapped key; the combined length
			// must be 16.
			if (contentEncryptionAlgorithm.getParameters() != null){
				ASN1OctetString octs=ASN1OctetString.getInstance(contentEncryptionAlgorithm.getParameters());
				byte [] randomkey=octs.getOctets();
				if (randomkey.length +key.length != 16){
					plaintext=new byte[0];
					return plaintext;
				}
				byte[] combinekey=new byte[16];
				System.arraycopy(key,0,combinekey,0,key.length);
				System.arraycopy(randomkey,0,combinekey,key.length,randomkey.length);
				Arrays.fill(key,(byte)0);
				key=combinekey;
			}
			try{
    			Cipher cipher =Cipher.getInstance("RC4");
    			cipher.init(Cipher.DECRYPT_MODE,new SecretKeySpec(key,"rc4"));
                plaintext=cipher.doFinal(encryptedContentInfo.getEncryptedContent().getOctets());
			}
			catch(Exception ie){
				KeyParameter kp=new KeyParameter(key);
				StreamCipher streamCipher=new RC4Engine();
				streamCipher.init(false,kp);
				byte[] ciphertext =encryptedContentInfo.getEncryptedContent().getOctets();
    			plaintext = new byte[ciphertext.length];
    			streamCipher.processBytes(ciphertext,0,ciphertext.length,plaintext,0);
			}
		}
		else if(oid.equals(rc2oid))	{
			RC2CBCParameter rc2param=RC2CBCParameter.getInstance(contentEncryptionAlgorithm.getParameters());
			byte [] iv= rc2param.getIV();
			if (iv.length != 8){
				plaintext=new byte [0];
				return plaintext;
			}
			int keybits=128;
			// Maps the version number to effective bits and expected key length, as in the other
			// overloads.
			int bits=rc2param.getRC2ParameterVersion().intValue();
			if (bits == 160){
				if (key.length !=5 ){
					plaintext =new byte[0];
					return plaintext;
				}
				keybits=40;
				encryptionAlgorithm=RC2_40bits;
			}
			else if (bits==120){
				if (key.length !=8 ){
					plaintext =new byte[0];
					return plaintext;
				}
				encryptionAlgorithm=RC2_128bits;
				keybits=64;
			}
			else if (bits==58){
				if (key.length !=16 ){
					plaintext =new byte[0];
					return plaintext;
				}
				encryptionAlgorithm=RC2_128bits;
				keybits=128;
			}
			else{
				if (bits<256){
					plaintext =new byte[0];
					return plaintext;
				}
				encryptionAlgorithm=RC2_128bits;
				keybits=bits;
			}
			// The JCE is tried first and the lightweight engine only if it throws; both remove the
			// block padding.
			try{
    			Cipher cipher =Cipher.getInstance("RC2/CBC/PKCS5Padding");
    			SecretKeySpec sks =new SecretKeySpec(key, "rc2");
    			RC2ParameterSpec rcparam=new RC2ParameterSpec(keybits,iv);
    			cipher.init(Cipher.DECRYPT_MODE,sks,rcparam);
    			plaintext=cipher.doFinal(encryptedContentInfo.getEncryptedContent().getOctets());
			}
			catch(Exception ie){
				BufferedBlockCipher blkcipher =new PaddedBufferedBlockCipher(
						new CBCBlockCipher(
								new RC2Engine()));
				blkcipher.init(false, new ParametersWithIV(new RC2Parameters(key,keybits),iv));

				byte[] ciphertext =encryptedContentInfo.getEncryptedContent().getOctets();
    			byte[] decrypted = new byte[ciphertext.length];
    			int len=blkcipher.processBytes(ciphertext,0,ciphertext.length,decrypted,0);
    			len += blkcipher.doFinal(decrypted,len);
    			plaintext = new byte[len];
    			System.arraycopy(decrypted,0,plaintext,0,len);
    			Arrays.fill(decrypted,(byte)0);
			}
		}
		else if(oid.equals(descbcoid))	{
			if (key.length !=8){
				plaintext=new byte[0];
				return plaintext;
			}
			encryptionAlgorithm=DES;
   			// The IV is read from the parameters by a direct cast; missing or non-octet-string
   			// parameters fail into the catch.
   			Cipher cipher =Cipher.getInstance("DES/CBC/PKCS5Padding");
 			SecretKeySpec sks =new SecretKeySpec(key, "des");
 			ASN1OctetString os = (ASN1OctetString)contentEncryptionAlgorithm.getParameters();
 			cipher.init(Cipher.DECRYPT_MODE,sks,new IvParameterSpec(os.getOctets()));
 			plaintext=cipher.doFinal(encryptedContentInfo.getEncryptedContent().getOctets());
		}
		else if(oid.equals(desedecbcoid)){
			if (key.length !=24){
				plaintext =new byte[0];
				return plaintext;
			}
			encryptionAlgorithm=DESede;
			
   			Cipher cipher =Cipher.getInstance("DESede/CBC/PKCS5Padding");
 			SecretKeySpec sks =new SecretKeySpec(key, "desede");
 			ASN1OctetString os = (ASN1OctetString)contentEncryptionAlgorithm.getParameters();
 			cipher.init(Cipher.DECRYPT_MODE,sks,new IvParameterSpec(os.getOctets()));
 			plaintext=cipher.doFinal(encryptedContentInfo.getEncryptedContent().getOctets());
		}
		else{
				// Unknown content algorithm: the key is cleared, the algorithm reset, and
				// NoSuchAlgorithmException thrown.
				Arrays.fill(key,(byte)0);
	 			encryptionAlgorithm=UNKNOWNALGORITHM;
				throw new NoSuchAlgorithmException("unspported Algorithm");
		}
		Arrays.fill(key,(byte)0);
		} catch (Exception e) {
			throw new NoSuchAlgorithmException("unspported Algorithm");
		}
		return plaintext;
	}

	/**
	 * Counts the RecipientInfos of a parsed or freshly encrypted message; 0 when none are set,
	 * which gives the valid index range 0 to count minus 1 for the index-based decrypt overloads.
	 */
	public int getRecipientCount(){
		if (recipientInfos !=null)
			return recipientInfos.size();
		return 0;
	}
}
