/*
 * Encrypts and decrypts strings with DES through the Java crypto API, and carries ciphertext as
 * Base64 text through Base64Util. The key string's bytes, in the default charset, are turned into
 * a DESKeySpec, which needs at least 8 bytes and uses only the first 8. generateKey produces a new
 * DES key as Base64, optionally seeding SecureRandom from the given string.
 */
package com.wellatra.mjsdk.utils;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES加解密工具类
 */
public class DesUtil {
	private static final String ALGORITHM = "DES";
	
	/**
	 * Output is the Base64 form of the cipher bytes, so decryptDes must receive that same text and
	 * the same key string.
	 */
	public static String encryptDes(String plainText,String key) throws Exception {
		
		byte[] resultBytes = doEncrypt(plainText.getBytes(),key.getBytes());
		
        return new String(Base64Util.encode(resultBytes));
	}

	/**
	 * A null ciphertext returns null. Otherwise the text is Base64-decoded before DES decryption,
	 * so malformed Base64 throws IllegalArgumentException from Base64Util.
	 */
	public static String decryptDes(String encryptTest,String key) throws Exception {
		if(encryptTest == null) {
			return null;
		}
		byte[] resultBytes = doDecrypt(Base64Util.decode(encryptTest),key.getBytes());
        
		return new String(resultBytes);
	}
	
	 private static byte[] doEncrypt(byte[] plainText, byte[] key)  throws Exception {
		 	
            Cipher cipher = createCipher(plainText,key,Cipher.ENCRYPT_MODE);

            return cipher.doFinal(plainText);
     }
	 
	 private static byte[] doDecrypt(byte[] cipherText,byte[] key) throws Exception {
		 
         Cipher cipher = createCipher(cipherText,key,Cipher.DECRYPT_MODE);

         return cipher.doFinal(cipherText);
     }
	 
	 private static Cipher createCipher(byte[] text,byte[] key,int decode_mode) throws Exception{
		 
		// 1、random source for cipher initialization
		 SecureRandom random = new SecureRandom();
		 
		// 2、create a DES key spec given a String R(key);
		 DESKeySpec DESkeySpec = new DESKeySpec(key);
		 
		// 3、get the DES factory
		 SecretKeyFactory factory = SecretKeyFactory.getInstance(ALGORITHM);
		 // Converting the spec through the factory gives a key object that Cipher.init accepts for
		 // the "DES" algorithm.
		 SecretKey secretKey = factory.generateSecret(DESkeySpec);  
		 
		 Cipher cipher = Cipher.getInstance(ALGORITHM);  
		// 4、对Cipher初始化，decode_mode为加密(Cipher.ENCRYPT_MODE)或解密(Cipher.DECRYPT_MODE)模式  
	     cipher.init(decode_mode, secretKey, random);  
	  
		return cipher;
	 }
	 
	// generate a DES KEY
	 public static String generateKey(String seed) throws Exception {
		  SecureRandom secureRandom;
		  // The seed string is Base64-encoded first, and those bytes seed SecureRandom; a null
		  // seed uses an unseeded SecureRandom.
		  if(seed != null) {
		      secureRandom = new SecureRandom(Base64Util.encodeToString(seed).getBytes());
		  } else {
			  secureRandom = new SecureRandom(); 
		  }
		  KeyGenerator keyGen = KeyGenerator.getInstance(ALGORITHM);
		  // 以随机源初始化此密钥生成器
		  keyGen.init(secureRandom);
		  SecretKey secretKey = keyGen.generateKey();
		  
		  // Returns the raw key bytes as Base64 text; these characters are not what encryptDes
		  // expects, since it takes the bytes of its key string directly.
		  return new String(Base64Util.encode(secretKey.getEncoded()));
	}
	 
}
