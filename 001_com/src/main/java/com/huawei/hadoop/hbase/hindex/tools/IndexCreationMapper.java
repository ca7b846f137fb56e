/*
 * Builds the rows of a table's secondary index in a MapReduce map step. setup runs once per task
 * and caches two things: the index definitions read from the data table's descriptor, and whether
 * the index table stores values delimited or padded. map then reuses both for every row and emits
 * at most one Put per index, keyed under the start key of the split's region.
 */
package com.huawei.hadoop.hbase.hindex.tools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.index.ColumnQualifier;
import org.apache.hadoop.hbase.index.Constants;
import org.apache.hadoop.hbase.index.IndexSpecification;
import org.apache.hadoop.hbase.index.TableIndices;
import org.apache.hadoop.hbase.index.util.IndexUtils;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableInputFormat;
import org.apache.hadoop.hbase.mapreduce.TableMapper;
import org.apache.hadoop.hbase.mapreduce.TableSplit;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Turns each row of the table being indexed into its rows of the table's "_idx" table, one per
 * index of its INDEX_SPEC attribute whose columns the row has: region start key + index name + 0 +
 * the indexed values (the column's partition of each, where it has one) + data row key. Values are
 * padded with 0 to the column's maximum length, or, when the "_idx" table's INDEX_STORAGE_TYPE is
 * DELIMITED, each followed by 0.
 */
public class IndexCreationMapper extends TableMapper<ImmutableBytesWritable, Put> {
  private static final Log LOG = LogFactory.getLog(IndexCreationMapper.class);

  /**
   * Filled by setup; map walks these in order for every row.
   */
  private List<IndexSpecification> indices;

  /**
   * False when the index table's storage attribute is missing or different, so padding is the
   * default.
   */
  private boolean delimited;

  @Override
  protected void setup(Context context) throws IOException {
    Configuration conf = context.getConfiguration();
    String tableName = conf.get(TableInputFormat.INPUT_TABLE);
    try (Connection conn = ConnectionFactory.createConnection(conf); Admin admin = conn.getAdmin()) {
      TableIndices tableIndices = new TableIndices();
      tableIndices.readFields(admin.getDescriptor(TableName.valueOf(tableName))
          .getValue(ToolConstants.INDEX_SPEC_KEY));
      indices = tableIndices.getIndices();
      String storageType = admin.getDescriptor(TableName.valueOf(IndexUtils.getIndexTableName(tableName)))
          .getValue(ToolConstants.INDEX_STORAGE_TYPE);
      delimited = ToolConstants.DELIMITER_TYPE_STORAGE.equals(storageType);
    }
    LOG.info("Building " + indices.size() + " indices of " + tableName + (delimited ? ", delimited" : ", padded"));
  }

  @Override
  protected void map(ImmutableBytesWritable row, Result value, Context context)
      throws IOException, InterruptedException {
    // Keys start with the region's start key so the rows of one region stay together; the first
    // region's start key is empty and adds nothing.
    byte[] regionStart = ((TableSplit) context.getInputSplit()).getStartRow();
    for (IndexSpecification index : indices) {
      ByteArrayOutputStream key = new ByteArrayOutputStream();
      key.write(regionStart);
      key.write(Bytes.toBytes(index.getName()));
      key.write(0);
      boolean hasValue = false;
      for (ColumnQualifier column : index.getIndexColumns()) {
        byte[] cell = value.getValue(column.getColumnFamily(), column.getQualifier());
        // A row with none of the index's columns gets no entry for this index; a row with only
        // some of them gets empty values for the missing ones.
        hasValue |= cell != null;
        cell = cell == null ? HConstants.EMPTY_BYTE_ARRAY : cell;
        if (column.getValuePartition() != null) {
          cell = column.getValuePartition().getPartOfValue(cell);
        }
        if (delimited) {
          key.write(cell);
          key.write(0);
        } else {
          // E.g. with max length 4, "ab" becomes a b 0 0, "abcdef" is cut to abcd, and a missing
          // column becomes four zero bytes.
          byte[] padded = new byte[column.getMaxValueLength()];
          System.arraycopy(cell, 0, padded, 0, Math.min(cell.length, padded.length));
          key.write(padded);
        }
      }
      if (hasValue) {
        // The data row key goes last, so data rows with equal values still get distinct index
        // keys.
        key.write(row.copyBytes());
        Put put = new Put(key.toByteArray()).addColumn(Constants.IDX_COL_FAMILY, Constants.IDX_COL_QUAL,
            HConstants.EMPTY_BYTE_ARRAY);
        context.write(new ImmutableBytesWritable(put.getRow()), put);
      }
    }
  }
}
