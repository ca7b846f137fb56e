/*
 * Implements ExcludeBlockPolicy with no effect: init ignores its arguments, and isBlockColocated
 * reports false for every block, so no block counts as colocated.
 */
package com.huawei.hadoop.oi.colocation;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.protocol.ExtendedBlock;
import org.apache.hadoop.hdfs.server.balancer.NameNodeConnector;

public class DefaultExcludeBlockPolicy implements ExcludeBlockPolicy {

  @Override
  public void init(Configuration conf, NameNodeConnector nnc)throws IOException {
    // no impl
  }

  @Override
  public boolean isBlockColocated(ExtendedBlock block) throws IOException {
    return false;
  }
}
