package org.apache.phoenix.mapreduce;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.lib.db.DBWritable;

/**
 * Phoenix's input format (table, query or restored snapshot, as PhoenixRebuildMapReduceUtil set
 * it up) with its splits handed out as PhoenixRebuildInputSplit; Phoenix's record reader reads them.
 */
public class PhoenixRebuildInputFormat<T extends DBWritable> extends PhoenixInputFormat<T> {
    @Override
    public List<InputSplit> getSplits(JobContext context) throws IOException, InterruptedException {
        List<InputSplit> splits = new ArrayList<>();
        for (InputSplit split : super.getSplits(context)) {
            PhoenixInputSplit phoenixSplit = (PhoenixInputSplit) split;
            String[] locations = phoenixSplit.getLocations();
            splits.add(new PhoenixRebuildInputSplit(phoenixSplit.getScans(), phoenixSplit.getLength(),
                    locations.length == 0 ? null : locations[0]));
        }
        return splits;
    }
}
