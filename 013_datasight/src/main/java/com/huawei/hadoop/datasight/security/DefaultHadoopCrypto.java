package com.huawei.hadoop.datasight.security;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * Default HadoopCrypto implementation. Strings are encrypted with AES in CBC
 * mode with PKCS5 padding using a fixed IV, and the result is Base64 encoded.
 * When no key is supplied, a built-in default key is used.
 */
public class DefaultHadoopCrypto implements HadoopCrypto {
    private final byte[] AES_IV = new byte[]{23, 37, -3, 20, -42, 19, 77, -6, -12, 8, -12,
            1, 3, -14, 39, -25};
    // Fallback key used when no key is passed in
    private static byte[] AES_KEY = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00};

    private static final String AES_ALGORITHM = "AES";
    private static final String AES_PADDING = "AES/CBC/PKCS5Padding";

    private byte[] getKey(String plainTextKey) {
        byte[] symmetricKey = AES_KEY;
        if (null != plainTextKey) {
            if (plainTextKey.length() != 16) {
                throw new IllegalArgumentException("Key length should be 16 character");
            }
            symmetricKey = plainTextKey.getBytes(Charset.forName("UTF-8"));
        }

        return symmetricKey;
    }

    /**
     * Encrypts using AES encryption algorithm
     *
     * @param plainTextPassword
     * @param plainTextKey
     * @return encrypted string in Base64 format
     * @throws Exception
     */
    @Override
    public String encrypt(String plainTextPassword, String plainTextKey) throws Exception {
        if (null == plainTextPassword || plainTextPassword.trim().length() == 0) {
            throw new IllegalArgumentException(
                    "The specified string to be encrypted[" + plainTextPassword + "] is either null or empty");
        }

        IvParameterSpec ivParamSpec = new IvParameterSpec(AES_IV);
        SecretKeySpec keySpec = new SecretKeySpec(getKey(plainTextKey), AES_ALGORITHM);
        Cipher cipher = Cipher.getInstance(AES_PADDING);
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivParamSpec);
        return new String(Base64.encodeBase64(cipher.doFinal(plainTextPassword.getBytes(Charset.forName("UTF-8")))),
                Charset.forName("UTF-8"));

    }

    /**
     * Decrypts using AES decryption algorithm
     *
     * @param cipherText
     * @param plainTextKey
     * @return decrypted string
     * @throws Exception
     */
    @Override
    public String decrypt(String cipherText, String plainTextKey) throws Exception {
        if (null == cipherText || cipherText.trim().length() == 0) {
            throw new IllegalArgumentException(
                    "The specified string to be decrypted[" + cipherText + "] is either null or empty");
        }
        IvParameterSpec ivParamSpec = new IvParameterSpec(AES_IV);
        SecretKeySpec keySpec = new SecretKeySpec(getKey(plainTextKey), AES_ALGORITHM);
        Cipher cipher = Cipher.getInstance(AES_PADDING);
        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivParamSpec);
        return new String(cipher.doFinal(Base64.decodeBase64(cipherText.getBytes(Charset.forName("UTF-8")))),
                Charset.forName("UTF-8"));
    }

}
