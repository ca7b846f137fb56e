package org.apache.hadoop.hbase;

/**
 * Stand-in for a helper of a vendor HBase build (not in Apache HBase): formats a host for use in
 * a URL, putting brackets around an IPv6 literal.
 */
public final class CommonUtils {
  private CommonUtils() {
  }

  public static String formatRmiHost(String host) {
    if (host != null && host.indexOf(':') >= 0 && !host.startsWith("[")) {
      return "[" + host + "]";
    }
    return host;
  }
}
