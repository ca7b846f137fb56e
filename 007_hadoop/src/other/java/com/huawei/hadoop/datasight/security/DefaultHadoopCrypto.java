/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, keyed by a 16-character
 * string the caller supplies. Both directions build the key through getKey and use the same fixed
 * IV, so decrypt recovers text from encrypt only with the same key. Cipher text travels as Base64
 * text over UTF-8 bytes.
 */
package com.huawei.hadoop.datasight.security;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * Default implementation of the encryption interface, using AES in CBC mode
 * with a 16 character key and Base64 encoded cipher text.
 */

public class DefaultHadoopCrypto implements HadoopCrypto {

	// Fixed initialization vector shared by encrypt and decrypt
	private final byte[] aesIV = {23, 37, -3, 20, -42,
			19, 77, -6, -12, 8, -12, 1,
			3, -14, 39, -25};
	private  static final String AES_ALGORITHM = "AES" ; 
	private  static final String AES_PADDING = "AES/CBC/PKCS5Padding" ;   

	/**
	 * Length is checked in characters before encoding: 16 ASCII characters give a 16-byte AES-128
	 * key, but multibyte characters lengthen the array, and cipher init rejects any total other
	 * than 16, 24 or 32.
	 */
	private byte [] getKey(String plainTestKey) {
		if (null != plainTestKey) {
			if (plainTestKey.length() != 16) {   
				throw new IllegalArgumentException("Key length should be 16 character");
			}    
			return plainTestKey.getBytes(Charset.forName("UTF-8"));
		}    
		throw new IllegalArgumentException("Key has to be passed explicitely");  
	}   

	@Override
	public String encrypt(String plainTextPassword , String plainTextKey) throws Exception {   
		// Whitespace-only input is rejected too, yet other text is encrypted untrimmed.
		if (null == plainTextPassword || plainTextPassword.trim().length() == 0) { 
			throw new IllegalArgumentException("The specified string to be encrypted[" + plainTextPassword + "] is either null or empty" );
		}
		javax.crypto.spec.IvParameterSpec ivParamSpec = new javax.crypto.spec.IvParameterSpec(aesIV);
		javax.crypto.spec.SecretKeySpec secretKeySpec = new javax.crypto.spec.SecretKeySpec(getKey(plainTextKey), AES_ALGORITHM); 

		javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(AES_PADDING);
		cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParamSpec);                        


		// Padding rounds up to whole 16-byte blocks, so a 5-byte password becomes 16 cipher bytes
		// and 24 Base64 characters.
		return new String(Base64.encodeBase64(cipher.doFinal(plainTextPassword.getBytes(Charset .forName("UTF-8")))),Charset.forName("UTF-8"));    
	}  

	@Override
	public String decrypt(String cipherText,String plainTextKey) throws Exception {    
		if (null == cipherText || cipherText.trim().length() == 0) {
			throw new IllegalArgumentException(
					"The specified string to be decrypted[" + cipherText + "] is either null or empty");
		}    

		javax.crypto.spec.IvParameterSpec ivParamSpec = new javax.crypto.spec.IvParameterSpec(aesIV);   
		javax.crypto.spec.SecretKeySpec secretKeySpec = new javax.crypto.spec.SecretKeySpec(getKey(plainTextKey), AES_ALGORITHM);   

		javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(AES_PADDING);
		cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParamSpec);

		// Undoes encrypt in reverse order: Base64 decode, AES decrypt with padding removed, then
		// UTF-8 decode; a wrong key usually fails the padding check and throws.
		return new String(cipher.doFinal(Base64.decodeBase64(cipherText.getBytes(Charset.forName("UTF-8")))),Charset.forName("UTF-8"));    
	}   
}
