package org.apache.phoenix.mapreduce;

import java.util.List;

import org.apache.hadoop.hbase.client.Scan;

/**
 * The split of a rebuild job: the scans of one Phoenix input split.
 */
public class PhoenixRebuildInputSplit extends PhoenixInputSplit {
    public PhoenixRebuildInputSplit() {
    }

    public PhoenixRebuildInputSplit(List<Scan> scans, long regionSize, String regionLocation) {
        super(scans, regionSize, regionLocation);
    }
}
