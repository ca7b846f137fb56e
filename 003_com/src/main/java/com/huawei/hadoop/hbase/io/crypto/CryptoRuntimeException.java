package com.huawei.hadoop.hbase.io.crypto;

/**
 * Thrown when a cipher is asked for that the provider does not enable or support.
 */
public class CryptoRuntimeException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public CryptoRuntimeException(String detailMessage) {
    super(detailMessage);
  }
}
