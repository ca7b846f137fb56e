package org.apache.hadoop.hbase.index;

import org.apache.hadoop.hbase.hindex.server.builder.ValuePartition;

/**
 * Stand-in for the older vendor HBase index's indexed column (not on Maven Central): family,
 * qualifier, value type name, the length a PADDED index pads its value to and the partition of the
 * value that is indexed (null: the whole value).
 */
public class ColumnQualifier {
    private final byte[] family;
    private final byte[] qualifier;
    private final String valueType;
    private final int maxValueLength;
    private final ValuePartition valuePartition;

    public ColumnQualifier(byte[] family, byte[] qualifier, String valueType, int maxValueLength,
        ValuePartition valuePartition) {
        this.family = family;
        this.qualifier = qualifier;
        this.valueType = valueType;
        this.maxValueLength = maxValueLength;
        this.valuePartition = valuePartition;
    }

    public byte[] getColumnFamily() {
        return family;
    }

    public byte[] getQualifier() {
        return qualifier;
    }

    public String getValueType() {
        return valueType;
    }

    public int getMaxValueLength() {
        return maxValueLength;
    }

    public ValuePartition getValuePartition() {
        return valuePartition;
    }
}
