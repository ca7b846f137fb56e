package org.apache.hadoop.hbase.hindex.mapreduce;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.hindex.common.ColumnQualifier;
import org.apache.hadoop.hbase.hindex.server.manager.HIndexMetaData;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Stand-in for the vendor HBase secondary index's MapReduce helper (not on Maven Central). An index
 * row sits in the region of its data row: start key of that region + index name + 0 + each indexed
 * value (or its partition) followed by 0 + data row key; one cell index-family:q, empty value.
 */
public final class HIndexMapReduceUtil {
    public static final byte[] INDEX_QUALIFIER = Bytes.toBytes("q");
    static final byte SEPARATOR = 0;

    private HIndexMapReduceUtil() {
    }

    public static List<Put> getIndexPut(Put put, List<HIndexMetaData> indices, byte[][] startKeys, byte[][] endKeys) {
        return getIndexPut(put, indices, startKeys, endKeys, false);
    }

    /**
     * @param partialPutAllowed whether a row lacking some indexed columns is indexed (with empty values)
     */
    public static List<Put> getIndexPut(Put put, List<HIndexMetaData> indices, byte[][] startKeys,
            byte[][] endKeys, boolean partialPutAllowed) {
        List<Put> indexPuts = new ArrayList<>();
        byte[] row = put.getRow();
        byte[] regionStart = HConstants.EMPTY_START_ROW;
        for (int i = 0; i < startKeys.length; i++) {
            if (Bytes.compareTo(row, startKeys[i]) >= 0
                    && (endKeys[i].length == 0 || Bytes.compareTo(row, endKeys[i]) < 0)) {
                regionStart = startKeys[i];
            }
        }
        for (HIndexMetaData index : indices) {
            ByteArrayOutputStream key = new ByteArrayOutputStream();
            key.write(regionStart, 0, regionStart.length);
            byte[] name = index.getIndexSpec().getName().copyBytes();
            key.write(name, 0, name.length);
            key.write(SEPARATOR);
            boolean complete = true;
            for (ColumnQualifier column : index.getIndexSpec().getIndexColumns()) {
                List<Cell> cells = put.get(column.getColumnFamily(), column.getQualifier());
                byte[] value = cells.isEmpty() ? new byte[0] : CellUtil.cloneValue(cells.get(0));
                complete &= !cells.isEmpty();
                if (column.getValuePartition() != null) {
                    value = column.getValuePartition().getPartOfValue(value);
                }
                key.write(value, 0, value.length);
                key.write(SEPARATOR);
            }
            if (complete || partialPutAllowed) {
                key.write(row, 0, row.length);
                indexPuts.add(new Put(key.toByteArray()).addColumn(index.getIndexFamily(), INDEX_QUALIFIER,
                    HConstants.EMPTY_BYTE_ARRAY));
            }
        }
        return indexPuts;
    }
}
