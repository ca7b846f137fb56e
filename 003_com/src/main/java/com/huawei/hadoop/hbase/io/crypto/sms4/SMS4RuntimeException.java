package com.huawei.hadoop.hbase.io.crypto.sms4;

/**
 * This exception is thrown whenever an unrecoverable error occurs
 * during an encryption or decryption operation.
 */
public class SMS4RuntimeException extends RuntimeException
{

  /** 
   * SMS4RuntimeException  serial id.
   */
  private static final long serialVersionUID = 4316772621266598832L;

  /**
   * @param detailMessage  detail message.
   */
  public SMS4RuntimeException(String detailMessage)
  {
    super(detailMessage);
  }

  /**
   *@param detailMessage  detail message. 
   *@param detailThrowable detailThrowable message.
   */
  public SMS4RuntimeException(String detailMessage, Throwable detailThrowable)
  {
    // Keeps the cause, so its stack trace is reported with this one.
    super(detailMessage, detailThrowable);
  }

  /**
   * @param detailThrowable detailThrowable message.
   */
  public SMS4RuntimeException(Throwable detailThrowable)
  {
    // The message becomes the cause's toString, or null when the cause is null.
    super(detailThrowable);
  }

}
