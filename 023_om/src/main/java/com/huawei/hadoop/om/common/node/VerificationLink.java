/*
 * Writable wrapper around one verification string, encoded with WritableUtils so a null value
 * round-trips as null. NodeRegistrationRequest serializes it right after the node ID.
 */
package com.huawei.hadoop.om.common.node;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableUtils;

public class VerificationLink implements Writable {
  private String verificationString;
  
  /**
   * Leaves the string null, which is how an empty link is represented.
   */
  public VerificationLink() {}

  public VerificationLink(String verificationString) {
    this.verificationString = verificationString;
  }

  public String getVerificationString() {
    return verificationString;
  }

  @Override
  public void readFields(DataInput datainput) throws IOException {
    this.verificationString = WritableUtils.readString(datainput);
  }

  @Override
  public void write(DataOutput dataoutput) throws IOException {
    WritableUtils.writeString(dataoutput, this.verificationString);
  }

  @Override
  public String toString() {
    return "VerificationString [verificationString=" + verificationString + "]";
  }
}
