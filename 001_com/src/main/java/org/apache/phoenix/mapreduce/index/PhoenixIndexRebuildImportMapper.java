/*
 * Rebuilds several index tables from data-table rows in one mapper pass. setup finds the overall
 * start and stop row of the split's scans for status reporting, maps each data column name to its
 * position, and prepares one upsert statement and writable per index. map projects each input row
 * onto every index's columns and runs the upserts on a connection with auto-commit off. It then
 * reads the uncommitted cells for the physical table back, passes them through the pre-upsert
 * processor, writes them as output and rolls back. The lookup maps are static, so every instance
 * in one JVM shares them and each setup refills them.
 */
package org.apache.phoenix.mapreduce.index;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.phoenix.mapreduce.ImportPreUpsertKeyValueProcessor;
import org.apache.phoenix.mapreduce.PhoenixJobCounters;
import org.apache.phoenix.mapreduce.PhoenixRebuildInputSplit;
import org.apache.phoenix.mapreduce.util.ConnectionUtil;
import org.apache.phoenix.mapreduce.util.PhoenixRebuildConfigurationUtil;
import org.apache.phoenix.util.ColumnInfo;
import org.apache.phoenix.util.PhoenixRuntime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PhoenixIndexRebuildImportMapper
        extends Mapper<NullWritable, PhoenixIndexDBWritable, ImmutableBytesWritable, Cell> {

    private static final Logger LOG = LoggerFactory.getLogger(PhoenixIndexRebuildImportMapper.class);
    private static final DecimalFormat FMT = new DecimalFormat("0.##");
    private static final MathContext CXT = MathContext.DECIMAL64;
    /**
     * Used by calculateMbps to turn bytes per millisecond into bytes per second.
     */
    private static final BigDecimal MS_PER_SEC = BigDecimal.valueOf(1000);
    private static final BigDecimal BYTES_PER_MB = BigDecimal.valueOf(1024 * 1024);
    /**
     * Keyed by index name; one writable per index is reused for every input row.
     */
    private static Map<String,PhoenixIndexDBWritable> indxTbIndexDBs = Maps.newHashMap();
    /**
     * Statements are prepared on the instance's connection, so they stop working once cleanup
     * closes it.
     */
    private static Map<String, PreparedStatement> indxTbIndexStatements = Maps.newHashMap();
    /**
     * Index name to the column names of its upsert metadata, in upsert order, with any prefix up
     * to the first colon removed.
     */
    private static Map<String, List<String>> indexNames = Maps.newHashMap();

    /**
     * Data column name to its position in each record's value list; a duplicate name keeps the
     * later position.
     */
    private static Map<String, Integer> columnsIndex = Maps.newHashMap();
    /**
     * Nanosecond base for the elapsed time reported by setStatusMsg.
     */
    private final long startTime = System.nanoTime();

    private Connection connection;
    private String dataTableName;
    private ImportPreUpsertKeyValueProcessor preUpdateProcessor;

    private String startRow = null;
    private String stopRow = null;
    private long totalSize = 0L;
    private Status status = null;

    /**
     * Example: 2,097,152 bytes over 1000 ms gives 2097.152 bytes/ms, times 1000 is 2,097,152
     * bytes/s, divided by 1,048,576 gives "2 MB/s". A timeMs of zero would throw
     * ArithmeticException, which setStatusMsg avoids.
     */
    private static String calculateMbps(long totalSize, long timeMs) {
        BigDecimal bytes = BigDecimal.valueOf(totalSize);
        BigDecimal bytesPerSec = bytes.divide(BigDecimal.valueOf(timeMs), CXT)
                .multiply(MS_PER_SEC, CXT);
        BigDecimal mbs = bytesPerSec.divide(BYTES_PER_MB, CXT);
        return FMT.format(mbs) + " MB/s";
    }

    @Override
    protected void setup(final Mapper.Context context) throws IOException, InterruptedException {
        super.setup(context);
        // Wraps the task context so setStatusMsg can report without holding the context.
        status = new Status() {
            @Override
            public void setStatus(String msg) {
                context.setStatus(msg);
            }
        };
        Configuration configuration;
        PhoenixRebuildInputSplit pSplit = (PhoenixRebuildInputSplit)context.getInputSplit();
        List<Scan> scans = pSplit.getScans();
        byte[] startRowBytes = null;
        byte[] stopRowBytes = null;
        // Keeps the smallest start row among all scans and the largest stop row, where a scan with
        // an empty stop row replaces the current one; for example stops "b", "d", "" give "d" and
        // then "".
        for (Scan scan : scans) {
            if (startRowBytes == null) {
                startRowBytes = scan.getStartRow();
            } else {
                if (Bytes.compareTo(startRowBytes, scan.getStartRow()) > 0) {
                    startRowBytes = scan.getStartRow();
                } else if (Bytes.compareTo(scan.getStartRow(), HConstants.EMPTY_START_ROW) == 0) {
                    startRowBytes = scan.getStartRow();
                }
            }

            if (stopRowBytes == null) {
                stopRowBytes = scan.getStopRow();
            } else {
                if (Bytes.compareTo(stopRowBytes, scan.getStopRow()) >= 0
                        && Bytes.compareTo(scan.getStopRow(), HConstants.EMPTY_END_ROW) != 0) {
                    continue;
                }
                stopRowBytes = scan.getStopRow();
            }
        }
        startRow = Bytes.toString(startRowBytes);
        stopRow = Bytes.toString(stopRowBytes);
        configuration = context.getConfiguration();
        // Comma-separated list whose order defines record positions; for "ID,NAME,AGE", NAME maps
        // to 1.
        List<String> allColumns = Lists.newArrayList(configuration.get("phoenix.datatable.all.columns").split(","));
        for (int i = 0 ; i < allColumns.size() ; i++) {
            columnsIndex.put(allColumns.get(i), i);
        }
        try {
            preUpdateProcessor =
                    PhoenixRebuildConfigurationUtil.loadPreUpsertProcessor(configuration);
            dataTableName = PhoenixRebuildConfigurationUtil.getPhysicalTableName(configuration);
            Properties overrideProps = new Properties();
            connection =
                    ConnectionUtil.getOutputConnection(configuration, overrideProps);
            // With auto-commit off the upserts stay pending, so map can read them back as cells
            // and then discard them.
            connection.setAutoCommit(false);

            // Comma-separated index names; each one gets its own metadata list, writable and
            // prepared statement.
            List<String> indexNamesFromConf = Arrays.asList(configuration.get("phoenix.multi.indexs").split(","));

            for (String indexName : indexNamesFromConf) {
                List<ColumnInfo> indxTblColumnMetadata =
                        PhoenixRebuildConfigurationUtil.getUpsertColumnMetadataList(context.getConfiguration(), indexName);
                List<String> indxTblColumnMetadataStr = Lists.newArrayList();
                indxTblColumnMetadata.stream().forEach(columnInfo -> {
                    String columnName = columnInfo.getColumnName();
                    // Keeps the text after the first colon and drops the final character, so
                    // "A:BC." becomes "BC". The result must be a key of columnsIndex, or unboxing
                    // in map throws NullPointerException.
                    if (columnName.contains(":")) {
                        columnName = columnName.substring(columnName.indexOf(":") + 1, columnName.length() - 1);
                    }
                    indxTblColumnMetadataStr.add(columnName);
                });

                indexNames.put(indexName, indxTblColumnMetadataStr);

                PhoenixIndexDBWritable indxWritable = new PhoenixIndexDBWritable();
                indxWritable.setColumnMetadata(indxTblColumnMetadata);
                indxTbIndexDBs.put(indexName, indxWritable);
                String upsertQuery = PhoenixRebuildConfigurationUtil.getUpsertStatement(configuration, indexName);
                PreparedStatement pStatement = connection.prepareStatement(upsertQuery);
                indxTbIndexStatements.put(indexName, pStatement);
            }
        } catch (SQLException e) {
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException closeException) {
                    e.addSuppressed(closeException);
                }
            }
            throw new RuntimeException(e.getMessage());
        }
    }

    @Override
    protected void map(NullWritable key, PhoenixIndexDBWritable record,
                       Mapper.Context context)
            throws IOException, InterruptedException {
        context.getCounter(PhoenixJobCounters.INPUT_RECORDS).increment(1);
        try {
            ImmutableBytesWritable outputKey = new ImmutableBytesWritable();
            List<Object> allValues = record.getValues();
            // For each index, picks values out of the full record by column position; with
            // columnsIndex {ID=0, NAME=1} and index columns [NAME, ID], values become [record[1],
            // record[0]].
            for (Map.Entry<String, List<String>> entry : indexNames.entrySet()) {
                List<Object> values = Lists.newArrayList();
                entry.getValue().stream().forEach(columnName -> {
                    int index = columnsIndex.get(columnName);
                    values.add(allValues.get(index));
                });
                indxTbIndexDBs.get(entry.getKey()).setValues(values);
                // Binds the projected values to the index's statement; execute then queues the
                // mutation on the connection instead of committing it.
                indxTbIndexDBs.get(entry.getKey()).write(indxTbIndexStatements.get(entry.getKey()));
                indxTbIndexStatements.get(entry.getKey()).execute();
            }

            Iterator<Pair<byte[], List<Cell>>> uncommittedDataIterator
                    = PhoenixRuntime.getUncommittedDataIterator(connection, true);
            while (uncommittedDataIterator.hasNext()) {
                Pair<byte[], List<Cell>> kvPair = uncommittedDataIterator.next();
                // Only the group whose table name equals the configured physical table is written
                // out.
                if (Bytes.compareTo(Bytes.toBytes(dataTableName), kvPair.getFirst()) != 0) {
                    // skip edits for other tables
                    continue;
                }
                List<Cell> keyValueList = kvPair.getSecond();
                // The processor may change the cell list before it is emitted.
                keyValueList = preUpdateProcessor.preUpsert(kvPair.getFirst(), keyValueList);
                for (Cell kv : keyValueList) {
                    // Each cell is keyed by its own row bytes; outputKey is reused across writes.
                    outputKey.set(kv.getRowArray(), kv.getRowOffset(), kv.getRowLength());
                    context.write(outputKey, kv);
                }
                // Counts table groups emitted, not individual cells.
                context.getCounter(PhoenixJobCounters.OUTPUT_RECORDS).increment(1);
            }
            // Discards the pending mutations so the next map call reads only its own cells and
            // nothing is committed through this connection.
            connection.rollback();
        } catch (SQLException e) {
            LOG.error("Error {}  while read/write of a record ", e.getMessage());
            // A SQL failure is counted and rethrown as IOException, which fails the task.
            context.getCounter(PhoenixJobCounters.FAILED_RECORDS).increment(1);
            throw new IOException(e);
        }
    }

    private void setStatusMsg() throws IOException {
        // Converts nanoseconds to milliseconds; under one millisecond no status is set, which
        // keeps calculateMbps from dividing by zero.
        long totalElapsedTime = (System.nanoTime() - startTime) / 1_000_000;
        if (totalElapsedTime > 0) {
            String statusMsg =
                    "Finished, in " + totalElapsedTime + "ms at offset "
                            + (Strings.isNullOrEmpty(startRow) ? "*" : startRow) + " for "
                            + (Strings.isNullOrEmpty(stopRow) ? "*" : stopRow) + " rows"
                            + " (" + calculateMbps(totalSize, totalElapsedTime) + ")";
            status.setStatus(statusMsg);
        }
    }

    @Override
    protected void cleanup(Mapper.Context context) throws IOException, InterruptedException {
        super.cleanup(context);
        // connection is null when setup failed before it was assigned.
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                LOG.error("Error {} while closing connection in the PhoenixIndexMapper class ", e.getMessage());
            }
        }
    }
    /**
     * Lets setStatusMsg report progress through whatever setup supplies, here the task context.
     */
    interface Status {
        void setStatus(String msg) throws IOException;
    }
}
