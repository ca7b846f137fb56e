/*
 * Implements HBase's pluggable cipher interface with BouncyCastle's SM4 engine running in counter
 * (SIC) mode. To create a stream, the code gets a fresh encryptor or decryptor, hands it the
 * context key and the IV, then lets it wrap the stream; checkKey rejects a missing key before that
 * happens. Every cipher instance comes from newCipher, which checks the key and IV sizes before it
 * initialises the engine. One SecureRandom serves both random key generation and every encryptor
 * this class hands out.
 */
package com.huawei.hadoop.hbase.io.crypto.sms4;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.SecureRandom;

import javax.crypto.spec.SecretKeySpec;

import org.apache.hadoop.hbase.io.crypto.Cipher;
import org.apache.hadoop.hbase.io.crypto.CipherProvider;
import org.apache.hadoop.hbase.io.crypto.Context;
import org.apache.hadoop.hbase.io.crypto.Decryptor;
import org.apache.hadoop.hbase.io.crypto.Encryptor;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.SICBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * SMS4 (SM4) cipher in CTR mode, 128-bit key and IV, built like HBase's AES cipher.
 */
public class SMS4 extends Cipher {

  public static final String CIPHER_NAME = "SMS4";

  private final SecureRandom rng = new SecureRandom();

  public SMS4(CipherProvider provider) {
    super(provider);
  }

  @Override
  public String getName() {
    return CIPHER_NAME;
  }

  @Override
  public int getKeyLength() {
    return KEY_LENGTH;
  }

  @Override
  public int getIvLength() {
    return IV_LENGTH;
  }

  @Override
  public Key getRandomKey() {
    byte[] keyBytes = new byte[getKeyLength()];
    rng.nextBytes(keyBytes);
    // The key is labelled with the cipher name, not with a JCE algorithm name.
    return new SecretKeySpec(keyBytes, getName());
  }

  @Override
  public Encryptor getEncryptor() {
    return new SMS4Encryptor(rng);
  }

  @Override
  public Decryptor getDecryptor() {
    return new SMS4Decryptor();
  }

  @Override
  public OutputStream createEncryptionStream(OutputStream out, Context context, byte[] iv)
      throws IOException {
    Encryptor e = getEncryptor();
    e.setKey(checkKey(context));
    // A null IV is allowed here; the encryptor then draws a random one when it creates the stream.
    e.setIv(iv);
    return createEncryptionStream(out, e);
  }

  @Override
  public OutputStream createEncryptionStream(OutputStream out, Encryptor e) throws IOException {
    return e.createEncryptionStream(out);
  }

  @Override
  public InputStream createDecryptionStream(InputStream in, Context context, byte[] iv)
      throws IOException {
    Decryptor d = getDecryptor();
    d.setKey(checkKey(context));
    // Unlike encryption, a null or wrongly sized IV makes newCipher throw SMS4RuntimeException
    // while the stream is being built.
    d.setIv(iv);
    return createDecryptionStream(in, d);
  }

  @Override
  public InputStream createDecryptionStream(InputStream in, Decryptor d) throws IOException {
    return d.createDecryptionStream(in);
  }

  private static Key checkKey(Context context) {
    if (context == null || context.getKey() == null) {
      throw new SMS4RuntimeException("Context does not have a key");
    }
    return context.getKey();
  }

  /** A fresh SM4/CTR stream cipher set up with the key and IV. */
  static SICBlockCipher newCipher(boolean forEncryption, Key key, byte[] iv) {
    // A key whose getEncoded() returns null is rejected, just like one of the wrong length.
    if (key == null || key.getEncoded() == null || key.getEncoded().length != KEY_LENGTH) {
      throw new SMS4RuntimeException("SMS4 needs a " + KEY_LENGTH_BITS + "-bit key");
    }
    if (iv == null || iv.length != IV_LENGTH) {
      throw new SMS4RuntimeException("SMS4 needs a " + IV_LENGTH + "-byte IV");
    }
    // Counter mode makes the block cipher act as a stream cipher, so the ciphertext is as long as
    // the plaintext and needs no padding.
    SICBlockCipher cipher = new SICBlockCipher(new SM4Engine());
    cipher.init(forEncryption, new ParametersWithIV(new KeyParameter(key.getEncoded()), iv));
    return cipher;
  }
}
