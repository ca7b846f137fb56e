/*
 * Runs a Spark SQL query and bulk-loads its result rows into an HBase table. Each row becomes one
 * rowkey, built from the chosen rowkey columns, plus one cell per non-null field value, with the
 * field name as the qualifier. runTool first parses the options into instance fields and then
 * checks the table. If the table does not exist, it samples the sorted query output to choose
 * region split points and creates the table. It then sets HFile settings on the shared static CONF
 * and writes sorted HFiles under a fresh UUID directory. Finally it hands that directory to the
 * HBase bulk loader and clears it in a finally block. Rows travel as Spark RDDs: they are
 * partitioned by region start keys, or by sampled keys, then sorted by rowkey bytes and expanded
 * into ordered KeyValues.
 */
package com.huawei.hadoop.hbase.tools.bulkload;

import com.google.common.collect.Lists;

import java.io.Closeable;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.Trash;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellComparator;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.NamespaceDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptor;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.RegionLocator;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.io.compress.Compression;
import org.apache.hadoop.hbase.io.encoding.DataBlockEncoding;
import org.apache.hadoop.hbase.mapreduce.HFileOutputFormat2;
import org.apache.hadoop.hbase.tool.BulkLoadHFilesTool;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hbase.thirdparty.org.apache.commons.cli.CommandLine;
import org.apache.hbase.thirdparty.org.apache.commons.cli.DefaultParser;
import org.apache.hbase.thirdparty.org.apache.commons.cli.HelpFormatter;
import org.apache.hbase.thirdparty.org.apache.commons.cli.Option;
import org.apache.hbase.thirdparty.org.apache.commons.cli.Options;
import org.apache.hbase.thirdparty.org.apache.commons.cli.ParseException;
import org.apache.hbase.thirdparty.org.apache.commons.collections4.CollectionUtils;
import org.apache.spark.Partitioner;
import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.api.java.function.PairFlatMapFunction;
import org.apache.spark.broadcast.Broadcast;
import org.apache.spark.serializer.KryoSerializer;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.types.ArrayType;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.MapType;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Tuple2;

/**
 * Serializable because the anonymous Spark functions created in instance methods hold a reference
 * to this instance, so its fields (rowSeparatorStr, allRowColsAreStr, skipStoreRowCols) are
 * shipped with them to executors.
 */
public class SparkBulkLoadTool implements Serializable {
    private static final long serialVersionUID = -2685766666L;
    private static final Logger LOG = LoggerFactory.getLogger(SparkBulkLoadTool.class);
    /**
     * Static and shared; addOptions fills it on each parseArgs call, and printHelp reads it to
     * list every option.
     */
    private static final Options OPTIONS = new Options();

    // import data config
    private static final Option SQL_OPT =
            Option.builder("sql").longOpt("export-sql").desc("The sql execute by spark sql to extract data.")
                .hasArg(true).numberOfArgs(1).required(true).type(String.class).build();
    /**
     * Accepts a namespace-qualified name, and createTargetTable creates the namespace part if it
     * does not exist yet.
     */
    private static final Option TABLE_NAME_OPT =
            Option.builder("tb").longOpt("table").desc("The target hbase table name.").hasArg(true).numberOfArgs(1)
                .required(true).type(String.class).build();
    private static final Option CF_OPT =
            Option.builder("cf").longOpt("column-family").desc("The column family of target hbase table.").hasArg(true)
                .numberOfArgs(1).required(false).type(String.class).build();
    /**
     * Used as the family name when -cf is not given; it is parsed with Bytes.toBytesBinary like a
     * user value.
     */
    private static final String DEFAULT_COLUMN_FAMILY_STR = "info";
    /**
     * Only applied when the family is created here; for a family that already exists,
     * initHFileFormatConf uses the table's own setting instead.
     */
    private static final Option CF_COMPRESSION_OPT = Option.builder("comp").longOpt("compression")
            .desc("The compression of target table column family when target table not exist.").hasArg(true)
            .numberOfArgs(1).required(false).type(String.class).build();
    private static final String DEFAULT_CF_COMPRESSION = "SNAPPY";
    private static final Option CF_DATABLOCK_ENCODING_OPT = Option.builder("enc").longOpt("block-encoding")
            .desc("The data block encoding of target table column family when target table not exist.").hasArg(true)
            .numberOfArgs(1).required(false).type(String.class).build();
    private static final String DEFAULT_ENCODING_OPT = "FAST_DIFF";
    /**
     * Parsed as an int in processOptions; checkAndGetRowCount may later lower the value when the
     * query returns few rows.
     */
    private static final Option REGION_NUMS_OPT =
            Option.builder("rn").longOpt("region-nums").desc("The region numbers of target hbase table when "
                + "target table not exist.").hasArg(true).numberOfArgs(1).required(false).type(Integer.class).build();
    /**
     * Column names are split on a plain comma with no trimming, so "a, b" yields the names "a" and
     * " b"; their order is the order of the parts in the rowkey.
     */
    private static final Option ROWKEY_COLUMNS_OPT = Option.builder("rc").longOpt("rowkey-columns")
            .desc("The rowkey column for hbase table, should be separated by commas.").hasArg(true).required(true)
            .type(String.class).build();
    private static final String DEFAULT_COLUMNS_SEPARATOR = ",";

    /**
     * The value arrives as a string, and processOptions rejects anything that is not exactly one
     * character long.
     */
    private static final Option ROWKEY_SEPARATOR_OPT = Option.builder("sp").longOpt("rowkey-separator")
            .desc("The rowkey column value separator character for hbase table, default separator is '#' please ensure "
                + "the separator character not in your data.").hasArg(true).required(false).type(Character.class)
            .build();
    private static final String DEFAULT_ROW_SEPARATOR = "#";
    /**
     * A flag with no argument; when present, gengerateByteArrayValueList leaves rowkey columns out
     * of the stored cells.
     */
    private static final Option SKIP_STORE_ROWKEY_COL_OPT = Option.builder("sr").longOpt("skip-store-rowcol").desc(
            "If this option exist, will skip store rowkey columns in hbase table cell, need parse it from rowkey.")
        .hasArg(false).required(false).build();

    private static final int DEFAULT_MAX_SAMPLING_MULTIPLE = 10;
    /**
     * Values above 1 make the partitioner use every sampled key instead of the region start keys,
     * so each region receives several HFiles.
     */
    private static final Option SAMPLING_MULTIPLE_OPT = Option.builder("sm").longOpt("sampling-multiple").desc(
            "The sampling multiple, will create more hfiles in one region dir, must in range 1 to "
                + DEFAULT_MAX_SAMPLING_MULTIPLE + ",The default value is 1.").hasArg(true).numberOfArgs(1)
        .required(false).type(Integer.class).build();
    private static final Option OUTPUT_PATH_OPT = Option.builder("op").longOpt("output-path")
            .desc("The output path of hfiles.").hasArg(true).numberOfArgs(1).required(true).type(String.class).build();

    /**
     * The first and last placeholders both receive the rowkey column list, and the middle one
     * wraps the user query as a subquery, so sampled rows come out sorted by the rowkey columns in
     * their listed order.
     */
    private static final String SAMPLING_SQL_FORMAT = "SELECT %s from ( %s ) ORDER BY %s";

    /**
     * Static and shared by the whole run; initHFileFormatConf writes HFile settings into it, and
     * the same object then goes to saveAsNewAPIHadoopFile and BulkLoadHFilesTool.
     */
    private static final Configuration CONF = HBaseConfiguration.create();
    // Init params
    private static TableName tableName;
    private byte[] columnFamily;
    private String compressionStr;
    private String dataBlockEncodingStr;
    private Path outputPath;
    private String sql;
    private List<String> rowColumns;
    /**
     * Holds one character; the non-string rowkey path passes only its first UTF-8 byte to the
     * generator.
     */
    private String rowSeparatorStr;
    private boolean skipStoreRowCols;
    private SparkSession sparkSession;

    /**
     * Default target region count when -rn is absent.
     */
    private int regionNums = 100;
    private int samplingMultiple = 1;
    /**
     * Set on the driver in runTool before any Spark function that reads it is created, so
     * executors receive the computed value through the captured instance.
     */
    private boolean allRowColsAreStr = false;

    private void addOptions() {
        // import data config
        OPTIONS.addOption(SQL_OPT);
        OPTIONS.addOption(TABLE_NAME_OPT);
        OPTIONS.addOption(CF_OPT);
        OPTIONS.addOption(CF_COMPRESSION_OPT);
        OPTIONS.addOption(CF_DATABLOCK_ENCODING_OPT);
        OPTIONS.addOption(REGION_NUMS_OPT);
        OPTIONS.addOption(ROWKEY_COLUMNS_OPT);
        OPTIONS.addOption(ROWKEY_SEPARATOR_OPT);
        OPTIONS.addOption(SKIP_STORE_ROWKEY_COL_OPT);
        OPTIONS.addOption(SAMPLING_MULTIPLE_OPT);
        OPTIONS.addOption(OUTPUT_PATH_OPT);
    }

    private void printHelp() {
        HelpFormatter helpFormatter = new HelpFormatter();
        helpFormatter.printHelp(getClass().getName(), OPTIONS, true);
    }

    /**
     * Validates each option in turn and stores it in an instance field; any failure throws, and
     * parseArgs then prints help before rethrowing.
     */
    private void processOptions(CommandLine cmd) throws IOException {
        this.sql = cmd.getOptionValue(SQL_OPT);
        if (StringUtils.isEmpty(this.sql)) {
            throw new IllegalArgumentException("Sql is empty.");
        }

        String tableNameStr = cmd.getOptionValue(TABLE_NAME_OPT);
        this.tableName = TableName.valueOf(tableNameStr);

        String columnFamilyStr = cmd.getOptionValue(CF_OPT, DEFAULT_COLUMN_FAMILY_STR);
        // toBytesBinary turns \xNN escapes into raw bytes, so a family name may contain
        // non-printable bytes.
        this.columnFamily = Bytes.toBytesBinary(columnFamilyStr);
        // The return value is not used; the call only matters for the IllegalArgumentException it
        // throws on an illegal family name.
        ColumnFamilyDescriptorBuilder.isLegalColumnFamilyName(this.columnFamily);

        this.compressionStr = cmd.getOptionValue(CF_COMPRESSION_OPT, DEFAULT_CF_COMPRESSION);
        // The match is exact and case-sensitive against enum names, so "snappy" is rejected while
        // "SNAPPY" passes; this validation is also what makes Compression.Algorithm.valueOf safe
        // in generateColumnFamilyDesc.
        boolean supportCompression = Arrays.stream(Compression.Algorithm.values())
                .anyMatch(algorithm -> algorithm.name().equals(this.compressionStr));
        if (!supportCompression) {
            throw new IllegalArgumentException("The compression algorithm: " + this.compressionStr + " is not "
                    + "support.");
        }

        this.dataBlockEncodingStr = cmd.getOptionValue(CF_DATABLOCK_ENCODING_OPT, DEFAULT_ENCODING_OPT);
        boolean supportEncoding = Arrays.stream(DataBlockEncoding.values())
                .anyMatch(encoding -> encoding.name().equals(this.dataBlockEncodingStr));
        if (!supportEncoding) {
            throw new IllegalArgumentException("The data block encoding: " + this.dataBlockEncodingStr + " is not " + "support.");
        }

        String regionNumsStr = cmd.getOptionValue(REGION_NUMS_OPT);
        if (regionNumsStr != null) {
            // A non-numeric value throws NumberFormatException, which is an
            // IllegalArgumentException, so parseArgs still prints help for it.
            this.regionNums = Integer.parseInt(regionNumsStr);
            if (this.regionNums <= 0) {
                throw new IllegalArgumentException("Region number should be positive.");
            }
        }

        String rowColumnsStr = cmd.getOptionValue(ROWKEY_COLUMNS_OPT);
        if (StringUtils.isEmpty(rowColumnsStr)) {
            throw new IllegalArgumentException("Rowkey columns is empty.");
        }

        // Because split drops trailing empty strings, "a,b," gives [a, b], but "a,,b" keeps an
        // empty name in the middle.
        this.rowColumns = Arrays.stream(rowColumnsStr.split(DEFAULT_COLUMNS_SEPARATOR)).collect(Collectors.toList());

        this.rowSeparatorStr = cmd.getOptionValue(ROWKEY_SEPARATOR_OPT, DEFAULT_ROW_SEPARATOR);
        if (this.rowSeparatorStr.length() != 1) {
            throw new IllegalArgumentException("RowSeparatorStr just only support one character.");
        }

        // The default comes from the field's initial value of 1, so leaving out -sm keeps the
        // value 1.
        this.samplingMultiple = Integer
                .parseInt(cmd.getOptionValue(SAMPLING_MULTIPLE_OPT, String.valueOf(this.samplingMultiple)));
        if (this.samplingMultiple > DEFAULT_MAX_SAMPLING_MULTIPLE || this.samplingMultiple < 1) {
            throw new IllegalArgumentException("Sampling multiple must in range 1 to " + DEFAULT_MAX_SAMPLING_MULTIPLE
                    + ".");
        }
        this.skipStoreRowCols = cmd.hasOption(SKIP_STORE_ROWKEY_COL_OPT);

        // A random UUID child of the user path gives each run its own directory, so the check
        // below normally only finds an existing path on a collision.
        this.outputPath = new Path(cmd.getOptionValue(OUTPUT_PATH_OPT), UUID.randomUUID().toString());
        FileSystem fs = outputPath.getFileSystem(CONF);
        // An empty existing directory is removed, because the Hadoop output format refuses to
        // write into an output directory that already exists; a non-empty one stops the run
        // instead.
        if (fs.exists(outputPath)) {
            // Only check the path whether it is empty
            FileStatus[] fileStatuses = fs.listStatus(outputPath);
            if (!ArrayUtils.isEmpty(fileStatuses)) {
                throw new IOException("Output path is exist.");
            }
            clearOutPath(fs);
        }
        LOG.warn("Target output path is {}.", this.outputPath);
    }

    /**
     * Options are registered just before parsing, because the static OPTIONS is filled only here.
     */
    private void parseArgs(String[] args) throws ParseException, IOException {
        try {
            this.addOptions();
            DefaultParser parser = DefaultParser.builder().build();
            CommandLine cmd = parser.parse(OPTIONS, args);
            this.processOptions(cmd);
        } catch (ParseException | IOException | IllegalArgumentException e) {
            printHelp();
            throw e;
        }
    }

    /**
     * Step order matters. Options must be parsed before outputPath exists. The schema probe must
     * set allRowColsAreStr before sampling or export builds any rowkey. The table must exist
     * before its region locator and descriptor are read. Whatever happens, the output directory is
     * cleared and the connections and Spark objects are closed in the finally block.
     */
    public void runTool(String[] args) throws ParseException, IOException {
        this.parseArgs(args);

        FileSystem fs = outputPath.getFileSystem(CONF);
        Connection hbaseConn = null;
        Admin admin = null;
        JavaSparkContext sparkContext = null;
        try {
            hbaseConn = ConnectionFactory.createConnection(CONF);
            admin = hbaseConn.getAdmin();

            boolean isTargetTableExist = isTargetTableExist(admin);
            // An existing table means an incremental load: no sampling and no table creation, only
            // the column family is added when it is missing.
            if (isTargetTableExist) {
                addColumnFamilyIfNotExist(admin);
            }

            // Create SparkConf
            SparkConf sparkConf = new SparkConf()
                    .setAppName("SparkBulkloadTool_" + tableName.getNameAsString() + "_" + System.currentTimeMillis())
                    .set("spark.serializer", KryoSerializer.class.getCanonicalName());
            // Registering these classes lets Kryo write a compact class ID instead of the full
            // class name for each serialized object.
            sparkConf.registerKryoClasses(new Class[] {ImmutableBytesWritable.class, KeyValue.class});

            this.sparkSession = SparkSession.builder().config(sparkConf).getOrCreate();
            sparkContext = JavaSparkContext.fromSparkContext(this.sparkSession.sparkContext());

            Broadcast<List<String>> rowColumnsBd = sparkContext.broadcast(this.rowColumns);

            long judgeRowColsTypeStart = System.currentTimeMillis();
            StructType schema = getSchema();
            allRowColsAreStr = allRowColsAreStr(schema);
            // The field names are broadcast in schema order; generateKvTuplesToWrite uses index i
            // of this array as the qualifier of value i, so the order must match the rows produced
            // by the export query.
            Broadcast<String[]> fieldNamesArrayBd = sparkContext.broadcast(schema.fieldNames());
            LOG.info("Judge row cols type cost {} ms", System.currentTimeMillis() - judgeRowColsTypeStart);
            LOG.info("All row cols are string type: {}", allRowColsAreStr);

            // Stays empty for an existing table, which makes the start-key branch below the only
            // choice in that case.
            List<byte[]> sampledRowKeys = new ArrayList<>();
            if (!isTargetTableExist) {
                sampledRowKeys = this.samplingAndGetRowKeys(sparkContext, rowColumnsBd);
                List<byte[]> splitPoints = this.getSplitPoints(sampledRowKeys);
                this.createTargetTable(admin, splitPoints);
            }
            RegionLocator regionLocator = hbaseConn.getRegionLocator(tableName);

            byte[][] rowKeysForPartition;
            // Sampled keys are only available when the table was just created; with a multiple
            // above 1 they give regionNums times the multiple partitions, so one region can get
            // several HFiles.
            if (this.samplingMultiple > 1 && !sampledRowKeys.isEmpty()) {
                rowKeysForPartition = sampledRowKeys.toArray(new byte[sampledRowKeys.size()][]);
            } else {
                rowKeysForPartition = regionLocator.getStartKeys();
            }

            // Must run before the export, because saveAsNewAPIHadoopFile reads the compression,
            // encoding and table name from CONF.
            this.initHFileFormatConf(admin);
            this.exportDataByFieldOrder(sparkContext, rowKeysForPartition, rowColumnsBd, fieldNamesArrayBd);

            rowColumnsBd.destroy();
            fieldNamesArrayBd.destroy();

            // Runs only after the export succeeded; the finally block then clears the directory,
            // whether or not the load succeeded.
            this.doBulkload(admin, hbaseConn.getTable(tableName), regionLocator);
        } finally {
            clearOutPath(fs);
            IOUtils.close(admin, hbaseConn, fs, this.sparkSession, sparkContext);
        }
    }

    /**
     * Picks evenly spaced keys from the sampled list and drops the first pick so that at most
     * regionNums - 1 split points remain. For example, with 303 keys and 100 regions the interval
     * is 303 / 99 = 3, indices 0, 3, ..., 300 give 101 points, and subList(1, 100) keeps 99 of
     * them, making 100 regions. With regionNums 1 the interval equals the list size, and the
     * single pick is dropped, which yields no splits.
     */
    private List<byte[]> getSplitPoints(List<byte[]> sampledRowKeys) {
        List<byte[]> splitPoints = new ArrayList<>();

        int interval = sampledRowKeys.size() / Math.max(this.regionNums - 1, 1);
        for (int i = 0; i < sampledRowKeys.size(); i += interval) {
            splitPoints.add(sampledRowKeys.get(i));
        }

        // When fewer than regionNums points were picked, the list is kept whole, including the
        // first key; for example, 99 keys with 100 regions give interval 1 and 99 split points.
        if (splitPoints.size() >= this.regionNums) {
            splitPoints = splitPoints.subList(1, this.regionNums);
        }

        return splitPoints;
    }

    private boolean isTargetTableExist(Admin admin) throws IOException {
        boolean isTargetTableExist = admin.tableExists(tableName);
        if (isTargetTableExist) {
            LOG.info("Table {} exists, it is a incremental import task.", tableName);
        } else {
            LOG.info("Table {} not exists, it is a full import task.", tableName);
        }

        return isTargetTableExist;
    }

    /**
     * A family that already exists is left as it is, so the compression and encoding options only
     * take effect for a family added here.
     */
    private void addColumnFamilyIfNotExist(Admin admin) throws IOException {
        TableDescriptor tbd = admin.getDescriptor(tableName);
        if (!tbd.hasColumnFamily(this.columnFamily)) {
            admin.addColumnFamily(tableName, generateColumnFamilyDesc());
            LOG.info("ColumnFamily {} not exists, added it.", Bytes.toString(this.columnFamily));
        }
    }

    /**
     * count() runs the whole sorted sampling query as a Spark job. An empty result stops the run
     * with an IOException. When there are no more rows than target regions, regionNums drops to
     * count - 1 but never below 1; for example, 50 rows with 100 regions gives 49, and 1 or 2 rows
     * give 1. Later steps read the updated field.
     */
    private long checkAndGetRowCount(Dataset<Row> rows) throws IOException {
        long count = rows.count();
        LOG.info("Total data has {} rows.", count);

        if (count == 0) {
            LOG.warn("Query result is empty, skip bulkload, please check sql.");
            throw new IOException("Query result is empty.");
        }

        if (count <= this.regionNums) {
            this.regionNums = Math.max(1, ((int)(count)) - 1);
            LOG.warn("The target region nums is bigger than data row count, set target region nums to {}."
                    , this.regionNums);
        }
        return count;
    }

    /**
     * zipWithIndex numbers the rows in the sorted order of the sampling query. Every row whose
     * index is a non-zero multiple of the interval becomes a sampled rowkey, and the keys are
     * collected on the driver. With 0 or 1 sampling points nothing is sampled, and the table is
     * created without splits.
     */
    private List<byte[]> samplingAndGetRowKeys(JavaSparkContext sparkContext, Broadcast<List<String>> rowColumnsBd)
            throws IOException {
        long samplingStart = System.currentTimeMillis();
        Dataset<Row> rows = executeSamplingSQL(this.sparkSession);
        long count = checkAndGetRowCount(rows);

        List<byte[]> rowKeys = new ArrayList<>();
        // The product is computed as a long and the minimum is then cast to int; when both values
        // exceed Integer.MAX_VALUE the cast can wrap, and a negative result is rejected just
        // below.
        int regionNumsForSampling = (int)Math.min(count, (long) this.regionNums * this.samplingMultiple);
        if (regionNumsForSampling < 0) {
            throw new IOException("Too many sampling points.");
        }

        if (regionNumsForSampling > 1) {
            // Example: 10000 rows, 100 regions and a multiple of 3 give 300 points. The interval
            // is 9999 / 299 = 33, so rows 33, 66, ... are sampled, about 303 keys. Counting from
            // count - 1 keeps the last wanted index below count, so at least
            // regionNumsForSampling - 1 keys are taken (from count, 2 points sampled nothing and
            // 4 rows for 3 regions gave one key, on which getSplitPoints never ended).
            long samplingInterval = (count - 1) / (regionNumsForSampling - 1);
            Broadcast<Long> samplingIntervalBd = sparkContext.broadcast(samplingInterval);
            rowKeys = rows.javaRDD().zipWithIndex()
                    // Filter the sampling points
                    .filter(new Function<Tuple2<Row, Long>, Boolean>() {
                        @Override
                        public Boolean call(Tuple2<Row, Long> rowLongTuple) {
                            // Index 0 is skipped, so the smallest row never becomes a split point
                            // and the first region keeps an empty start key.
                            return rowLongTuple._2 != 0L && rowLongTuple._2 % samplingIntervalBd.value() == 0L;
                        }
                    })
                    .map(new Function<Tuple2<Row, Long>, byte[]>() {
                        @Override
                        public byte[] call(Tuple2<Row, Long> rowLongTuple) {
                            // Uses the same rowkey builder as the export, so the split points are
                            // byte-compatible with the rowkeys actually written.
                            return generateRowKeyByte(rowLongTuple._1, rowColumnsBd.value(), rowSeparatorStr
                                    , allRowColsAreStr);
                        }
                    })
                    .collect();
            samplingIntervalBd.destroy();

            // An empty list here would leave no split points at all, so the run stops instead of
            // creating the table.
            if (CollectionUtils.isEmpty(rowKeys)) {
                LOG.warn("Sampling result is empty, skip bulkload.");
                throw new IOException("Sampling result is empty.");
            }
        }

        LOG.info("Sampling finished, cost {} ms.", System.currentTimeMillis() - samplingStart);
        return rowKeys;
    }

    /**
     * For rowkey columns id,name and the query "select * from t", this produces "SELECT id,name
     * from ( select * from t ) ORDER BY id,name".
     */
    private Dataset<Row> executeSamplingSQL(SparkSession sparkSession) {
        String rowColListStr = String.join(",", this.rowColumns);
        String samplingSql = String.format(SAMPLING_SQL_FORMAT, rowColListStr, this.sql, rowColListStr);
        LOG.info("Sampling sql = {}", samplingSql);
        return sparkSession.sql(samplingSql);
    }

    /**
     * Only the schema of the result is read here; the single-row limit keeps the query small.
     */
    private StructType getSchema() {
        String samplingOnelineSql = "select * from (" + this.sql + " ) LIMIT 1";
        LOG.info("Sampling oneline sql = {}", samplingOnelineSql);
        return sparkSession.sql(samplingOnelineSql).schema();
    }

    /**
     * Returns true when every rowkey column present in the schema is a string or one of the types
     * listed in needConvertToStr. Rowkey names that do not appear in the schema do not affect the
     * result. For example, an int rowkey column makes it false, and then generateRowKeyByte uses
     * the byte-separator path.
     */
    private boolean allRowColsAreStr(StructType schema) {
        // return false, when it needs special handle.
        StructField[] fields = schema.fields();
        for (StructField field : fields) {
            DataType dataType = field.dataType();
            if (this.rowColumns.contains(field.name()) && !(dataType.sameType(DataTypes.StringType)
                    || needConvertToStr(dataType))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Atomic types are compared with sameType, but arrays, maps and structs are matched with
     * instanceof, so that any element or field types count.
     */
    private boolean needConvertToStr(DataType dataType) {
        return dataType.sameType(DataTypes.CalendarIntervalType) || dataType.sameType(DataTypes.TimestampType)
                || dataType.sameType(DataTypes.DateType) || dataType instanceof ArrayType
                || dataType instanceof MapType || dataType instanceof StructType;
    }

    /**
     * Creates the namespace first when it is missing, because table creation in a namespace that
     * does not exist fails; with split points the table starts with one more region than there are
     * points.
     */
    private void createTargetTable(Admin admin, List<byte[]> splitStrPoints) throws IOException {
        String namespace = tableName.getNamespaceAsString();
        String[] namespaces = admin.listNamespaces();
        if (!ArrayUtils.contains(namespaces, namespace)) {
            NamespaceDescriptor namespaceDescriptor = NamespaceDescriptor.create(namespace).build();
            admin.createNamespace(namespaceDescriptor);
        }

        TableDescriptor tableDescriptor =
                TableDescriptorBuilder.newBuilder(tableName).setColumnFamily(generateColumnFamilyDesc()).build();
        if (CollectionUtils.isNotEmpty(splitStrPoints)) {
            byte[][] splitKeyArray = splitStrPoints.toArray(new byte[splitStrPoints.size()][]);
            admin.createTable(tableDescriptor, splitKeyArray);
        } else {
            admin.createTable(tableDescriptor);
        }
        LOG.info("Create Table {} success.", tableName);
    }

    /**
     * Both valueOf calls rely on processOptions having already checked the names against the enum
     * values.
     */
    private ColumnFamilyDescriptor generateColumnFamilyDesc() {
        ColumnFamilyDescriptorBuilder columnFamilyDescriptorBuilder = ColumnFamilyDescriptorBuilder
                .newBuilder(this.columnFamily);
        columnFamilyDescriptorBuilder.setCompressionType(Compression.Algorithm.valueOf(compressionStr));
        columnFamilyDescriptorBuilder.setDataBlockEncoding(DataBlockEncoding.valueOf(dataBlockEncodingStr));
        return columnFamilyDescriptorBuilder.build();
    }

    /**
     * Runs the user query in full and maps each row to a rowkey and a positional list of value
     * bytes. It then shuffles the rows into one partition per start key, sorts each partition by
     * unsigned rowkey bytes, and expands each row into KeyValues sorted within the row. The result
     * is written as HFiles through HFileOutputFormat2, which needs its input cells in ascending
     * key order.
     */
    private void exportDataByFieldOrder(JavaSparkContext sparkContext, byte[][] startKeys,
                                        final Broadcast<List<String>> rowColumnsBd
            , Broadcast<String[]> fieldNamesArrayBd) {
        long exportStart = System.currentTimeMillis();
        RegionPartitioner regionPartitioner = new RegionPartitioner(startKeys);

        Broadcast<byte[]> columnFamilyBd = sparkContext.broadcast(this.columnFamily);
        // The comparators are Serializable classes, so Spark can ship them to the executors with
        // the tasks.
        Broadcast<KVComparator> kvComparatorBd = sparkContext.broadcast(new KVComparator());
        Broadcast<ByteArrayComparator> byteArrayComparatorBd = sparkContext.broadcast(new ByteArrayComparator());

        JavaRDD<Row> rowRDD = this.sparkSession.sql(sql).javaRDD();
        JavaPairRDD<byte[], List<byte[]>> keyValueBytePairRDD = rowRDD
                .flatMapToPair(new PairFlatMapFunction<Row, byte[], List<byte[]>>() {
                    @Override
                    public Iterator<Tuple2<byte[], List<byte[]>>> call(Row row) throws Exception {
                        byte[] rowKey = generateRowKeyByte(row, rowColumnsBd.value(), rowSeparatorStr
                                , allRowColsAreStr);
                        List<byte[]> values = gengerateByteArrayValueList(row, rowColumnsBd.value()
                                , skipStoreRowCols);
                        // Exactly one pair is emitted per input row, so the flatMap acts as a
                        // one-to-one mapping.
                        return Lists.newArrayList(new Tuple2<>(rowKey, values)).iterator();
                    }
                });

        JavaPairRDD<byte[], List<byte[]>> sortedKeyValueBytePairRDD = keyValueBytePairRDD
                .repartitionAndSortWithinPartitions(regionPartitioner, byteArrayComparatorBd.value());

        JavaPairRDD<ImmutableBytesWritable, KeyValue> sortedKeyValueByteWritablePairRDD =
                sortedKeyValueBytePairRDD
                .flatMapToPair(new PairFlatMapFunction<Tuple2<byte[], List<byte[]>>, ImmutableBytesWritable
                        , KeyValue>() {
                    @Override
                    public Iterator<Tuple2<ImmutableBytesWritable, KeyValue>> call(Tuple2<byte[], List<byte[]>> kvTuples)
                            throws Exception {
                        List<Tuple2<ImmutableBytesWritable, KeyValue>> kvTuplesToWrite =
                            generateKvTuplesToWrite(kvTuples, columnFamilyBd.value(), fieldNamesArrayBd.value());
                        // Sorting the cells of one row by family and qualifier keeps the order
                        // that the HFile writer needs inside a single rowkey.
                        kvTuplesToWrite.sort(kvComparatorBd.value());
                        return kvTuplesToWrite.iterator();
                    }
                });

        // HFileOutputFormat2 writes one subdirectory per column family under outputPath, which is
        // the layout the bulk loader reads.
        sortedKeyValueByteWritablePairRDD.saveAsNewAPIHadoopFile(this.outputPath.toString(),
                ImmutableBytesWritable.class, KeyValue.class, HFileOutputFormat2.class, CONF);

        columnFamilyBd.destroy();
        kvComparatorBd.destroy();
        byteArrayComparatorBd.destroy();

        LOG.info("Export finished, cost {} ms.", System.currentTimeMillis() - exportStart);
    }

    /**
     * Static, so it needs no tool instance. Value i is paired with field name i as its qualifier,
     * and null entries produce no cell. For example, fields [id, name, age] with -sr and rowkey
     * column id give values [null, n, a], and only the cells name and age are written.
     */
    private static List<Tuple2<ImmutableBytesWritable, KeyValue>> generateKvTuplesToWrite(
            Tuple2<byte[] , List<byte[]>> kvTuples, byte[] columnFamily, String[] fieldNamesArray) {
        List<Tuple2<ImmutableBytesWritable, KeyValue>> kvTuplesToWrite = new ArrayList<>();
        byte[] rowKeyBytes = kvTuples._1;
        // A single writable wraps the rowkey and is shared by every cell of the row.
        ImmutableBytesWritable rowKeyBytesWritable = new ImmutableBytesWritable(rowKeyBytes);

        // skip null
        List<byte[]> valueBytesList = kvTuples._2;
        int valueBytesListSize = valueBytesList.size();
        for (int i = 0; i < valueBytesListSize; i++) {
            byte[] valueBytes = valueBytesList.get(i);
            if (valueBytes == null) {
                continue;
            }

            KeyValue keyValue = new KeyValue(rowKeyBytes, columnFamily,
                    Bytes.toBytes(fieldNamesArray[i]), valueBytes);
            kvTuplesToWrite.add(new Tuple2<ImmutableBytesWritable, KeyValue>(rowKeyBytesWritable, keyValue));
        }

        return kvTuplesToWrite;
    }

    /**
     * Returns one entry per field, in the row's schema order, with null where a rowkey column is
     * skipped, so positions stay aligned with the broadcast field names used as qualifiers.
     */
    private List<byte[]> gengerateByteArrayValueList(Row row, List<String> rowColumns, boolean skipStoreRowCols) {
        int rowSize = row.size();
        String[] fieldNames = row.schema().fieldNames();
        List<byte[]> keyValues = new ArrayList<>();
        for (int i = 0; i < rowSize; ++i) {
            String fieldName = fieldNames[i];
            byte[] value = null;

            // Skip when the columns is row column and option is setted by user.
            if ((!skipStoreRowCols) || !rowColumns.contains(fieldName)) {
                value = SparkBulkLoadUtils.convertRowValueToByteArray(row, i);
            }

            keyValues.add(value);
        }

        return keyValues;
    }

    /**
     * Chooses between the string-column builder and the generic builder from the flag computed on
     * the driver; the generic builder receives the separator as a single byte.
     */
    private byte[] generateRowKeyByte(Row row, List<String> rowColumns, String rowSeparatorStr
            , boolean allRowColsAreStr) {
        if (allRowColsAreStr) {
            return SparkBulkLoadUtils.generateRowkeyFromStringCols(row, rowColumns, rowSeparatorStr);
        } else {
            return SparkBulkLoadUtils.generateRowkey(row, rowColumns, rowSeparatorStr.getBytes(StandardCharsets.UTF_8)[0]);
        }
    }

    /**
     * Orders first by rowkey bytes and then by the HBase cell order of family, qualifier,
     * timestamp and type; inside one row's list the rowkeys are equal, so the cell order decides.
     */
    private static class KVComparator implements Comparator<Tuple2<ImmutableBytesWritable, KeyValue>>, Serializable {
        private static final long serialVersionUID = -268576669066L;

        @Override
        public int compare(Tuple2<ImmutableBytesWritable, KeyValue> o1, Tuple2<ImmutableBytesWritable, KeyValue> o2) {
            int compareRowKey = o1._1.compareTo(o2._1);
            if (compareRowKey != 0) {
                return compareRowKey;
            }

            return CellComparator.getInstance().compare(o1._2, o2._2);
        }
    }

    /**
     * A Serializable wrapper around the unsigned lexicographic byte comparator, which is the same
     * order HBase uses for rowkeys.
     */
    private static class ByteArrayComparator implements Comparator<byte[]>, Serializable {
        private static final long serialVersionUID = -26857666906612L;

        @Override
        public int compare(byte[] o1, byte[] o2) {
            return Bytes.BYTES_COMPARATOR.compare(o1, o2);
        }
    }

    /**
     * Maps a rowkey to the index of the last start key that is not greater than it, with one
     * partition per start key.
     */
    private static class RegionPartitioner extends Partitioner implements Serializable {
        private final byte[][] startKeys;

        public RegionPartitioner(byte[][] startKeys) {
            this.startKeys = startKeys;
            // Sorts the passed array in place, because binarySearch in getPartition requires
            // sorted keys.
            Arrays.sort(this.startKeys, Bytes.BYTES_COMPARATOR);
        }

        @Override
        public int numPartitions() {
            return this.startKeys.length;
        }

        @Override
        public int getPartition(Object rowKeyObj) {
            // only one region in the hbase table
            if (this.startKeys.length == 1) {
                return 0;
            }

            byte[] rowKey;
            if (rowKeyObj instanceof ImmutableBytesWritable) {
                rowKey = ((ImmutableBytesWritable)rowKeyObj).get();
            } else if (rowKeyObj instanceof byte[]) {
                rowKey = (byte[]) rowKeyObj;
            } else {
                throw new IllegalArgumentException("RowKeyObj must be instanceof ImmutableBytesWritable or byte[].");
            }

            // Example with start keys ["", "g", "p"] and rowkey "k": the insertion point is 2,
            // binarySearch returns -3, and -1 * -3 - 2 gives partition 1, the region starting at
            // "g"; an exact match on "g" also gives 1.
            int idx = Arrays.binarySearch(this.startKeys, rowKey, Bytes.BYTES_COMPARATOR);
            if (idx < 0) {
                idx = -1 * idx - 2;
            }

            // A key below every start key, which is possible when sampled keys are used, has
            // insertion point 0, so idx becomes -1; it is clamped into partition 0.
            return Math.max(idx, 0);
        }
    }

    /**
     * Reads the compression and encoding from the table's real family descriptor rather than from
     * the options, so the HFiles match a family that already existed; HFileOutputFormat2 reads
     * these CONF keys when it writes.
     */
    private void initHFileFormatConf(Admin admin) throws IOException {
        TableDescriptor tableDescriptor = admin.getDescriptor(tableName);
        ColumnFamilyDescriptor columnFamilyDescriptor = tableDescriptor.getColumnFamily(this.columnFamily);
        CONF.set("hbase.mapreduce.hfileoutputformat.compression",
                columnFamilyDescriptor.getCompressionType().getName());
        CONF.set("hbase.mapreduce.hfileoutputformat.datablock.encoding",
                columnFamilyDescriptor.getDataBlockEncoding().name());
        CONF.set("hbase.mapreduce.hfileoutputformat.table.name", tableName.getNameAsString());
    }

    /**
     * BulkLoadHFilesTool moves the HFiles from outputPath into the table's regions, and splits any
     * file whose keys cross a region boundary.
     */
    private void doBulkload(Admin admin, Table table, RegionLocator regionLocator) throws IOException {
        long loadStartTime = System.currentTimeMillis();
        BulkLoadHFilesTool loader = new BulkLoadHFilesTool(CONF);
        LOG.info("Loading HFiles for {} from {}", tableName, this.outputPath);
        loader.doBulkLoad(this.outputPath, admin, table, regionLocator);
        LOG.info("Incremental load complete for table={}, cost {} ms.", tableName,
                System.currentTimeMillis() - loadStartTime);
    }

    /**
     * Tries the Hadoop trash first and falls back to a recursive delete when the trash does not
     * take the path. IOExceptions are only logged, so cleanup in runTool's finally block never
     * hides the original error or skips the closing of resources.
     */
    private void clearOutPath(FileSystem fs) {
        try {
            if (fs.exists(this.outputPath)) {
                if (!Trash.moveToAppropriateTrash(fs, this.outputPath, CONF)) {
                    fs.delete(this.outputPath, true);
                }
                LOG.info("Clear output dir {} success.", this.outputPath);
            }
        } catch (IOException e) {
            LOG.warn("Clear output dir failed.", e);
        }
    }

    /**
     * Any parse, validation or HBase error propagates out of main as an exception.
     */
    public static void main(String[] args) throws ParseException, IOException {
        SparkBulkLoadTool sparkBulkLoadTool = new SparkBulkLoadTool();
        sparkBulkLoadTool.runTool(args);
    }
}
