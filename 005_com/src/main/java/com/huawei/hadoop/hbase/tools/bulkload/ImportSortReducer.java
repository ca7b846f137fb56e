/*
 * Turns each row key's packed values into KeyValues sorted in ascending order for output. setup
 * loads, from ImportData.Parser, a map from type-id string to a list of family/qualifier pairs;
 * when there is a single entry, its list is cached in famQuas and the id in each value is ignored.
 * reduce parses each value as an MRInfoBean: the first column value is the id, and the rest match
 * the pairs by position. A key with one value is sorted and written directly. A key with several
 * values is gathered as Puts and written in sorted batches bounded by threshold bytes.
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
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.mapreduce.Reducer;

/**
 * re order the values (columns) to ensure the columns(KeyValue) in one row are
 * sorted in ascending order.
 */
public class ImportSortReducer
		extends
		Reducer<ImmutableBytesWritable, ImmutableBytesWritable, ImmutableBytesWritable, KeyValue> {

	public static final Log LOG = LogFactory.getLog(ImportSortReducer.class);
	/**
	 * Maximum total KeyValue length per sorted batch in handleMultiRows; the default is 2147483648
	 * bytes.
	 */
	private long threshold;
	/**
	 * Type-id string mapped to an ordered list of {family, qualifier} pairs; list position matches
	 * value position after the id.
	 */
	private Map<String, List<byte[][]>> qualifierMap = new HashMap<String, List<byte[][]>>(16);
	private boolean singleRowKeySchema = false;
	private List<byte[][]> famQuas;

	@Override
	protected void setup(Context context) throws IOException,
			InterruptedException {
		Configuration conf = context.getConfiguration();
		threshold = context.getConfiguration().getLong("putsortreducer.row.threshold",
				2147483648L);
		ImportData.Parser parser = new ImportData.Parser(conf);
		parser.getQualifiers(qualifierMap);
		// With one schema, the id lookup is skipped for every value.
		if (1 == qualifierMap.size()) {
			singleRowKeySchema = true;
			famQuas = qualifierMap.values().iterator().next();
		}

	}

	@Override
	protected void reduce(ImmutableBytesWritable row,
			Iterable<ImmutableBytesWritable> columnValueBytes, Context context)
			throws IOException, InterruptedException {
		Iterator<ImmutableBytesWritable> iters = columnValueBytes.iterator();
		// The framework calls reduce with at least one value, so this first next() has an element.
		ImmutableBytesWritable readRow = iters.next();
		if (iters.hasNext()) {
			// the values can be iterated once only and the framework reuses the value object, so
			// the one already read is kept as a copy
			List<ImmutableBytesWritable> values = new ArrayList<ImmutableBytesWritable>(16);
			values.add(new ImmutableBytesWritable(readRow.copyBytes()));
			while (iters.hasNext()) {
				values.add(new ImmutableBytesWritable(iters.next().copyBytes()));
			}
			handleMultiRows(row, values, context);
		} else {
			handleSingleRow(row, readRow, context);
		}
	}

	private void handleSingleRow(ImmutableBytesWritable row,
			ImmutableBytesWritable colVals, Context context)
			throws IOException, InterruptedException {

		byte[] rowKey = row.get();
		// inorder to sort
		LinkedList<KeyValue> kvList = new LinkedList<KeyValue>();

		ColumnValues.MRInfoBean.Builder builder = ColumnValues.MRInfoBean.newBuilder();
		builder.mergeFrom(colVals.get());
		List<ByteString> columnValues = builder.getColumnValueList();
		// columnValues.get(0) requires at least the id entry to be present.
		byte[] id = columnValues.get(0).toByteArray();
		// first val is the map type id
		int qualIndex = -1;
		for (Iterator<ByteString> iterator = columnValues.iterator(); iterator
				.hasNext();) {
			if (-1 == qualIndex) {
				iterator.next();
				qualIndex++;
				continue;
			}

			byte[] valueByteArray = iterator.next().toByteArray();
			byte[][] familyAndCols = (byte[][]) null;
			if (singleRowKeySchema) {
				familyAndCols = famQuas.get(qualIndex);
			} else {
				// The id bytes become a String key; the id must exist in qualifierMap and the
				// value count must not exceed its pair list.
				familyAndCols = qualifierMap.get(Bytes.toString(id)).get(
						qualIndex);
			}

			byte[] family = familyAndCols[0];
			byte[] columnName = familyAndCols[1];

			// Empty values produce no cell, so absent columns are not written.
			if (null != valueByteArray && 0 != valueByteArray.length) {
				KeyValue kv = new KeyValue(rowKey, family, columnName,
						valueByteArray);
				kvList.add(kv);
			}

			qualIndex++;
		}

		// Sorted so that the cells of the row are written in KeyValue.COMPARATOR order.
		Collections.sort(kvList, KeyValue.COMPARATOR);
		for (KeyValue kv : kvList) {
			context.write(row, kv);
		}

	}

	private void handleMultiRows(ImmutableBytesWritable row,
			Iterable<ImmutableBytesWritable> columnValueBytes, Context context)
			throws IOException, InterruptedException {

		byte[] rowKey = row.get();

		Iterator<ImmutableBytesWritable> iters = columnValueBytes.iterator();
		List<Put> allPut = new ArrayList<Put>(16);

		while (iters.hasNext()) {
			// One Put per value, all with the same row key; the Puts only hold cells until they
			// are batched below.
			Put put = new Put(rowKey);
			ImmutableBytesWritable ibw = iters.next();
			ColumnValues.MRInfoBean.Builder builder = ColumnValues.MRInfoBean.newBuilder();
			builder.mergeFrom(ibw.get());
			List<ByteString> columnValues = builder.getColumnValueList();
			byte[] id = columnValues.get(0).toByteArray();
			// first val is the map type id
			int qualIndex = -1;

			for (Iterator<ByteString> iterator = columnValues.iterator(); iterator
					.hasNext();) {
				if (-1 == qualIndex) {
					iterator.next();
					qualIndex++;
					continue;
				}

				byte[] valueByteArray = iterator.next().toByteArray();
				byte[][] familyAndCols = (byte[][]) null;
				if (singleRowKeySchema) {
					familyAndCols = famQuas.get(qualIndex);
				} else {
					familyAndCols = qualifierMap.get(Bytes.toString(id)).get(
							qualIndex);
				}

				byte[] family = familyAndCols[0];
				byte[] columnName = familyAndCols[1];

				if (null != valueByteArray && 0 != valueByteArray.length) {

					KeyValue kv = new KeyValue(rowKey, family, columnName,
							valueByteArray);
					put.add(kv);
				}
				qualIndex++;
			}
			allPut.add(put);
		}

		Iterator<Put> iter = allPut.iterator();
		long curSize;
		Put p;
		// this loop partitions and sorts the data
		while (iter.hasNext()) {
			LinkedList<KeyValue> kvList = new LinkedList<KeyValue>();
			curSize = 0;
			TreeMap<byte[], List<KeyValue>> fm = null;
			while (iter.hasNext() && curSize < threshold) {
				p = iter.next();
				fm = getFamilyMap(p);
				for (List<KeyValue> kvs : fm.values()) {
					for (KeyValue kv : kvs) {
						kvList.add(kv);
						curSize += kv.getLength();
					}
				}
			}
			Collections.sort(kvList, KeyValue.COMPARATOR);
			for (KeyValue kv : kvList) {
				context.write(row, kv);
			}
			// A null pair is written between batches, never after the last one. Per the log
			// message, it forces a flush because cells in different batches are not sorted against
			// each other.
			if (iter.hasNext()) {
				LOG.info("force flush because we cannot guarantee intra-row sorted order");
				context.write(null, null);
			}
		}

	}

	/**
	 * Copies the Put's family-to-cells map into a byte-ordered TreeMap of KeyValues; family order
	 * does not matter here, because callers sort the cells afterwards.
	 */
	private TreeMap<byte[], List<KeyValue>> getFamilyMap(Put p) {
		TreeMap<byte[], List<KeyValue>> fm = new TreeMap<byte[], List<KeyValue>>(
				Bytes.BYTES_COMPARATOR);
		for (Map.Entry<byte[], List<Cell>> e : p.getFamilyCellMap().entrySet()) {
			List<KeyValue> kvl = new ArrayList<KeyValue>(e.getValue().size());
			for (Cell c : e.getValue()) {
				kvl.add(KeyValueUtil.ensureKeyValue(c));
			}
			fm.put(e.getKey(), kvl);
		}
		return fm;
	}

}
