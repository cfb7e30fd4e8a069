/*
 * Encrypts a short byte string for alias testuser with EnvelopedData, prints the result as text,
 * decrypts it and reports whether the bytes match.
 */
package net.belrerix.secuInter.test;

import java.util.Arrays;

import net.belrerix.secuInter.EnvelopedData;

public class Test_Env {

	public static void main(String[] args) throws Exception {
		String alias = "testuser";
		byte[] content = "abcdef".getBytes();
		EnvelopedData envdata = new EnvelopedData();
		
		byte[] data = envdata.encrypt(content, alias, 1);
		System.out.println("envdata info is :__________\n"+new String(data));
		byte[] decodedata = envdata.decrypt(data);
		// Arrays.equals compares the contents byte by byte, while == would compare only the array
		// references.
		if (Arrays.equals(content, decodedata)){
			System.out.println("解密成功");
		}else{
			System.out.println("解密失败");
		}		

	}
}
