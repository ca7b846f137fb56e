package org.apache.hadoop.hbase.hindex.server.builder;

import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.hbase.util.Bytes;

/**
 * Stand-in for the vendor HBase secondary index's separator partition (not on Maven Central): the
 * position-th (1-based) part of the value split at the separator.
 */
public class SeparatorPartition extends ValuePartition {
    private final byte[] separator;
    private final int position;

    public SeparatorPartition(byte[] separator, int position) {
        this.separator = separator;
        this.position = position;
    }

    @Override
    public byte[] getPartOfValue(byte[] value) {
        int start = 0;
        for (int part = 1; part < position; part++) {
            int found = Bytes.indexOf(Bytes.copy(value, start, value.length - start), separator);
            if (found < 0) {
                return new byte[0];
            }
            start += found + separator.length;
        }
        int end = Bytes.indexOf(Bytes.copy(value, start, value.length - start), separator);
        return Bytes.copy(value, start, end < 0 ? value.length - start : end);
    }

    @Override
    void write(DataOutput out) throws IOException {
        Bytes.writeByteArray(out, separator);
        out.writeInt(position);
    }
}
