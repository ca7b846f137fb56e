package org.apache.hadoop.hbase.index;

import java.io.DataInput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.exceptions.DeserializationException;
import org.apache.hadoop.hbase.hindex.server.builder.ValuePartition;
import org.apache.hadoop.hbase.util.Bytes;

import com.google.common.io.ByteStreams;
import com.huawei.hadoop.hbase.hindex.tools.HIndexMigrationUtils;

/**
 * Stand-in for the older vendor HBase index's list of a table's indices (not on Maven Central), read
 * from the table attribute INDEX_SPEC: int count, then per index its name (Bytes.writeByteArray),
 * int column count, per column family, qualifier, value type (byte arrays), int max value length,
 * partition type (UTF) and, for SEPARATOR/SPATIAL, the partition's bytes (read as
 * HIndexMigrationUtils reads them); then int max versions and long time to live.
 */
public class TableIndices {
    private final List<IndexSpecification> indices = new ArrayList<>();

    public void readFields(byte[] bytes) throws IOException {
        DataInput in = ByteStreams.newDataInput(bytes);
        try {
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                IndexSpecification spec = new IndexSpecification(Bytes.toString(Bytes.readByteArray(in)));
                int columns = in.readInt();
                for (int c = 0; c < columns; c++) {
                    byte[] family = Bytes.readByteArray(in);
                    byte[] qualifier = Bytes.readByteArray(in);
                    String valueType = Bytes.toString(Bytes.readByteArray(in));
                    int maxValueLength = in.readInt();
                    String partition = in.readUTF();
                    ValuePartition valuePartition = null;
                    if ("SEPARATOR".equals(partition)) {
                        valuePartition = HIndexMigrationUtils.parseFromSeparatorPartition(Bytes.readByteArray(in));
                    } else if ("SPATIAL".equals(partition)) {
                        valuePartition = HIndexMigrationUtils.parseFromSpatialPartition(Bytes.readByteArray(in));
                    }
                    spec.getIndexColumns().add(new ColumnQualifier(family, qualifier, valueType, maxValueLength,
                        valuePartition));
                }
                in.readInt();
                in.readLong();
                indices.add(spec);
            }
        } catch (IllegalStateException | DeserializationException e) {
            // the guava input wraps an EOF
            throw new IOException("Bad index specification", e);
        }
    }

    public List<IndexSpecification> getIndices() {
        return indices;
    }
}
