/*
 * Runs a multi-index rebuild end to end from run. It parses the arguments, reads the data table's
 * physical name and columns through Phoenix, and writes the column list, the qualified index names
 * and the physical name into the configuration before the job copies it. The job reads the data
 * table or a fresh snapshot of it, maps rows to index KeyValues, and writes HFiles split by the
 * physical table's regions. Those are bulk loaded, the indexes set ACTIVE and the work folder
 * deleted. A snapshot taken here is deleted in the finally block whether the run succeeds, fails
 * or throws.
 */
package org.apache.phoenix.mapreduce.index;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.RegionLocator;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.HFileOutputFormat2;
import org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil;
import org.apache.hadoop.hbase.tool.BulkLoadHFilesTool;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.apache.phoenix.mapreduce.util.ConnectionUtil;
import org.apache.phoenix.mapreduce.util.PhoenixConfigurationUtil;
import org.apache.phoenix.mapreduce.util.PhoenixRebuildMapReduceUtil;
import org.apache.phoenix.schema.PColumn;
import org.apache.phoenix.schema.PIndexState;
import org.apache.phoenix.schema.PTable;
import org.apache.phoenix.util.MetaDataUtil;
import org.apache.phoenix.util.PhoenixRuntime;
import org.apache.phoenix.util.SchemaUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rebuilds several indexes of one data table in one MapReduce job:
 * {@code [--schema S] --data-table T --index-table I1,I2 --output-path DIR [--snapshot]}.
 * PhoenixIndexRebuildImportMapper turns each data row (read from the table, or from a snapshot
 * of it) into the rows of every index; the HFiles are bulk-loaded into the physical table and the
 * indexes set ACTIVE.
 */
public class RebuildIndexTool extends Configured implements Tool {
    private static final Logger LOG = LoggerFactory.getLogger(RebuildIndexTool.class);

    /**
     * Columns the mapper selects from the data table; a value already in the configuration, e.g.
     * given with -D, is kept, otherwise all the data table's columns are used.
     */
    private static final String ALL_COLUMNS = "phoenix.datatable.all.columns";

    /**
     * Comma-separated qualified names of all the indexes being rebuilt.
     */
    private static final String MULTI_INDEXES = "phoenix.multi.indexs";

    private static void printUsage() {
        System.err.println("Usage: RebuildIndexTool [--schema <schema>] --data-table <table> "
            + "--index-table <index1,index2> --output-path <dir> [--snapshot]");
    }

    @Override
    public int run(String[] args) throws Exception {
        String schema = null;
        String dataTable = null;
        String indexTables = null;
        String output = null;
        boolean useSnapshot = false;
        // Each value flag must be followed by an argument: e.g. a trailing "--output-path" with
        // nothing after it fails the i + 1 check and prints the usage. A repeated flag keeps its
        // last value.
        for (int i = 0; i < args.length; i++) {
            if ("--snapshot".equals(args[i])) {
                useSnapshot = true;
            } else if (i + 1 < args.length && "--schema".equals(args[i])) {
                schema = args[++i];
            } else if (i + 1 < args.length && "--data-table".equals(args[i])) {
                dataTable = args[++i];
            } else if (i + 1 < args.length && "--index-table".equals(args[i])) {
                indexTables = args[++i];
            } else if (i + 1 < args.length && "--output-path".equals(args[i])) {
                output = args[++i];
            } else {
                printUsage();
                return -1;
            }
        }
        // The schema is optional and the other three are required; null and empty both count as
        // missing.
        if (StringUtils.isAnyEmpty(dataTable, indexTables, output)) {
            printUsage();
            return -1;
        }

        Configuration conf = HBaseConfiguration.create(getConf());
        String qDataTable = SchemaUtil.getQualifiedTableName(schema, dataTable);
        List<String> qIndexes = new ArrayList<>();
        // The indexes are qualified with the same schema as the data table.
        for (String index : indexTables.split(",")) {
            qIndexes.add(SchemaUtil.getQualifiedTableName(schema, index));
        }
        String physicalTable;
        List<String> columns = new ArrayList<>();
        try (Connection connection = ConnectionUtil.getInputConnection(conf)) {
            PTable pDataTable = PhoenixRuntime.getTableNoCache(connection, qDataTable);
            physicalTable = pDataTable.getPhysicalName().getString();
            for (PColumn column : pDataTable.getColumns()) {
                columns.add(column.getName().getString());
            }
        }
        // These settings go in before Job.getInstance, which copies the configuration; later
        // changes to conf would not reach the job.
        if (conf.get(ALL_COLUMNS) == null) {
            conf.set(ALL_COLUMNS, String.join(",", columns));
        }
        conf.set(MULTI_INDEXES, String.join(",", qIndexes));
        PhoenixConfigurationUtil.setPhysicalTableName(conf, physicalTable);

        // A random suffix keeps each run's work folder apart, e.g. DIR/T-<uuid> holding "restore"
        // and "hfiles".
        Path outputPath = new Path(output, physicalTable + "-" + UUID.randomUUID());
        String snapshotName = null;
        TableName hTableName = TableName.valueOf(physicalTable);
        try (org.apache.hadoop.hbase.client.Connection hConnection = ConnectionFactory.createConnection(conf);
            Admin admin = hConnection.getAdmin();
            Table table = hConnection.getTable(hTableName);
            RegionLocator locator = hConnection.getRegionLocator(hTableName)) {
            Job job = Job.getInstance(conf, "RebuildIndexTool-" + qDataTable + "-" + indexTables);
            job.setJarByClass(RebuildIndexTool.class);
            String[] selectColumns = conf.get(ALL_COLUMNS).split(",");
            if (useSnapshot) {
                // The snapshot name carries the current time so repeated runs get distinct names;
                // storing it here lets finally delete it.
                snapshotName = physicalTable + "-Snapshot-" + System.currentTimeMillis();
                admin.snapshot(snapshotName, hTableName);
                PhoenixRebuildMapReduceUtil.setInput(job, PhoenixIndexDBWritable.class, snapshotName, qDataTable,
                    new Path(outputPath, "restore"), null, selectColumns);
            } else {
                PhoenixRebuildMapReduceUtil.setInput(job, PhoenixIndexDBWritable.class, qDataTable, null,
                    selectColumns);
            }
            // Each index is upserted with its own columns, all but the view index id, whose value
            // Phoenix fills in itself and which the mapper can't take from the data row.
            try (Connection connection = ConnectionUtil.getInputConnection(conf)) {
                for (String index : qIndexes) {
                    List<String> indexColumns = new ArrayList<>();
                    for (PColumn column : PhoenixRuntime.getTableNoCache(connection, index).getColumns()) {
                        if (!MetaDataUtil.VIEW_INDEX_ID_COLUMN_NAME.equals(column.getName().getString())) {
                            indexColumns.add(column.toString());
                        }
                    }
                    PhoenixRebuildMapReduceUtil.setOutput(job, index, indexColumns.toArray(new String[0]));
                }
            }
            job.setMapperClass(PhoenixIndexRebuildImportMapper.class);
            job.setMapOutputKeyClass(ImmutableBytesWritable.class);
            job.setMapOutputValueClass(KeyValue.class);
            FileSystem fs = outputPath.getFileSystem(conf);
            // Partitions and sorts the map output per region of the physical table, using the
            // region boundaries the locator reports now, so every HFile fits one region.
            HFileOutputFormat2.configureIncrementalLoad(job, table.getDescriptor(), locator);
            HFileOutputFormat2.setOutputPath(job, new Path(outputPath, "hfiles"));
            // Ships the HBase and Phoenix jars with the job so map tasks can load them.
            TableMapReduceUtil.addDependencyJars(job);
            TableMapReduceUtil.addDependencyJarsForClasses(job.getConfiguration(), PhoenixRuntime.class);
            // On failure the work folder is left in place and no index state changes.
            if (!job.waitForCompletion(true)) {
                LOG.error("RebuildIndexTool job failed: {}", job.getJobID());
                return -1;
            }
            // The index rows go into the data table's physical table, the one the HFiles were
            // split for.
            new BulkLoadHFilesTool(conf).doBulkLoad(new Path(outputPath, "hfiles"), admin, table, locator);
            try (Connection connection = ConnectionUtil.getInputConnection(conf)) {
                // Indexes are made ACTIVE only after the bulk load has returned.
                for (String index : indexTables.split(",")) {
                    IndexToolUtil.updateIndexState(connection, qDataTable, index, PIndexState.ACTIVE);
                }
            }
            // Removed only on success; a thrown exception leaves it.
            fs.delete(outputPath, true);
            LOG.info("Rebuilt indexes {} of {}", qIndexes, qDataTable);
            return 0;
        } finally {
            if (snapshotName != null) {
                // A new connection, because the one opened by the try above is already closed
                // here.
                try (org.apache.hadoop.hbase.client.Connection hConnection = ConnectionFactory.createConnection(conf);
                    Admin admin = hConnection.getAdmin()) {
                    admin.deleteSnapshot(snapshotName);
                }
            }
        }
    }

    public static void main(String[] args) throws Exception {
        // ToolRunner applies generic options such as -D to the configuration before run, whose
        // return value becomes the exit code.
        System.exit(ToolRunner.run(HBaseConfiguration.create(), new RebuildIndexTool(), args));
    }
}
