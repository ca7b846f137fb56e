package com.huawei.hadoop.hdfs.datamovement.policy;

import java.io.IOException;
import java.util.Map;

import org.apache.hadoop.fs.Path;

/**
 * Picks, from the params of a name space balancing action, the directory to move out of the
 * fullest namespace and the namespace to move it to.
 */
public interface NameSpaceCalculater {

  void init(Map<String, String> params) throws IOException;

  Path getSourcePath();

  Path getDestinationPath();
}
