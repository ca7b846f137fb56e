package org.apache.hadoop.hbase.clustertable.client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.clustertable.common.CTConstants;
import org.apache.hadoop.hbase.clustertable.schema.ClusterTableInfo;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Stand-in for the clustered-table product's client (not on Maven Central): lists the cluster
 * tables kept in its meta table (one row per table, row key = name).
 */
public class CTBase {
    private final Connection connection;
    private boolean stopped;

    public CTBase(Configuration conf, boolean initSchema) throws IOException {
        this.connection = ConnectionFactory.createConnection(conf);
    }

    public Collection<ClusterTableInfo> listClusterTables() throws IOException {
        List<ClusterTableInfo> tables = new ArrayList<>();
        try (Table meta = connection.getTable(CTConstants.CTBASE_META_TABLE);
             ResultScanner scanner = meta.getScanner(new Scan())) {
            for (Result row : scanner) {
                tables.add(new ClusterTableInfo(Bytes.toString(row.getRow())));
            }
        }
        return tables;
    }

    public boolean isStopped() {
        return stopped;
    }

    public void stop(String why) {
        try {
            connection.close();
        } catch (IOException e) {
            // closing on stop only
        }
        stopped = true;
    }
}
