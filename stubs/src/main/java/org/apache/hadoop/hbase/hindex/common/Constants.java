package org.apache.hadoop.hbase.hindex.common;

import org.apache.hadoop.hbase.TableName;

/**
 * Stand-in for the secondary-index product's constants (not on Maven Central): the name of its
 * index meta table. Nothing here creates that table; code that looks for it finds it absent.
 */
public final class Constants {
    public static final TableName INDEX_META_TABLE = TableName.valueOf("hbase:hindex");

    private Constants() {
    }
}
