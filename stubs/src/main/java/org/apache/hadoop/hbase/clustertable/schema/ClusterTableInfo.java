package org.apache.hadoop.hbase.clustertable.schema;

/**
 * Stand-in for the clustered-table product's table bean: a cluster table's name.
 */
public class ClusterTableInfo {
    private final String tableName;

    public ClusterTableInfo(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }
}
