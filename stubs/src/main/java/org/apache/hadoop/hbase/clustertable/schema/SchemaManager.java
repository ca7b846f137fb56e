package org.apache.hadoop.hbase.clustertable.schema;

import java.io.IOException;
import java.util.Collection;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.clustertable.client.CTBase;

/**
 * Stand-in for the clustered-table product's schema cache: holds the cluster tables read from
 * the meta table, refreshed on request.
 */
public final class SchemaManager {
    private final Configuration conf;
    private Collection<ClusterTableInfo> tables;

    private SchemaManager(Configuration conf) {
        this.conf = conf;
    }

    public static SchemaManager getInstance(Configuration conf) {
        return new SchemaManager(conf);
    }

    public void initOrRefreshLocalCache(boolean force) throws IOException {
        if (force || tables == null) {
            CTBase ctBase = new CTBase(conf, false);
            try {
                tables = ctBase.listClusterTables();
            } finally {
                ctBase.stop("refreshed");
            }
        }
    }
}
