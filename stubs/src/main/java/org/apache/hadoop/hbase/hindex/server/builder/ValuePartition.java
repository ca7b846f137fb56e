package org.apache.hadoop.hbase.hindex.server.builder;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.hbase.util.Bytes;

/**
 * Stand-in for the vendor HBase secondary index's value partition (not on Maven Central): the part
 * of a cell value that goes into the index.
 */
public abstract class ValuePartition {
    public abstract byte[] getPartOfValue(byte[] value);

    abstract void write(DataOutput out) throws IOException;

    public static void write(ValuePartition partition, DataOutput out) throws IOException {
        if (partition == null) {
            out.writeUTF("NONE");
        } else {
            out.writeUTF(partition instanceof SeparatorPartition ? "SEPARATOR" : "SPATIAL");
            partition.write(out);
        }
    }

    public static ValuePartition read(DataInput in) throws IOException {
        String type = in.readUTF();
        if ("SEPARATOR".equals(type)) {
            return new SeparatorPartition(Bytes.readByteArray(in), in.readInt());
        } else if ("SPATIAL".equals(type)) {
            return new SpatialPartition(in.readInt(), in.readInt());
        }
        return null;
    }
}
