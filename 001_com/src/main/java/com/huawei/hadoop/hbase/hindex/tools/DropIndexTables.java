/*
 * Command-line tool that drops the "_idx" index tables belonging to HBase user tables. It lists
 * all tables and keeps those that ToolCommonUtils reports as indexed. When exactly one argument is
 * given, it narrows them to a comma-separated list of names. For each remaining table it disables
 * and deletes the matching index table. It returns 1 on any exception and 0 otherwise, including
 * when nothing matches.
 */
package com.huawei.hadoop.hbase.hindex.tools;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class DropIndexTables extends Configured implements Tool {

  private static final Log LOG = LogFactory.getLog(DropIndexTables.class);
  private static Configuration conf = null;

  @Override
  public int run(String[] args) throws Exception {
    // Adds HBase resource defaults on top of the configuration that ToolRunner injected, so
    // generic command-line options still apply.
    conf = HBaseConfiguration.create(getConf());

    // The connection and admin are closed when the block exits, including on the early return.
    try (Connection conn = ConnectionFactory.createConnection(conf);
         Admin admin = conn.getAdmin()) {

      HTableDescriptor[] tableDescs = admin.listTables();
      List<HTableDescriptor> indexedTableDescs =
          ToolCommonUtils.filterIndexedTableDesc(tableDescs, admin);

      // An optional comma-separated list of user tables restricts which index tables are dropped
      if (args.length == 1) {
        // Names must match getNameAsString exactly, so a space after a comma prevents a match; for
        // example, "t1,t2" keeps only t1 and t2.
        String[] tables = args[0].split(",");
        List<String> tableList = Arrays.asList(tables);
        Iterator<HTableDescriptor> itr = indexedTableDescs.iterator();

        while (itr.hasNext()) {
          HTableDescriptor htd = itr.next();

          if (!tableList.contains(htd.getNameAsString())) {
            // Removing through the iterator rather than the list keeps the loop valid.
            itr.remove();
          }
        }
      }

      if (indexedTableDescs.isEmpty()) {
        LOG.warn("No index table found. Quit!!!");
        return 0;
      }
      for (HTableDescriptor htd : indexedTableDescs) {
        // For example, user table t1 maps to index table t1_idx.
        TableName indexTableName = TableName.valueOf(htd.getNameAsString() +
            "_idx");

        if (!admin.tableExists(indexTableName)) {
          LOG.warn("Index table for " + htd.getNameAsString() + " does not " +
              "exist.");
          continue;
        }

        // HBase deletes only disabled tables, so an enabled one is disabled first.
        if (admin.isTableEnabled(indexTableName)) {
          admin.disableTable(indexTableName);
          LOG.info("Table " + indexTableName.getNameAsString() + " disabled" +
              ".");
        }

        admin.deleteTable(indexTableName);
        LOG.info("Table " + indexTableName.getNameAsString() + " deleted.");
      }

    } catch (Exception e) {
      // A failure ends the loop, and tables already deleted stay deleted.
      LOG.error("Drop table failed.", e);
      return 1;
    }

    return 0;
  }

  /**
   * The main entry point for DropIndexTables.
   *
   * @param args input arguments.
   * @throws Exception when running the job.
   */
  public static void main(String[] args) throws Exception {
    System.exit(ToolRunner.run(new DropIndexTables(), args));
  }
}
