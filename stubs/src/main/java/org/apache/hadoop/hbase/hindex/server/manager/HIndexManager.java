package org.apache.hadoop.hbase.hindex.server.manager;

/**
 * Stand-in for the vendor HBase secondary index's manager (not on Maven Central): only the states
 * of an index.
 */
public final class HIndexManager {
    private HIndexManager() {
    }

    public enum IndexState {
        INACTIVE, BUILDING, ACTIVE
    }
}
