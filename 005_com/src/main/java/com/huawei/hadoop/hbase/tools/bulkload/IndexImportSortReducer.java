/*
 * Turns row-grouped, protobuf-encoded column value lists into sorted HBase KeyValues for bulk
 * loading. setup reads a batch size threshold and asks ImportData.Parser for the column layout,
 * keyed by an identifier string. reduce copies each value and sends a lone value to
 * handleSingleRow and several values to handleMultiRows. Both decode each value the same way: the
 * first element is the identifier and the rest map by position onto that identifier's
 * family/qualifier pairs. Cells are sorted with KeyValue.COMPARATOR before being written under the
 * incoming row key.
 */
package com.huawei.hadoop.hbase.tools.bulkload;

import com.google.protobuf.ByteString;
import com.huawei.hadoop.hbase.tools.common.protobuf.ColumnValues;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.KeyValueUtil;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.index.Constants;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.mapreduce.Reducer;

public class IndexImportSortReducer extends
    Reducer<ImmutableBytesWritable, ImmutableBytesWritable, ImmutableBytesWritable, KeyValue> {

  public static final Log LOG = LogFactory.getLog(IndexImportSortReducer.class);

  private long threshold;

  /**
   * Maps an identifier to its [family, qualifier] pairs, in the same order as the value elements
   * that follow the identifier.
   */
  private Map<String, List<byte[][]>> qualifierMap = new HashMap<String, List<byte[][]>>(16);

  private boolean singleRowKeySchema = false;

  private List<byte[][]> famQuas;

  protected void setup(Reducer.Context context) throws java.io.IOException, InterruptedException {
    Configuration conf = context.getConfiguration();

    // Caps the summed KeyValue length of one sorted batch in handleMultiRows; the default 1L << 31
    // is 2147483648 bytes.
    threshold = conf.getLong("putsortreducer.row.threshold", 1L << 31);
    ImportData.Parser parser = new ImportData.Parser(conf);

    parser.getQualifiers(qualifierMap);

    // With exactly one layout, every record uses famQuas without looking up its identifier, so the
    // identifier is not checked against the map.
    if (1 == qualifierMap.size()) {
      singleRowKeySchema = true;

      famQuas = qualifierMap.values().iterator().next();
    }
  }

  @Override
  protected void reduce(ImmutableBytesWritable row, java.lang.Iterable<ImmutableBytesWritable> colValueBytes, Context context)
      throws java.io.IOException, InterruptedException {
    Iterator<ImmutableBytesWritable> colValueBytesIter = colValueBytes.iterator();
    // The copy is needed because the framework may reuse the value instance on the next call to
    // next(); reduce is called with at least one value, so the first next() has an element.
    ImmutableBytesWritable readRow = new ImmutableBytesWritable(colValueBytesIter.next().copyBytes());

    if (colValueBytesIter.hasNext()) {
      List<ImmutableBytesWritable> allValues = new ArrayList<ImmutableBytesWritable>(16);
      allValues.add(readRow);
      while (colValueBytesIter.hasNext()) {
        allValues.add(new ImmutableBytesWritable(colValueBytesIter.next().copyBytes()));
      }
      handleMultiRows(row, allValues, context);
    }
    else {
      handleSingleRow(row, readRow, context);
    }
  }

  private void handleSingleRow(ImmutableBytesWritable row, ImmutableBytesWritable colValues,
      Context context) throws IOException, InterruptedException {
    byte[] rowKey = row.get();

    LinkedList<KeyValue> kvLinkedList = new LinkedList<KeyValue>();
    ColumnValues.MRInfoBean.Builder builder = ColumnValues.MRInfoBean.newBuilder();
    builder.mergeFrom(colValues.get());
    List<ByteString> columnValues = builder.getColumnValueList();

    byte[] id = columnValues.get(0).toByteArray();

    // Starting at -1 lets the first pass consume the identifier without moving into the pair list,
    // so value element i lands on pair i-1.
    int qualIndex = -1;
    Iterator<ByteString> cvIterator = columnValues.iterator();
    // For this marker only the second element is used, as a single cell in the index family and
    // qualifier; any further elements are ignored.
    if ("indeximporttsv.isindexedtable".equals(Bytes.toString(id))) {
      cvIterator.next();
      KeyValue kv = new KeyValue(rowKey, Constants.IDX_COL_FAMILY,
          Constants.IDX_COL_QUAL, cvIterator.next().toByteArray());

      kvLinkedList.add(kv);
    }
    else {
      while (cvIterator.hasNext()) {
        //The first column is the identifier, which need not to be loaded
        if (-1 == qualIndex) {
          cvIterator.next();
          qualIndex++;
          continue;
        }

        byte[] valueByteArray = cvIterator.next().toByteArray();

        byte[][] familyAndColumns = (byte[][]) null;

        if (singleRowKeySchema) {
          familyAndColumns = this.famQuas.get(qualIndex);
        }
        else {
          // Fails with a NullPointerException if the identifier has no layout, and with
          // IndexOutOfBoundsException if there are more values than pairs.
          familyAndColumns = this.qualifierMap.get(Bytes.toString(id)).get(qualIndex);
        }

        byte[] family = familyAndColumns[0];
        byte[] columnName = familyAndColumns[1];

        // Empty values still advance the index, so later values keep their positions: for [id,
        // "a", "", "c"] only pairs 0 and 2 are written.
        if (null == valueByteArray || 0 == valueByteArray.length) {
          qualIndex++;
          continue;
        }

        KeyValue kv = new KeyValue(rowKey, family, columnName, valueByteArray);

        kvLinkedList.add(kv);

        qualIndex++;
      }
    }

    // Sorting puts the cells in the order the KeyValue writer needs, whatever order the layout
    // lists the columns in.
    Collections.sort(kvLinkedList, KeyValue.COMPARATOR);
    for (KeyValue kv : kvLinkedList) {
      context.write(row, kv);
    }
  }

  private void handleMultiRows(ImmutableBytesWritable row, Iterable<ImmutableBytesWritable> columnValueBytes,
      Context context) throws IOException, InterruptedException {
    byte[] rowKey = row.get();
    Iterator<ImmutableBytesWritable> iterator = columnValueBytes.iterator();
    // Each value becomes its own Put on the same row key; all of them are decoded before any cell
    // is written.
    List<Put> allPut = new ArrayList<Put>(16);

    while (iterator.hasNext()) {
      Put put = new Put(rowKey);
      ImmutableBytesWritable ibw = iterator.next();
      ColumnValues.MRInfoBean.Builder columnValueBuilder = ColumnValues.MRInfoBean.newBuilder();
      columnValueBuilder.mergeFrom(ibw.get());
      List<ByteString> columnValues = columnValueBuilder.getColumnValueList();
      byte[] id = columnValues.get(0).toByteArray();

      int qualifierIdx = -1;
      Iterator<ByteString> cvIterator = columnValues.iterator();
      if ("indeximporttsv.isindexedtable".equals(Bytes.toString(id))) {
        cvIterator.next();
        KeyValue kv = new KeyValue(rowKey, Constants.IDX_COL_FAMILY,
            Constants.IDX_COL_QUAL, cvIterator.next().toByteArray());
        put.add(kv);
      }
      else {
        while (cvIterator.hasNext()) {
          if (-1 == qualifierIdx) {
            cvIterator.next();
            qualifierIdx++;
            continue;
          }

          byte[] valueByteArray = cvIterator.next().toByteArray();
          byte[][] famAndCols = (byte[][]) null;

          if (singleRowKeySchema) {
            famAndCols = this.famQuas.get(qualifierIdx);
          }
          else {
            famAndCols = this.qualifierMap.get(Bytes.toString(id)).get(qualifierIdx);
          }

          byte[] family = famAndCols[0];
          byte[] columnName = famAndCols[1];

          if (null == valueByteArray || 0 == valueByteArray.length) {
            qualifierIdx++;
            continue;
          } 

          KeyValue keyValue = new KeyValue(rowKey, family, columnName, valueByteArray);

          put.add(keyValue);

          qualifierIdx++;
        }
      }

      allPut.add(put);
    }

    Iterator<Put> putIterator = allPut.iterator();
    while (putIterator.hasNext()) {

      LinkedList<KeyValue> kvLinkedList = new LinkedList<KeyValue>();
      long curSize = 0;
      // The threshold is checked before each Put is taken, so a batch can overshoot it: with a
      // threshold of 100 and Puts of 60 and 60, both go into a batch of 120.
      for (TreeMap<byte[], List<KeyValue>> fm = null; putIterator.hasNext() && curSize < this.threshold;) {
        Put p = putIterator.next();

        fm = getFamilyMap(p);

        for (List<KeyValue> kvList : fm.values()) {
          for (KeyValue kv : kvList) {
            kvLinkedList.add(kv);
            curSize += kv.getLength();
          }
        }
      }

      // Each batch is sorted only within itself, so cells from different batches can repeat or
      // interleave in row order.
      Collections.sort(kvLinkedList, KeyValue.COMPARATOR);
      for (KeyValue kv : kvLinkedList) {
        context.write(row, kv);
      }

      // Between batches, a null key and value are written, which the log message describes as a
      // forced flush; nothing is written after the last batch.
      if (putIterator.hasNext()) {
        LOG.info("force flush because we cannot guarantee intra-row sorted order");
        context.write(null, null);
      }
    }
  }

  /**
   * Rebuilds a Put's family cell map as KeyValue lists keyed by family in byte order, converting
   * each Cell with KeyValueUtil.ensureKeyValue.
   */
  private TreeMap<byte[], List<KeyValue>> getFamilyMap(Put put)
  {
    TreeMap<byte[], List<KeyValue>> familyMap = new TreeMap<byte[], List<KeyValue>>(Bytes.BYTES_COMPARATOR);
    for (Map.Entry<byte[], List<Cell>> e : put.getFamilyCellMap().entrySet()) {
      List<KeyValue> kvl = new ArrayList<KeyValue>(e.getValue().size());
      for (Cell cell : e.getValue()) {
        kvl.add(KeyValueUtil.ensureKeyValue(cell));
      }
      familyMap.put(e.getKey(), kvl);
    }
    return familyMap;
  }
}
