package com.huawei.us.common.random;

import java.security.SecureRandom;

/**
 * Stand-in for the vendor's secure random library: the JDK's SecureRandom.
 */
public final class UsSecureRandom {
  private UsSecureRandom() {
  }

  public static SecureRandom getInstance() {
    return new SecureRandom();
  }
}
