package net.belrerix.secuInter;

import java.io.ByteArrayInputStream;
import java.security.cert.X509Certificate;

import net.belrerix.jce.SimplePKCS7EnvelopedData;

public class EnvelopedData {
	
	public EnvelopedData()
{
	}
	
	public byte[] encrypt(byte[] data, String alias, int encryptMode) {
		int intSignMode = 0;
		if (encryptMode==1){
			intSignMode = 3; 
		}else if(encryptMode==2){
			intSignMode = 2;
		}else if(encryptMode==3){
			intSignMode = 2;
		}else if(encryptMode==4){
			intSignMode = 1;
		}else if(encryptMode==5){
			intSignMode = 4;
		}else if(encryptMode==6){
			intSignMode = 5;
		}else if(encryptMode==7){
			intSignMode = 0;
		}
		
		try {
			SimpleKeyStore keystore = new SimpleKeyStore();
			keystore.open();

			X509Certificate cert = (X509Certificate) keystore.getCertificate(alias);

			
			SimplePKCS7EnvelopedData env = new SimplePKCS7EnvelopedData();
			env.setEncryptionAlgorithm(intSignMode); 
			env.addCertficate(cert);
			env.setPlaintext(data);
			
			byte[] encryptedBytes =env.encrypt();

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
			String storepassword = new String(keyStore.getStorePassword());
			byte[] plaintext = env.decrypt(keyStore, storepassword); 
			
			return 	plaintext	;	
		
		}catch(Exception e){
			System.out.println("err in decrypt!!!!!");
			return null;
		}
	}
	
}
