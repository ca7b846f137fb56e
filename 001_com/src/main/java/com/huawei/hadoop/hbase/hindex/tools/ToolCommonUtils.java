/*
 * Shared helpers for the index tools. They select user tables that carry an index spec and have a
 * matching index table, derive index table names, bound the thread pool size taken from the
 * configuration, build -D arguments for ToolRunner and find the column family flagged as indexed.
 * A SecurityManager subclass turns System.exit into an exception so that a tool run in the same
 * JVM cannot end the process.
 */
package com.huawei.hadoop.hbase.hindex.tools;

import java.io.IOException;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;

public final class ToolCommonUtils {

  private static final Log LOG = LogFactory.getLog(ToolCommonUtils.class);

  private ToolCommonUtils() {
  }

  /**
   * Tables whose names end in "_idx" are skipped, as are tables with no INDEX_SPEC value. A table
   * that has a spec is kept only if admin reports that its index table exists; for example,
   * "orders" with a spec and an existing "orders_idx" is kept. Each table with a spec costs one
   * tableExists call.
   */
  static List<HTableDescriptor> filterIndexedTableDesc(HTableDescriptor[] tableDescs, Admin admin)
      throws IOException {
    List<HTableDescriptor> indexedTableDescs = new ArrayList<HTableDescriptor>();
    for (HTableDescriptor tableDesc : tableDescs) {
      String tableNameAsString = tableDesc.getNameAsString();
      if (!tableNameAsString.endsWith(ToolConstants.INDEX_TABLE_SUFFIX)) {
        byte[] indexSpecBytes = tableDesc.getValue(ToolConstants.INDEX_SPEC_KEY);
        if (null != indexSpecBytes) {
          if (admin.tableExists(getIndexTableName(tableDesc.getTableName()))) {
            // Table having index spec is a user table
            LOG.debug(tableNameAsString + " is an indexed user table.");
            indexedTableDescs.add(tableDesc);
          } else {
            // Table has index spec but does not have a corresponding index
            // table
            LOG.error(tableNameAsString
                + " is an indexed user table but, does not have a corresponding"
                + " index table. Skipping this table. " + "Please build data for the table manually.");
          }
        } else {
          // Either the table is a user table with no index OR a non-user table
          LOG.debug(tableNameAsString + " is a non-indexed user table.");
        }
      } else {
        // Most probably it is an index table
        LOG.trace(tableNameAsString + " is an index table.");
      }
    }
    return indexedTableDescs;
  }

  /**
   * The suffix is appended to the full name string, so the namespace is kept: "ns:t" becomes
   * "ns:t_idx".
   */
  static TableName getIndexTableName(TableName userTableName) {
    return TableName.valueOf(userTableName.getNameAsString() + ToolConstants.INDEX_TABLE_SUFFIX);
  }

  /**
   * A missing or non-numeric value throws NumberFormatException to the caller. Values are clamped:
   * 0 or -3 become 5, 150 becomes 100, and anything from 1 to 100 is kept.
   */
  static int initThreadPoolSize(Configuration conf) throws NumberFormatException {
    int threadpoolSize = Integer.parseInt(conf.get(ToolConstants.THREADPOOL_SIZE));
    if(threadpoolSize <= 0){
      threadpoolSize = ToolConstants.DEFAULT_THREADPOOL_SIZE;
      LOG.warn("Illegal Argument: Thread pool size cannot be 0 or negative. "
          + "Using default value " + threadpoolSize);
    } else if(threadpoolSize > ToolConstants.MAXIMUM_THREADPOOL_SIZE){
      threadpoolSize = ToolConstants.MAXIMUM_THREADPOOL_SIZE;
      LOG.warn("Illegal Argument: Thread pool size cannot be greater than 100. "
          + "Using maximum allowed value " + threadpoolSize);
    } else{
      LOG.info("Using the user passed thread pool size " + threadpoolSize);
    }
    return threadpoolSize;
  }

  /**
   * Turns each entry into "-Dkey=value" in the map's iteration order, so {k=v} gives ["-Dk=v"].
   */
  static String[] getArgsForToolRun(Map<String, String> argumentKVMap) {
    String[] argsArray = new String[argumentKVMap.size()];
    Iterator<Map.Entry<String, String>> it = argumentKVMap.entrySet().iterator();
    Map.Entry<String, String> pair;
    int i = 0;
    while (it.hasNext()) {
      pair = it.next();
      argsArray[i] = "-D" + pair.getKey() + "=" + pair.getValue();
      i++;
    }
    return argsArray;
  }

  static boolean isIndexFamily(HColumnDescriptor cf) {
    String value = cf.getValue(ToolConstants.IS_INDEXED);
    // Only the exact lowercase string "true" counts as indexed.
    if (value != null && value.equals("true")) {
      return true;
    }
    return false;
  }

  /**
   * Returns the name of the first flagged family, or an empty array when there is none;
   * hasIndexColumnFamily depends on that empty-array signal.
   */
  static byte[] getIndexColumnFamily(HTableDescriptor desc) {
    for (HColumnDescriptor cf : desc.getColumnFamilies()) {
      if (isIndexFamily(cf)) {
        return cf.getName();
      }
    }
    return new byte[0];
  }

  static boolean hasIndexColumnFamily(HTableDescriptor desc) {
    byte[] indexFamilyName = getIndexColumnFamily(desc);
    if (indexFamilyName.length != 0) {
      return true;
    }
    return false;
  }

  /**
   * checkExit throws so that the caller can catch an exit from TableIndexer. Both checkPermission
   * overrides do nothing, so installing this manager blocks nothing else.
   */
  static class TableIndexerSecurityManager extends SecurityManager {
    @Override
    public void checkExit(int status) {
      throw new RuntimeException("System.exit() was called from tableIndexer tool with exit code: " + status);
    }

    @Override
    public void checkPermission(Permission perm) {
      // allow anything else
    }

    @Override
    public void checkPermission(Permission perm, Object context) {
      // allow anything else
    }
  }
}
