/*
 * Builds, signs, timestamps and verifies a single PKCS#7 SignerInfo, kept as mutable ASN.1 fields
 * that toSignerInfo turns back into a BouncyCastle SignerInfo. To sign, a caller sets the signer
 * certificate, which fills issuerAndSerialNumber and the digest-encryption algorithm. The caller
 * may then set the digest algorithm and add authenticated attributes before calling a sign
 * overload, which stores the signature in encryptedDigest. A timestamp may then be fetched from a
 * TSA in one of two request formats; both take their input from encryptedDigest, and the signWith
 * methods run sign first and contact the TSA only if it succeeded. The reply is stored as an
 * unauthenticated attribute. Verification finds the signer among the supplied certificates and
 * checks the message-digest attribute and the signature, then the counter-signature and
 * timestamp-token attributes; a missing certificate or a failed nested check raises its own
 * exception.
 */
package net.belrerix.jce;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DEREncodableVector;
import org.bouncycastle.asn1.DERInputStream;
import org.bouncycastle.asn1.DERBoolean;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import net.belrerix.asn1.DERSetComparator;
import org.bouncycastle.asn1.ess.ESSCertID;
import org.bouncycastle.asn1.ess.SigningCertificate;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.SignedData;
import org.bouncycastle.asn1.pkcs.SignerInfo;
import org.bouncycastle.asn1.tsp.MessageImprint;
import org.bouncycastle.asn1.tsp.TSTInfo;
import org.bouncycastle.asn1.tsp.TimeStampReq;
import org.bouncycastle.asn1.tsp.TimeStampResp;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.MD2Digest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.signers.RSADigestSigner;
import org.bouncycastle.util.encoders.Base64;

/**
 * Holds the seven SignerInfo fields plus the signer certificate and any counter-signer
 * certificates and CRLs; nothing here is synchronized, so one instance should be driven by one
 * thread at a time.
 */
public class SimplePKCS7SignerInfo {
	/**
	 * Digest algorithm identifiers compared as exact dotted strings against digAlgorithm and a
	 * timestamp's message imprint; any other digest makes RSA signing and verification return
	 * false.
	 */
	public static final String MD2           = "1.2.840.113549.2.2";
	public static final String MD5           = "1.2.840.113549.2.5";
	public static final String SHA1          = "1.3.14.3.2.26";
	
	/**
	 * Attribute type identifiers used as keys when scanning the attribute sets; every lookup
	 * compares getId() strings exactly and acts on the first matching attribute it meets.
	 */
	public static final String ContentTypeOID         = "1.2.840.113549.1.9.3";
	public static final String MessageDigestOID       = "1.2.840.113549.1.9.4";
	public static final String SigningTimeOID         = "1.2.840.113549.1.9.5";
	public static final String CounterSignatureOID    = "1.2.840.113549.1.9.6";
	public static final String RandomNonceOID         = "1.2.840.113549.1.9.25.3";
	public static final String SequenceNumberOID      = "1.2.840.113549.1.9.25.4";
	public static final String SigningCertificateOID  = "1.2.840.113549.1.9.16.2.12";
	public static final String TimeStampTokenOID      = "1.2.840.113549.1.9.16.2.14";
	
	/**
	 * The only two digest-encryption identifiers sign and verify accept; with any other value in
	 * digEncryptionAlgorithm both return false.
	 */
	private static final String RSAEncryption = "1.2.840.113549.1.1.1";
	private static final String DSAwithSHA1 = "1.2.840.10040.4.3";
	
	//empty constructor
    public SimplePKCS7SignerInfo() {
		// Starts with version 1 and SHA1, but issuerAndSerialNumber and digEncryptionAlgorithm
		// stay null until setCertificate runs; calling sign before that ends in a caught exception
		// and a false result.
		version = new DERInteger(1);
		digAlgorithm = new AlgorithmIdentifier(SHA1);

	}
    
    //constructor from a signerInfo object
	public SimplePKCS7SignerInfo(SignerInfo si) {
		// Copies the parsed fields as they are; signcert stays null, so verify has to find the
		// signer among the certificates it is given.
		version = si.getVersion();
		issuerAndSerialNumber = si.getIssuerAndSerialNumber();
		digAlgorithm = si.getDigestAlgorithm();
		authenticatedAttributes = si.getAuthenticatedAttributes();
		digEncryptionAlgorithm = si.getDigestEncryptionAlgorithm();
		encryptedDigest = si.getEncryptedDigest();
		unauthenticatedAttributes = si.getUnauthenticatedAttributes();
	}
	
	//constructor from input stream
	public SimplePKCS7SignerInfo(InputStream in) {
		try {
			// Reads only the first ASN.1 object from the stream; any IOException is reported as an
			// IllegalArgumentException with a fixed message and without the original exception
			// attached.
			ASN1InputStream ain = new ASN1InputStream(in);
			SignerInfo si = SignerInfo.getInstance(ain.readObject());
			version = si.getVersion();
			issuerAndSerialNumber = si.getIssuerAndSerialNumber();
			digAlgorithm = si.getDigestAlgorithm();
			authenticatedAttributes = si.getAuthenticatedAttributes();
			digEncryptionAlgorithm = si.getDigestEncryptionAlgorithm();
			encryptedDigest = si.getEncryptedDigest();
			unauthenticatedAttributes = si.getUnauthenticatedAttributes();
		}
		catch (IOException e) {
			throw new IllegalArgumentException("decode error");
		}
	}
	
	//set the digest algorithm, only available before the signature generate.
	public void setDigestAlgorithm(String oid) {
		// SHA1 is stored with absent parameters and every other digest with explicit NULL
		// parameters, which changes the DER bytes of the SignerInfo. For a DSA certificate
		// setCertificate resets this to SHA1, so a call made before setCertificate is overwritten
		// in that case.
		if (oid.equals(SHA1)) {
			//SHA1 is encoded without parameters
			digAlgorithm = new AlgorithmIdentifier(oid); 
		}
		else {
			digAlgorithm = new AlgorithmIdentifier(new DERObjectIdentifier(oid), new DERNull());	
		}
	}
	
	
	//add authenticated attributes, only available before the signature generate.
	public void addAuthenticatedAttributes(String oid, DEREncodable o) {
		// A value that is already an ASN1Set becomes the attribute's value set directly; any other
		// value is wrapped in a one-element DERSet. The whole set is rebuilt on each call with the
		// new attribute appended after the old ones. Duplicate types are not checked, so adding
		// the same OID twice yields two attributes.
		DERObjectIdentifier doid = new DERObjectIdentifier(oid);
		ASN1Set dero = null;
		if (o instanceof ASN1Set) {
			dero = (ASN1Set)o;
		}
		else {
			dero = new DERSet(o);
		}
		// The existing set is copied into a vector because a set cannot be appended to; the field
		// is then replaced by a new DERSet.
		if (authenticatedAttributes != null) {
			DEREncodableVector v = new DEREncodableVector();
			Enumeration e = authenticatedAttributes.getObjects();
			while (e.hasMoreElements()) {
				v.add((DEREncodable) e.nextElement());
			}
			v.add(new Attribute(doid, dero));
			authenticatedAttributes = new DERSet(v);			
		}
		else {
			authenticatedAttributes = new DERSet(new Attribute(doid, dero));
		}
	}
	
	//add unauthenticated attributes
	public void addUnauthenticatedAttributes(String oid, DEREncodable o) {
		// These attributes are outside the signed bytes, so they can be added after signing; the
		// timestamp methods use this to attach a counter-signature or a timestamp token. Merging
		// and duplicate handling follow the authenticated version.
		DERObjectIdentifier doid = new DERObjectIdentifier(oid);
		ASN1Set dero = null;
		if (o instanceof ASN1Set) {
			dero = (ASN1Set)o;
		}
		else {
			dero = new DERSet(o);
		}
		if (unauthenticatedAttributes  != null) {
			DEREncodableVector v = new DEREncodableVector();
			Enumeration e = unauthenticatedAttributes.getObjects();
			while (e.hasMoreElements()) {
				v.add((DEREncodable) e.nextElement());
			}
			v.add(new Attribute(doid, dero));
			unauthenticatedAttributes = new DERSet(v);			
		}
		else {
			unauthenticatedAttributes = new DERSet(new Attribute(doid, dero));
		}
	}
	
	//sort the authenticated attributes, only available before the signature generate.
	private void sortAuthenticatedAttributes() {
		
		//empty
		if (authenticatedAttributes == null) return;
		
		//build array list
		ArrayList list = new ArrayList();
		// The elements go into a list so Collections.sort can order them with DERSetComparator.
		// sign calls this after appending the content-type and message-digest attributes and
		// before DER-encoding the set. The signature covers the set in the order produced here, so
		// a later change to the set needs a new signature.
		Enumeration e = authenticatedAttributes.getObjects();
		while(e.hasMoreElements()) {
			list.add(e.nextElement());
		}
		
		//sort it
		Collections.sort(list, new DERSetComparator());
		
		//resort
		DEREncodableVector v = new DEREncodableVector();
		Iterator it = list.iterator();
		while(it.hasNext()) {
			v.add((DEREncodable) it.next());
		}
		// The sorted order is kept by rebuilding the set from the sorted vector and replacing the
		// field.
		authenticatedAttributes = new DERSet(v);
	}
	
	//set the signer's certificate, only available before the signature generate.
	public void setCertificate(X509Certificate certificate) {
		
		//the signer certificate.
		this.signcert = certificate;
		
		// signcert is assigned before parsing, so it stays set even when this method throws. The
		// certificate is re-parsed from its encoding to take the issuer name and serial number
		// exactly as encoded. Every failure, including the unsupported-algorithm case, is caught
		// below and reported as "decode error".
		try {
			//get the signer's serial number and issuer
			ByteArrayInputStream bais = new ByteArrayInputStream(certificate.getEncoded());
			X509CertificateStructure cert = X509CertificateStructure.getInstance(new DERInputStream(bais).readObject());
			issuerAndSerialNumber = new IssuerAndSerialNumber(cert.getIssuer(),cert.getSerialNumber());
			
			//get the digest encryption algorithm
			String oid = cert.getSubjectPublicKeyInfo().getAlgorithmId().getObjectId().getId();
			// For an RSA key the digest algorithm is left as it was set. For the other accepted
			// key algorithm identifier the signature algorithm becomes DSAwithSHA1 and the digest
			// is forced to SHA1.
			if (oid.equals(RSAEncryption)) {
				digEncryptionAlgorithm = new AlgorithmIdentifier(new DERObjectIdentifier(RSAEncryption), new DERNull());
			}
			else if (oid.equals("1.2.840.10040.4.1")) {
				digEncryptionAlgorithm = new AlgorithmIdentifier(DSAwithSHA1);
				digAlgorithm = new AlgorithmIdentifier(SHA1);			
			}
			else {
				//unsuported algorithm
				throw new IllegalArgumentException("unsupport algorithm");
			}
		}
		catch (Exception e) {
			throw new IllegalArgumentException("decode error");
		}
	}
	
	//get the signer's certificate.
	public X509Certificate getCertificate() {
		// Returns the certificate given to setCertificate or found by verify; null on a parsed
		// SignerInfo until verify has located one.
		return signcert;
	}
		
	//get the authentitced attributes, if no authenticatedAttributes exist, return null.
	public ASN1Set getAuthenticatedAttributes() {
		// Returns the field itself; after sign it includes the content-type and message-digest
		// attributes that sign appended.
		return authenticatedAttributes;
	}
	
	//get the unauthenticated attributes, if no unauthenticatedAttributes exist, return null.
	public ASN1Set getUnauthenticatedAttributes() {
		// Holds counter-signature and timestamp-token attributes once a TSA call has succeeded.
		return unauthenticatedAttributes;
	}
	
	/**
	 * Decides whether cert is this SignerInfo's signer in one of two ways. If a
	 * signing-certificate attribute exists, its hash alone decides and issuer/serial is never
	 * consulted. Otherwise the DER encoding of an IssuerAndSerialNumber built from cert is
	 * compared byte by byte with the stored one. Any exception during parsing or hashing gives
	 * false.
	 */
	private boolean isSignCertificate(X509Certificate cert) {
		
		if (cert == null) return false;
		
		try { 
			//Firstly, try to compare the certificate with a certificate hash contained in authenticatedAttributes.
			if (authenticatedAttributes != null && authenticatedAttributes.size() != 0) {
				Enumeration e = authenticatedAttributes.getObjects();
				while (e.hasMoreElements()) {
					Attribute a = Attribute.getInstance(e.nextElement());
					if (a.getAttrType().getId().equals(SigningCertificateOID)) {
						//get the certificate hash from signcertificate attribute
						ASN1Set values = a.getAttrValues();
						// Only the first value of the attribute and its first ESSCertID entry are
						// read; other entries are ignored.
						SigningCertificate sc = SigningCertificate.getInstance(values.getObjectAt(0));
						byte[] certHash = sc.getCerts()[0].getCertHash();

						//if the hash's length is not 20 bytes, this certificate can't be the signer's certificate
						if (certHash.length != 20) return false;
						
						//caculate the hash value of the input cert
						MessageDigest sha1 = MessageDigest.getInstance("SHA1");
						sha1.update(cert.getEncoded());
						byte[] digestBytes = sha1.digest();
						
						//compare it with the hash from attribute
						if (Arrays.equals(certHash, digestBytes)) {
							return true;
						}
						else {
							return false;
						}
					}
				}
			}
			
			//try to get the signing certificate from signerInfo's issuerAndSerialNumber
			ByteArrayInputStream bais = new ByteArrayInputStream(cert.getEncoded());
			X509CertificateStructure x509c = X509CertificateStructure.getInstance(new DERInputStream(bais).readObject());
			IssuerAndSerialNumber iasn = new IssuerAndSerialNumber(x509c.getIssuer(),x509c.getSerialNumber());
			
			//to compare the der code, return.
		    ByteArrayOutputStream cout = new ByteArrayOutputStream();
		    ByteArrayOutputStream iout = new ByteArrayOutputStream();
		    DEROutputStream dercout = new DEROutputStream(cout);
		    DEROutputStream deriout = new DEROutputStream(iout);
		    dercout.writeObject(issuerAndSerialNumber);
		    deriout.writeObject(iasn);
		    byte[] c = cout.toByteArray();
		    byte[] i = iout.toByteArray();
		    if (c.length != i.length) return false;
		    for (int j = 0; j < c.length; j++) {
		    	if (c[j] != i[j])  return false;
		    }
		    return true;
		}
		catch (Exception e) {
			return false;
		}
	}	

	/**
	 * Keeps the current signcert if it still matches. Otherwise it scans certs in array order,
	 * skips non-X509 entries and takes the first match. A null array, or no match, clears signcert
	 * even if one was set before.
	 */
	private void setSignCertificate(Certificate[] certs) {

		//the signing cert has been set ok, return directly.
		if (isSignCertificate(signcert)) return;

		//the sign certs has been set null
		if (certs == null) {
			signcert = null;
			return;
		}

		//search signing cert in sign certs.
		for (int i = 0; i < certs.length; i++) {
			if (certs[i] instanceof X509Certificate) {
				if (isSignCertificate((X509Certificate)certs[i])) {
					signcert = (X509Certificate)certs[i];
					return;
				}
			}
		}

		//Failed to found out the signer's cert.
		signcert = null;
	}

	//check the signature's value against the content, looking up the signer's certificate among the given certificates.
	public boolean verify(byte[] content, Certificate[] netcerts) throws SignCertNotFoundException,  CounterSignatureVerifyFailException, TimeStampTokenVerifyFailException{
		
		try {
			// Selects a Signature by the digest-encryption and digest identifiers before touching
			// any certificate. An unsupported combination returns false, so an unknown algorithm
			// is reported as a failed signature rather than a missing certificate.
			String digEncryption = digEncryptionAlgorithm.getObjectId().getId();
			String digest = digAlgorithm.getObjectId().getId();
			Signature sig = null;
			
			// For DSA the "DSA" Signature is used whatever digAlgorithm says; SHA1 is also used
			// below for the message digest in that case.
			if (digEncryption.equals(DSAwithSHA1)) {
				sig = Signature.getInstance("DSA");
			} else if (digEncryption.equals(RSAEncryption)) {
				if (digest.equals(MD2)) {
					sig = Signature.getInstance("MD2WithRSA");
				} else if (digest.equals(MD5)) {
					sig = Signature.getInstance("MD5WithRSA");
				} else if (digest.equals(SHA1)){
					sig = Signature.getInstance("SHA1WithRSA");
				} else  {
					return false;
				}
			} else {
				return false;
			}

			//find the signer's certificate in the given certs.
			setSignCertificate(netcerts);
			// A missing signer certificate is thrown instead of returned as false, so callers can
			// tell it apart from a bad signature.
			if (signcert == null) throw new SignCertNotFoundException();

			PublicKey pubKey = signcert.getPublicKey();
			sig.initVerify(pubKey);
			
			// With authenticated attributes the signature covers those attributes, not the
			// content: the content is tied in only through the message-digest attribute, which
			// must equal the digest computed here.
			if (authenticatedAttributes != null && authenticatedAttributes.size() != 0) {

				byte[] orgMessageDigest = null;
				
				//get the orgMessageDigest from authenticatedAttributes
				Enumeration e = authenticatedAttributes.getObjects();
				// The first message-digest attribute decides. If its first value is not an octet
				// string, verify returns false without looking further.
				while (e.hasMoreElements()) {
					Attribute a = Attribute.getInstance(e.nextElement());
					if (a.getAttrType().getId().equals(MessageDigestOID)) {
						ASN1Set values = a.getAttrValues();
						DEREncodable o = values.getObjectAt(0);
						if (o instanceof ASN1OctetString) {
							orgMessageDigest = ((ASN1OctetString)o).getOctets();
							break;
						}
						else {
							return false; //unsupport 
						}
					}
				}
				
				//can't find the orgMessageDigest, return false.
				if (orgMessageDigest == null) return false;
				
				//compute messagedigest by the content
				MessageDigest md = null;
				// This mapping matches sign. For RSA, digests other than MD2 and MD5 fall to SHA1,
				// which the algorithm check above already limits to SHA1 itself.
				if (digEncryption.equals(DSAwithSHA1)) {
					md = MessageDigest.getInstance("SHA1");
				} else {
					if (digest.equals(MD2)) {
						md = MessageDigest.getInstance("MD2");
					} else if (digest.equals(MD5)) {
						md = MessageDigest.getInstance("MD5");
					} else {
						md = MessageDigest.getInstance("SHA1");
					}
				}
				md.update(content);
				byte[] computedMessageDigest = md.digest();
				
				//compare the orgMessageDigest with computedMessageDigest
				if (!Arrays.equals(orgMessageDigest, computedMessageDigest)) return false;
				
				// The signed bytes are the DER encoding of the whole attribute set as a SET, which
				// is the same encoding sign produced before signing.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
			    DEROutputStream dero = new DEROutputStream(baos);
			    dero.writeObject(authenticatedAttributes);
			    byte[] buf = baos.toByteArray();
	            sig.update(buf);
	            // Only after the main signature passes are the nested checks run; each one that
	            // fails throws instead of returning false.
	            if (sig.verify(encryptedDigest.getOctets())) {
					//verify the countersign now, throw if it fails
					if (!verifyCounterSignature(netcerts)) throw new CounterSignatureVerifyFailException();
					
					//verify the timeStamp now.
					if (!verifyTimeStampToken(netcerts)) throw new TimeStampTokenVerifyFailException();
	            	return true;
	            }
	            
	            //Failed with JDK's Signature, try BelreRix's RSA signer.
	            if (pubKey instanceof RSAPublicKey) {
					RSAPublicKey rsakey = (RSAPublicKey)pubKey;
					RSAKeyParameters pk1 = new RSAKeyParameters(false, rsakey.getModulus(), rsakey.getPublicExponent());
					
					Digest digestEngine = null;
					if (digest.equals(MD2)) {
						digestEngine = new MD2Digest();
					} else if (digest.equals(MD5)) {
						digestEngine = new MD5Digest();
					} else {
						digestEngine = new SHA1Digest();
					}
	
					RSADigestSigner signer = new RSADigestSigner(digestEngine);
					signer.init(false,pk1);
					signer.update(buf,0,buf.length);
					if (signer.verifySignature(encryptedDigest.getOctets())) {
						//verify the countersign now, throw if it fails
						if (!verifyCounterSignature(netcerts)) throw new CounterSignatureVerifyFailException();
						
						//verify the timeStamp now.
						if (!verifyTimeStampToken(netcerts)) throw new TimeStampTokenVerifyFailException();
						return true;
					}	
					else {
						return false;
					}
	            }	
	            return false;
			}
			else {
				// Without authenticated attributes the signature is over the raw content bytes.
				sig.update(content);
				if (sig.verify(encryptedDigest.getOctets())) {
					//verify the countersign now, throw if it fails
					if (!verifyCounterSignature(netcerts)) throw new CounterSignatureVerifyFailException();

					//verify the timeStamp now.
					if (!verifyTimeStampToken(netcerts)) throw new TimeStampTokenVerifyFailException();
					return true;
				}
				else {
					return false;
				}
	 		}
		}
		catch (SignCertNotFoundException e) {
			throw e;
		}
		catch (CounterSignatureVerifyFailException e) {
			throw e;
		}
		catch (TimeStampTokenVerifyFailException e) {
			throw e;
		}
		catch (Exception e) {
			return false;
		}
		
		
	}
	
	//sign the content hold by ContentInfo 
	boolean sign(ContentInfo ci, PrivateKey privatekey) {
        //sign the content.
		try {
			// Signs ci's content and stores the result in encryptedDigest. The content must be
			// carried inline as an octet string. The Signature comes from the default providers,
			// and setCertificate must have run first so digEncryptionAlgorithm is set. Returns
			// false on unsupported input or any exception.
			if (ci == null) return false;
			
			DERObjectIdentifier ctype = ci.getContentType();
			DEREncodable contentStruct = ci.getContent();
			byte[] content;
			// Only inline octet-string content can be digested here; detached or structured
			// content returns false.
			if ((contentStruct == null) || !(contentStruct instanceof ASN1OctetString)) return false;  //unsupport
			content = ((ASN1OctetString)contentStruct).getOctets();
			
			String digEncryption = digEncryptionAlgorithm.getObjectId().getId();
			String digest = digAlgorithm.getObjectId().getId();
			Signature sig = null;
			if (digEncryption.equals(DSAwithSHA1)) {
				sig = Signature.getInstance("DSA");
			} else if (digEncryption.equals(RSAEncryption)) {
				if (digest.equals(MD2)) {
					sig = Signature.getInstance("MD2WithRSA");
				} else if (digest.equals(MD5)) {
					sig = Signature.getInstance("MD5WithRSA");
				} else if (digest.equals(SHA1)){
					sig = Signature.getInstance("SHA1WithRSA");
				} else  {
					return false;
				}
			} else {
				return false;
			}

			sig.initSign(privatekey);
			
			// The signature is over the content directly only when there are no authenticated
			// attributes and the type is data. PKCS#7 requires authenticated attributes for any
			// other content type, so that case takes the attribute path even when the set is
			// empty.
			if ((authenticatedAttributes == null || authenticatedAttributes.size() == 0) && ctype.getId().equals(SimplePKCS7SignedData.DATA)) { 
				sig.update(content);
				encryptedDigest = new DEROctetString(sig.sign());
			}
			else {
				//add contenttype attributes
				addAuthenticatedAttributes(ContentTypeOID, ctype);
				
				//caculate digest
				MessageDigest md = null;
				if (digEncryption.equals(DSAwithSHA1)) {
					md = MessageDigest.getInstance("SHA1");
				} else {
					if (digest.equals(MD2)) {
						md = MessageDigest.getInstance("MD2");
					} else if (digest.equals(MD5)) {
						md = MessageDigest.getInstance("MD5");
					} else {
						md = MessageDigest.getInstance("SHA1");
					}
				}
				// SHA1 gives a 20-byte value and MD2 and MD5 give 16 bytes. That value becomes the
				// message-digest attribute which verify recomputes and compares.
				md.update(content);
				byte[] digestValue = md.digest();
				
				//add message digest attributes
				addAuthenticatedAttributes(MessageDigestOID, new DEROctetString(digestValue));

				//sort
				sortAuthenticatedAttributes();
				
				//do sign
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
			    DEROutputStream dero = new DEROutputStream(baos);
			    dero.writeObject(authenticatedAttributes);
	            sig.update(baos.toByteArray());
	            encryptedDigest = new DEROctetString(sig.sign());
			}
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}
	
	//sign the content hold by the ContentInfo, use the provider with the specified name.
	boolean sign(ContentInfo ci, PrivateKey privatekey, String providerName) {
        //sign the content.
		try {
			// Works like the two-argument sign, except that the Signature comes from the provider
			// with this name. An unknown name ends in a caught exception and false. The message
			// digest still comes from the default providers.
			if (ci == null) return false;
			
			DERObjectIdentifier ctype = ci.getContentType();
			DEREncodable contentStruct = ci.getContent();
			byte[] content;
			if ((contentStruct == null) || !(contentStruct instanceof ASN1OctetString)) return false;  //unsupport
			content = ((ASN1OctetString)contentStruct).getOctets();
			
			String digEncryption = digEncryptionAlgorithm.getObjectId().getId();
			String digest = digAlgorithm.getObjectId().getId();
			Signature sig = null;
			if (digEncryption.equals(DSAwithSHA1)) {
				sig = Signature.getInstance("DSA", providerName);
			} else if (digEncryption.equals(RSAEncryption)) {
				if (digest.equals(MD2)) {
					sig = Signature.getInstance("MD2WithRSA", providerName);
				} else if (digest.equals(MD5)) {
					sig = Signature.getInstance("MD5WithRSA", providerName);
				} else if (digest.equals(SHA1)){
					sig = Signature.getInstance("SHA1WithRSA", providerName);
				} else  {
					return false;
				}
			} else {
				return false;
			}

			sig.initSign(privatekey);
			
			if ((authenticatedAttributes == null || authenticatedAttributes.size() == 0) && ctype.getId().equals(SimplePKCS7SignedData.DATA)) { 
				sig.update(content);
				encryptedDigest = new DEROctetString(sig.sign());
			}
			else {
				//add contenttype attributes
				addAuthenticatedAttributes(ContentTypeOID, ctype);
				
				//caculate digest
				MessageDigest md = null;
				if (digEncryption.equals(DSAwithSHA1)) {
					md = MessageDigest.getInstance("SHA1");
				} else {
					if (digest.equals(MD2)) {
						md = MessageDigest.getInstance("MD2");
					} else if (digest.equals(MD5)) {
						md = MessageDigest.getInstance("MD5");
					} else {
						md = MessageDigest.getInstance("SHA1");
					}
				}
				md.update(content);
				byte[] digestValue = md.digest();
				
				//add message digest attributes
				addAuthenticatedAttributes(MessageDigestOID, new DEROctetString(digestValue));

				//sort
				sortAuthenticatedAttributes();
				
				//do sign
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
			    DEROutputStream dero = new DEROutputStream(baos);
			    dero.writeObject(authenticatedAttributes);
	            sig.update(baos.toByteArray());
	            encryptedDigest = new DEROctetString(sig.sign());
			}
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}
	
	//sign the content hold by the ContentInfo, use the specified Provider.
	boolean sign(ContentInfo ci, PrivateKey privatekey, Provider provider) {
        //sign the content.
		try {
			// Works like the two-argument sign, except that the Signature comes from this Provider
			// object. The message digest is still looked up in the default providers.
			if (ci == null) return false;
			
			DERObjectIdentifier ctype = ci.getContentType();
			DEREncodable contentStruct = ci.getContent();
			byte[] content;
			if ((contentStruct == null) || !(contentStruct instanceof ASN1OctetString)) return false;  //unsupport
			content = ((ASN1OctetString)contentStruct).getOctets();
			
			String digEncryption = digEncryptionAlgorithm.getObjectId().getId();
			String digest = digAlgorithm.getObjectId().getId();
			Signature sig = null;
			if (digEncryption.equals(DSAwithSHA1)) {
				sig = Signature.getInstance("DSA", provider);
			} else if (digEncryption.equals(RSAEncryption)) {
				if (digest.equals(MD2)) {
					sig = Signature.getInstance("MD2WithRSA", provider);
				} else if (digest.equals(MD5)) {
					sig = Signature.getInstance("MD5WithRSA", provider);
				} else if (digest.equals(SHA1)){
					sig = Signature.getInstance("SHA1WithRSA", provider);
				} else  {
					return false;
				}
			} else {
				return false;
			}

			sig.initSign(privatekey);
			
			if ((authenticatedAttributes == null || authenticatedAttributes.size() == 0) && ctype.getId().equals(SimplePKCS7SignedData.DATA)) { 
				sig.update(content);
				encryptedDigest = new DEROctetString(sig.sign());
			}
			else {
				//add contenttype attributes
				addAuthenticatedAttributes(ContentTypeOID, ctype);
				
				//caculate digest
				MessageDigest md = null;
				if (digEncryption.equals(DSAwithSHA1)) {
					md = MessageDigest.getInstance("SHA1");
				} else {
					if (digest.equals(MD2)) {
						md = MessageDigest.getInstance("MD2");
					} else if (digest.equals(MD5)) {
						md = MessageDigest.getInstance("MD5");
					} else {
						md = MessageDigest.getInstance("SHA1");
					}
				}
				md.update(content);
				byte[] digestValue = md.digest();
				
				//add message digest attributes
				addAuthenticatedAttributes(MessageDigestOID, new DEROctetString(digestValue));

				//sort
				sortAuthenticatedAttributes();
				
				//do sign
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
			    DEROutputStream dero = new DEROutputStream(baos);
			    dero.writeObject(authenticatedAttributes);
	            sig.update(baos.toByteArray());
	            encryptedDigest = new DEROctetString(sig.sign());
			}
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}
	
	//get signerInfo
	public SignerInfo toSignerInfo() {
		// Builds a new SignerInfo from the current fields, so call it after sign and after any
		// timestamp call. Null fields, such as absent attribute sets, are passed through
		// unchanged.
		return new SignerInfo(version, issuerAndSerialNumber, digAlgorithm, authenticatedAttributes, digEncryptionAlgorithm, encryptedDigest, unauthenticatedAttributes);
	}
	
	//get signingTime
	public Date getSigningTime() {
		// Returns the first signing-time attribute's first value as a Date, or null when the
		// attribute or the whole set is absent.
		if (authenticatedAttributes == null) return null;
		
		Enumeration e = authenticatedAttributes.getObjects();
		while (e.hasMoreElements()) {
			Attribute a = Attribute.getInstance(e.nextElement());
			if (a.getAttrType().getId().equals(SigningTimeOID)) {
				return Time.getInstance(a.getAttrValues().getObjectAt(0)).getDate();
			}
		}
		return null;
	}
	
	//call MS TSA to get a timestamp
	private boolean getMSTSAResp(URL tsa) throws IOException {
		// compose the data of data Content-Type
		ContentInfo ci = new ContentInfo(PKCSObjectIdentifiers.data, encryptedDigest);
		String MS_TS_OID = "1.3.6.1.4.1.311.3.2.1";
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(new DERObjectIdentifier(MS_TS_OID));
		v.add(ci);
		DERSequence tsaReq = new DERSequence(v);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DEROutputStream deros = new DEROutputStream(baos);
		deros.writeObject(tsaReq);
		byte[] tsar = Base64.encode(baos.toByteArray());

		// Base64 add CR-LF every 64 bytes length
		byte[] b = new byte[tsar.length % 64 == 0 ? tsar.length
				+ (tsar.length / 64) * 2 : tsar.length + (tsar.length / 64 + 1)
				* 2];
		// The buffer above holds the Base64 text plus one CR-LF per 64-byte line, counting a final
		// partial line. For 128 Base64 bytes that is 128 + 2*2 = 132. For 100 bytes it is 100 +
		// 2*2 = 104: one CR-LF after byte 64 and one at the end.
		int index = 0;
		for (int j = 0; j < tsar.length; j++) {
			b[index++] = tsar[j];
			if ((j + 1) % 64 == 0) {
				b[index++] = 0x0d;
				b[index++] = 0x0a;
			}
		}
		// When the length is a multiple of 64 the loop has already ended with CR-LF, so the
		// closing pair is added only after a partial last line.
		if (tsar.length % 64 != 0) {
			b[index++] = 0x0d;
			b[index++] = 0x0a;
		}

		// prepare http request
		HttpURLConnection c = (HttpURLConnection) tsa.openConnection();

		c.setRequestMethod("POST");
		c.setRequestProperty("Content-Type", "application/octet-stream");
		c.setDoOutput(true);
		c.connect();

		// ready for writing
		OutputStream os = c.getOutputStream();
		BufferedOutputStream bos = new BufferedOutputStream(os);
		bos.write(b);
		bos.flush();
		bos.close();

		// begin reading result
		if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
			return false;

		// A reply counts only with status 200, a Content-Type other than text/html and a non-zero
		// Content-Length. A reply without Content-Length returns false. A non-numeric length
		// throws NumberFormatException, which the signWith callers turn into
		// TSATimeStampException.
		String contType = c.getHeaderField("Content-Type");
		if (contType == null) {
			return false;
		}
		if (contType.trim().toLowerCase().equals("text/html")) {
			return false;
		}
		String contLen = c.getHeaderField("Content-Length");
		if (contLen == null) {
			return false;
		}
		int realLen = Integer.parseInt(contLen);
		if (realLen == 0)
			return false;

		b = new byte[realLen];
		int i = 0;
		index = 0;
		BufferedInputStream bis = new BufferedInputStream(c.getInputStream());
		// read the Base64 response, skipping CR-LF
		while (i++ < realLen) {
			int a;
			if (-1 == (a = bis.read())) {
				return false;
			} else {
				if ((a != 0x0d) && (a != 0x0a)) {
					b[index++] = (byte) a;
				}
			}
		}
		bis.close();

		c.disconnect();

		// Only the filled part of the buffer is copied before decoding, so the unused tail left by
		// the skipped CR-LF bytes is not decoded.
		tsar = new byte[index];
		for (int j = 0; j < index; j++) {
			tsar[j] = b[j];
		}
		b = Base64.decode(tsar);

		ByteArrayInputStream bais = new ByteArrayInputStream(b);
		SimplePKCS7SignedData taspr = null;
		try {
			// The decoded bytes must parse as SimplePKCS7SignedData and pass its own verify; any
			// parse or verify failure returns false.
			taspr = new SimplePKCS7SignedData(bais);
			if (taspr.verify()==false) {
				return false;
			}
		}
		catch (Exception e) {
			return false;
		}
		

		if (taspr.getSignerCount() != 1)
			return false;

		// The TSA's certificates and CRLs are stored before the signing-time check below. They
		// stay set even when that check then returns false.
		countersigncerts = taspr.getCertificates();
		countersigncrls = taspr.getCRLs();

		SignerInfo info = SignerInfo.getInstance(taspr.getSignerInfos().getObjectAt(0));
		SimplePKCS7SignerInfo si=new SimplePKCS7SignerInfo(info);
		if (si.getSigningTime() == null) {
			return false;
		}
		// The TSA signer's complete SignerInfo becomes the attribute value; verifyCounterSignature
		// later checks it against encryptedDigest.
		addUnauthenticatedAttributes(CounterSignatureOID, info);

		return true;
	}
	
	//get timestamp
	public Date getTSATimeStamp() {
		//check the 6 and 16.2.14 attributes in unauthenticatedAttributes
		if (unauthenticatedAttributes == null) return null;
		
		// Attributes are scanned in order. A counter-signature with a signing time returns that
		// time, but one without it lets the scan go on. The first timestamp-token attribute always
		// ends the method, with its genTime or with null.
		Enumeration e = unauthenticatedAttributes.getObjects();
		while (e.hasMoreElements()) {
			Attribute a = Attribute.getInstance(e.nextElement());
			if (a.getAttrType().getId().equals(CounterSignatureOID)) {
				SignerInfo si = SignerInfo.getInstance(a.getAttrValues().getObjectAt(0));
				ASN1Set sa = si.getAuthenticatedAttributes();
				Enumeration st = sa.getObjects();
				while (st.hasMoreElements()) {
					Attribute sat = Attribute.getInstance(st.nextElement());
					if (sat.getAttrType().getId().equals(SigningTimeOID)) {
						return Time.getInstance(sat.getAttrValues().getObjectAt(0)).getDate();
					}
				}
			}
			else if (a.getAttrType().getId().equals(TimeStampTokenOID)) {

				org.bouncycastle.asn1.cms.ContentInfo ci = org.bouncycastle.asn1.cms.ContentInfo.getInstance(a.getAttrValues().getObjectAt(0));
				if (ci == null) return null;

				if (!ci.getContentType().getId().equals(SimplePKCS7SignedData.SIGNEDDATA)) {
					return null;
				}

				if (ci.getContent() == null) {
					return null;
				}

				// The token's encapsulated content is parsed as TSTInfo, and its genTime string is
				// read with the pattern below. SimpleDateFormat.parse with a ParsePosition returns
				// null instead of throwing when the text does not fit.
				SimplePKCS7SignedData pkcs7verify = new SimplePKCS7SignedData(SignedData.getInstance(ci.getContent()));
				try {
					ByteArrayInputStream bais = new ByteArrayInputStream(pkcs7verify.getContent());
					ASN1InputStream ain = new ASN1InputStream(bais);
					TSTInfo tstinfo = TSTInfo.getInstance(ain.readObject());
					ain.close();
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssz");
					return sdf.parse(tstinfo.getGenTime().getTime(), new ParsePosition(0));
				}
				catch (Exception ex) {
					return null;
				}
			}
		}
		return null;
	}
	
	//sign based on the TSA's timestamp
	boolean signWithMSTSATimeStamp(URL tsa, ContentInfo ci, PrivateKey privatekey, Provider provider) throws TSATimeStampException {
		// A sign failure returns false with no exception; only a TSA failure throws. In that case
		// encryptedDigest and the added authenticated attributes stay in place, leaving the
		// instance signed but without a timestamp.
		if (sign(ci, privatekey, provider) == false)  return false;
		try {
			if (getMSTSAResp(tsa) == false) {
				throw new TSATimeStampException("get TSA's TimeStamp fail");
			}
		}
		catch (Exception e) {
			throw new TSATimeStampException("get TSA's TimeStamp fail");
		}
		return true;
	}
	
	//sign based on the TSA's timestamp
	boolean signWithMSTSATimeStamp(URL tsa, ContentInfo ci, PrivateKey privatekey, String provider) throws TSATimeStampException {
		// Same sequence as the Provider overload, with sign using the named provider.
		if (sign(ci, privatekey, provider) == false)  return false;
		try {
			if (getMSTSAResp(tsa) == false) {
				throw new TSATimeStampException("get TSA's TimeStamp fail");
			}
		}
		catch (Exception e) {
			throw new TSATimeStampException("get TSA's TimeStamp fail");
		}
		return true;
	}
	
	//sign based on the TSA's timestamp
	boolean signWithMSTSATimeStamp(URL tsa, ContentInfo ci, PrivateKey privatekey) throws TSATimeStampException {
		// Same sequence as the Provider overload, with sign using the default providers.
		if (sign(ci, privatekey) == false)  return false;
		try {
			if (getMSTSAResp(tsa) == false) {
				throw new TSATimeStampException("get TSA's TimeStamp fail");
			}
		}
		catch (Exception e) {
			throw new TSATimeStampException("get TSA's TimeStamp fail");
		}
		return true;
	}
	
	//get countersign certificates
	Certificate[] getCounterSignCerts() {
		// Null until getMSTSAResp has got past the SignedData checks; verifyCounterSignature only
		// sees these if the caller passes them in netcerts.
		return countersigncerts;
	}
	
	//get countersign crls
	X509CRL[] getCounterSignCRLs() {
		// Set in the same step as the counter-signer certificates; null otherwise.
		return countersigncrls;
	}
	
	/**
	 * Each counter-signature attribute's SignerInfo is verified with encryptedDigest as its
	 * content, against the same certificate list as the outer signer. The counter-signer's
	 * certificate, for example from getCounterSignCerts, must therefore be in netcerts. An absent
	 * or empty set counts as success.
	 */
	private boolean verifyCounterSignature(Certificate[] netcerts) throws SignCertNotFoundException,  CounterSignatureVerifyFailException, TimeStampTokenVerifyFailException {
		if (unauthenticatedAttributes == null) return true; 
		
		if (unauthenticatedAttributes.size() == 0) return true;
		
		Enumeration e = unauthenticatedAttributes.getObjects();
		while (e.hasMoreElements()) {
			Attribute a = Attribute.getInstance(e.nextElement());
			if (a.getAttrType().getId().equals(CounterSignatureOID)) {
				SignerInfo csi = SignerInfo.getInstance(a.getAttrValues().getObjectAt(0));
				SimplePKCS7SignerInfo si = new SimplePKCS7SignerInfo(csi);
				// This nested verify can throw SignCertNotFoundException or the other domain
				// exceptions, which pass up through the outer verify unchanged.
				if (si.verify(encryptedDigest.getOctets(), netcerts) == false) return false;
			}
		}
		return true;
	}
	
	/**
	 * Checks each timestamp-token attribute in turn and returns false at the first failure. The
	 * token's message imprint must equal encryptedDigest hashed with the imprint's own algorithm,
	 * and the token's SignedData must then pass its own verify. An absent or empty set counts as
	 * success.
	 */
	private boolean verifyTimeStampToken(Certificate[] netcerts) throws SignCertNotFoundException,  CounterSignatureVerifyFailException, TimeStampTokenVerifyFailException {
		if (unauthenticatedAttributes == null) return true; 

		if (unauthenticatedAttributes.size() == 0) return true;

		Enumeration e = unauthenticatedAttributes.getObjects();
		while (e.hasMoreElements()) {
			Attribute a = Attribute.getInstance(e.nextElement());
			if (a.getAttrType().getId().equals(TimeStampTokenOID)) {
				org.bouncycastle.asn1.cms.ContentInfo ci = org.bouncycastle.asn1.cms.ContentInfo.getInstance(a.getAttrValues().getObjectAt(0));
				if (ci == null) return false;
				if (!ci.getContentType().getId().equals(SimplePKCS7SignedData.SIGNEDDATA)) {
					return false;
				}
				if (ci.getContent() == null) {
					return false;
				}
				SimplePKCS7SignedData pkcs7verify = new SimplePKCS7SignedData(SignedData.getInstance(ci.getContent()));
				// netcerts are added to the token so its verify can find the TSA certificate even
				// when the token does not carry it.
				pkcs7verify.addCertficates(netcerts);
				try {
					ByteArrayInputStream bais = new ByteArrayInputStream(pkcs7verify.getContent());
					ASN1InputStream ain = new ASN1InputStream(bais);
					TSTInfo tstinfo = TSTInfo.getInstance(ain.readObject());
					ain.close();
					MessageImprint mi = tstinfo.getMessageImprint();
					String algorithm = mi.getHashAlgorithm().getObjectId().getId();
					MessageDigest md = null;
					// Only SHA1, MD2 and MD5 imprints are mapped. With any other algorithm md
					// stays null, and the exception that follows is caught, giving false.
					if (algorithm.equals(SHA1)) {
						md = MessageDigest.getInstance("SHA1");
					}
					else {
						if (algorithm.equals(MD2)) {
							md = MessageDigest.getInstance("MD2");							
						}
						else if (algorithm.equals(MD5)) {
							md = MessageDigest.getInstance("MD5");
						}
					}
					md.update(encryptedDigest.getOctets());
					byte[] digest = md.digest();
					if (Arrays.equals(mi.getHashedMessage(), digest) == false)	{
						return false;
					}
				}
				catch (Exception ex) {
					return false;
				}
				if (pkcs7verify.verify() == false) {
					return false;
				}
			}
		}
		return true;
	}
	
	private boolean getPKIXTSAResp(URL tsa, String policyOID) throws IOException {
		//compose tsa request.
		MessageImprint mi;
		byte[] messageDigest;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA1");
			md.update(encryptedDigest.getOctets());
			messageDigest = md.digest(); 
			mi = new MessageImprint(new AlgorithmIdentifier(SHA1), messageDigest);
		}
		catch (Exception e) {
			return false;
		}
		
		SecureRandom sr = new SecureRandom();
		// 128 random bits give a nonce from 0 to 2^128-1; the TSTInfo must echo it, which ties the
		// reply to this request.
		BigInteger nonce = new BigInteger(128, sr);
		
		DERObjectIdentifier oid;
		if (policyOID == null) {
			// A null policy leaves the request without one and skips the policy comparison further
			// down.
			oid = null;
		}
		else {
			oid = new DERObjectIdentifier(policyOID);			
		}
		TimeStampReq tsatq = new TimeStampReq(mi, oid, new DERInteger(nonce), new DERBoolean(true), null);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DEROutputStream deros = new DEROutputStream(baos);
		deros.writeObject(tsatq);
		byte[] tsatqb = baos.toByteArray();
		
		//get the tsa's response
		HttpURLConnection c = (HttpURLConnection) tsa.openConnection();
		c.setRequestMethod("POST");
		c.setRequestProperty("Content-Type", "application/timestamp-query");
		c.setDoOutput(true);
		c.connect();
		OutputStream os = c.getOutputStream();
		BufferedOutputStream bos = new BufferedOutputStream(os);
		bos.write(tsatqb);
		bos.flush();
		os.close();
		if (c.getResponseCode() != HttpURLConnection.HTTP_OK) return false;
		String contType = c.getHeaderField("Content-Type");
		if (contType == null) return false;
		if (contType.trim().toLowerCase().equals("text/html")) return false;
		String contLen = c.getHeaderField("Content-Length");
		if (contLen == null) return false;
		int realLen = Integer.parseInt(contLen);
		if (realLen == 0) return false;
		byte[] b = new byte[realLen];
		BufferedInputStream bis = new BufferedInputStream(c.getInputStream());
		// Exactly Content-Length raw bytes are read; a stream that ends early returns false.
		for (int i = 0; i < realLen; i++) {
			int a;
			if (-1 == (a = bis.read())) return false;
			b[i] = (byte)a;
		}
		bis.close();
		c.disconnect();
		
		//explain the tsa resp
		ByteArrayInputStream bais = new ByteArrayInputStream(b);
		ASN1InputStream ain = new ASN1InputStream(bais);
		TimeStampResp tsar = TimeStampResp.getInstance(ain.readObject());
		ain.close();

		
		//check the tsar
		if (tsar.getStatus().getStatus().intValue() != 0) return false;

		org.bouncycastle.asn1.cms.ContentInfo ci = tsar.getTimeStampToken();
		if (ci == null) return false;
		if (ci.getContentType().getId().equals(SimplePKCS7SignedData.SIGNEDDATA) == false) return false;

		if (ci.getContent() == null) return false;
		SimplePKCS7SignedData tspr = new SimplePKCS7SignedData(SignedData.getInstance(ci.getContent()));

		ByteArrayInputStream bais2 = new ByteArrayInputStream(tspr.getContent());
		ASN1InputStream ain2 = new ASN1InputStream(bais2);
		TSTInfo tstinfo = TSTInfo.getInstance(ain2.readObject());
		ain2.close();
			
		MessageImprint mi2 = tstinfo.getMessageImprint();
		// The imprint has to use SHA1 and hold the same 20 bytes that were sent.
		if (mi2.getHashAlgorithm().getObjectId().getId().equals(SHA1) == false) return false;
		if (Arrays.equals(mi2.getHashedMessage(), messageDigest) == false) return false;
		if (tstinfo.getNonce().getValue().equals(nonce) == false) return false;
		if (policyOID != null) if (tstinfo.getPolicy().getId().equals(policyOID) == false) return false;
		
		//check the token signature	
		try {
			if (tspr.verify() == false) return false;
		}
		catch (Exception e) {
			return false;
		}	
		
		// The whole token ContentInfo is stored, so verifyTimeStampToken and getTSATimeStamp can
		// parse it again later.
		addUnauthenticatedAttributes(TimeStampTokenOID, ci);
		return true;
		
	}
	
	/**
	 * Signs with the Provider, then requests the timestamp token. As with the other signWith
	 * methods, sign failure returns false and TSA failure throws, leaving the signature in place.
	 */
	boolean signWithPKIXTSATimeStamp(URL tsa, String policyOID, ContentInfo ci, PrivateKey privatekey, Provider provider) throws TSATimeStampException {
		if (sign(ci, privatekey, provider) == false)  return false;

		try {
			if (getPKIXTSAResp(tsa, policyOID) == false) {
				throw new TSATimeStampException("get TSA's TimeStamp fail");
			}
		}
		catch (Exception e) {
			throw new TSATimeStampException("get TSA's TimeStamp fail");
		}

		return true;
	}
	
	/**
	 * Same sequence as the Provider overload, with sign using the named provider.
	 */
	boolean signWithPKIXTSATimeStamp(URL tsa, String policyOID,  ContentInfo ci, PrivateKey privatekey, String providerName) throws TSATimeStampException {
		if (sign(ci, privatekey, providerName) == false)  return false;

		try {
			if (getPKIXTSAResp(tsa, policyOID) == false) {
				throw new TSATimeStampException("get TSA's TimeStamp fail");
			}
		}
		catch (Exception e) {
			throw new TSATimeStampException("get TSA's TimeStamp fail");
		}

		return true;
	}
	
	/**
	 * Same sequence as the Provider overload, with sign using the default providers.
	 */
	boolean signWithPKIXTSATimeStamp(URL tsa, String policyOID,  ContentInfo ci, PrivateKey privatekey) throws TSATimeStampException {
		if (sign(ci, privatekey) == false)  return false;

		try {
			if (getPKIXTSAResp(tsa, policyOID) == false) {
				throw new TSATimeStampException("get TSA's TimeStamp fail");
			}
		}
		catch (Exception e) {
			throw new TSATimeStampException("get TSA's TimeStamp fail");
		}

		return true;
	}
	
	/**
	 * Version 1 for a new signer, or the parsed value.
	 */
	private DERInteger version;
	/**
	 * Set from the signer certificate by setCertificate. isSignCertificate uses it only when there
	 * is no signing-certificate attribute.
	 */
	private IssuerAndSerialNumber issuerAndSerialNumber;
	//the digest algorithm: SHA1, MD2 or MD5
	private  AlgorithmIdentifier digAlgorithm;

	//the digest encryption algorithm, taken from the signer's certificate.
    private AlgorithmIdentifier digEncryptionAlgorithm;
    
	/**
	 * Null means none. Once present, the signature covers the DER encoding of this set, so
	 * changing it after sign needs a new signature.
	 */
	private ASN1Set authenticatedAttributes;
	/**
	 * Outside the signed bytes; holds counter-signature and timestamp-token attributes added after
	 * signing.
	 */
	private ASN1Set unauthenticatedAttributes;
	
	//the signature value.
	private ASN1OctetString encryptedDigest;
	
	//not belongs to ASN1 structure, but used in these functions
	private X509Certificate signcert;
	/**
	 * Filled from the counter-signing TSA's SignedData by getMSTSAResp; otherwise null.
	 */
	private Certificate[] countersigncerts;
	private X509CRL[] countersigncrls;
}
