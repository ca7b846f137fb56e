package org.apache.hadoop.hbase.index.util;

import org.apache.hadoop.hbase.index.Constants;

/**
 * Stand-in for the older vendor HBase index's utilities (not on Maven Central).
 */
public final class IndexUtils {
    private IndexUtils() {
    }

    public static String getIndexTableName(String tableName) {
        return tableName + Constants.INDEX_TABLE_SUFFIX;
    }
}
