/*
 * Carries one node identifier string as a Hadoop Writable; write and readFields use the same
 * WritableUtils string encoding, so a null ID also survives the trip through a data stream.
 */
package com.huawei.hadoop.om.common.node;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableUtils;

public class NodeID implements Writable {
  private String nodeID;
  
  /**
   * Leaves the ID null; readFields fills it in afterwards.
   */
  public NodeID() {}
  
  public NodeID(String nodeID) {
    this.nodeID = nodeID;
  }

  public String getID() {
    return nodeID;
  }

  @Override
  public void readFields(DataInput datainput) throws IOException {
    this.nodeID = WritableUtils.readString(datainput);
  }

  @Override
  public void write(DataOutput dataoutput) throws IOException {
    WritableUtils.writeString(dataoutput, this.nodeID);
  }

  @Override
  public String toString() {
    return "NodeID [nodeID=" + nodeID + "]";
  }
}
