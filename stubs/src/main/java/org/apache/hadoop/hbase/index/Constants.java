package org.apache.hadoop.hbase.index;

import org.apache.hadoop.hbase.util.Bytes;

/**
 * Stand-in for the older vendor HBase index ("_idx" tables, not on Maven Central): the family and
 * qualifier of the index rows in a table's "_idx" table.
 */
public final class Constants {
    public static final byte[] IDX_COL_FAMILY = Bytes.toBytes("d");
    public static final byte[] IDX_COL_QUAL = Bytes.toBytes("q");
    public static final String INDEX_TABLE_SUFFIX = "_idx";

    private Constants() {
    }
}
