/*
 * Updates chosen columns of scanned HBase rows and emits one Put per row that has at least one
 * column to change. setup must run before map: it reads the column specs, their new values and an
 * optional rowkey filter expression from the job configuration. map then tests each row's key
 * against the filter, adds the configured value for each spec that matches the row, and writes the
 * Put while bumping the updated-rows counter.
 */
package com.huawei.hadoop.hbase.tools.bulkload;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableMapper;
import org.apache.hadoop.hbase.util.Bytes;
import org.nutz.el.El;
import org.nutz.lang.InvokingException;
import org.nutz.lang.Lang;

public class UpdateMapper extends TableMapper<ImmutableBytesWritable, Put> {

    private static final Log LOG = LogFactory.getLog(UpdateMapper.class);

    /**
     * Each entry is one column spec split on ':' into at most three byte parts; entry i pairs with
     * newValues[i].
     */
    private List<byte[][]> qualifiers = null;

    private byte[][] newValues;

    private El expressionHandler = null;
    private org.nutz.lang.util.Context elContext = null;

    public enum Counters {
        UPDATED_ROWS
    }

    @Override
    public void map(ImmutableBytesWritable row, Result value, Context context) throws IOException {
        try {
            if (null != expressionHandler) {
                // The rowkey is exposed to the expression as a StringBuilder named UpdateData, so
                // calls such as substring in the expression act on the key text.
                elContext.set("UpdateData", new StringBuilder(Bytes.toString(row.get())));
                // A non-Boolean result throws ClassCastException, which is caught below, so the
                // row is logged and skipped.
                boolean match = (Boolean) expressionHandler.eval(elContext);
                if (!match) {
                    return;
                }
            }

            Put put = new Put(row.get());

            for (int i = 0; i < qualifiers.size(); i++) {
                byte[][] qualifier = qualifiers.get(i);
                switch (qualifier.length) {
                    // A family-only spec writes the new value under that family for every cell's
                    // qualifier, whatever family the cell had; e.g. spec "cf" with cells cf:a and
                    // x:b gives cf:a and cf:b.
                    case 1:
                        List<Cell> cells = value.listCells();
                        if (CollectionUtils.isEmpty(cells)) {
                            break;
                        }
                        for (Cell cell : cells) {
                            put.addColumn(qualifier[0], CellUtil.cloneQualifier(cell), newValues[i]);
                        }
                        break;
                    case 2:
                        // Written only when ContentUtil.checkTargetColumn returns true for this
                        // family and qualifier.
                        if (ContentUtil.checkTargetColumn(value, qualifier[0], qualifier[1])) {
                            put.addColumn(qualifier[0], qualifier[1], newValues[i]);
                        }
                        break;
                    case 3:
                        // The third part only feeds the check; the written column is still the
                        // family and qualifier.
                        if (ContentUtil.checkTargetColumn(value, qualifier[0], qualifier[1], qualifier[2])) {
                            put.addColumn(qualifier[0], qualifier[1], newValues[i]);
                        }
                        break;
                    default:
                        throw new BulkloadRuntimeException("The columns format is incorrect.");
                }
            }

            // Rows with no matching column produce no output and are not counted.
            if (!put.isEmpty()) {
                context.write(new ImmutableBytesWritable(put.getRow()), put);
                context.getCounter(Counters.UPDATED_ROWS).increment(1);
            }
        } catch (InvokingException e) {
            // Expression errors are only logged, so the row is dropped and the task goes on.
            LOG.error("Error : Invalid rowkey value expression. Correct format is like this "
                    + "-Dupdate.rowkey.value=\"substring(1,4) == 'abc' || substring(2,5) == 'bcd'\"");
        } catch (ClassCastException e) {
            LOG.error("Error : Invalid rowkey value expression. Correct format is like this "
                    + "-Dupdate.rowkey.value=\"substring(1,4) == 'abc' || substring(2,5) == 'bcd'\"");
        } catch (InterruptedException e) {
            LOG.error("context.write error. InterruptedException occured!");
            // Restores the interrupt flag before rethrowing, so callers can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new IOException("context.write was interrupted.", e);
        }
    }

    @Override
    protected void setup(Context context) {
        LOG.info("setup mapper configuration");

        Configuration conf = context.getConfiguration();

        qualifiers = new ArrayList<byte[][]>(16);

        String[] qualifiersStr = conf.getStrings("update.qualifier");
        if (ContentUtil.hasEmptyString(qualifiersStr)) {
            throw new BulkloadRuntimeException("The columns is null, this should not happen.");
        }
        String[] newValuesStr = conf.getStrings("update.qualifier.new.value");
        if (ContentUtil.hasEmptyString(newValuesStr)) {
            throw new BulkloadRuntimeException(
                    "The columns' values is null, this should not happen.");
        }
        newValues = Bytes.toByteArrays(newValuesStr);

        // Values pair with specs by index, so the counts must match.
        if (qualifiersStr.length != newValuesStr.length) {
            throw new BulkloadRuntimeException("The num of columns' values is incorrect.");
        }

        for (int i = 0; i < qualifiersStr.length; i++) {
            // For example, "cf:col" gives two parts and "cf:col:v" gives three; more than three is
            // rejected below.
            String[] column = qualifiersStr[i].split(":");
            byte[][] qualifier = Bytes.toByteArrays(column);
            if (3 < qualifier.length) {
                throw new BulkloadRuntimeException("The columns' format is incorrect.");
            }
            qualifiers.add(qualifier);
        }

        String expression = conf.get("update.rowkey.value");
        // With no expression the filter stays null and every row is processed.
        if (!ContentUtil.isEmptyOrNullString(expression)) {
            expressionHandler = new El(expression);
            elContext = Lang.context();
        }

        // Resets this counter when the mapper starts, before any row is mapped.
        context.getCounter(Counters.UPDATED_ROWS).setValue(0);

    }
}
