/*
 * Declares a policy that is initialised with a configuration and a balancer NameNodeConnector,
 * then tells for one ExtendedBlock whether it counts as colocated.
 */
package com.huawei.hadoop.oi.colocation;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.protocol.ExtendedBlock;
import org.apache.hadoop.hdfs.server.balancer.NameNodeConnector;

public interface ExcludeBlockPolicy {

  public void init(Configuration conf, NameNodeConnector nnc) throws IOException;
  
  public boolean isBlockColocated(ExtendedBlock block) throws IOException;
}
