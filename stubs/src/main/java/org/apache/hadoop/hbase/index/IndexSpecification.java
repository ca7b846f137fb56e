package org.apache.hadoop.hbase.index;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the older vendor HBase index's index definition (not on Maven Central): a name and
 * its columns, in order.
 */
public class IndexSpecification {
    private final String name;
    private final List<ColumnQualifier> columns = new ArrayList<>();

    public IndexSpecification(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<ColumnQualifier> getIndexColumns() {
        return columns;
    }
}
