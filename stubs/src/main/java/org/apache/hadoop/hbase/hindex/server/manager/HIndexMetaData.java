package org.apache.hadoop.hbase.hindex.server.manager;

import org.apache.hadoop.hbase.hindex.common.HIndexSpecification;

/**
 * Stand-in for the vendor HBase secondary index's index metadata (not on Maven Central): an index,
 * the family its rows go to, and its state.
 */
public class HIndexMetaData {
    private final HIndexSpecification spec;
    private final byte[] indexFamily;
    private final HIndexManager.IndexState state;

    public HIndexMetaData(HIndexSpecification spec, byte[] indexFamily, HIndexManager.IndexState state) {
        this.spec = spec;
        this.indexFamily = indexFamily;
        this.state = state;
    }

    public HIndexSpecification getIndexSpec() {
        return spec;
    }

    public byte[] getIndexFamily() {
        return indexFamily;
    }

    public HIndexManager.IndexState getState() {
        return state;
    }
}
