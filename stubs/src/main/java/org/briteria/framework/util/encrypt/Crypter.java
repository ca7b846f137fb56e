/*
 * Stand-in for the management framework's Crypter (outside library, not available here).
 */
package org.briteria.framework.util.encrypt;

public interface Crypter {
  String encrypt(String plainText);

  String decrypt(String cipherText);
}
