/*
 * Command-line tool that turns an update request into a MapReduce job. main parses the -D options
 * and runs checkConf, which validates them and rewrites the optional rowkey expression.
 * createSubmittableJob then checks the column families against the table and builds a Scan over
 * the configured row range and columns. It also wires a table mapper whose Put output
 * HFileOutputFormat2 turns into HFiles split along the table's regions. checkConf must run before
 * the job is built, because createSubmittableJob uses the start row, the stop row and the columns
 * without checking them.
 */
package com.huawei.hadoop.hbase.tools.bulkload;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.RegionLocator;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.HFileOutputFormat2;
import org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.GenericOptionsParser;
import org.nutz.el.El;
import org.nutz.el.ElException;
import org.nutz.lang.InvokingException;

/**
 * Builds a MapReduce job that scans a rowkey range and gives the matching columns a new value
 * (UpdateMapper). The Puts are written as HFiles, to be loaded into the table.
 */
public class UpdateData {
    private final static Log LOG = LogFactory.getLog(UpdateData.class);
    public final static String NAME = "UpdateData";

    final static String MAPPER_CONF_KEY = "update.mapper.class";
    final static String SCAN_CACHING_CONF_KEY = "update.scan.caching";
    final static String OUTPUT_PATH_CONF_KEY = "update.hfile.output";
    /**
     * Comma-separated items of at most three colon-separated parts each, as in
     * f1,f2:name,f3:age:25.
     */
    final static String COLUMNS_CONF_KEY = "update.qualifier";
    /**
     * Comma-separated new values, one for each entry of update.qualifier.
     */
    final static String VALUES_CONF_KEY = "update.qualifier.new.value";
    final static String SCAN_START_ROW = "update.rowkey.start";
    final static String SCAN_STOP_ROW = "update.rowkey.stop";
    /**
     * Optional El expression on the row key; checkConf rewrites it before the job copies the
     * configuration.
     */
    final static String SCAN_ROW_VALUE = "update.rowkey.value";
    final static String SUBSTRING = "substring";
    final static String DEFAULT_OUTPUT_PATH = "/tmp/updatedata/";
    final static int DEFAULT_SCAN_CACHING = 1000;

    public static Job createSubmittableJob(Configuration conf, String[] args)
            throws IOException, ClassNotFoundException {
        // args[0] must be the table name; main guarantees that exactly one argument remains.
        String tableName = args[0];
        try (Connection connection = ConnectionFactory.createConnection(conf);
                Table table = connection.getTable(TableName.valueOf(tableName))) {
            checkColumnFamilyexists(conf, tableName, table);
            // Without update.hfile.output, HFiles go to /tmp/updatedata/ followed by the table
            // name, for example /tmp/updatedata/t1.
            String hfileOutPath = conf.get(OUTPUT_PATH_CONF_KEY, DEFAULT_OUTPUT_PATH + tableName);
            LOG.info("The table " + ContentUtil.replaceBlank(tableName) + "'s update hfile output path is "
                    + ContentUtil.replaceBlank(hfileOutPath));
            String mapperClassName = conf.get(MAPPER_CONF_KEY);
            // A custom mapper class must be on the classpath; otherwise Class.forName throws
            // ClassNotFoundException.
            Class mapperClass = mapperClassName != null ? Class.forName(mapperClassName) : UpdateMapper.class;

            Scan scan = new Scan();
            // A one-pass scan would only push useful blocks out of the region servers' block
            // cache, so caching is turned off.
            scan.setCacheBlocks(false);
            // Sets how many rows each scanner RPC fetches.
            scan.setCaching(conf.getInt(SCAN_CACHING_CONF_KEY, DEFAULT_SCAN_CACHING));
            // Row strings are UTF-8 encoded; the start row is included and the stop row is
            // excluded.
            scan.withStartRow(Bytes.toBytes(conf.get(SCAN_START_ROW)));
            scan.withStopRow(Bytes.toBytes(conf.get(SCAN_STOP_ROW)));
            List<byte[][]> qualifiers = new ArrayList<byte[][]>(16);
            for (String column : conf.getStrings(COLUMNS_CONF_KEY)) {
                // Each entry is split on colons; for example, f3:age:25 becomes the three arrays
                // f3, age and 25.
                qualifiers.add(Bytes.toByteArrays(column.split(":")));
            }
            getScan(scan, qualifiers);

            // Job.getInstance copies conf, so settings changed after this line do not reach the
            // job.
            Job job = Job.getInstance(conf, NAME + "_" + tableName);
            job.setJarByClass(UpdateData.class);
            TableMapReduceUtil.initTableMapperJob(tableName, scan, mapperClass, ImmutableBytesWritable.class,
                    Put.class, job);
            FileOutputFormat.setOutputPath(job, new Path(hfileOutPath));
            // with Put map output this sets PutSortReducer
            try (RegionLocator locator = connection.getRegionLocator(table.getName())) {
                // This also sets one reduce task per region and a partitioner on region
                // boundaries, so each HFile fits within one region.
                HFileOutputFormat2.configureIncrementalLoad(job, table, locator);
            }
            setDepedencyJars(job);
            return job;
        }
    }

    /**
     * Throws when a family named in the delete/update columns is not in the table.
     */
    public static void checkColumnFamilyexists(Configuration conf, String tableName, Table table) throws IOException {
        TableDescriptor desc = table.getDescriptor();
        // The delete tool's column key is checked as well as this tool's own.
        for (String key : new String[] {DeleteData.COLUMNS_CONF_KEY, COLUMNS_CONF_KEY}) {
            String[] columns = conf.getStrings(key);
            // A key whose list ContentUtil.hasEmptyString flags is skipped rather than rejected.
            if (ContentUtil.hasEmptyString(columns)) {
                continue;
            }
            for (String column : columns) {
                // Only the family part counts; for example, f2:name checks family f2.
                String family = column.split(":")[0];
                if (!desc.hasColumnFamily(Bytes.toBytes(family))) {
                    throw new IOException("Column family " + family + " does not exist in table "
                            + ContentUtil.replaceBlank(tableName));
                }
            }
        }
    }

    /**
     * Limits the scan to the given families and columns; none given scans the whole row.
     */
    public static void getScan(Scan scan, List<byte[][]> qualifiers) {
        for (byte[][] qualifier : qualifiers) {
            // One part means a whole family; with two or three parts, only the family and
            // qualifier narrow the scan, so f3:age:25 adds the column f3:age.
            if (1 == qualifier.length) {
                scan.addFamily(qualifier[0]);
            } else {
                scan.addColumn(qualifier[0], qualifier[1]);
            }
        }
    }

    /**
     * Ships the HBase jars and the expression library with the job.
     */
    public static void setDepedencyJars(Job job) throws IOException {
        TableMapReduceUtil.addDependencyJars(job);
        TableMapReduceUtil.addDependencyJarsForClasses(job.getConfiguration(), El.class, InvokingException.class);
    }

    private static final String SEPARATOR = System.getProperty("line.separator");

    private static void usage(final String errorMsg) {
        if (null != errorMsg && errorMsg.length() > 0) {
            System.err.println("ERROR:  " + errorMsg + SEPARATOR);
        }
        System.err.println("Usage: -D" + SCAN_START_ROW + "=\"start\" -D" + SCAN_STOP_ROW + "=\"stop\" -D"
                + COLUMNS_CONF_KEY + "=\"f1,f2:name,f3:age:25\" -D" + VALUES_CONF_KEY + "=\"v1,v2,v3\" <tablename>"
                + SEPARATOR + "Other options that may be specified with -D include:" + SEPARATOR
                + "  -D" + SCAN_ROW_VALUE + "=\"substring(0,2) == 'mi' || substring(0,3) == 'mid'\"" + SEPARATOR
                + "  -D" + MAPPER_CONF_KEY + "=..." + SEPARATOR
                + "  -D" + SCAN_CACHING_CONF_KEY + "=\"500\" (default " + DEFAULT_SCAN_CACHING + ")" + SEPARATOR
                + "  -D" + OUTPUT_PATH_CONF_KEY + "=\"/user/output/\" (default " + DEFAULT_OUTPUT_PATH + ')');
    }

    static int checkConf(Configuration conf) {
        // Both ends of the row range are required.
        if (ContentUtil.isEmptyString(conf.get(SCAN_START_ROW)) || ContentUtil.isEmptyString(conf.get(SCAN_STOP_ROW))) {
            usage("Need to assign the rowkey range to update.");
            return -1;
        }
        String[] columns = conf.getStrings(COLUMNS_CONF_KEY);
        String[] values = conf.getStrings(VALUES_CONF_KEY);
        // The counts must match; for example, columns f1,f2:name need exactly two values, such as
        // v1,v2.
        if (ContentUtil.hasEmptyString(columns) || ContentUtil.hasEmptyString(values) || columns.length != values.length) {
            usage("Need one new value for each column to update.");
            return -1;
        }
        for (String column : columns) {
            // f3:age:25 splits into three parts and passes; a:b:c:d splits into four and is
            // rejected.
            if (3 < column.split(":").length) {
                usage("The update columns'format is wrong.");
                return -1;
            }
        }
        String rowkeyExp = conf.get(SCAN_ROW_VALUE);
        if (!ContentUtil.isEmptyOrNullString(rowkeyExp)) {
            // the mapper binds the row key as a StringBuilder named UpdateData
            rowkeyExp = rowkeyExp.replaceAll(SUBSTRING, NAME + '.' + SUBSTRING);
            try {
                // Parsing the rewritten text checks its syntax up front, so a bad expression stops
                // the tool before any job is submitted.
                new El(rowkeyExp);
            } catch (ElException e) {
                usage("Illegal rowkey value expression.");
                return -1;
            }
            // The rewritten form is stored back so that the job copies it; for example,
            // substring(0,2) == 'mi' becomes UpdateData.substring(0,2) == 'mi'.
            conf.set(SCAN_ROW_VALUE, rowkeyExp);
        }
        return 0;
    }

    public static void main(String[] args) throws IOException, ClassNotFoundException, InterruptedException {
        Configuration conf = HBaseConfiguration.create();
        String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();
        // GenericOptionsParser has already removed the -D options, so only the table name should
        // remain.
        if (1 != otherArgs.length) {
            usage("Wrong number of arguments: " + otherArgs.length);
            System.exit(-1);
        }
        if (-1 == checkConf(conf)) {
            System.exit(-1);
        }
        Job job = createSubmittableJob(conf, otherArgs);
        // Blocks until the job ends, printing progress; exit status 1 marks a failed job, distinct
        // from the -1 used for bad arguments.
        if (!job.waitForCompletion(true)) {
            System.exit(1);
        }
    }
}
