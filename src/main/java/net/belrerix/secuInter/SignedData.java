/*
 * Creates and checks PKCS#7 signed data, taking the signing certificate, chain and password from
 * SimpleKeyStore. sign and signWithMSTSATimeStamp follow identical steps; the second also passes a
 * time-stamp server URL. Each builds a new SimplePKCS7SignedData instead of using this instance.
 * verify parses the given bytes and delegates the check. Errors print a message and return null or
 * false.
 */
package net.belrerix.secuInter;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import net.belrerix.jce.SimplePKCS7SignedData;
import net.belrerix.jce.SimplePKCS7SignerInfo;

public class SignedData extends SimplePKCS7SignedData 
{
	public SignedData() {}
	public SignedData(InputStream inputstream){
		super(inputstream);
	}
	
	/*
	 * 签名
	 */
	
	public byte[] sign(byte[] data,String alias,int signMode){
		// signMode 1 gives SHA1, 2 gives MD5, and any other value gives MD2.
		String digestAlgorithm = SimplePKCS7SignerInfo.SHA1;
		try{
		if (signMode==1){
			digestAlgorithm = SimplePKCS7SignerInfo.SHA1;
		}else if(signMode==2){
			digestAlgorithm = SimplePKCS7SignerInfo.MD5;
		}else{
			digestAlgorithm = SimplePKCS7SignerInfo.MD2;
		}
		
		/* 生成KeyStore对象 keystore */
		SimpleKeyStore keystore  = new SimpleKeyStore();
		keystore.open();
		
		X509Certificate cert = (X509Certificate)keystore.getCertificate(alias);
		
		/* 得到证书链 */
		Certificate[] chain = keystore.getCertificateChain(alias);
		
		/* 获取密码KeyStore对象里的密码 */
		String storepassword = new String(keystore.getStorePassword());
		
		/* 设置签名信息，证书 */
		SimplePKCS7SignerInfo signerInfo = new SimplePKCS7SignerInfo();
		signerInfo.setCertificate(cert);
		
		/* 设置摘要算法 */
		signerInfo.setDigestAlgorithm(digestAlgorithm);
		
		/* 添加证书和待签原文，生成签名数据 */
		SimplePKCS7SignedData signedData = new SimplePKCS7SignedData();
		// The whole chain for the alias is embedded, not just the signer's certificate.
		signedData.addCertficates(chain);
		
		signedData.setContent(data);
		byte[] signedBytes = signedData.sign(signerInfo, keystore, storepassword);
		return  signedBytes ;		
		}catch(NoSuchAlgorithmException ex){
			System.out.println("非法摘要算法");
			return null;
		}catch(Exception e){
			System.out.println("other err in sign!");
			return null;
		}
	}
	/**
	 * Same steps as sign, but the library also obtains a time stamp from tsaurl.
	 */
	public byte[] signWithMSTSATimeStamp(URL tsaurl , byte[] data,String alias,int signMode){
		String digestAlgorithm = SimplePKCS7SignerInfo.SHA1;
		try{
		if (signMode==1){
			digestAlgorithm = SimplePKCS7SignerInfo.SHA1;
		}else if(signMode==2){
			digestAlgorithm = SimplePKCS7SignerInfo.MD5;
		}else{
			digestAlgorithm = SimplePKCS7SignerInfo.MD2;
		}
		
		/* 生成KeyStore对象 keystore */
		SimpleKeyStore keystore  = new SimpleKeyStore();
		keystore.open();
		
		X509Certificate cert = (X509Certificate)keystore.getCertificate(alias);
		
		/* 得到证书链 */
		Certificate[] chain = keystore.getCertificateChain(alias);
		
		/* 获取密码KeyStore对象里的密码 */
		String storepassword = new String(keystore.getStorePassword());
		
		/* 设置签名信息，证书 */
		SimplePKCS7SignerInfo signerInfo = new SimplePKCS7SignerInfo();
		signerInfo.setCertificate(cert);
		
		/* 设置摘要算法 */
		signerInfo.setDigestAlgorithm(digestAlgorithm);
		
		/* 添加证书和待签原文，生成签名数据 */
		SimplePKCS7SignedData signedData = new SimplePKCS7SignedData();
		signedData.addCertficates(chain);
		
		signedData.setContent(data);
		byte[] signedBytes = signedData.signWithMSTSATimeStamp(tsaurl,signerInfo, keystore, storepassword);
		return  signedBytes ;		
		}catch(NoSuchAlgorithmException ex){
			System.out.println("非法摘要算法");
			return null;
		}catch(Exception e){
			System.out.println("other err in sign!");
			return null;
		}
	}
	/*
	 * 验证签名
	 */
	public boolean verify(byte[] signeddata){
		try{	
			ByteArrayInputStream baIn = new ByteArrayInputStream(signeddata);
			SimplePKCS7SignedData signedData = new SimplePKCS7SignedData(baIn);
			return signedData.verify();
		}catch (Exception e){
			e.printStackTrace();
			return false;
		}
			
	}
}
