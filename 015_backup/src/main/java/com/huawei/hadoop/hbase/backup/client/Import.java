/*
 * Builds and submits the restore MapReduce job. createSubmittableJob registers extra
 * serializations so Result values can be read from sequence files. It wires
 * SequenceFileInputFormat to CellMapper, and HFileOutputFormat2 sets up sorting and partitioning
 * to match the target table's current regions. The partitions file it writes is then renamed and
 * the partitioner re-pointed to it. This must happen after configureIncrementalLoad, which creates
 * the file. The job is submitted without waiting, so the caller owns the returned Job and its
 * completion.
 */
package com.huawei.hadoop.hbase.backup.client;

import java.io.IOException;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.KeyValueUtil;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.RegionLocator;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.CellSerialization;
import org.apache.hadoop.hbase.mapreduce.HFileOutputFormat2;
import org.apache.hadoop.hbase.mapreduce.MutationSerialization;
import org.apache.hadoop.hbase.mapreduce.ResultSerialization;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.SequenceFileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.partition.TotalOrderPartitioner;

import com.huawei.hadoop.hbase.backup.BackupConstants;

/**
 * The restore job: reads the Result sequence files that Export wrote, keeps the cells written
 * up to the restore time (hbase.restore.ts, when set) and writes them as HFiles for the bulk load step.
 */
public class Import {
    private static final Log LOG = LogFactory.getLog(Import.class);

    /** Emits every cell of a backed up row whose timestamp is not after the restore time. */
    public static class CellMapper extends Mapper<ImmutableBytesWritable, Result, ImmutableBytesWritable, KeyValue> {
        private long restoreTs;

        @Override
        protected void setup(Context context) {
            // With no restore time configured, the default Long.MAX_VALUE keeps every cell.
            restoreTs = context.getConfiguration().getLong(BackupConstants.HBASE_RESTORE_TIMESTAMP, Long.MAX_VALUE);
            // Long.MIN_VALUE is RestoreDescriptor's "not set": everything is restored.
            if (restoreTs == Long.MIN_VALUE) {
                restoreTs = Long.MAX_VALUE;
            }
        }

        @Override
        protected void map(ImmutableBytesWritable row, Result value, Context context)
            throws IOException, InterruptedException {
            for (Cell cell : value.rawCells()) {
                // The bound is inclusive. With restoreTs 1000, cells at 999 and 1000 are written
                // and a cell at 1001 is dropped.
                if (cell.getTimestamp() <= restoreTs) {
                    // The map output value class is KeyValue, so each cell is converted before
                    // writing.
                    context.write(row, KeyValueUtil.ensureKeyValue(cell));
                }
            }
        }
    }

    public static Job createSubmittableJob(Configuration conf, String jobName, String tableName, String input,
        String output) throws IOException {
        // The serializations are added to the configured list rather than replacing it.
        conf.setStrings("io.serializations", conf.get("io.serializations"), MutationSerialization.class.getName(),
            ResultSerialization.class.getName(), CellSerialization.class.getName());
        Job job = Job.getInstance(conf, jobName);
        job.setJarByClass(Import.class);
        job.setInputFormatClass(SequenceFileInputFormat.class);
        FileInputFormat.setInputPaths(job, input);
        job.setMapperClass(CellMapper.class);
        job.setMapOutputKeyClass(ImmutableBytesWritable.class);
        job.setMapOutputValueClass(KeyValue.class);
        FileOutputFormat.setOutputPath(job, new Path(output));
        TableName table = TableName.valueOf(tableName);
        // The connection is needed only while configuring the job, to read the table descriptor
        // and region boundaries. It is closed before submission.
        try (Connection conn = ConnectionFactory.createConnection(conf); Table t = conn.getTable(table);
             RegionLocator locator = conn.getRegionLocator(table)) {
            HFileOutputFormat2.configureIncrementalLoad(job, t.getDescriptor(), locator);
        }
        // The partitions file goes to the job's working directory under the name the restore
        // clean-up looks for.
        Configuration jobConf = job.getConfiguration();
        // The path recorded by configureIncrementalLoad is read back here so the file can be
        // moved.
        Path partitions = new Path(TotalOrderPartitioner.getPartitionFile(jobConf));
        Path named = new Path(job.getWorkingDirectory(), BackupConstants.HBASE_IMPORT_PARTITION + UUID.randomUUID());
        FileSystem fs = named.getFileSystem(jobConf);
        // Because of the short-circuit, the rename is not tried when mkdirs returns false.
        if (!fs.mkdirs(named.getParent()) || !fs.rename(partitions, named)) {
            throw new IOException("Failed to move the partitions file " + partitions + " to " + named);
        }
        // Without this, the partitioner would look for the file at its old path, which no longer
        // exists after the rename.
        TotalOrderPartitioner.setPartitionFile(jobConf, named);
        try {
            job.submit();
        } catch (InterruptedException | ClassNotFoundException e) {
            // The thread's interrupt flag is restored before the failure is rethrown as
            // IOException.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            LOG.error("Failed to submit the restore job " + jobName + ".", e);
            throw new IOException("Failed to submit the restore job " + jobName + ".", e);
        }
        return job;
    }
}
