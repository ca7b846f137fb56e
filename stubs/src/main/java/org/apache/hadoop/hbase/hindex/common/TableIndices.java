package org.apache.hadoop.hbase.hindex.common;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the vendor HBase secondary index's list of a table's indices (not on Maven Central).
 */
public class TableIndices {
    private final List<HIndexSpecification> indices = new ArrayList<>();

    public void addIndex(HIndexSpecification index) {
        indices.add(index);
    }

    public void addIndexes(List<HIndexSpecification> indexes) {
        indices.addAll(indexes);
    }

    public List<HIndexSpecification> getIndices() {
        return indices;
    }

    @Override
    public String toString() {
        return indices.toString();
    }
}
