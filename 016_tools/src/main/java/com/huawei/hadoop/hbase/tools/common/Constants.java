/*
 * Shared exit codes, names and fixed values for the HBase tools. Two families of exit codes reuse
 * the same small integers, so a code means something only together with the tool that returned it.
 */
package com.huawei.hadoop.hbase.tools.common;

import org.apache.hadoop.hbase.NamespaceDescriptor;
import org.apache.hadoop.hbase.TableName;

public class Constants {
  /**
   * Health-check results returned by AvailabilityCheck.run. 0 means every check passed, and a
   * nonzero value names the first check that failed.
   */
  public static final int HEALTH_CHECK_SUCCESSED = 0;
  public static final int CLUSTER_NOT_FOUND = 1;
  public static final int ALL_SERVER_DEAD = 2;
  public static final int ACTIVE_NOT_EXISTED = 3;
  public static final int META_TABLE_NOT_AVAILABLE = 5;
  public static final int NAMESPACE_TABLE_NOT_AVAILABLE = 6;
  public static final int ACL_TABLE_NOT_AVAILABLE = 7;
  //exit code for update hbase rootdir owner
  public static final int NO_NEED_UPDATE_HBASE_DIR = 0;
  /**
   * These share the values 1 to 4 with the health-check codes above, so callers must know which
   * tool they ran.
   */
  public static final int GET_CONFIGURATION_FAILED = 1;
  public static final int CHGRP_FAILED = 2;
  public static final int CHOWN_FAILED = 3;
  public static final int GET_HBASE_CONF_DIR_FAILED = 4;
  public static final String ACTIVE = "Active";
  /**
   * Milliseconds: AvailabilityCheck waits at most this long, 60 seconds, for a connection before
   * returning LOSS_CONNECTION.
   */
  public static final long CONNECTION_TIMEOUT = 60000L;
  public static final String USER_NAME = "hbase";
  public static final String USER_GROUP = "hadoop";
  public static final String HBASE_DIR = "/hbase";

  public static final int OTHER_EXCEPTION = 100;
  public static final int LOSS_CONNECTION = 200;

  /**
   * Resolves to hbase:acl, the access-control table in the system namespace, whose enabled state
   * the health check tests.
   */
  public static final TableName ACL_TABLE_NAME = TableName.valueOf(
      NamespaceDescriptor.SYSTEM_NAMESPACE_NAME_STR, "acl");
  public static final TableName HINDEX_TABLE_NAME = TableName.valueOf(
      NamespaceDescriptor.SYSTEM_NAMESPACE_NAME_STR, "hindex");

  public static final String HBASE_KMS_ENCRYPT_PROVIDER = "hadoop.security.key.provider.path";
}
