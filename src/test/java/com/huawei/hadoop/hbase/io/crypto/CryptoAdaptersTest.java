/*
 * Checks the password crypto adapters and the configured cipher provider through HBase's
 * Encryption API. It then starts a one-server mini cluster whose WAL is written with SMS4, to
 * check that a stored value is unreadable in the raw file yet comes back through the WAL reader.
 * The cipher tests start from the settings in providerConf: the provider under test, WAL
 * encryption switched on, and one named algorithm. They then vary those settings to see which
 * ciphers the provider hands out and which it refuses.
 */
package com.huawei.hadoop.hbase.io.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.huawei.hadoop.adapter.security.HadoopCryptoAdapter;
import com.huawei.hadoop.datasight.security.DefaultHadoopCrypto;
import com.huawei.hadoop.datasight.security.FMHadoopCryptAdapter;
import com.huawei.hadoop.datasight.security.FMHbaseCryptAdapter;
import com.huawei.hadoop.hbase.crypto.CryptForTest;
import com.huawei.hadoop.hbase.io.crypto.sms4.SMS4RuntimeException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.crypto.spec.SecretKeySpec;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.io.crypto.Cipher;
import org.apache.hadoop.hbase.io.crypto.Encryption;
import org.apache.hadoop.hbase.io.crypto.KeyStoreKeyProvider;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.wal.AbstractFSWALProvider;
import org.apache.hadoop.hbase.regionserver.HRegionServer;
import org.apache.hadoop.hbase.wal.WAL;
import org.apache.hadoop.hbase.wal.WALFactory;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

public class CryptoAdaptersTest {
  /**
   * Sixteen-character key string for the adapters; the five-character "short" is refused with
   * IllegalArgumentException.
   */
  private static final String KEY16 = "0123456789abcdef";

  @Test
  public void passwordAdaptersRoundTrip() throws Exception {
    // Each adapter must give back the exact plain text. A null key is accepted on both sides of
    // the round trip, and a blank cipher text is refused.
    DefaultHadoopCrypto crypto = new DefaultHadoopCrypto();
    String cipherText = crypto.encrypt("secret pass", KEY16);
    assertNotEquals("secret pass", cipherText);
    assertEquals("secret pass", crypto.decrypt(cipherText, KEY16));
    assertEquals("secret pass", crypto.decrypt(crypto.encrypt("secret pass", null), null));
    assertThrows(IllegalArgumentException.class, () -> crypto.encrypt("x", "short"));
    assertThrows(IllegalArgumentException.class, () -> crypto.decrypt(" ", KEY16));

    HadoopCryptoAdapter adapter = new HadoopCryptoAdapter();
    assertEquals("secret pass", adapter.decrypt(adapter.encrypt("secret pass", null), null));
    // A cipher text this adapter can't decrypt, here "AAAA", is refused with
    // IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> adapter.decrypt("AAAA", null));

    // Text encrypted by FMHbaseCryptAdapter decrypts through both FM adapters, with
    // FMHadoopCryptAdapter also taking KEY16; FMHadoopCryptAdapter itself refuses to encrypt.
    String fmCipher = new FMHbaseCryptAdapter().encrypt("secret pass");
    assertEquals("secret pass", new FMHbaseCryptAdapter().decrypt(fmCipher));
    assertEquals("secret pass", new FMHadoopCryptAdapter().decrypt(fmCipher, KEY16));
    assertThrows(IllegalArgumentException.class, () -> new FMHadoopCryptAdapter().encrypt("x", KEY16));

    // CryptForTest returns fixed strings whatever its input.
    assertEquals("EncryptedPass", new CryptForTest().encrypt("any"));
    assertEquals("password", new CryptForTest().decrypt("any"));
  }

  @Test
  public void cipherProviderThroughHBaseEncryption() throws Exception {
    Configuration conf = providerConf("SMS4");
    // The lower-case lookup name is accepted, and the cipher reports its name as SMS4.
    Cipher sms4 = Encryption.getCipher(conf, "sms4");
    assertEquals("SMS4", sms4.getName());
    // SM4 standard test vector: E(K, P) with K = P = 0123456789abcdeffedcba9876543210; in CTR mode
    // the first block of zeros encrypts to E(K, IV)
    byte[] k = Hex.decode("0123456789abcdeffedcba9876543210");
    Encryption.Context ctx = Encryption.newContext(conf);
    ctx.setCipher(sms4).setKey(new SecretKeySpec(k, "SMS4"));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Sixteen zero bytes are one block, with k also passed as the IV, so the stream must hold
    // exactly that one 16-byte block and nothing more.
    Encryption.encrypt(out, new byte[16], 0, 16, ctx, k);
    assertArrayEquals(Hex.decode("681edf34d206965e86b3e94f536e4246"), out.toByteArray());

    byte[] plain = Bytes.toBytes("some longer text, more than one block of it");
    // Each algorithm gets a configuration enabling only that algorithm, a fresh random key and the
    // same IV for encrypt and decrypt. The cipher text must differ from the plain text, and
    // decrypting plain.length bytes must restore it.
    for (String name : new String[] {"SMS4", "AES"}) {
      Configuration c = providerConf(name);
      Cipher cipher = Encryption.getCipher(c, name);
      Encryption.Context context = Encryption.newContext(c);
      context.setCipher(cipher).setKey(cipher.getRandomKey());
      byte[] iv = new byte[16];
      // The stream is reused, so the single block from the vector check is dropped first.
      out.reset();
      Encryption.encrypt(out, plain, 0, plain.length, context, iv);
      assertFalse(Bytes.equals(plain, out.toByteArray()));
      byte[] back = new byte[plain.length];
      Encryption.decrypt(back, 0, new ByteArrayInputStream(out.toByteArray()), plain.length, context, iv);
      assertArrayEquals(plain, back);
    }
    // A new encryptor from the SMS4 cipher, used here with no key set on it, refuses to create a
    // stream.
    assertThrows(SMS4RuntimeException.class, () -> sms4.getEncryptor().createEncryptionStream(out));
  }

  @Test
  public void cipherProviderRefusesCiphersNotEnabled() {
    Configuration conf = providerConf("SMS4");
    // AES is refused while only SMS4 is named in hbase.crypto.key.algorithm, and SMS4 itself is
    // refused once WAL encryption is switched off.
    assertThrows(RuntimeException.class, () -> Encryption.getCipher(conf, "AES"));
    conf.setBoolean("hbase.regionserver.wal.encryption", false);
    assertThrows(RuntimeException.class, () -> Encryption.getCipher(conf, "SMS4"));
    Configuration other = providerConf("DES");
    // DES is named in the configuration yet is still refused by the provider directly, with
    // CryptoRuntimeException.
    assertThrows(CryptoRuntimeException.class, () -> Encryption.getCipherProvider(other).getCipher("DES"));
  }

  @Test
  public void walEncryptedWithSms4InMiniCluster() throws Exception {
    // The keystore holds one entry under alias hbase, stored with password pw, to match the master
    // key name and the password in the key provider parameters below.
    File dir = Files.createTempDirectory("walkeys").toFile();
    File store = new File(dir, "keys.jceks");
    KeyStore ks = KeyStore.getInstance("JCEKS");
    ks.load(null, null);
    ks.setEntry("hbase", new KeyStore.SecretKeyEntry(new SecretKeySpec(new byte[16], "AES")),
        new KeyStore.PasswordProtection("pw".toCharArray()));
    try (FileOutputStream fos = new FileOutputStream(store)) {
      ks.store(fos, "pw".toCharArray());
    }
    HBaseTestingUtility util = new HBaseTestingUtility();
    Configuration conf = util.getConfiguration();
    // Copies the provider settings into the mini cluster's own configuration before the cluster is
    // started.
    providerConf("SMS4").forEach(e -> conf.set(e.getKey(), e.getValue()));
    conf.set("hbase.crypto.wal.algorithm", "SMS4");
    conf.set("hbase.crypto.keyprovider", KeyStoreKeyProvider.class.getName());
    conf.set("hbase.crypto.keyprovider.parameters", "jceks://" + store.getAbsolutePath() + "?password=pw");
    conf.set("hbase.crypto.master.key.name", "hbase");
    // The reader and both writers (sync and async) are the Secure WAL classes, so WAL entries are
    // encrypted with the algorithm in hbase.crypto.wal.algorithm.
    String wal = "org.apache.hadoop.hbase.regionserver.wal.Secure";
    conf.set("hbase.regionserver.hlog.reader.impl", wal + "ProtobufLogReader");
    conf.set("hbase.regionserver.hlog.writer.impl", wal + "ProtobufLogWriter");
    conf.set("hbase.regionserver.hlog.async.writer.impl", wal + "AsyncProtobufLogWriter");
    util.startMiniCluster(1);
    try {
      TableName name = TableName.valueOf("walsms4");
      byte[] value = Bytes.toBytes("plain-value-in-the-wal");
      try (Table table = util.createTable(name, "f")) {
        table.put(new Put(Bytes.toBytes("r1")).addColumn(Bytes.toBytes("f"), Bytes.toBytes("q"), value));
        assertArrayEquals(value, table.get(new Get(Bytes.toBytes("r1"))).value());
      }
      HRegionServer rs = util.getRSForFirstRegionInTable(name);
      // The current WAL file name is taken before the roll, so that after rollWALWriter this path
      // names the closed file that holds the put.
      Path walPath = AbstractFSWALProvider.getCurrentFileName(
          rs.getWAL(util.getConnection().getRegionLocator(name).getAllRegionLocations().get(0).getRegion()));
      util.getAdmin().rollWALWriter(rs.getServerName());
      byte[] raw;
      try (java.io.InputStream in = util.getTestFileSystem().open(walPath)) {
        raw = org.apache.commons.io.IOUtils.toByteArray(in);
      }
      // ISO_8859_1 maps each byte to one char, so the value is found in the raw bytes only if it
      // was written in the clear.
      assertFalse(new String(raw, StandardCharsets.ISO_8859_1).contains("plain-value-in-the-wal"));
      boolean found = false;
      // Reading through WALFactory with the same configuration decrypts the entries; at least one
      // cell in the file must carry the original value.
      try (WAL.Reader reader = WALFactory.createReader(util.getTestFileSystem(), walPath, conf)) {
        for (WAL.Entry e = reader.next(); e != null; e = reader.next()) {
          found |= e.getEdit().getCells().stream().anyMatch(c -> Bytes.equals(value,
              org.apache.hadoop.hbase.CellUtil.cloneValue(c)));
        }
      }
      assertTrue(found);
    } finally {
      util.shutdownMiniCluster();
    }
  }

  /**
   * The algorithm given here is the only cipher name the provider accepts, and only while WAL
   * encryption is true, as cipherProviderRefusesCiphersNotEnabled shows.
   */
  private static Configuration providerConf(String algorithm) {
    Configuration conf = HBaseConfiguration.create();
    conf.set("hbase.crypto.cipherprovider", HuaweiCipherProvider.class.getName());
    conf.setBoolean("hbase.regionserver.wal.encryption", true);
    conf.set("hbase.crypto.key.algorithm", algorithm);
    return conf;
  }
}
