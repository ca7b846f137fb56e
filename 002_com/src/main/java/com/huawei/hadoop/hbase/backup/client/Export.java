/*
 * Builds and submits a map-only MapReduce job that scans one HBase table over a time window and
 * writes each row's Result unchanged into sequence files under an output directory.
 * createSubmittableJob validates its inputs and tunes scanner caching and serializers on the
 * caller's Configuration. It then packs the table, output path, version count and time bounds into
 * a string array, which getConfiguredScanForJob parses back into a Scan. getExportFilter reads an
 * optional sixth element of that array to add a row filter. The job is submitted without waiting
 * and is returned so the caller can track it.
 */
package com.huawei.hadoop.hbase.backup.client;

import java.io.IOException;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.classification.InterfaceAudience;
import org.apache.hadoop.classification.InterfaceStability;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.PrefixFilter;
import org.apache.hadoop.hbase.filter.RegexStringComparator;
import org.apache.hadoop.hbase.filter.RowFilter;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.CellSerialization;
import org.apache.hadoop.hbase.mapreduce.IdentityTableMapper;
import org.apache.hadoop.hbase.mapreduce.MutationSerialization;
import org.apache.hadoop.hbase.mapreduce.ResultSerialization;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.SequenceFileOutputFormat;

/**
 * Backups an HBase table as a sequence file with a given time span. This is Mr-based.<br>
 * Exports an HBase table with a given time span to the destination path with
 * the uri describe a sequence file (doesn't support compression now).<br>
 */
@InterfaceAudience.Public
@InterfaceStability.Stable
public class Export {
    /**
     * Prefix for default job names; for example, table "t1" with no job name gives "backup_t1".
     */
    static final String NAME = "backup";
    /**
     * Passed as the version count so the scan keeps every stored version of each cell.
     */
    static final String MAX_VERSION_NUMBER = String.valueOf(Integer.MAX_VALUE);
    static final String SCAN_CACHING = "hbase.client.scanner.caching";
    static final int DEFAULT_SCAN_CACHE = 1000;

    private static final Log LOG = LogFactory.getLog(Export.class);

    /**
     * Submit Job.
     *
     * @param conf
     *            Hadoop Config.
     * @param jobName
     *            Job name.
     * @param tableName
     *            Hbase Table name.
     * @param outputDir
     *            Output path name.
     * @param startTime
     *            The time before which no data should be backed.
     * @param endTime
     *            The time from which on no data should be backed.
     * @return job Return a Job.
     * @throws IOException
     */
    public static Job createSubmittableJob(Configuration conf, String jobName, String tableName, String outputDir, long startTime,
        long endTime) throws IOException {
        // Invalid input returns null instead of throwing, so callers must check for null before
        // using the job.
        if (StringUtils.isEmpty(tableName)) {
            LOG.error("The table Name cannot be empty.");
            return null;
        }

        if (StringUtils.isEmpty(outputDir)) {
            LOG.error("The output path cannot be empty.");
            return null;
        }

        // Equal bounds are rejected too, because the scan's time range includes startTime but
        // excludes endTime and would cover nothing.
        if (endTime <= startTime) {
            LOG.error(String.format(Locale.ROOT, "The endTime(%d) must be larger than the startTime(%d).", endTime, startTime));
            return null;
        }

        // A caching value of 1 or less, including an unset key read with the default of 1, is
        // raised to 1000 rows per scanner call; this changes the caller's Configuration.
        if (conf.getInt(SCAN_CACHING, 1) <= 1) {
            conf.setInt(SCAN_CACHING, DEFAULT_SCAN_CACHE);
        }

        if (null == jobName) {
            jobName = NAME + "_" + tableName;
        }
        // Adds HBase's mutation, result and cell serializers after any serializers already
        // configured, so Result values can be written by the job.
        conf.setStrings("io.serializations", new String[] {conf.get("io.serializations"), MutationSerialization.class.getName(),
            ResultSerialization.class.getName(), CellSerialization.class.getName()});
        Path outputPath = new Path(outputDir);
        Job job = new Job(conf, jobName);
        job.setJobName(jobName);
        job.setJarByClass(Export.class);
        // The array holds only five elements, so getExportFilter finds no filter argument here and
        // the scan stays unfiltered.
        String[] args = {tableName, outputDir, MAX_VERSION_NUMBER, String.valueOf(startTime), String.valueOf(endTime)};
        Scan sc = getConfiguredScanForJob(conf, args);
        IdentityTableMapper.initJob(tableName, sc, IdentityTableMapper.class, job);
        // With zero reducers the job is map-only, and mapper output goes straight to the sequence
        // files.
        job.setNumReduceTasks(0);
        job.setOutputFormatClass(SequenceFileOutputFormat.class);
        job.setOutputKeyClass(ImmutableBytesWritable.class);
        job.setOutputValueClass(Result.class);
        FileOutputFormat.setOutputPath(job, outputPath);
        // If submit throws either exception, it is logged and rethrown as an IOException.
        try {
            job.submit();
        } catch (InterruptedException e) {
            LOG.error("InterruptedException occured while submitting job!");
            // Catching the interrupt clears the thread's flag, so it is set again before
            // rethrowing.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while submitting job.", e);
        } catch (ClassNotFoundException e) {
            LOG.error("ClassNotFoundException occured while creating submittable job!");
            throw new IOException("Class not found while creating submittable job.", e);
        }
        return job;
    }

    private static Scan getConfiguredScanForJob(Configuration conf, String[] args) throws IOException {
        Scan s = new Scan();
        // Absent positions fall back to one version and the full time range from 0 to
        // Long.MAX_VALUE.
        int versions = args.length > 2 ? Integer.parseInt(args[2]) : 1;
        s.setMaxVersions(versions);
        long startTime = args.length > 3 ? Long.parseLong(args[3]) : 0L;
        long endTime = args.length > 4 ? Long.parseLong(args[4]) : Long.MAX_VALUE;
        s.setTimeRange(startTime, endTime);
        // Turns off block caching so this full-table scan does not push hot data out of the region
        // servers' block cache.
        s.setCacheBlocks(false);
        // A raw scan also returns delete markers and deleted cells that have not yet been
        // compacted away.
        s.setRaw(true);
        s.setAttribute("FETCH_INDEX_DATA", Bytes.toBytes("true"));
        // When hbase.mapreduce.scan.column.family is set, only that single family is exported.
        if (conf.get("hbase.mapreduce.scan.column.family") != null) {
            s.addFamily(Bytes.toBytes(conf.get("hbase.mapreduce.scan.column.family")));
        }
        Filter exportFilter = getExportFilter(args);
        if (exportFilter != null) {
            LOG.info("Setting Scan Filter for Export.");
            s.setFilter(exportFilter);
        }

        LOG.debug("versions is " + versions + ", starttime is " + startTime + ", endtime is" + endTime + '.');
        return s;
    }

    private static Filter getExportFilter(String[] args) {
        Filter exportFilter = null;
        String filterCriteria = (args.length > 5) ? args[5] : null;
        if (filterCriteria == null) {
            return null;
        }
        // A leading '^' selects a regex row filter with the caret stripped; for example, "^a.*z"
        // matches row keys against "a.*z". Anything else is used as a literal row-key prefix.
        if (filterCriteria.charAt(0) == '^') {
            String regexPattern = filterCriteria.substring(1, filterCriteria.length());
            exportFilter = new RowFilter(CompareFilter.CompareOp.EQUAL, new RegexStringComparator(regexPattern));
        } else {
            exportFilter = new PrefixFilter(Bytes.toBytes(filterCriteria));
        }
        return exportFilter;
    }

}
