/*
 * Gathers every delete cell of one row from all the Deletes grouped under it and emits them sorted
 * by CellComparator.
 */
package com.huawei.hadoop.hbase.tools.bulkload;

import java.io.IOException;
import java.util.List;
import java.util.TreeSet;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellComparator;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.mapreduce.Reducer;

/**
 * Writes the delete markers of each row in cell order, as HFileOutputFormat2 needs them.
 */
public class DeleteSortReducer extends Reducer<ImmutableBytesWritable, Delete, ImmutableBytesWritable, Cell> {
    @Override
    protected void reduce(ImmutableBytesWritable row, Iterable<Delete> deletes, Context context)
            throws IOException, InterruptedException {
        // A TreeSet both sorts cells and drops those that compare equal. A marker that appears in
        // two Deletes with the same family, qualifier, timestamp and type is therefore written
        // only once.
        TreeSet<Cell> sorted = new TreeSet<>(CellComparator.getInstance());
        for (Delete delete : deletes) {
            for (List<Cell> cells : delete.getFamilyCellMap().values()) {
                sorted.addAll(cells);
            }
        }
        for (Cell cell : sorted) {
            context.write(row, cell);
        }
    }
}
