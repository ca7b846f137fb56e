/*
 * Returns fixed strings whatever the input: encrypt always gives one constant and decrypt another.
 */
package com.huawei.hadoop.hbase.crypto;

public class CryptForTest implements Crypt {

	@Override
	public String encrypt(String plainText) throws Exception {
		return "EncryptedPass";
	}

	public String decrypt(String cipherText) throws Exception {
		return "password";
	}

}
