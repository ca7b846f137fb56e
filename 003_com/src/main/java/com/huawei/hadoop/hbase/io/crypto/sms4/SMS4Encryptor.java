/*
 * Holds a key and an optional IV and turns them into an SM4/CTR encrypting stream through
 * SMS4.newCipher. When the caller has set no IV, it fills one from the SecureRandom passed in by
 * SMS4.
 */
package com.huawei.hadoop.hbase.io.crypto.sms4;

import java.io.OutputStream;
import java.security.Key;
import java.security.SecureRandom;

import org.apache.hadoop.hbase.io.crypto.Cipher;
import org.apache.hadoop.hbase.io.crypto.Encryptor;
import org.bouncycastle.crypto.io.CipherOutputStream;

/**
 * SMS4 encryptor; makes a random IV when none is set.
 */
public class SMS4Encryptor implements Encryptor {

  private final SecureRandom rng;
  private Key key;
  private byte[] iv;

  public SMS4Encryptor(SecureRandom rng) {
    this.rng = rng;
  }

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
  public byte[] getIv() {
    return iv;
  }

  @Override
  public void setIv(byte[] iv) {
    this.iv = iv;
  }

  @Override
  public OutputStream createEncryptionStream(OutputStream out) {
    // The generated IV stays stored, so getIv returns it afterwards; the caller must record it in
    // order to decrypt the data.
    if (iv == null) {
      iv = new byte[getIvLength()];
      rng.nextBytes(iv);
    }
    return new CipherOutputStream(out, SMS4.newCipher(true, key, iv));
  }

  @Override
  public void reset() {
    // each stream gets a fresh cipher from the current key and IV
  }
}
