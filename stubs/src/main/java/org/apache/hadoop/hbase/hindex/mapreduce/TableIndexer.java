/*
 * A map-only MapReduce job builds index rows for chosen indices of one table, then enables those
 * indices. run reads the table and the '#'-separated index names and returns -1 when either is
 * missing or the matching index count differs from the name count. It then scans the whole table
 * without block caching. Each mapper's setup loads region boundaries and index metadata, and map
 * copies a row's cells into a Put and emits its index Puts. With no reducers, these Puts go
 * straight into the table. Success returns 0 and failure returns 1.
 */
package org.apache.hadoop.hbase.hindex.mapreduce;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.RegionLocator;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.hindex.client.HIndexAdmin;
import org.apache.hadoop.hbase.hindex.common.HIndexSpecification;
import org.apache.hadoop.hbase.hindex.server.builder.HIndexUtils;
import org.apache.hadoop.hbase.hindex.server.manager.HIndexManager;
import org.apache.hadoop.hbase.hindex.server.manager.HIndexMetaData;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil;
import org.apache.hadoop.hbase.mapreduce.TableMapper;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * Stand-in for the vendor HBase secondary index's index builder (not on Maven Central): a map-only
 * job over -Dtablename.to.index that writes the index rows of -Dindexnames.to.build=a#b into the
 * table, then enables those indices. Exit 0 on success, 1 when the job fails, -1 on wrong input.
 */
public class TableIndexer extends Configured implements Tool {
    public static final String TABLENAME_TO_INDEX = "tablename.to.index";
    public static final String INDEXNAMES_TO_BUILD = "indexnames.to.build";

    /**
     * Turns each row into the index rows of the indices being built.
     */
    public static class IndexBuildMapper extends TableMapper<ImmutableBytesWritable, Put> {
        private List<HIndexMetaData> indices;
        private byte[][] startKeys;
        private byte[][] endKeys;

        @Override
        protected void setup(Context context) throws IOException {
            Configuration conf = context.getConfiguration();
            TableName table = TableName.valueOf(conf.get(TABLENAME_TO_INDEX));
            try (Connection conn = ConnectionFactory.createConnection(conf);
                    RegionLocator locator = conn.getRegionLocator(table)) {
                startKeys = locator.getStartKeys();
                endKeys = locator.getEndKeys();
                indices = getIndices(conn.getAdmin(), table, Arrays.asList(conf.get(INDEXNAMES_TO_BUILD).split("#")));
            }
        }

        @Override
        protected void map(ImmutableBytesWritable row, Result value, Context context)
                throws IOException, InterruptedException {
            Put put = new Put(row.copyBytes());
            for (Cell cell : value.rawCells()) {
                put.add(cell);
            }
            for (Put indexPut : HIndexMapReduceUtil.getIndexPut(put, indices, startKeys, endKeys)) {
                context.write(new ImmutableBytesWritable(indexPut.getRow()), indexPut);
            }
        }
    }

    static List<HIndexMetaData> getIndices(Admin admin, TableName table, List<String> names) throws IOException {
        try (HIndexAdmin indexAdmin = new HIndexAdmin(admin)) {
            byte[] family = Bytes.toBytes(HIndexUtils.getIndexColumnFamily(admin.getDescriptor(table)));
            List<HIndexMetaData> indices = new ArrayList<>();
            for (Pair<HIndexSpecification, HIndexManager.IndexState> index : indexAdmin.listIndices(table)) {
                if (names.contains(index.getFirst().getNameAsString())) {
                    indices.add(new HIndexMetaData(index.getFirst(), family, index.getSecond()));
                }
            }
            return indices;
        }
    }

    @Override
    public int run(String[] args) throws Exception {
        Configuration conf = HBaseConfiguration.create(getConf());
        String tableName = conf.get(TABLENAME_TO_INDEX);
        String indexNames = conf.get(INDEXNAMES_TO_BUILD);
        if (tableName == null || indexNames == null) {
            System.err.println("Usage: TableIndexer -D" + TABLENAME_TO_INDEX + "=<table> -D" + INDEXNAMES_TO_BUILD
                + "=<index1>#<index2>...");
            return -1;
        }
        TableName table = TableName.valueOf(tableName);
        List<String> names = Arrays.asList(indexNames.split("#"));
        try (Connection conn = ConnectionFactory.createConnection(conf)) {
            if (getIndices(conn.getAdmin(), table, names).size() != names.size()) {
                System.err.println("Table " + tableName + " has not all the indices " + names);
                return -1;
            }
            Scan scan = new Scan();
            scan.setCacheBlocks(false);
            Job job = Job.getInstance(conf, "TableIndexer_" + tableName);
            job.setJarByClass(TableIndexer.class);
            TableMapReduceUtil.initTableMapperJob(tableName, scan, IndexBuildMapper.class,
                ImmutableBytesWritable.class, Put.class, job);
            TableMapReduceUtil.initTableReducerJob(tableName, null, job);
            job.setNumReduceTasks(0);
            if (!job.waitForCompletion(true)) {
                return 1;
            }
            new HIndexAdmin(conn.getAdmin()).enableIndices(table, names);
            return 0;
        }
    }

    public static void main(String[] args) throws Exception {
        System.exit(ToolRunner.run(new TableIndexer(), args));
    }
}
