/*
 * Writable reply to a registration that carries a success flag followed by an encrypted password
 * string, written and read in that order.
 */
package com.huawei.hadoop.om.common.node;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Writable;

public class NodeRegistrationResponse implements Writable {
  private boolean registrationSuccess;
  private String encryptPasswordString;

  public NodeRegistrationResponse() {}

  public NodeRegistrationResponse(boolean registrationSuccess) {
    this.registrationSuccess = registrationSuccess;
  }
  
  public NodeRegistrationResponse(boolean registrationSuccess, String encryptPasswordString) {
    this.registrationSuccess = registrationSuccess;
    this.encryptPasswordString = encryptPasswordString;
  }

  public boolean isRegistrationSuccess() {
    return registrationSuccess;
  }

  public String getEncryptPasswordString() {
    return encryptPasswordString;
  }

  @Override
  public void write(DataOutput dataoutput) throws IOException {
    dataoutput.writeBoolean(registrationSuccess);
    // writeUTF cannot take null, so a missing string is sent as empty and comes back from
    // readFields as an empty string, not null. writeUTF also limits the encoded string to 65535
    // bytes.
    dataoutput.writeUTF(encryptPasswordString == null ? "" : encryptPasswordString);
  }

  @Override
  public void readFields(DataInput datainput) throws IOException {
    this.registrationSuccess = datainput.readBoolean();
    this.encryptPasswordString = datainput.readUTF();
  }
}
