/*
 * Stand-in for the management framework's CrypterFactory (outside library, not available here).
 * "AES_CBC" gives an AES/CBC crypter (random IV before the cipher text, Base64) keyed from the
 * system property "crypter.key"; any other name is refused with an AppRuntimeException.
 */
package org.briteria.framework.util.encrypt;

import com.huawei.hadoop.security.crypter.CrypterUtil;

import org.briteria.framework.AppRuntimeException;

public final class CrypterFactory {
  private CrypterFactory() {
  }

  public static Crypter getCrypter(String name) throws AppRuntimeException {
    if (!"AES_CBC".equals(name)) {
      throw new AppRuntimeException("Unknown crypter " + name, null);
    }
    return new Crypter() {
      @Override
      public String encrypt(String plainText) {
        try {
          return CrypterUtil.encrypt(plainText);
        } catch (Exception e) {
          throw new AppRuntimeException("Encryption failed", e);
        }
      }

      @Override
      public String decrypt(String cipherText) {
        try {
          return CrypterUtil.decrypt(cipherText);
        } catch (Exception e) {
          throw new AppRuntimeException("Decryption failed", e);
        }
      }
    };
  }
}
