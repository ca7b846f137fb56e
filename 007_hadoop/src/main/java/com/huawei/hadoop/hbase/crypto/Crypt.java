package com.huawei.hadoop.hbase.crypto;

/**
 * Encrypts and decrypts strings (passwords) with the implementation's own key.
 */
public interface Crypt {

	String encrypt(String plainText) throws Exception;

	String decrypt(String cipherText) throws Exception;
}
