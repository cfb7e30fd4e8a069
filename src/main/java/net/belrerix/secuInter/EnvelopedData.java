/*
 * Encrypts data for the certificate stored in SimpleKeyStore under a given alias, and decrypts
 * with the store's keys, using PKCS#7 enveloped data. Each call opens a new key store. Any failure
 * prints a message and returns null.
 */
package net.belrerix.secuInter;

import java.io.ByteArrayInputStream;
import java.security.cert.X509Certificate;

import net.belrerix.jce.SimplePKCS7EnvelopedData;

public class EnvelopedData {
	
	public EnvelopedData()
{
	}
	
	public byte[] encrypt(byte[] data, String alias, int encryptMode) {
		// Modes 1-6 map to RC2-40, RC2-128 (both 2 and 3), RC4, DES and DESede. Mode 7 or any
		// other value keeps UNKNOWNALGORITHM.
		int encryptionAlgorithm = SimplePKCS7EnvelopedData.UNKNOWNALGORITHM;
		if (encryptMode==1){
			encryptionAlgorithm = SimplePKCS7EnvelopedData.RC2_40bits; 
		}else if(encryptMode==2){
			encryptionAlgorithm = SimplePKCS7EnvelopedData.RC2_128bits;
		}else if(encryptMode==3){
			encryptionAlgorithm = SimplePKCS7EnvelopedData.RC2_128bits;
		}else if(encryptMode==4){
			encryptionAlgorithm = SimplePKCS7EnvelopedData.RC4;
		}else if(encryptMode==5){
			encryptionAlgorithm = SimplePKCS7EnvelopedData.DES;
		}else if(encryptMode==6){
			encryptionAlgorithm = SimplePKCS7EnvelopedData.DESede;
		}else if(encryptMode==7){
			encryptionAlgorithm = SimplePKCS7EnvelopedData.UNKNOWNALGORITHM;
		}
		
		try {
			SimpleKeyStore keystore = new SimpleKeyStore();
			keystore.open();

			X509Certificate cert = (X509Certificate) keystore.getCertificate(alias);

			
			SimplePKCS7EnvelopedData env = new SimplePKCS7EnvelopedData();
			env.setEncryptionAlgorithm(encryptionAlgorithm); 
			env.addCertficate(cert);
			env.setPlaintext(data);
			
			byte[] encryptedBytes =env.encrypt();

			// An empty result becomes null, so callers test only for null.
			if(encryptedBytes.length==0){
				return null;
			}else {
				return encryptedBytes;
			}
		} catch (Exception ex) {
			System.out.println("非法加密");
			return null;
		}
	}
	
	
	/**
	 *  解密
	 * @param data 被解密的数据
	 * @return
	 */
	public byte[] decrypt(byte[] data) {  
		ByteArrayInputStream baIn = new ByteArrayInputStream(data);
		
		try{
			SimplePKCS7EnvelopedData env = new SimplePKCS7EnvelopedData(baIn);
			
			SimpleKeyStore keyStore = new SimpleKeyStore();
			keyStore.open();
			// The key store password also serves as the private key password.
			String storepassword = new String(keyStore.getStorePassword());
			byte[] plaintext = env.decrypt(keyStore, storepassword); 
			
			return 	plaintext	;	
		
		}catch(Exception e){
			System.out.println("err in decrypt!!!!!");
			return null;
		}
	}
	
}
