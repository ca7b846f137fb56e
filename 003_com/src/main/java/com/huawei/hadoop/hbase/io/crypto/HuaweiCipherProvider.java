/*
 * Supplies AES and SMS4 cipher instances to HBase encryption, but only for the one algorithm the
 * configuration enables for WAL encryption. A lazily created shared instance holds a
 * Configuration, built with HBaseConfiguration.create() and replaceable through setConf. getCipher
 * checks that configuration on every call.
 */
package com.huawei.hadoop.hbase.io.crypto;

import com.huawei.hadoop.hbase.io.crypto.sms4.SMS4;

import org.apache.hadoop.classification.InterfaceAudience;
import org.apache.hadoop.classification.InterfaceStability;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.io.crypto.Cipher;
import org.apache.hadoop.hbase.io.crypto.CipherProvider;
import org.apache.hadoop.hbase.io.crypto.aes.AES;

/**
 * Cipher provider for the AES and SMS4 ciphers.
 */
@InterfaceAudience.Public
@InterfaceStability.Evolving
public final class HuaweiCipherProvider implements CipherProvider {

  private static HuaweiCipherProvider instance;

  public static HuaweiCipherProvider getInstance()
  {
    if (instance != null)
    {
      return instance;
    }
    instance = new HuaweiCipherProvider();
    return instance;
  }

  private Configuration conf;


  private HuaweiCipherProvider() {
    this.conf = HBaseConfiguration.create();
  }

  @Override
  public Configuration getConf() {
    return conf;
  }

  public void setConf(Configuration conf) {
    this.conf = conf;
  }

  public String getName() {
    return "Huawei";
  }

  public Cipher getCipher(String name) {
    // Example: with hbase.regionserver.wal.encryption=true and hbase.crypto.key.algorithm=sms4,
    // getCipher("SMS4") returns an SMS4 cipher while getCipher("AES") throws, since names are
    // compared ignoring case.
    if (!conf.getBoolean("hbase.regionserver.wal.encryption", false) ||
        !name.equalsIgnoreCase(conf.get("hbase.crypto.key.algorithm"))) {
      throw new CryptoRuntimeException("Cipher '" + name + "' is not enabled/supported by provider '" + getName() + "'");
    }
    if (name.equalsIgnoreCase("AES")) {
      return new AES(this);
    }
    if (name.equalsIgnoreCase("SMS4")) {
      return new SMS4(this);
    }
    // Reached when the configured algorithm matches the request but is neither AES nor SMS4.
    throw new CryptoRuntimeException("Cipher '" + name + "' is not supported by provider '" + getName() + "'");
  }

  public String[] getSupportedCiphers() {
    return new String[] { "AES", "SMS4" };
  }

}
