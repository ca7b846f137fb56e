/*
 * Stand-in for the outside crypto library's CrypterUtil (not available here): AES/CBC with a random
 * IV put before the cipher text, Base64; the key is derived from the system property
 * "crypter.key" (default "crypter-stub-key").
 */
package com.huawei.hadoop.security.crypter;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class CrypterUtil {
  private static final SecureRandom RNG = new SecureRandom();

  private CrypterUtil() {
  }

  public static String encrypt(String plainText) throws Exception {
    byte[] iv = new byte[16];
    RNG.nextBytes(iv);
    byte[] body = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(plainText.getBytes(StandardCharsets.UTF_8));
    byte[] out = Arrays.copyOf(iv, iv.length + body.length);
    System.arraycopy(body, 0, out, iv.length, body.length);
    return Base64.getEncoder().encodeToString(out);
  }

  public static String decrypt(String cipherText) throws Exception {
    byte[] in = Base64.getDecoder().decode(cipherText);
    if (in.length < 32) {
      throw new IllegalArgumentException("Cipher text too short");
    }
    Cipher c = cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(in, 16));
    return new String(c.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
  }

  static Cipher cipher(int mode, byte[] iv) throws Exception {
    byte[] key = MessageDigest.getInstance("SHA-256")
        .digest(System.getProperty("crypter.key", "crypter-stub-key").getBytes(StandardCharsets.UTF_8));
    Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
    c.init(mode, new SecretKeySpec(key, 0, 16, "AES"), new IvParameterSpec(iv));
    return c;
  }
}
