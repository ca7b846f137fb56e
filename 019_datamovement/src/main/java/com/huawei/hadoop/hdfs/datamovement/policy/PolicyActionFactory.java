package com.huawei.hadoop.hdfs.datamovement.policy;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;

/**
 * Factory to get instance of {@link PolicyAction}
 * 
 */
final class PolicyActionFactory {

  private PolicyActionFactory() {
  }

  public static PolicyAction getPolicyAction(String actionType, Configuration conf, FileSystem fs) {
    // Matching is exact and case-sensitive. An unknown type gives null, and a null type throws
    // NullPointerException.
    switch (actionType) {
    case "MOVE":
      return new MoveAction(conf, fs);
    case "MARK":
      return new MarkAction(fs);
    case "SET_REPL":
      return new SetReplicaAction(fs);
    case "MOVE_TO_FOLDER":
      return new MoveToFolderAction(fs);
    case "DELETE":
      return new DeleteAction(fs);
    default:
      return null;
    }
  }
}
