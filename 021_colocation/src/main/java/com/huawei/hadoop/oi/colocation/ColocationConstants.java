/*
 * Gathers the configuration keys, defaults and text separators that the colocation classes share.
 * These cover the ZooKeeper quorum, session timeout, parent znode, ACL and auth settings, the
 * metadata format version, and the file pattern and balancer exclude-policy keys.
 */
package com.huawei.hadoop.oi.colocation;

import java.util.List;

import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.data.ACL;

public class ColocationConstants {

  /** The address of the zookeeper configuration */
  public static final String ZK_QUORUM_KEY = "oi.dfs.colocation.zookeeper.quorum";
  static final String ZK_SESSION_TIMEOUT_KEY = "oi.dfs.colocation.zookeeper.session-timeout.ms";
  /**
   * 20 * 1000 milliseconds, that is a 20-second session timeout.
   */
  static final int ZK_SESSION_TIMEOUT_DEFAULT = 20*1000;
  public static final String ZK_PARENT_ZNODE_KEY = "oi.dfs.colocation.zookeeper.parent-znode";
  static final String ZK_ACL_KEY = "ha.zookeeper.acl";
  static final List<ACL> ZK_ACL_DEFAULT = ZooDefs.Ids.OPEN_ACL_UNSAFE;
  
  static final String ZK_AUTH_KEY = "ha.zookeeper.auth";
  
  public static final String ZK_PARENT_ZNODE_DEFAULT = "/hadoop";
  public static final String ZK_COLOCATION_ZNODE = "colocationDetails";
  
  static final String ZK_DA_LIST_KEY = "DA Details: ";
  
  static final String CURRENT_META_VERSION ="1";
  /**
   * DFSColocationAdmin joins this key, a tab, CURRENT_META_VERSION and a newline into its version
   * header line.
   */
  static final String VERSION_KEY = "ColocationMetadataFormatVersion";
  static final String LINE_SPLITTER = "\n";
  static final String TAB_SPLITTER = "\t";
  static final String SPACE = " ";
  public static final String PATH_SEPARATOR = "/";
  static final String COMMA_SEPARATOR = ", ";
  /**
   * Same text as COMMA_SEPARATOR: a comma followed by a space.
   */
  static final String LOCATOR_ID_SEPARATOR = ", ";
  static final String COLOCATION_FILE_PATTERN_KEY = "oi.dfs.colocation.file.pattern";
  static final String COLOCATION_EXCLUDE_BLOCK_POLICY_CLASS = "oi.dfs.colocation.balancer.exclude.block.policy.class";
}
