package org.apache.hadoop.hbase.index;

/**
 * Stand-in for the older vendor HBase index's indexed column (not on Maven Central): family,
 * qualifier, value type name and the length a PADDED index pads its value to.
 */
public class ColumnQualifier {
    private final byte[] family;
    private final byte[] qualifier;
    private final String valueType;
    private final int maxValueLength;

    public ColumnQualifier(byte[] family, byte[] qualifier, String valueType, int maxValueLength) {
        this.family = family;
        this.qualifier = qualifier;
        this.valueType = valueType;
        this.maxValueLength = maxValueLength;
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
}
