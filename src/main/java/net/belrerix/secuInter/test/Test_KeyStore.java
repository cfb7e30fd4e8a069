/*
 * Runs SimpleKeyStore through a fixed sequence of steps. It first creates a keystore and a
 * certificate request for testuser, then imports a CA chain and a reply read from server.p7b.
 * After open, it adds a certificate parsed from sampleuser.cer, reads it back, removes it and
 * checks testuser for a private key. Close ends the run.
 */
package net.belrerix.secuInter.test;

import java.io.FileInputStream;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import net.belrerix.secuInter.SimpleKeyStore;

/**
 * @function 测试keystore   
 */

public class Test_KeyStore {
	public static void main(String[] args) throws Exception {

		
		try {				

			SimpleKeyStore keystore = new SimpleKeyStore();
			keystore.genKeyStore("testuser");
			keystore.genCertReq("testuser");    
			keystore.importChainToCacerts("123456");//将一级ca证书导入到keystore中,导入密码为123456  
			keystore.importCertToKeyStore("testuser", "server.p7b");
			keystore.open();
			
			//导入证书
			CertificateFactory certF = CertificateFactory.getInstance("X.509");
			FileInputStream fis = new FileInputStream("sampleuser.cer");
			Certificate testcert = certF.generateCertificate(fis);
			fis.close();

			System.out.println("证书信息:"+testcert);
			keystore.add("sampleuser", testcert);  
			System.out.println("1。导入证书sampleuser.cer,别名为sampleuser.cer");

			//取出证书			
			Certificate lucert = keystore.getCertificate("sampleuser");
			// The certificate is fetched before remove removes it. A null result would throw here
			// and fall into the generic catch.
			System.out.println("2。证书信息:"+ lucert.getPublicKey().getAlgorithm());
			
			//删除别名，同时删除证书
			keystore.remove("sampleuser");
			System.out.println("3.删除证书，别名为sampleuser"); 			
			
			//查看别名是否有私钥
			boolean isTrue = keystore.hasPrivateKey("testuser");
			System.out.println("4.判断别名为testuser的是否具有私钥"+isTrue);
			
			keystore.close();
			System.out.println("Test is ok!");
		}catch(KeyStoreException e1){
			// KeyStoreException is caught first because it is a subclass of Exception. Any other
			// failure, such as a missing sampleuser.cer, prints the generic message below with no
			// stack trace.
			System.out.println("wrong");
			
		}catch(Exception e) {
			System.out.println("test is wrong!");
		}
	}
}
