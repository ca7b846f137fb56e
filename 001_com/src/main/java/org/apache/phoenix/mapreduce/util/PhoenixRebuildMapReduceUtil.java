package org.apache.phoenix.mapreduce.util;

import java.io.IOException;
import java.util.UUID;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.snapshot.RestoreSnapshotHelper;
import org.apache.hadoop.hbase.util.CommonFSUtils;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.db.DBWritable;
import org.apache.phoenix.mapreduce.PhoenixOutputFormat;
import org.apache.phoenix.mapreduce.PhoenixRebuildInputFormat;

/**
 * Static helpers that set the input format, output format and Phoenix rebuild settings on a Job's
 * configuration.
 */
public final class PhoenixRebuildMapReduceUtil {
    private PhoenixRebuildMapReduceUtil() {

    }

    /**
     * Sets the input of a given {@code Job} to read the data from a Phoenix table. The complete
     * table or a subset of the columns can be specified. Also supports selecting rows based on input
     * conditions
     * @param job {@code Job} that would fetch records
     * @param inputClass DBWritable class
     * @param tableName Input table name
     * @param conditions Condition to select a subset of the rows in the given table
     * @param fieldNames Fields that will be returned as part of the {@code ResultSet}
     */
    public static void setInput(final Job job,
                                final Class<? extends DBWritable> inputClass, final String tableName,
                                final String conditions, final String... fieldNames) {
        // Null conditions leave the condition setting untouched. Column names are always set, even
        // when none are given.
        final Configuration configuration = setInput(job, inputClass, tableName);

        if (conditions != null) {
            PhoenixRebuildConfigurationUtil.setInputTableConditions(configuration, conditions);
        }
        PhoenixRebuildConfigurationUtil.setSelectColumnNames(configuration, tableName, fieldNames);
    }

    /**
     * Sets the input of a given {@code Job} to read the data from a Phoenix table using the given
     * SQL query
     * @param job {@code Job} that would fetch records
     * @param inputClass DBWritable class
     * @param tableName Input table name
     * @param inputQuery SQL query to fetch records that are processed by the mappers
     */
    public static void setInput(final Job job,
                                final Class<? extends DBWritable> inputClass, final String tableName,
                                final String inputQuery) {
        // The query overload marks the schema type as QUERY after the shared setup.
        final Configuration configuration = setInput(job, inputClass, tableName);
        PhoenixRebuildConfigurationUtil.setInputQuery(configuration, inputQuery);
        PhoenixRebuildConfigurationUtil.setSchemaType(configuration, PhoenixRebuildConfigurationUtil.SchemaType.QUERY);
    }

    /**
     * Sets the input of a given {@code Job} to read the data from a snapshot of a Phoenix table. The
     * complete table or a subset of the columns can be specified. Also supports selecting rows based
     * on input conditions
     * @param job {@code Job} that would fetch records
     * @param inputClass DBWritable class
     * @param snapshotName Name of the snapshot to read from
     * @param tableName Input table name
     * @param restoreDir Directory under which the snapshot is restored
     * @param conditions Condition to select a subset of the rows in the given table
     * @param fieldNames Fields that will be returned as part of the {@code ResultSet}
     */
    public static void setInput(final Job job,
                                final Class<? extends DBWritable> inputClass,
                                final String snapshotName, final String tableName,
                                final Path restoreDir, final String conditions,
                                final String... fieldNames) throws IOException {
        // The shared snapshot setup already restores the snapshot and sets the schema type to
        // QUERY, even in this column-based overload.
        final Configuration configuration = setSnapshotInput(job, inputClass, snapshotName, tableName, restoreDir);
        if (conditions != null) {
            PhoenixRebuildConfigurationUtil.setInputTableConditions(configuration, conditions);
        }
        PhoenixRebuildConfigurationUtil.setSelectColumnNames(configuration, tableName, fieldNames);
    }

    /**
     * Sets the input of a given {@code Job} to read the data from a snapshot of a Phoenix table
     * using the given SQL query
     * @param job {@code Job} that would fetch records
     * @param inputClass DBWritable class
     * @param snapshotName Name of the snapshot to read from
     * @param tableName Input table name
     * @param restoreDir Directory under which the snapshot is restored
     * @param inputQuery SQL query to fetch records that are processed by the mappers
     */
    public static void setInput(final Job job,
                                final Class<? extends DBWritable> inputClass,
                                final String snapshotName, final String tableName,
                                final Path restoreDir, final String inputQuery) throws IOException {
        final Configuration configuration = setSnapshotInput(job, inputClass, snapshotName, tableName, restoreDir);
        // A null query leaves the input query unset; the schema type is still QUERY from the
        // shared setup.
        if (inputQuery != null) {
            PhoenixRebuildConfigurationUtil.setInputQuery(configuration, inputQuery);
        }
    }

    /**
     * Restores the named snapshot into a fresh directory and records everything a snapshot reader
     * needs in the job configuration.
     */
    private static Configuration setSnapshotInput(final Job job,
                                          final Class<? extends DBWritable> inputClass,
                                          final String snapshotName, final String tableName,
                                          Path restoreDir) throws IOException {
        job.setInputFormatClass(PhoenixRebuildInputFormat.class);
        final Configuration configuration = job.getConfiguration();
        PhoenixRebuildConfigurationUtil.setInputClass(configuration, inputClass);
        PhoenixRebuildConfigurationUtil.setSnapshotNameKey(configuration, snapshotName);
        PhoenixRebuildConfigurationUtil.setInputTableName(configuration, tableName);
        // The root dir comes from the hbase.rootdir setting, and the filesystem is the one that
        // holds that path.
        Path rootDir = CommonFSUtils.getRootDir(configuration);
        FileSystem fs = rootDir.getFileSystem(configuration);
        // A random UUID subdirectory gives each call its own restore location under the given
        // base. It must be assigned before the copy and before the path is stored.
        restoreDir = new Path(restoreDir, UUID.randomUUID().toString());
        RestoreSnapshotHelper.copySnapshotForScanner(configuration, fs, rootDir, restoreDir, snapshotName);
        // Stores the UUID-suffixed path, not the base the caller passed in.
        PhoenixRebuildConfigurationUtil.setRestoreDirKey(configuration, restoreDir.toString());
        PhoenixRebuildConfigurationUtil.setSchemaType(configuration, PhoenixRebuildConfigurationUtil.SchemaType.QUERY);
        return configuration;
    }

    private static Configuration setInput(final Job job,
                                          final Class<? extends DBWritable> inputClass,
                                          final String tableName) {
        // Sets no schema type; callers that need one set it afterwards.
        job.setInputFormatClass(PhoenixRebuildInputFormat.class);
        final Configuration configuration = job.getConfiguration();
        PhoenixRebuildConfigurationUtil.setInputTableName(configuration, tableName);
        PhoenixRebuildConfigurationUtil.setInputClass(configuration, inputClass);
        return configuration;
    }

    /**
     * Records the quorum of the cluster to read input from.
     */
    public static void setInputCluster(final Job job, final String quorum) {
        final Configuration configuration = job.getConfiguration();
        PhoenixRebuildConfigurationUtil.setInputCluster(configuration, quorum);
    }

    /**
     * Sets the output of a given {@code Job} to the given Phoenix table name. All upserts are done at
     * the client side. So if upsert query is provided, complete table has to be specified along with
     * the list of columns to which the data needs to be upserted.
     * @param job Job that fetches the records from Phoenix and does upsert at the client side
     * @param tableName Name of the table for the upsert queries
     * @param columns List of columns for the table record's to be inserted
     */
    public static void setOutput(final Job job, final String tableName, final String columns) {
        job.setOutputFormatClass(PhoenixOutputFormat.class);
        final Configuration configuration = job.getConfiguration();
        PhoenixRebuildConfigurationUtil.setOutputTableName(configuration, tableName);
        // Splits on commas without trimming, so "A, B" gives "A" and " B". A null columns string
        // throws NullPointerException.
        PhoenixRebuildConfigurationUtil.setUpsertColumnNames(configuration, tableName, columns.split(","));
    }

    /**
     * Sets the output of a given {@code Job} to the given Phoenix table name. All upserts are done at the
     * client side. So if the output table has all the default columns, only name of the table can be
     * specified. Otherwise, list of columns need to be specified along with the complete table name for
     * upserts to work
     * @param job Job that fetches the records from Phoenix and does upsert at the client side
     * @param tableName Name of the target table
     * @param fieldNames List of field names in the target table where the upserts would be done
     */
    public static void setOutput(final Job job, final String tableName, final String... fieldNames) {
        job.setOutputFormatClass(PhoenixOutputFormat.class);
        final Configuration configuration = job.getConfiguration();
        PhoenixRebuildConfigurationUtil.setOutputTableName(configuration, tableName);
        PhoenixRebuildConfigurationUtil.setUpsertColumnNames(configuration, tableName, fieldNames);
    }

    /**
     * Records the quorum of the cluster that receives the upserts.
     */
    public static void setOutputCluster(final Job job, final String quorum) {
        final Configuration configuration = job.getConfiguration();
        PhoenixRebuildConfigurationUtil.setOutputCluster(configuration, quorum);
    }
}
