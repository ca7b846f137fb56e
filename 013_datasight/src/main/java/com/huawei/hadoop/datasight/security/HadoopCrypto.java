package com.huawei.hadoop.datasight.security;

/**
 * Encrypts and decrypts strings (passwords) with a caller-given key.
 */
public interface HadoopCrypto {

    String encrypt(String plainText, String key) throws Exception;

    String decrypt(String cipherText, String key) throws Exception;
}
