/*
 * Constants shared by the index tools: table attribute keys and values, thread pool bounds, the
 * index table suffix, a retry count, the value type names used in serialized specifications and
 * the name of the index metadata table.
 */
package com.huawei.hadoop.hbase.hindex.tools;

import org.apache.hadoop.hbase.NamespaceDescriptor;
import org.apache.hadoop.hbase.util.Bytes;

public final class ToolConstants {

  private ToolConstants() {
  }

  final static String IDX_COL_FAMILY_STRING = "d";
  final static byte[] IDX_COL_FAMILY = Bytes.toBytes(IDX_COL_FAMILY_STRING);
  final static byte[] INDEX_SPEC_KEY = Bytes.toBytes("INDEX_SPEC");
  final static String INDEX_STORAGE_TYPE = "INDEX_STORAGE_TYPE";
  final static String PADDED_TYPE_STORAGE = "PADDED";
  final static String DELIMITER_TYPE_STORAGE = "DELIMITED";

  final static String THREADPOOL_SIZE = "threadpool.size";
  final static int DEFAULT_THREADPOOL_SIZE = 5;
  /**
   * Upper and lower bounds applied by ToolCommonUtils.initThreadPoolSize.
   */
  final static int MAXIMUM_THREADPOOL_SIZE = 100;
  final static String INDEX_TABLE_SUFFIX = "_idx";
  final static int DEFAULT_NUM_OF_RETRIES = 10;

  final static String IDX_TD_ATTR_PREFIX = "IDX#";

  final static String HINDEX_SPLIT_POLICY_STRING = "org.apache.hadoop.hbase.regionserver.HIndexSplitPolicy";

  /**
   * Serialized specifications hold these constant names as strings, which are resolved with
   * valueOf, so renaming a constant breaks reading them.
   */
  enum ValueType {
    String, Int, Float, Long, Double, Short, Byte, Char
  };

  final static String IS_INDEXED = "IS_INDEXED";
  /**
   * Resolves inside HBase's system namespace, giving "hbase:hindex".
   */
  final static String INDEX_META_TABLE = NamespaceDescriptor.SYSTEM_NAMESPACE_NAME_STR + ':'
      + "hindex";

}
