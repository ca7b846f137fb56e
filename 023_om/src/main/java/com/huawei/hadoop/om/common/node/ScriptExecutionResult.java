/*
 * Writable record of one script run: its exit code, its captured output and its error message.
 * Fields are written and read in the fixed order exit code, output, error text. The strings go
 * through WritableUtils, so null values survive the round trip.
 */
package com.huawei.hadoop.om.common.node;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableUtils;

public class ScriptExecutionResult implements Writable {
  /**
   * Named exit codes that callers can compare against getExitCode.
   */
  public static final int FAILED = -1;
  public static final int SUCESS = 0;

  private int exitCode;
  private String output;
  private String errMsg;
  
  /**
   * Leaves every field at its default for readFields to fill.
   */
  public ScriptExecutionResult() {}

  public ScriptExecutionResult(int exitCode, String output, String errMsg) {
    this.exitCode = exitCode;
    this.output = output;
    this.errMsg = errMsg;
  }

  public int getExitCode() {
    return exitCode;
  }

  public String getOutput() {
    return output;
  }

  public String getErrMsg() {
    return errMsg;
  }

  @Override
  public String toString() {
    return "ScriptExecutionResult [exitCode=" + exitCode + ", output=" + output
        + ", errMsg=" + errMsg + "]";
  }

  @Override
  public void readFields(DataInput datainput) throws IOException {
    this.exitCode = datainput.readInt();
    this.output = WritableUtils.readString(datainput);
    this.errMsg = WritableUtils.readString(datainput);
  }

  @Override
  public void write(DataOutput dataoutput) throws IOException {
    dataoutput.writeInt(exitCode);
    WritableUtils.writeString(dataoutput, this.output);
    WritableUtils.writeString(dataoutput, this.errMsg);
  }
}
