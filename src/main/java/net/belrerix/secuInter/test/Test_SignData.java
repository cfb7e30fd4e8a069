/*
 * Signs a fixed string for alias testuser with SignedData and writes the encoded result to the
 * file sign1. It then parses those same bytes into a new SignedData and verifies it. On success it
 * prints the content and the issuer, serial number and subject of the first signing certificate.
 */
package net.belrerix.secuInter.test;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.security.cert.X509Certificate;

import net.belrerix.secuInter.SignedData;

public class Test_SignData {
	public static void main(String[] args) throws Exception {
		// getBytes() uses the platform default charset, so the signed bytes depend on the JVM's
		// encoding.
		byte[] content = "黎明放张卫健一马承认做新闻".getBytes();
		SignedData signdata = new SignedData();		
		byte[] data = signdata.sign(content, "testuser", 1);		
		FileOutputStream fOut = new FileOutputStream("sign1");
		fOut.write(data);
		fOut.close();
		boolean isPass = false;
		try {
			ByteArrayInputStream baIn = new ByteArrayInputStream(data);
			SignedData signedData2 = new SignedData(baIn); 
			isPass = signedData2.verify();
			
			if (isPass){								
				System.out.println("\r\n"+signedData2.getContent());
				System.out.println("验证签名成功");
				
				X509Certificate[] signcerts = signedData2.getSignCertificates();
				System.out.println("签名使用的证书为"+signcerts.length);
				System.out.println("签名证书的颁发者为"+signcerts[0].getIssuerDN());
				System.out.println("签名证书的序列号为"+signcerts[0].getSerialNumber());
				System.out.println("签名证书的主题为"+signcerts[0].getSubjectDN());
				
			}else{
				System.out.println("验证失败！！！！！222____");
			}
		}catch(Exception e){
			System.out.println("Exception,验证失败！！！！！____");
			e.printStackTrace();
		}
		
	}
}
