package org.apache.hadoop.hbase.hindex.common;

import org.apache.hadoop.hbase.TableName;

/**
 * Stand-in for the secondary-index product's constants (not on Maven Central): the name of its
 * index meta table (the stand-in HIndexAdmin creates it when it first adds an index).
 */
public final class Constants {
    public static final TableName INDEX_META_TABLE = TableName.valueOf("hbase:hindex");

    private Constants() {
    }
}
