/*
 * Maps each line of a delimited text file to HBase Puts for a table, plus extra Puts for that
 * table's secondary indices. setup reads settings from the job configuration and loads the parsing
 * regulations and the column mapping. It then builds the rowkey and composite handlers, opens a
 * bad-line file, and fetches region boundaries and index metadata from the cluster. map splits
 * each line and runs every regulation whose column count matches, building a rowkey and a
 * protobuf-encoded column bundle that is unpacked into KeyValues. It writes the index Puts and
 * then the data Put. Rejected lines are counted and buffered, then flushed to the bad-line file in
 * batches and at cleanup; when skipping is off they throw instead.
 */
package com.huawei.hadoop.hbase.tools.bulkload;

import com.google.protobuf.ByteString;
import com.huawei.hadoop.hbase.tools.common.protobuf.ColumnValues;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.RegionLocator;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.hindex.client.HIndexAdmin;
import org.apache.hadoop.hbase.hindex.client.impl.HIndexClient;
import org.apache.hadoop.hbase.hindex.common.HIndexSpecification;
import org.apache.hadoop.hbase.hindex.mapreduce.HIndexMapReduceUtil;
import org.apache.hadoop.hbase.hindex.server.builder.HIndexUtils;
import org.apache.hadoop.hbase.hindex.server.manager.HIndexManager;
import org.apache.hadoop.hbase.hindex.server.manager.HIndexMetaData;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.util.Base64;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.Mapper;
import org.nutz.el.ElException;

public class IndexImportDataMapper extends Mapper<LongWritable, Text, ImmutableBytesWritable, Put> {
    private static final Log
    LOG = LogFactory.getLog(IndexImportDataMapper.class);

    /**
     * Number of buffered bad lines that triggers a flush to the output stream: 512 * 1024 =
     * 524288.
     */
    private static final int BADLINE_FLUSH_COUNT = 512 * 1024;
    private String separator;
    private boolean skipBadLines;
    private boolean outputBadlines;
    private String badlineSeparator = System.getProperty("line.separator");
    private Configuration conf = null;
    /**
     * Parsing rules from ImportData.Parser. A line is processed by every rule whose column count
     * equals the line's column count.
     */
    private RegulationDomain[] regulations;
    private Path badlinesOutPath;
    private Counter badLineCount;
    /**
     * Bad lines waiting to be written. writeBadline flushes them when the list is full or when it
     * is called with null.
     */
    private List<String> badlines = new ArrayList<String>(16);
    private boolean isUserDefinedRowkey;
    private boolean isUserDefinedComposite;
    /**
     * Bad-line output stream. It is opened only when skipping is on and an output directory is
     * set; otherwise it stays null.
     */
    private OutputStream out;
    private int bufferSize;
    private FileSystem fs;
    private RowkeyHandlerInterface rowkeyHandler = null;
    private CompositeHandlerInterface compositeHandler = null;
    private DefaultHandler defaultHandler = null;

    /**
     * Region start and end keys of the input table, passed to HIndexMapReduceUtil when index Puts
     * are built.
     */
    private byte[][] startKeys;
    private byte[][] endKeys;
    private List<HIndexMetaData> indices = new ArrayList<>();
    /**
     * Maps a schema id string to its list of {family, qualifier} pairs in column order, with
     * element 0 the family and element 1 the qualifier.
     */
    private Map<String, List<byte[][]>> qualifierMap = new HashMap<String, List<byte[][]>>(16);
    /**
     * When there is exactly one schema, famQuas caches its pair list so that buildPutsForIndexing
     * can skip the per-row lookup by id.
     */
    private boolean singleRowKeySchema = false;
    private List<byte[][]> famQuas;

    protected void setup(Context context) throws IOException, InterruptedException {
        LOG.info("Setup map configuration.");
        conf = context.getConfiguration();
        // doSetup must run first: the parser and the handler setup read the separator and
        // user-defined flags it sets, and setupBadlines needs skipBadLines.
        doSetup();
        ImportData.Parser parser = new ImportData.Parser(conf);
        regulations = parser.getRegulations(isUserDefinedRowkey, isUserDefinedComposite);
        parser.getQualifiers(qualifierMap);
        if (1 == qualifierMap.size()) {
            singleRowKeySchema = true;
            famQuas = qualifierMap.values().iterator().next();
        }
        setupRowkey();
        setupComposite();
        defaultHandler = new DefaultHandler();
        setupBadlines(context);
        doIndexSetup(context);
    }

    protected void doIndexSetup(Context context) throws IOException {
        // The table named by hbase.mapreduce.inputtable must have an index column family, or setup
        // fails with IOException.
        String tableName = conf.get("hbase.mapreduce.inputtable");
        TableName tableNameV = TableName.valueOf(tableName);

        // try-with-resources closes the locator and the table before the connection, in reverse
        // order of opening.
        try (Connection conn = ConnectionFactory.createConnection(new Configuration(conf));
             Table table = conn.getTable(tableNameV);
             RegionLocator locator = conn.getRegionLocator(tableNameV)) {
            startKeys = locator.getStartKeys();
            endKeys = locator.getEndKeys();
            String indexColumnFamily = HIndexUtils.getIndexColumnFamily(table.getTableDescriptor());
            if (indexColumnFamily == null) {
                throw new IOException("index column family can not be null.");
            }
            try (Admin admin = conn.getAdmin()) {
                HIndexAdmin indexAdmin = HIndexClient.newHIndexAdmin(admin);
                indices = getHIndexMetaDataList(indexAdmin.listIndices(table.getName()),indexColumnFamily.getBytes());
            }
        }
    }

    /**
     * Wraps each index specification and its state, together with the index column family, into
     * HIndexMetaData, keeping the list order.
     */
    private List<HIndexMetaData> getHIndexMetaDataList(List<Pair<HIndexSpecification, HIndexManager.IndexState>> listIndices, byte[] idxFamily) {
        List<HIndexMetaData> indexMetaDatas = new ArrayList<>();
        for ( Pair<HIndexSpecification, HIndexManager.IndexState> pair : listIndices) {
            indexMetaDatas.add( new HIndexMetaData(pair.getFirst(), idxFamily, pair.getSecond()) );
        }
        return indexMetaDatas;
    }

    //Set up row key handler.
    private void setupRowkey() {
        // With user.defined.rowkey set, the class named by import.rowkey.class is loaded by
        // reflection and needs a public no-argument constructor. Any reflective failure becomes
        // BulkloadRuntimeException and aborts the task.
        if (isUserDefinedRowkey) {
            String rowkeyClassName = conf.get("import.rowkey.class");
            try {
                rowkeyHandler = (RowkeyHandlerInterface)Class.forName(rowkeyClassName).newInstance();
            } catch (InstantiationException e) {
                throw new BulkloadRuntimeException("Can't find user-defined rowkey class.", e);
            } catch (IllegalAccessException e) {
                throw new BulkloadRuntimeException("Can't find user-defined rowkey class.", e);
            } catch (ClassNotFoundException e) {
                throw new BulkloadRuntimeException("Can't find user-defined rowkey class.", e);
            }
        } else {
            rowkeyHandler = new DefaultHandler();
        }
    }

    //Set up composite columns handler.
    private void setupComposite() {
        // Without user.defined.composite.column, compositeHandler stays null and is passed as null
        // to getColumnsBytes.
        if (isUserDefinedComposite) {
            String compositeClassName = conf.get("import.composite.column.class");
            try {
                compositeHandler = (CompositeHandlerInterface)Class.forName(compositeClassName).newInstance();
            } catch (InstantiationException e) {
                throw new BulkloadRuntimeException("Can't find user-defined composite columns class.", e);
            } catch (IllegalAccessException e) {
                throw new BulkloadRuntimeException("Can't find user-defined composite columns class.", e);
            } catch (ClassNotFoundException e) {
                throw new BulkloadRuntimeException("Can't find user-defined composite columns class.", e);
            }
        }
    }

    //Set up bad lines counter and output path.
    private void setupBadlines(Context context) throws IOException {
        // The counter is registered even when skipping is off.
        badLineCount = context.getCounter("IndexImportData", "Bad Lines");
        if (skipBadLines) {
            String badlineOutput = conf.get("import.bad.lines.output");
            outputBadlines = !ContentUtil.isEmptyString(badlineOutput);
            if (outputBadlines) {
                // Each task attempt gets its own file under the configured directory, so parallel
                // or retried attempts do not share a file. Creating with overwrite set replaces
                // any existing file at that path.
                badlinesOutPath = new Path(new Path(badlineOutput), String.valueOf(context.getTaskAttemptID()));
                fs = FileSystem.get(conf);
                // Write buffer size in bytes; it defaults to 4096 when import.bad.lines.buffersize
                // is unset.
                bufferSize = conf.getInt("import.bad.lines.buffersize", 4096);
                out = fs.create(badlinesOutPath, true, bufferSize);
            }
        }
    }

    /**
     * import.separator holds a Base64-encoded string that is decoded into the real separator. A
     * missing value, or one for which Base64.decode returns null, falls back to a tab.
     */
    protected void doSetup() {
        separator = conf.get("import.separator") ;
        if (null == separator) {
            separator = "\t";
        } else {
            byte[] decodeSep = Base64.decode(separator);
            if (null == decodeSep) {
                separator = "\t";
            } else {
                separator = Bytes.toString(decodeSep);
            }
        }
        // By default, bad lines are skipped and the built-in rowkey and column handling is used.
        skipBadLines = conf.getBoolean("import.skip.bad.lines", true);
        isUserDefinedRowkey = conf.getBoolean("user.defined.rowkey", false);
        isUserDefinedComposite = conf.getBoolean("user.defined.composite.column", false);
    }

    @Override
    protected void map(LongWritable offset, Text value, Context context) throws IOException {
        String content = value.toString();
        // Each rejection path follows one pattern. With skipping on, the line is buffered if
        // output is enabled, the counter is bumped and processing moves on. With skipping off, an
        // IllegalArgumentException is thrown, which fails the task.
        if (ContentUtil.isEmptyString(content)) {
            if (skipBadLines) {
                if (outputBadlines) {
                    writeBadline(content);
                }
                badLineCount.increment(1);
                return;
            } else {
                String errormsg = "Error : Found a empty line.";
                LOG.error(errormsg);
                throw new IllegalArgumentException(errormsg);
            }
        }

        //Check if the line format is correct.
        List<String> colsValues = ContentUtil.devideString(content, separator);
        // An empty split result is treated the same as a malformed line.
        if (colsValues.isEmpty()) {
            if (skipBadLines) {
                if (outputBadlines) {
                    writeBadline(content);
                }
                badLineCount.increment(1);
                return;
            } else {
                String errorMsg = "Error: Invalid line format, the line is " + content;
                LOG.error(errorMsg);
                throw new IllegalArgumentException(errorMsg);
            }
        }

        String[] values = colsValues.toArray(new String[colsValues.size()]);
        byte[] rowkey = null;
        byte[] jointByteArray = null;
        // matchCount counts regulations with the right column count, whether or not they produce a
        // Put.
        int matchCount = 0;
        //Iterate all regulations to find matched one, and process it.
        for (RegulationDomain regulation : regulations) {
            int colsnum = values.length;
            // Only the column count selects a regulation. If two regulations both accept 5
            // columns, one line yields a Put for each, and a rejection under one does not stop the
            // other.
            if (colsnum == regulation.getColumnsNum()) {
                matchCount++;
                String errorMsg = "Error : Invalid line format, the line is: " + content;
                try {
                    // The bad-line expression check runs only for regulations that define one.
                    // Here continue moves on to the next regulation rather than leaving map.
                    if (regulation.isHasBadlines()) {
                        boolean isBadline = defaultHandler.isBadlines(values, regulation);
                        if (skipBadLines && isBadline) {
                            if (outputBadlines) {
                                writeBadline(content);
                            }
                            badLineCount.increment(1);
                            continue;
                        } else if (!skipBadLines && isBadline) {
                            LOG.error(errorMsg);
                            throw new IllegalArgumentException(errorMsg);
                        }
                    }

                    //Set up row key
                    rowkey = rowkeyHandler.getRowkeyBytes(values, regulation);
                    if (null == rowkey) {
                        LOG.error("Bad line with rowKey as null, line is: " + content);
                        if (skipBadLines) {
                            if (outputBadlines) {
                                writeBadline(content);
                            }
                            badLineCount.increment(1);
                            continue;
                        } else {
                            LOG.error(errorMsg);
                            throw new IllegalArgumentException(errorMsg);
                        }
                    }

                    //Deal with columns
                    jointByteArray = defaultHandler.getColumnsBytes(values, regulation, compositeHandler);
                    if (null == jointByteArray) {
                        LOG.error("Bad line with column value as null, line is: " + content);
                        if (skipBadLines) {
                            if (outputBadlines) {
                                writeBadline(content);
                            }
                            badLineCount.increment(1);
                            continue;
                        } else {
                            LOG.error(errorMsg);
                            throw new IllegalArgumentException(errorMsg);
                        }
                    }
                    Put put = new Put(rowkey);
                    buildPutsForIndexing(put, rowkey, jointByteArray);
                    // Index Puts are emitted before the data Put, each keyed by its own row.
                    prepareAndWriteIndexPuts(put, offset, context);
                    context.write(new ImmutableBytesWritable(rowkey),put);
                } catch (BadlinesException ex) {
                    LOG.error("IndexImportDataMapper encountered Badline.");
                    if (skipBadLines) {
                        if (outputBadlines) {
                            writeBadline(content);
                        }
                        badLineCount.increment(1);
                    } else {
                        LOG.error("Badlines Exception. Wont skip badline!");
                        throw new IllegalArgumentException(errorMsg + ". " + ex.getMessage());
                    }
                } catch (ElException ex) {
                    LOG.error("ElException : Invalid rowkey/badlines expression.");
                    throw new IllegalArgumentException("Error : Invalid rowkey/badlines expression. " + ex.getMessage());
                } catch (RuntimeException ex) {
                    LOG.error("RuntimeException : Invalid rowkey/badlines expression.");
                    throw new IllegalArgumentException("Error : Invalid rowkey/badlines expression. " + ex.getMessage());
                }catch (Exception ex){
                    throw new IOException(ex);
                }
            }
        }

        // While skipping is on, a line that matches no regulation is buffered when output is
        // enabled, and no exception is thrown.
        if (0 == matchCount) {
            LOG.info("No any rule match. Src data has " + values.length + " columns.");
            if (skipBadLines) {
                if (outputBadlines)
                    writeBadline(content);
            } else {
                throw new IllegalArgumentException("Invalid line format, the line is : " + content + ". No any rule match.");
            }
        }
    }

    protected void prepareAndWriteIndexPuts(Put put, LongWritable offset, Context context)
            throws IOException, InterruptedException {
        // Nothing is written when the table has no indices. Otherwise the index Puts are derived
        // from the data Put, the index metadata and the region boundaries.
        if(!indices.isEmpty()){
            List<Put> indexPuts = HIndexMapReduceUtil.getIndexPut(put, indices, startKeys, endKeys);
            for(Put usrPut : indexPuts){
                context.write(new ImmutableBytesWritable(usrPut.getRow()),usrPut);
            }
        }
    }

    private void buildPutsForIndexing(Put put, byte[] rowkey, byte[] jointByteArray) throws IOException {
        // Value 0 is the schema id and is skipped; value i (i ≥ 1) maps to pair i-1 of the
        // schema's list. For values [id, "Tom", "", "30"] and pairs [cf:name, cf:nick, cf:age],
        // the Put gets cf:name=Tom and cf:age=30; nick is skipped because its value is empty.
        int qualIndex = -1;
        byte[] id= null;
        ColumnValues.MRInfoBean.Builder builder = ColumnValues.MRInfoBean.newBuilder();
        ImmutableBytesWritable proto = new ImmutableBytesWritable(jointByteArray);
        builder.mergeFrom(proto.get());
        List<ByteString> columnValues = builder.getColumnValueList();
        // columnValues must hold at least the id; an empty list makes get(0) throw.
        id = columnValues.get(0).toByteArray();
        byte[] valueByteArray = null;
        for (ByteString value : columnValues) {
            if(-1 == qualIndex) {	//Skip ID. ID is not user-defined column.
                qualIndex ++;
                continue;
            }
            valueByteArray = value.toByteArray();
            byte[][] familyAndCols;
            if(singleRowKeySchema){
                familyAndCols = famQuas.get(qualIndex);
            } else {
                // With several schemas, the id bytes read as a string select the pair list; for an
                // id absent from qualifierMap, get returns null.
                familyAndCols = qualifierMap.get(Bytes.toString(id)).get(qualIndex);
            }
            byte[] family = familyAndCols[0];
            byte[] columnName = familyAndCols[1];
            if (null != valueByteArray  &&0 != valueByteArray.length) {
                KeyValue kv = new KeyValue(rowkey, family, columnName, valueByteArray);
                put.add(kv);
            }
            // qualIndex advances even for empty values, so later values keep their positions.
            qualIndex ++;
        }
    }

    /**
     * A null argument forces a flush of everything buffered. Each line is written with the
     * platform line separator appended. On a write error the failure is only logged, and the
     * buffer is still cleared, so those lines are lost.
     */
    private void writeBadline(String content) {
        if (null != content) {
            badlines.add(content);
        }
        if (badlines.size() >= BADLINE_FLUSH_COUNT || null == content) {
            try {
                for (String badline : badlines) {
                    byte[] b = Bytes.toBytes(badline + badlineSeparator);
                    out.write(b, 0, b.length);
                }
            } catch (IOException e) {
                LOG.error("out.write error while writing badline.");
            }
            badlines.clear();
        }
    }

    @Override
    protected void cleanup(Context context) throws IOException, InterruptedException {
        LOG.info("write badlines and clean up.");
        // The null call flushes the remaining lines before the stream closes. writeBadline is
        // reached from map only when output is enabled, so with no output configured the buffer is
        // empty and out is never used.
        writeBadline(null);
        if (null != out) {
            out.close();
        }
    }


    public boolean getSkipBadLines() {
        return skipBadLines;
    }

    public Counter getBadLineCount() {
        return badLineCount;
    }

    /**
     * Adds count to this task's bad-line counter, which exists only after setup has run.
     */
    public void incrementBadLineCount(int count) {
        this.badLineCount.increment(count);
    }

}
