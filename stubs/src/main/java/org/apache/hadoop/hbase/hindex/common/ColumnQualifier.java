package org.apache.hadoop.hbase.hindex.common;

import org.apache.hadoop.hbase.hindex.server.builder.ValuePartition;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Stand-in for the vendor HBase secondary index's index column (not on Maven Central).
 */
public class ColumnQualifier {
    private final byte[] family;
    private final byte[] qualifier;
    private final HIndexSpecification.ValueType valueType;
    private final ValuePartition valuePartition;

    public ColumnQualifier(byte[] family, byte[] qualifier, HIndexSpecification.ValueType valueType,
            ValuePartition valuePartition) {
        this.family = family;
        this.qualifier = qualifier;
        this.valueType = valueType;
        this.valuePartition = valuePartition;
    }

    public byte[] getColumnFamily() {
        return family;
    }

    public byte[] getQualifier() {
        return qualifier;
    }

    public String getQualifierString() {
        return Bytes.toString(qualifier);
    }

    public HIndexSpecification.ValueType getValueType() {
        return valueType;
    }

    public ValuePartition getValuePartition() {
        return valuePartition;
    }

    @Override
    public String toString() {
        return Bytes.toString(family) + ':' + getQualifierString() + '(' + valueType + ')';
    }
}
