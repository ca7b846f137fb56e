package org.apache.hadoop.hbase.hindex.mapreduce;

import org.apache.hadoop.hbase.mapreduce.HFileOutputFormat2;

/**
 * Stand-in for the vendor HBase secondary index's HFile output format (not on Maven Central). The
 * index rows are ordinary rows of the table's index family (built by HIndexMapReduceUtil), so the
 * HFiles are written as HFileOutputFormat2 writes them.
 */
public class HIndexHFileOutputFormat2 extends HFileOutputFormat2 {
}
