package examples.crypto;

import com.huawei.hadoop.datasight.security.HadoopCrypto;
import com.huawei.hadoop.hbase.crypto.Crypt;

/**
 * Example for the password crypto plug-ins: loads one by class name, as its callers do, and
 * encrypts or decrypts the given text.
 * Usage: CryptoExample <class> encrypt|decrypt <text> [key]
 */
public final class CryptoExample {
  private CryptoExample() {
  }

  public static void main(String[] args) throws Exception {
    if (args.length < 3) {
      System.err.println("Usage: CryptoExample <class> encrypt|decrypt <text> [key]");
      System.exit(1);
    }
    Object plugin = Class.forName(args[0]).getDeclaredConstructor().newInstance();
    boolean encrypt = "encrypt".equals(args[1]);
    String key = args.length > 3 ? args[3] : null;
    String result;
    if (plugin instanceof HadoopCrypto) {
      HadoopCrypto crypto = (HadoopCrypto) plugin;
      result = encrypt ? crypto.encrypt(args[2], key) : crypto.decrypt(args[2], key);
    } else {
      Crypt crypt = (Crypt) plugin;
      result = encrypt ? crypt.encrypt(args[2]) : crypt.decrypt(args[2]);
    }
    System.out.println(result);
  }
}
