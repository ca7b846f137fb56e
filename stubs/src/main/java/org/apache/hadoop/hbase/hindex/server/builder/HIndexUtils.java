package org.apache.hadoop.hbase.hindex.server.builder;

import org.apache.hadoop.hbase.client.ColumnFamilyDescriptor;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Stand-in for the vendor HBase secondary index's utilities (not on Maven Central): the index
 * column family is the table's family with the attribute IS_INDEXED=true.
 */
public final class HIndexUtils {
    public static final String IS_INDEXED = "IS_INDEXED";

    private HIndexUtils() {
    }

    /**
     * @return the name of the table's index column family, or null if it has none
     */
    public static String getIndexColumnFamily(TableDescriptor descriptor) {
        for (ColumnFamilyDescriptor family : descriptor.getColumnFamilies()) {
            if (Boolean.parseBoolean(Bytes.toString(family.getValue(Bytes.toBytes(IS_INDEXED))))) {
                return family.getNameAsString();
            }
        }
        return null;
    }
}
