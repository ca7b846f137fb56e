/*
 * Runs a map-only MapReduce job that scans a user table and writes the Puts emitted by
 * IndexCreationMapper into that table's index table. run reads the table name, scan caching and
 * version count from the configuration and falls back to defaults for the numbers.
 * createMapReduceJob then builds the scan and the job, submits it and waits for it to finish,
 * exiting the JVM on any failure.
 */
package com.huawei.hadoop.hbase.hindex.tools;

import com.google.common.base.Function;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.index.TableIndices;
import org.apache.hadoop.hbase.index.util.IndexUtils;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableInputFormat;
import org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class TableIndexer extends Configured implements Tool {
  /**
   * These keys are read from the configuration; ToolCommonUtils.getArgsForToolRun can supply them
   * as -D options for ToolRunner.
   */
  public static final String TABLE_NAME_TO_INDEX = "tablename.to.index";
  public static final String NUM_VERSIONS = "num.versions";
  public static final String SCAN_CACHING = "scan.caching";
  private static final int DEFAULT_CACHING = 1000;
  private static final int DEFAULT_VERSIONS = 1;

  public int run(String[] args) throws Exception {
    // Layers HBase's configuration resources over the configuration that ToolRunner passes in.
    this.setConf(HBaseConfiguration.create(getConf()));
    Configuration conf = getConf();
    int caching = -1;
    int versions = -1;
    String tableNameToIndex = conf.get(TABLE_NAME_TO_INDEX);
    if (tableNameToIndex == null) {
      System.err.println("Table name cannot be null");
      return -1;
    }
    try {
      // parseInt(null) also throws NumberFormatException, so an unset key and a value such as
      // "abc" both fall back to 1000.
      caching = Integer.parseInt(conf.get(SCAN_CACHING));
    } catch (NumberFormatException nfe) {
      System.out
          .println("Number of rows for caching is not set or proper, using default value 1000");
      caching = DEFAULT_CACHING;
    }
    try {
      versions = Integer.parseInt(conf.get(NUM_VERSIONS));
    } catch (NumberFormatException nfe) {
      System.out.println("Number of versions is not set or proper, using default value 1");
      versions = DEFAULT_VERSIONS;
    }
    createMapReduceJob(tableNameToIndex, conf, caching, versions);
    return 0;
  }

  public static void main(String[] args) throws Exception {
    int status = ToolRunner.run(new TableIndexer(), args);
    System.exit(status);
  }

  private static void createMapReduceJob(String tableNameToIndex, Configuration conf, int caching,
      int versions) throws IOException, InterruptedException, ClassNotFoundException {
    // Block caching is turned off so that a full-table scan does not fill the region servers'
    // block cache.
    Scan s = new Scan();
    s.setCaching(caching);
    s.setMaxVersions(versions);
    s.setCacheBlocks(false);
    conf.set(TableInputFormat.INPUT_TABLE, tableNameToIndex);
    Job job = new Job(conf, "TableIndexer for rollback tool");
    TableMapReduceUtil.initTableMapperJob(tableNameToIndex, s, IndexCreationMapper.class,
        ImmutableBytesWritable.class, Put.class, job);
    // The output is the index table named by IndexUtils, with no reducer class. Setting zero
    // reduce tasks makes the mapper Puts go straight to the table output.
    TableMapReduceUtil.initTableReducerJob(IndexUtils.getIndexTableName(tableNameToIndex), null,
        job);
    job.setNumReduceTasks(0);
    job.setJarByClass(IndexCreationMapper.class);
    TableMapReduceUtil.addDependencyJars(job);
    // Also ships the jars holding Guava's Function and TableIndices with the job.
    TableMapReduceUtil.addDependencyJars(job.getConfiguration(), Function.class, TableIndices.class);
    // When ToolCommonUtils.TableIndexerSecurityManager is installed, these System.exit calls
    // surface as a RuntimeException instead of ending the JVM.
    try {
      job.submit();
    } catch (Exception e) {
      System.err.println("Job submit failed due to exception " + e);
      System.out.println("Please re-run the rollback tool after fixing the problem");
      System.exit(1);
    }
    try {
      job.waitForCompletion(true);
    } catch (Exception e) {
      System.err.println("Job submitted successfully but table indexer failed due to exception "
          + e + " Please check job status on yarn.");
      System.out
          .println("If job finished, this error can be ignored, else, please re-run the rollback tool after fixing the problem");
      System.exit(1);
    }
    // waitForCompletion can return without throwing after a failed job, so the job's success is
    // checked separately.
    if (!job.isSuccessful()) {
      System.err.println("Job failed. Please re-run the rollback tool.");
      System.exit(1);
    }
    assert job.isComplete();
  }
}
