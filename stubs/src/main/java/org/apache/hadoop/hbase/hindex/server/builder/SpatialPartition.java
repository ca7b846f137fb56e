package org.apache.hadoop.hbase.hindex.server.builder;

import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.hbase.util.Bytes;

/**
 * Stand-in for the vendor HBase secondary index's spatial partition (not on Maven Central): length
 * bytes of the value from offset.
 */
public class SpatialPartition extends ValuePartition {
    private final int offset;
    private final int length;

    public SpatialPartition(int offset, int length) {
        this.offset = offset;
        this.length = length;
    }

    @Override
    public byte[] getPartOfValue(byte[] value) {
        if (offset >= value.length) {
            return new byte[0];
        }
        return Bytes.copy(value, offset, Math.min(length, value.length - offset));
    }

    @Override
    void write(DataOutput out) throws IOException {
        out.writeInt(offset);
        out.writeInt(length);
    }
}
