/*
 * Keeps the key and IV set by the caller and builds a new SM4/CTR cipher from them on every
 * createDecryptionStream call. Both must be set first, because newCipher throws
 * SMS4RuntimeException when the key or IV is missing or the wrong size.
 */
package com.huawei.hadoop.hbase.io.crypto.sms4;

import java.io.InputStream;
import java.security.Key;

import org.apache.hadoop.hbase.io.crypto.Cipher;
import org.apache.hadoop.hbase.io.crypto.Decryptor;
import org.bouncycastle.crypto.io.CipherInputStream;

/**
 * SMS4 decryptor.
 */
public class SMS4Decryptor implements Decryptor {

  private Key key;
  private byte[] iv;

  @Override
  public void setKey(Key key) {
    this.key = key;
  }

  @Override
  public int getIvLength() {
    return Cipher.IV_LENGTH;
  }

  @Override
  public int getBlockSize() {
    return Cipher.BLOCK_SIZE;
  }

  @Override
  public void setIv(byte[] iv) {
    this.iv = iv;
  }

  @Override
  public InputStream createDecryptionStream(InputStream in) {
    return new CipherInputStream(in, SMS4.newCipher(false, key, iv));
  }

  @Override
  public void reset() {
    // each stream gets a fresh cipher from the current key and IV
  }
}
