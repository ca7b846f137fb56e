package org.apache.hadoop.hbase.regionserver;

/**
 * Stand-in for the vendor HBase secondary index's split policy (not on Maven Central), set on
 * indexed tables. An index row sits in its data row's region (prefixed with the region's start
 * key), so the stand-in never splits a region.
 */
public class HIndexSplitPolicy extends DisabledRegionSplitPolicy {
}
