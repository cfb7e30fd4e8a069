/*
 * Holds the details of one X.509 certificate. setCert stores the certificate and fills the SHA-1
 * thumbprint (uppercase hex), the subject name fields and the serial number. setRequest feeds
 * setCert the client certificate from a servlet request. Failures are caught and recorded in
 * theErr and eMessage instead of being thrown, so the getters return null or empty values until a
 * certificate has been set successfully.
 */
package net.belrerix.secuInter;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.servlet.http.HttpServletRequest;

public class CertInfo
implements Serializable
{
	private String thumbprint = "";
	private X509Certificate cert = null;
	private boolean theErr = false;
	private String eMessage = "";
	private String EmailAddress = null;
	private String CN = null;

	/**
	 * ASCII offsets: adding 48 turns 0-9 into '0'-'9', and adding 55 turns 10-15 into 'A'-'F'.
	 */
	static byte NUMBER_KEY = 48;
	static byte UPPER_KEY = 55;
	static byte LOWER_KEY = 87;
	static byte HEX_KEY = 0x10;

	private String OU = null;
	private String O = null;
	private String L = null;
	private String ST = null;
	private String C = null;
	private String serialNumber;
	
	public CertInfo()
	{
	}
	public X509Certificate getCert() {
		return cert;
	}
	public String getSerialNumber() {
		return serialNumber;
	}
	/**
	 * @return Returns the emailAddress.
	 */
	public String getEmailAddress() {
		return EmailAddress;
	}
	/**
	 * @return Returns the oU.
	 */
	public String getOU() {
		return OU;
	}
	/**
	 * @return Returns the o.
	 */
	public String getO() {
		return O;
	}
	/**
	 * @return Returns the st.
	 */
	public String getST() {
		return ST;
	}
	/**
	 * @return Returns the l.
	 */
	public String getL() {
		return L;
	}
	/**
	 * @return Returns the c.
	 */
	public String getC() {
		return C;
	}
	/**
	 * @return Returns the cN.
	 */
	public String getCN() {
		return CN;
	}
	/**
	 * @return Returns the thumbprint.
	 */
	public String getThumbprint() {
		return thumbprint;
	}


	public void parseDN(X509Certificate cert)
	{
		// The principal's string form is parsed again as an LDAP name, once per field looked up.
		String temp = cert.getSubjectX500Principal().toString();
		
		EmailAddress = getField(temp, "EmailAddress");
		CN = getField(temp, "CN");
		OU = getField(temp, "OU");
		O = getField(temp, "O");
		L = getField(temp, "L");
		ST = getField(temp, "ST");
		C = getField(temp, "C");
	}
	
	/* 按名称取主题中的字段值，没有时返回null */
	private static String getField(String dn, String name)
	{
		try
		{
			// Returns the first RDN whose type matches case-insensitively; a multi-valued name
			// yields only that one value.
			for (Rdn rdn : new LdapName(dn).getRdns())
			{
				if (rdn.getType().equalsIgnoreCase(name))
					return rdn.getValue().toString();
			}
			return null;
		}
		catch (InvalidNameException e)
		{
			// The checked parse error becomes unchecked; when called from setCert it is caught and
			// recorded there.
			throw new IllegalArgumentException(e.getMessage());
		}
	}
	
	 /**
	  * Each byte becomes two uppercase hex digits: -1 becomes 255, then 15 and 15, then "FF"; 10
	  * gives "0A". An empty array gives "".
	  */
	 public String hexToStr(byte[] pBytes) {
//		 定义返回的字符串
		 String result = "";
//		 遍历字符串的每一个字节
		 for(int i=0;i<pBytes.length;i++){
//		 声明一个临时byte参数
		 int tmpInt = pBytes[i];
//		 转为正整数，因为java中没有unsigned关键字，只有复杂的运算符必须按int来转换
		 if(tmpInt<0) tmpInt = tmpInt+256;
//		 再转换为十六进制
		 byte[] strList = new byte[2];
		 strList[1] = (byte)(tmpInt%16);
		 strList[0] = (byte)(tmpInt/16%16);
		 
		 // The digit range is checked after the letter range, but a value already shifted to 65-70
		 // fails the second test, so each digit is shifted once.
		 if(strList[1]>9 & strList[1]<16)
			 strList[1] = (byte)(strList[1] + UPPER_KEY) ;
		 if(strList[1]>=0 & strList[1]<10)
			 strList[1] = (byte)(strList[1] + NUMBER_KEY);
		 if(strList[0]>9 & strList[0]<16)
			 strList[0] = (byte)(strList[0] + UPPER_KEY);
		 if(strList[0]>=0 & strList[0]<10)
			 strList[0] = (byte)(strList[0] + NUMBER_KEY);

		 result += new String(strList);
		 }
		 return result;
	 }

	/**
	 * A null certificate clears cert but leaves the thumbprint and the name fields from any
	 * earlier call in place.
	 */
	public void setCert(X509Certificate cert)
	{
		try
		{
			this.cert = cert;
				if(cert!=null)
				{
				// "SHA" selects SHA-1, so the thumbprint is 40 hex characters.
				MessageDigest md = MessageDigest.getInstance("SHA");
				byte[] ab = md.digest (cert.getEncoded ());
				thumbprint = hexToStr(ab);
				parseDN(cert);
				serialNumber = cert.getSerialNumber().toString();
				}
		}
		catch (Exception e)
		{
			theErr = true;
			eMessage = e.getMessage();
			e.printStackTrace();
		}

	}
	
	public void setRequest(HttpServletRequest request)
	{
		try
		{
			// This standard servlet attribute holds the client certificate chain, with the
			// client's own certificate first.
			X509Certificate[] certchain = (X509Certificate[]) request.getAttribute("javax.servlet.request.X509Certificate");

			if (certchain != null && certchain.length > 0)
			{
				setCert(certchain[0]);
			}
		}
		catch (Exception e)
		{
			theErr = true;
			eMessage = e.getMessage()	;
		}

	}

	
	public String getEMessage()
	{
		return eMessage;
	}
	
	/**
	 * Demo: loads "lubber.cer" from the working directory and prints the parsed fields.
	 */
	public static void main(String[] args) {
		try {
			   CertificateFactory cf = CertificateFactory.getInstance("X.509");
			   InputStream is = new FileInputStream("lubber.cer");
				CertInfo cl = new CertInfo();
				   X509Certificate testCert = (X509Certificate) cf.generateCertificate(is);
				   is.close();
				   cl.setCert(testCert);
				   System.out.println("O="+cl.getO());
				   System.out.println(cl.getThumbprint());
				   System.out.print(cl.getEMessage());
				   System.out.print(cl.getSerialNumber());
				   System.out.print(testCert.getIssuerAlternativeNames());
				   System.out.print(testCert.getIssuerDN());
				   }catch (Exception e) {
				   e.printStackTrace();
				   }



	}

}
