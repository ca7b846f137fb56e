/*
 * Bundles a node ID and a verification link into one Writable registration message. write emits
 * the ID first and the link second. readFields builds fresh instances through ReflectionUtils and
 * reads them back in that same order, so the two methods must change together.
 */
package com.huawei.hadoop.om.common.node;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Writable;
import org.apache.hadoop.util.ReflectionUtils;

public class NodeRegistrationRequest implements Writable {
  private NodeID nodeID;
  private VerificationLink verificationLink;
  
  /**
   * Both fields stay null until readFields runs, and write needs both to be set.
   */
  public NodeRegistrationRequest() {}
  
  public NodeRegistrationRequest(NodeID nodeID) {
    // Supplies an empty link whose string is null, which WritableUtils can still encode.
    this(nodeID, new VerificationLink());
  }
  
  public NodeRegistrationRequest(NodeID nodeID, VerificationLink verificationLink) {
    this.nodeID = nodeID;
    this.verificationLink = verificationLink;
  }

  public NodeID getNodeID() {
    return nodeID;
  }

  public VerificationLink getVerificationLink() {
    return verificationLink;
  }

  @Override
  public void write(DataOutput dataoutput) throws IOException {
    this.nodeID.write(dataoutput);
    verificationLink.write(dataoutput);
  }

  @Override
  public void readFields(DataInput datainput) throws IOException {
    this.nodeID = ReflectionUtils.newInstance(NodeID.class, null);
    this.nodeID.readFields(datainput);
    this.verificationLink = ReflectionUtils.newInstance(VerificationLink.class, null);
    this.verificationLink.readFields(datainput);
  }
}
