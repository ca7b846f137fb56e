/*
 * Maps each line of delimited text to HBase Puts for a bulk load, plus Puts for every secondary
 * index defined on the target table. setup reads the separator and flags from the job
 * Configuration, builds the regulations and the id-to-family/qualifier map through
 * ImportData.Parser, picks the rowkey and composite handlers, opens an optional bad-line file, and
 * loads region keys and index metadata from the cluster. map splits a line and, for each
 * regulation whose column count equals the field count, builds a rowkey and a serialized
 * column-value message, turns them into a Put, and writes that Put together with its index Puts.
 * Failing lines go through handleBadLine, which either counts and buffers them or throws; cleanup
 * flushes the buffer and closes the stream.
 */
package com.huawei.hadoop.hbase.tools.bulkload;

import com.google.protobuf.ByteString;
import com.huawei.hadoop.hbase.tools.common.protobuf.ColumnValues;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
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
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.Mapper;
import org.nutz.el.ElException;

/**
 * Map phase who need to consider the secondary index.
 */

public class IndexImportDataMapper extends Mapper<LongWritable, Text, ImmutableBytesWritable, Put> {

  private static final Log LOG = LogFactory.getLog(IndexImportDataMapper.class);

  /**
   * Number of buffered bad lines (512 * 1024 = 524288) at which writeBadline writes the buffer to
   * the output stream.
   */
  private final static int BADLINE_FLUSH_COUNT = 512 * 1024;

  private String separator;

  private boolean skipBadLines;

  private boolean isSkipEmptyCol;

  private boolean outputBadlines;

  /**
   * Appended after each bad line written, so the file holds one input line per output line.
   */
  private String badlineSeparator = System.getProperty("line.separator");

  private Configuration conf = null;

  private RegulationDomain[] regulations;

  private Path badlinesOutPath;

  private Counter badLineCount;

  private List<String> badlines = new ArrayList<String>(16);

  private boolean isUserDefinedRowkey;

  private boolean isUserDefinedComposite;

  private OutputStream out;

  private int bufferSize;

  private FileSystem fs;

  private RowkeyHandlerInterface rowkeyHandler = null;

  private CompositeHandlerInterface compositeHandler = null;

  private DefaultHandler defaultHandler = null;

  private byte[][] startKeys;

  private byte[][] endKeys;

  // index metadata of the input table
  private List<HIndexMetaData> indices = new ArrayList<HIndexMetaData>();

  // id -> list(0 = family, 1 = qualifier)
  private Map<String, List<byte[][]>> qualifierMap = new HashMap<String, List<byte[][]>>(16);

  /**
   * Set in setup when the parser yields exactly one id entry; famQuas from that entry is then used
   * for every line, whatever id the line carries.
   */
  private boolean singleRowKeySchema = false;

  // family, cols
  private List<byte[][]> famQuas;

  /**
   * Passed to HIndexMapReduceUtil.getIndexPut and defaults to false.
   */
  private boolean partialPutAllowed;

  @Override
  protected void setup(Context context) throws IOException, InterruptedException {
    LOG.info("Setup map configuration.");

    conf = context.getConfiguration();
    partialPutAllowed =
        conf.getBoolean("allow.partial.index.column.row", false);
    isSkipEmptyCol =
        conf.getBoolean("import.skip.empty.columns", true);

    // Must run before getRegulations, setupRowkey and setupComposite, because it sets the
    // separator and the two user-defined flags they read.
    doSetup();

    ImportData.Parser parser = new ImportData.Parser(conf);
    regulations = parser.getRegulations(isUserDefinedRowkey, isUserDefinedComposite);
    parser.getQualifiers(qualifierMap);

    // With exactly one id mapping, addKeyValueToPut can skip the per-line id lookup.
    if (qualifierMap.size() == 1) {
      singleRowKeySchema = true;
      // initialize famQuas
      famQuas = qualifierMap.values().iterator().next();
    }

    setupRowkey();
    setupComposite();

    defaultHandler = new DefaultHandler();
    setupBadlines(context);
    doIndexSetup(context);
  }

  /**
   * Reads hbase.mapreduce.inputtable and opens a connection on a copy of the job configuration. It
   * records region start and end keys for building index Puts and requires the table to have an
   * index column family, else it throws an IOException that ends setup. It then loads each index
   * definition with its state. All client resources are closed by the nested try-with-resources
   * before map runs.
   */
  protected void doIndexSetup(Context context) throws IOException {
    String tableName = conf.get("hbase.mapreduce.inputtable");
    TableName tableNameV = TableName.valueOf(tableName);
    try (Connection conn =
             ConnectionFactory.createConnection(new Configuration(conf))) {
      try (Table table = conn.getTable(tableNameV)) {
        try (RegionLocator locator = conn.getRegionLocator(tableNameV)) {
          startKeys = locator.getStartKeys();
          endKeys = locator.getEndKeys();
          String indexColumnFamily = HIndexUtils.getIndexColumnFamily(table.getDescriptor());
          if (indexColumnFamily == null) {
            throw new IOException("index column family can not be null.");
          }
          try (Admin admin = conn.getAdmin()) {
            HIndexAdmin indexAdmin = HIndexClient.newHIndexAdmin(admin);
            indices =
                this.getHIndexMetaDataList(indexAdmin.listIndices(table.getName()),
                    indexColumnFamily.getBytes());
          }
        }
      }
    }
  }
  
  /**
   * Wraps each (specification, state) pair with the shared index family into HIndexMetaData,
   * keeping the order returned by listIndices.
   */
  private List<HIndexMetaData> getHIndexMetaDataList(
      List<Pair<HIndexSpecification,HIndexManager.IndexState>> listIndices, byte[] idxFamily) {
    List<HIndexMetaData> indexMetaDatas = new ArrayList<HIndexMetaData>();
    for (Pair<HIndexSpecification,HIndexManager.IndexState> pair : listIndices) {
      indexMetaDatas.add(
          new HIndexMetaData(pair.getFirst(), idxFamily, pair.getSecond()));
    }
    return indexMetaDatas;
  }

  /**
   * Loads the class named by import.rowkey.class through its no-argument constructor; any
   * reflection failure becomes a BulkloadRuntimeException, so the task fails in setup rather than
   * on the first line.
   */
  private void setupRowkey() {
    if (isUserDefinedRowkey) {
      String rowkeyClassName = conf.get("import.rowkey.class");
      try {
        rowkeyHandler =
            (RowkeyHandlerInterface)Class.forName(rowkeyClassName).newInstance();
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

  /**
   * compositeHandler stays null unless a user class is configured, and it is passed to
   * getColumnsBytes either way.
   */
  private void setupComposite() {
    if (isUserDefinedComposite) {
      String compositeClassName =
          conf.get("import.composite.column.class");
      try {
        compositeHandler =
            (CompositeHandlerInterface)Class.forName(compositeClassName).newInstance();
      } catch (InstantiationException e) {
        throw new BulkloadRuntimeException("Can't find user-defined composite columns class.",
            e);
      } catch (IllegalAccessException e) {
        throw new BulkloadRuntimeException("Can't find user-defined composite columns class.",
            e);
      } catch (ClassNotFoundException e) {
        throw new BulkloadRuntimeException("Can't find user-defined composite columns class.",
            e);
      }
    }
  }

  /**
   * The counter is always registered. A bad-line file is opened only when bad lines are skipped
   * and import.bad.lines.output is non-empty. Its path is that directory plus the task attempt id,
   * so each attempt writes its own file, and create overwrites any existing one.
   */
  private void setupBadlines(Context context) throws IOException {
    // 记录错误的行
    badLineCount = context.getCounter("IndexImportData", "Bad Lines");
    if (skipBadLines) {
      // 跳过错误行
      final String badlineOutput =
          conf.get("import.bad.lines.output");

      outputBadlines = !ContentUtil.isEmptyString(badlineOutput);
      if (outputBadlines) {
        final Path outDir = new Path(new Path(badlineOutput), String.valueOf(context.getTaskAttemptID()));
        badlinesOutPath = outDir;
        fs = badlinesOutPath.getFileSystem(conf);
        bufferSize = conf.getInt("import.bad.lines.buffersize", ImportData.DEFAULT_BUFFER_SIZE);
        out = fs.create(badlinesOutPath, true, bufferSize);
      }
    }
  }

  /**
   * Read configuration
   */
  protected void doSetup() {
    // A missing key means tab. Otherwise the value is Base64-decoded and read as text through
    // Bytes.toString, which lets separators that are awkward to store in configuration be used.
    separator = conf.get("import.separator");
    if (null == separator) {
      separator = "\t";
    } else {
      byte[] decodeSep = Base64.getDecoder().decode(separator);
      if (null == decodeSep) {
        separator = "\t";
      } else {
        separator = Bytes.toString(decodeSep);
      }
    }
    // Defaults: bad lines are skipped, and rowkey and composite columns use the built-in handlers.
    skipBadLines =
        conf.getBoolean("import.skip.bad.lines", true);
    isUserDefinedRowkey =
        conf.getBoolean("user.defined.rowkey", false);
    isUserDefinedComposite =
        conf.getBoolean("user.defined.composite.column", false);

  }

  @Override
  protected void map(LongWritable offset, Text value, Context context)
      throws IOException {

    // An empty line and a line that splits into no fields are both bad lines that increment the
    // counter.
    String content = value.toString();
    if (ContentUtil.isEmptyString(content)) {
      String errorMsg = "Error : Found an empty line.";
      handleBadLine(content, true, errorMsg);
      return;
    }

    List<String> colsValues = ContentUtil.devideString(content, separator);
    if (colsValues.isEmpty()) {
      String errorMsg = "Error: Invalid line format, the line is " + content;
      handleBadLine(content, true, errorMsg);
      return;
    }
    String[] values = colsValues.toArray((new String[colsValues.size()]));

    int matchCount = getMatchCount(offset, context, content, values);
    
    // A line whose field count fits no regulation is written or thrown like other bad lines but
    // does not increment the counter (needIncrement false).
    if (0 == matchCount) {
      LOG.info("No any rule match. Src data has " + values.length + " columns.");
      String errorMsg = "Invalid line format, the line is : " + content + ". No any rule match.";
      handleBadLine(content, false, errorMsg);
    }
  }

  /**
   * Tries every regulation whose column count equals the field count, so one line can yield
   * several Puts. Matches that end as bad lines are still counted; for example, five fields
   * against regulations of 5, 5 and 7 columns gives 2. The badline expression is checked before
   * the rowkey is built, and a null rowkey or a null column message marks the line bad for that
   * regulation only.
   */
  private int getMatchCount(LongWritable offset, Context context, String content, String[] values) throws IOException {
    int matchCount = 0;
    for (RegulationDomain regulation : regulations) {
      if (values.length == regulation.getColumnsNum().intValue()) {
        matchCount++;

        String errorMsg = "Error : Invalid line format, the line is: " + content;
        try {
          if (regulation.isHasBadlines()) {
            boolean isBadline = defaultHandler.isBadlines(values, regulation);
            if (isBadline) {
              handleBadLine(content,true,errorMsg);
              continue;
            }
          }

          byte[] rowkey = rowkeyHandler.getRowkeyBytes(values, regulation);
          if (rowkey == null) {
            LOG.error("Bad line with rowkey as null, line is: " + content);
            handleBadLine(content,true,errorMsg);
            continue;
          }

          byte[] jointByteArray = defaultHandler.getColumnsBytes(values, regulation,
              compositeHandler);
          if (jointByteArray == null) {
            LOG.error("Bad line with column value as null, line is: " + content);
            handleBadLine(content,true,errorMsg);
            continue;
          } else {
            // The Put is filled first, then its index Puts are written, then the data Put is keyed
            // by the same rowkey.
            Put put = new Put(rowkey);
            buildPutsForIndexing(put, rowkey, jointByteArray);
            prepareAndWriteIndexPuts(put, offset, context);
            context.write(new ImmutableBytesWritable(rowkey), put);
          }
        } catch (BadlinesException ex) {
          LOG.error("IndexImportDataMapper encountered Badline.");
          handleBadLine(content,true,errorMsg + " ." + ex.getMessage());
        } catch (ElException ex) {
          LOG.error("ElException : Invalid rowkey/badlines expression.");
          throw new IllegalArgumentException(
              "Error : Invalid rowkey/badlines expression. " + ex.getMessage());
        } catch (RuntimeException ex) {
          LOG.error("RuntimeException : Invalid rowkey/badlines expression.");
          throw new IllegalArgumentException(
              "Error : Invalid rowkey/badlines expression. " + ex.getMessage());
        } catch (Exception ex) {
          throw new IOException(ex);
        }
      }
    }
    return matchCount;
  }

  /**
   * When bad lines are skipped, the line is buffered only if output is enabled and counted only
   * when needIncrement is true; otherwise the message is logged and an IllegalArgumentException
   * fails the map task.
   */
  private void handleBadLine(String line, boolean needIncrement, String errorMsg) {
    if (skipBadLines) {
      if (outputBadlines) {
        writeBadline(line);
      }
      if (needIncrement) {
        badLineCount.increment(1L);
      }
    } else {
      LOG.error(errorMsg);
      throw new IllegalArgumentException(errorMsg);
    }
  }

  /**
   * Bulkload with index, need to convert Put to index Put and write to reducer context.
   *
   */
  protected void prepareAndWriteIndexPuts(Put put, LongWritable offset, Context context)
      throws IOException, InterruptedException {

    // The 'indices' list has the 'index' details like name, column name and type
    // which can be fetched from meta
    if(!indices.isEmpty()) {
      // From all index of the table, create the index table Puts
      List<Put> indexPuts =  HIndexMapReduceUtil.getIndexPut(put, indices, startKeys,
          endKeys, partialPutAllowed);

      // Write each index Put.
      for (Put usrPut : indexPuts) {
        // Each index Put is keyed by its own index row, not by the data rowkey.
        context.write(new ImmutableBytesWritable(usrPut.getRow()), usrPut);
      }
    }
  }

  /**
   * jointByteArray is a serialized MRInfoBean. Its first value is the id that selects a
   * family/qualifier list, and the remaining values map to that list by position; for values [id,
   * a, b], a goes to entry 0 and b goes to entry 1.
   */
  private void buildPutsForIndexing(Put put, byte[] rowkey, byte[] jointByteArray)
      throws IOException {
    ColumnValues.MRInfoBean.Builder builder = ColumnValues.MRInfoBean.newBuilder();
    builder.mergeFrom(new ImmutableBytesWritable(jointByteArray).get());
    List<ByteString> columnValues = builder.getColumnValueList();
    // retrieve the first value(value of id = id)
    byte[] id = columnValues.get(0).toByteArray();
    // -1 marks that the leading id value has not yet been consumed.
    int qualIndex = -1;

    Iterator<ByteString> iterator = columnValues.iterator();
    while (iterator.hasNext()) {
      if (qualIndex == -1) {
        // from the second value
        iterator.next();
        qualIndex++;
        continue;
      }
      addKeyValueToPut(put, rowkey, id, qualIndex,iterator);
      qualIndex++;
    }
  }


  /**
   * Consumes exactly one value from the iterator per call, including when no column is added,
   * which keeps qualIndex aligned with the values. A value is dropped when the schema is not
   * single and its id has no mapping. An empty value is added only when import.skip.empty.columns
   * is false.
   */
  private void addKeyValueToPut(Put put, byte[] rowkey, byte[] id, int qualIndex, Iterator<ByteString> iterator) throws IOException {
    byte[] valueByteArray = iterator.next().toByteArray();
    if (valueByteArray == null) {
      return;
    }

    if (singleRowKeySchema || qualifierMap.containsKey(Bytes.toString(id))) {
      byte[][] familyAndCols = null;
      if (singleRowKeySchema) {
        familyAndCols = famQuas.get(qualIndex);
      } else {
        familyAndCols = qualifierMap.get(Bytes.toString(id)).get(qualIndex);
      }

      byte[] family = familyAndCols[0];
      byte[] columnName = familyAndCols[1];

      if(valueByteArray.length != 0 || !isSkipEmptyCol) {
        KeyValue kv = new KeyValue(rowkey, family, columnName, valueByteArray);
        put.add(kv);
      }
    }
  }

  /**
   * A null content adds nothing and forces a flush of whatever is buffered. On a write error the
   * error is logged and the buffer is still cleared.
   */
  private void writeBadline(String content) {

    if (null != content) {
      badlines.add(content);
    }

    // a null content forces the buffered bad lines to be flushed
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

  /**
   * The buffer fills only when bad-line output is enabled, so when out is null the final flush has
   * nothing to write.
   */
  @Override
  protected void cleanup(Context context) throws IOException, InterruptedException {
    LOG.info("write badlines and clean up.");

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
   * badLineCount is assigned in setup, so this may be called only after setup.
   */
  public void incrementBadLineCount(int count) {
    this.badLineCount.increment(count);
  }
}
