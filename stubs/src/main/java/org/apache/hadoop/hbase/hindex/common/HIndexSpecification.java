/*
 * Holds an index name, which must be non-empty letters, digits, underscore, dot or hyphen, plus
 * its ordered indexed columns. toBytes writes the name, the column count, then each column's
 * family, qualifier, type name and partition, and parseFrom reads them back in that order, so the
 * two must change together. Equality and hash use the name alone.
 */
package org.apache.hadoop.hbase.hindex.common;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.hindex.protobuf.generated.HIndexProtos;
import org.apache.hadoop.hbase.hindex.server.builder.ValuePartition;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Stand-in for the vendor HBase secondary index's index definition (not on Maven Central): a name
 * and the indexed columns, in order. Two definitions are equal when their names are.
 */
public class HIndexSpecification {
    public enum ValueType {
        STRING, INTEGER, FLOAT, LONG, DOUBLE, SHORT, BYTE, CHAR
    }

    private final byte[] name;
    private final List<ColumnQualifier> columns = new ArrayList<>();

    public HIndexSpecification(String name) {
        this(Bytes.toBytes(name));
    }

    public HIndexSpecification(byte[] name) {
        String text = Bytes.toString(name);
        if (text.isEmpty() || !text.matches("[A-Za-z0-9_.\\-]+")) {
            throw new IllegalArgumentException("Illegal index name " + text);
        }
        this.name = name;
    }

    public ImmutableBytesWritable getName() {
        return new ImmutableBytesWritable(name);
    }

    public String getNameAsString() {
        return Bytes.toString(name);
    }

    public void addIndexColumn(HColumnDescriptor family, String qualifier, ValueType type, ValuePartition partition) {
        columns.add(new ColumnQualifier(family.getName(), Bytes.toBytes(qualifier), type, partition));
    }

    public void addIndexColumn(HColumnDescriptor family, String qualifier, HIndexProtos.ColumnQualifier.ValueType type) {
        addIndexColumn(family, qualifier, ValueType.valueOf(type.name()), null);
    }

    public List<ColumnQualifier> getIndexColumns() {
        return columns;
    }

    /**
     * The form kept in the table descriptor.
     */
    public byte[] toBytes() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        Bytes.writeByteArray(out, name);
        out.writeInt(columns.size());
        for (ColumnQualifier column : columns) {
            Bytes.writeByteArray(out, column.getColumnFamily());
            Bytes.writeByteArray(out, column.getQualifier());
            out.writeUTF(column.getValueType().name());
            ValuePartition.write(column.getValuePartition(), out);
        }
        out.flush();
        return bytes.toByteArray();
    }

    public static HIndexSpecification parseFrom(DataInput in) throws IOException {
        HIndexSpecification spec = new HIndexSpecification(Bytes.readByteArray(in));
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            spec.columns.add(new ColumnQualifier(Bytes.readByteArray(in), Bytes.readByteArray(in),
                ValueType.valueOf(in.readUTF()), ValuePartition.read(in)));
        }
        return spec;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof HIndexSpecification && Bytes.equals(name, ((HIndexSpecification) other).name);
    }

    @Override
    public int hashCode() {
        return Bytes.hashCode(name);
    }

    @Override
    public String toString() {
        return getNameAsString() + columns;
    }
}
