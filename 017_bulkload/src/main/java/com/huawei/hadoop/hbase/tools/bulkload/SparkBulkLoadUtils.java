/*
 * Static helpers that turn Spark SQL Row fields into HBase byte arrays. generateRowkey joins the
 * binary encodings of the chosen columns with a one-byte separator. generateRowkeyFromStringCols
 * joins their string forms with a string separator and encodes the result.
 * convertRowValueToByteArray chooses an encoding from a value's runtime type.
 */
package com.huawei.hadoop.hbase.tools.bulkload;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.util.Bytes;
import org.apache.spark.sql.Row;

import scala.collection.Map;
import scala.collection.Seq;

public class SparkBulkLoadUtils {
    /**
     * Private constructor: the class is used only through its static methods.
     */
    private SparkBulkLoadUtils() {
    }

    /**
     * Generate rowkey according to selected column.
     * Mix type is supported.
     */
    public static byte[] generateRowkey(Row row, List<String> rowKeyColumns, byte separator) {
        // A separator goes between adjacent columns even when a value is null, so positions stay
        // fixed. For columns [a, b, c] with a = Integer 7 (4 bytes), b = null and c = "ok" (2
        // bytes), the key is 4 + 1 + 1 + 2 = 8 bytes. An empty column list gives an empty key.
        if (row == null || rowKeyColumns == null) {
            throw new IllegalArgumentException("Input param is null.");
        }

        List<byte[]> rowkeyColValueList = new ArrayList<>();
        int rowKeyColumnsSize = rowKeyColumns.size();
        for (int i = 0; i < rowKeyColumnsSize; i++) {
            int idx = row.fieldIndex(rowKeyColumns.get(i));
            byte[] rowValue = convertRowValueToByteArray(row, idx);
            if (rowValue != null) {
                rowkeyColValueList.add(rowValue);
            }
            if (i != rowKeyColumnsSize - 1) {
                rowkeyColValueList.add(new byte[]{separator});
            }
        }

        // The total length is summed first, so the key array is allocated once and filled by
        // copying each part in list order.
        int rowKeyByteSize = rowkeyColValueList.stream().mapToInt(o -> o.length).sum();
        byte[] rowkey = new byte[rowKeyByteSize];

        int i = 0;
        for (byte[] rowKeyColValue : rowkeyColValueList) {
            for (byte valueByte : rowKeyColValue) {
                rowkey[i] = valueByte;
                i++;
            }
        }

        return rowkey;
    }

    /**
     * Generate rowkey according to selected column.
     * Column type is String.
     */
    public static byte[] generateRowkeyFromStringCols(Row row, List<String> rowKeyColumns, String separator) {
        // Null values add nothing but keep their separators; for columns [x, y, z] = ["a", null,
        // "c"] with "|", the key is the bytes of "a||c".
        if (row == null || rowKeyColumns == null || separator == null) {
            throw new IllegalArgumentException("Input param is null.");
        }

        StringBuilder rowkeyStrBuilder = new StringBuilder();
        int rowKeyColumnsSize = rowKeyColumns.size();
        for (int i = 0; i < rowKeyColumnsSize; i++) {
            int idx = row.fieldIndex(rowKeyColumns.get(i));
            String rowValue = convertRowObjToString(row, idx);
            if (rowValue != null) {
                rowkeyStrBuilder.append(rowValue);
            }
            if (i != rowKeyColumnsSize - 1) {
                rowkeyStrBuilder.append(separator);
            }
        }

        return Bytes.toBytes(rowkeyStrBuilder.toString());
    }

    /**
     * Seq and Map values are read back as Java collections, so toString produces Java collection
     * formatting; null is returned for a null field so callers skip it.
     */
    private static String convertRowObjToString(Row row, int idx) {
        Object valueObj = row.get(idx);
        if (valueObj == null) {
            return null;
        }
        String valueStr;
        if (valueObj instanceof Seq) {
            valueStr = row.getList(idx).toString();
        } else if (valueObj instanceof Map) {
            valueStr = row.getJavaMap(idx).toString();
        } else {
            valueStr = valueObj.toString();
        }
        return valueStr;
    }

    /**
     * 把Row中的value转换成字节数组
     *
     * @param idx 索引
     */
    public static byte[] convertRowValueToByteArray(Row row, int idx) {
        if (row == null) {
            throw new IllegalArgumentException("Row is empty.");
        }
        // Numeric and boolean values use HBase Bytes fixed-width encodings (Integer 4 bytes, Long
        // 8, Short 2, Byte 1). A byte[] value is returned as the same array. Any other type is
        // turned into a string and encoded with Bytes.toBytes, with Seq and Map converted to Java
        // collections first.
        Object valueObj = row.get(idx);
        if (valueObj == null) {
            return null;
        }

        if (valueObj instanceof Boolean) {
            return Bytes.toBytes((boolean) valueObj);
        } else if (valueObj instanceof Byte) {
            return new byte[]{(byte) valueObj};
        } else if (valueObj instanceof Short) {
            return Bytes.toBytes((short) valueObj);
        } else if (valueObj instanceof Integer) {
            return Bytes.toBytes((int) valueObj);
        } else if (valueObj instanceof Long) {
            return Bytes.toBytes((long) valueObj);
        } else if (valueObj instanceof Float) {
            return Bytes.toBytes((float) valueObj);
        } else if (valueObj instanceof Double) {
            return Bytes.toBytes((double) valueObj);
        } else if (valueObj instanceof BigDecimal) {
            return Bytes.toBytes((BigDecimal) valueObj);
        } else if (valueObj instanceof byte[]) {
            return (byte[]) valueObj;
        } else {
            String valueStr;
            if (valueObj instanceof Seq) {
                valueStr = row.getList(idx).toString();
            } else if (valueObj instanceof Map) {
                valueStr = row.getJavaMap(idx).toString();
            } else {
                valueStr = valueObj.toString();
            }
            return Bytes.toBytes(valueStr);
        }
    }

}
