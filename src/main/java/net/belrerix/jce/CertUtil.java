/*
 * Checks an X.509 certificate against an issuing certificate and converts certificates and CRLs
 * between the JCA types and BouncyCastle ASN.1 structures. Every conversion goes through the DER
 * encoding. JCA objects are encoded with getEncoded and parsed with a DERInputStream. ASN.1
 * structures are written with a DEROutputStream and read back by a CertificateFactory. The class
 * holds no state and all its methods are static, so they can be called in any order. Conversions
 * report failure by returning null, while verification returns false or throws.
 */
package net.belrerix.jce;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.DERInputStream;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.asn1.x509.X509CertificateStructure;

/**
 * 数字证书合法性验证及转换静态类.<br>
 * @see org.bouncycastle.asn1.x509.X509CertificateStructure <br>
 */
public abstract class CertUtil {

        /**
         * @param cert 待验证的合法性的证书对象,如果CA证书为空的话,则使用此证书的公钥来验证.
         * @param cacert CA证书对象.
         * @return true 验证成功.
         * @throws NoSuchAlgorithmException
         * @throws InvalidKeyException
         * @throws SignatureException
         * @throws CertificateException
         */
        public static boolean verifyX509Cert(X509Certificate cert,X509Certificate cacert) 
                throws CertificateException,NoSuchAlgorithmException,InvalidKeyException,SignatureException{
          
                // With no CA certificate the certificate is checked against itself, so the issuer
                // match and signature check below pass only for a self-issued, self-signed
                // certificate.
                X509Certificate cacrt = cacert;
                if(cacrt==null) cacrt = cert;
                
                // checkValidity throws CertificateExpiredException or
                // CertificateNotYetValidException, both CertificateException subtypes, when the
                // current time lies outside a window, so both certificates must be valid now.
                cert.checkValidity();
                cacrt.checkValidity();
                
                Date notBefore = cert.getNotBefore();
                Date notAfter = cert.getNotAfter();
                Date c_notBefore = cacrt.getNotBefore();
                Date c_notAfter = cacrt.getNotAfter();
                // An inverted window on the certificate gives false, while the same fault on the
                // CA throws on the next line instead.
                if(notBefore.after(notAfter)) return false;
                if(c_notBefore.after(c_notAfter)) throw new CertificateException("bad cacert.");
                // Issuer matching compares the string forms of the distinguished names, so the CA
                // subject must render exactly like the certificate issuer; a mismatch throws
                // rather than returning false.
                if(!cacrt.getSubjectDN().toString().equals(cert.getIssuerDN().toString())) throw new CertificateException("bad Issuser.");
                // The CA window must enclose the certificate window: a CA that starts after the
                // certificate, or expires before it, gives false even when the signature is good.
                if(c_notBefore.after(notBefore)) return false;
                if(c_notAfter.before(notAfter)) return false;
  
                // The signature covers only the to-be-signed DER bytes, not the whole encoding,
                // which is why getTBSCertificate is what the verifier receives.
                byte[] tbsCert = cert.getTBSCertificate();
                byte[] caSig = cert.getSignature();
                
                // The algorithm name comes from the certificate itself; getInstance throws
                // NoSuchAlgorithmException when no installed provider supports it, and initVerify
                // throws InvalidKeyException when the CA key does not suit it.
                Signature sig = Signature.getInstance(cert.getSigAlgName());
                sig.initVerify(cacrt.getPublicKey());
                sig.update(tbsCert);
                // verify returns false for a signature that does not match and throws
                // SignatureException when the signature bytes cannot be processed.
                return sig.verify(caSig);
        }
        
        
        /**
         * 将从Crypto API取出的X509CRL对象转换成org.bouncycastle.asn1.x509.CertificateList对象
         * @param crl 从Crypto API取出的X509CRL对象
         * @return org.bouncycastle.asn1.x509.CertificateList对象
         */        
        public static CertificateList X509CRL_to_CertificateList(X509CRL crl){
        	// The JCA encoding is parsed back into an ASN.1 object and wrapped as a
        	// CertificateList.
        	try{
                byte[] bCrl = crl.getEncoded();
                ByteArrayInputStream byteIn = new ByteArrayInputStream(bCrl);
                DERInputStream derin = new DERInputStream(byteIn);
                return CertificateList.getInstance(derin.readObject());
        	}
        	catch (Exception e) {
        		// Any failure, including a null argument, an encoding error or bytes that are not
        		// a CRL, ends here with null, so callers must test the result.
        		return null;
			}
        }
        
        /**
         * 将从自己解析的CertificateList对象转换为CRYPTO API中的CRL对象
         * @param crl 从自己解析的CertificateList对象
         * @return CRYPTO API中的CRL对象
         */
        public static X509CRL XCertificateList_to_X509CRL(CertificateList crl){
        	try{
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DEROutputStream dos = new DEROutputStream(baos);
                // Writing the structure to an in-memory stream yields its DER bytes, which
                // CertificateFactory then reads back as a CRL.
                dos.writeObject(crl);
                ByteArrayInputStream byteIn = new ByteArrayInputStream(baos.toByteArray());                
                // Uses the most preferred installed provider offering the X509 type; the overloads
                // below choose the provider by name or by object.
                CertificateFactory cf = CertificateFactory.getInstance("X509");
                return (X509CRL) cf.generateCRL(byteIn);
        	}
        	catch (Exception e) {
        		// An unsupported certificate type or bad CRL bytes return null here instead of
        		// propagating.
        		return null;
			}
        }
        
        /**
         * 将从自己解析的CertificateList对象转换为CRYPTO API中的CRL对象
         * @param crl 从自己解析的CertificateList对象
         * @param providerName 支持X509CRL的Provider名字
         * @return CRYPTO API中的CRL对象
         */
        public static X509CRL XCertificateList_to_X509CRL(CertificateList crl, String providerName){
        	try{
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DEROutputStream dos = new DEROutputStream(baos);
                dos.writeObject(crl);
                ByteArrayInputStream byteIn = new ByteArrayInputStream(baos.toByteArray());                
                // An unregistered provider name makes getInstance throw NoSuchProviderException,
                // which the catch turns into null.
                CertificateFactory cf = CertificateFactory.getInstance("X509",providerName);
                return (X509CRL) cf.generateCRL(byteIn);
        	}
        	catch (Exception e) {
        		return null;
			}        	
        }
        
        /**
         * 将从自己解析的CertificateList对象转换为CRYPTO API中的CRL对象
         * @param crl 从自己解析的CertificateList对象
         * @param provider  支持X509CRL的Provider
         * @return CRYPTO API中的CRL对象
         */
        public static X509CRL XCertificateList_to_X509CRL(CertificateList crl, Provider provider){
        	try{
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DEROutputStream dos = new DEROutputStream(baos);
                dos.writeObject(crl);
                ByteArrayInputStream byteIn = new ByteArrayInputStream(baos.toByteArray());                
                // The Provider object is used directly, so it need not be registered with
                // Security.
                CertificateFactory cf = CertificateFactory.getInstance("X509",provider);
                return (X509CRL) cf.generateCRL(byteIn);
        	}
        	catch (Exception e) {
        		return null;
			}        	
        }
              
        /**
         * 将从Crypto API取出的X509Certificate对象转换成org.bouncycastle.asn1.x509.X509CertificateStructure对象

         * @param cert 从Crypto API取出的X509Certificate对象
         * @return org.bouncycastle.asn1.x509.X509CertificateStructure对象
         */        
        public static X509CertificateStructure X509Certificate_to_X509CertificateStructure(X509Certificate cert){
        	try{
                byte[] bCert = cert.getEncoded();
                ByteArrayInputStream byteIn = new ByteArrayInputStream(bCert);
                DERInputStream derin = new DERInputStream(byteIn);
                // Same DER round trip as the CRL conversion, but the parsed object is read as an
                // X509CertificateStructure.
                return X509CertificateStructure.getInstance(derin.readObject());
        	}
        	catch (Exception e) {
        		return null;
			}
        }

        /**
         * 将从自己解析的X509CertificateStructure对象转换为CRYPTO API中的X509证书对象
         * @param xcert 从自己解析的X509CertificateStructure对象
         * @return CRYPTO API中的X509证书对象
         */
        public static X509Certificate X509CertificateStructure_to_X509Certificate(X509CertificateStructure xcert){
        	try{
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DEROutputStream dos = new DEROutputStream(baos);
                dos.writeObject(xcert);
                ByteArrayInputStream byteIn = new ByteArrayInputStream(baos.toByteArray());                
                CertificateFactory cf = CertificateFactory.getInstance("X509");
                // generateCertificate returns a Certificate; the cast assumes an X509Certificate,
                // and a failed cast is caught like any other error.
                return (X509Certificate) cf.generateCertificate(byteIn);
        	}
        	catch (Exception e) {
        		return null;
			}
        }        
        
        /**
         * 将从自己解析的X509CertificateStructure对象转换为CRYPTO API中的X509证书对象
         * @param xcert 从自己解析的X509CertificateStructure对象
         * @param providerName 支持Certificate的Provider名字
         * @return CRYPTO API中的X509证书对象
         */
        public static X509Certificate X509CertificateStructure_to_X509Certificate(X509CertificateStructure xcert, String providerName){
        	try{
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DEROutputStream dos = new DEROutputStream(baos);
                dos.writeObject(xcert);
                ByteArrayInputStream byteIn = new ByteArrayInputStream(baos.toByteArray());                
                // Only the provider choice differs from the overload above; an unknown name yields
                // null through the catch.
                CertificateFactory cf = CertificateFactory.getInstance("X509",providerName);
                return (X509Certificate) cf.generateCertificate(byteIn);
        	}
        	catch (Exception e) {
        		return null;
			}        	
        }
        
        /**
         * 将从自己解析的X509CertificateStructure对象转换为CRYPTO API中的X509证书对象
         * @param xcert 从自己解析的X509CertificateStructure对象
         * @param provider  支持Certificate的Provider
         * @return CRYPTO API中的X509证书对象
         */        
        public static X509Certificate X509CertificateStructure_to_X509Certificate(X509CertificateStructure xcert, Provider provider){
        	try{
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DEROutputStream dos = new DEROutputStream(baos);
                dos.writeObject(xcert);
                ByteArrayInputStream byteIn = new ByteArrayInputStream(baos.toByteArray());                
                // Passing the Provider itself skips lookup by name.
                CertificateFactory cf = CertificateFactory.getInstance("X509",provider);
                return (X509Certificate) cf.generateCertificate(byteIn);
        	}
        	catch (Exception e) {
        		return null;
			}        	
        }        
}
