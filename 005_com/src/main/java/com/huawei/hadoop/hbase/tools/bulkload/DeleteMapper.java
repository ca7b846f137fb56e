/*
 * Map step of the delete job: for each scanned row it decides which families and columns to remove
 * and emits a Delete keyed by the row. setup reads the configured column list or, when none is
 * given, every family of the table, and compiles the optional row-key expression that checkRowKey
 * rewrote. map then evaluates that expression against the row key and builds the Delete from the
 * column rules. It writes the Delete only if something was added, counting it in DELETED_ROWS.
 */
package com.huawei.hadoop.hbase.tools.bulkload;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableMapper;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.mapreduce.Mapper;
import org.nutz.el.El;
import org.nutz.lang.InvokingException;
import org.nutz.lang.Lang;

public class DeleteMapper extends TableMapper<ImmutableBytesWritable, Delete> {
    private static final Log LOG = LogFactory.getLog(DeleteMapper.class);
    /**
     * Counts rows for which a Delete was emitted; reset to 0 in setup.
     */
    public enum Counters {DELETED_ROWS}

    /**
     * Each entry has one part (family), two (family and qualifier) or three (family, qualifier and
     * expected value).
     */
    private List<byte[][]> qualifiers = null;
    private El expressionHandler = null;
    private org.nutz.lang.util.Context elContext = null;

    protected void setup(Mapper.Context context) { // 在map任务开始前执行
        LOG.info("setup mapper configuration");
        Configuration conf = context.getConfiguration();
        qualifiers = new ArrayList<byte[][]>(16);
        String[] qualifiersStr = conf.getStrings(DeleteData.COLUMNS_CONF_KEY);
        // No column list, or an empty entry, turns every family of the table into a one-part
        // entry, so whole families are deleted.
        if(ContentUtil.hasEmptyString(qualifiersStr)){
            String tableName = conf.get(DeleteData.DELETE_TABLE_NAME);
            try(Connection connection = ConnectionFactory.createConnection(conf); Table table = connection.getTable(TableName.valueOf(tableName))){
                HTableDescriptor desc = table.getTableDescriptor();
                Set<byte[]> familySet = desc.getFamiliesKeys();
                for(byte[] family:familySet){
                    byte[][] qualifier = new byte[1][];
                    qualifier[0] = family;
                    qualifiers.add(qualifier);
                }
            }catch(IOException e){
                // The IOException is rethrown unchecked, since this setup declares no checked
                // exceptions; the wrapper carries its cause and stack trace.
                Exception ne = new Exception(e.getCause());
                ne.setStackTrace(e.getStackTrace());
                throw new BulkloadRuntimeException("Fail to get the families of table.", ne);
            }
        }else{
            byte[][] qualifier;
            for(int i=0; i<qualifiersStr.length; i++){ //使用指定的列
                // Same ':' split as DeleteData.checkQual, which already rejected entries with more
                // than three parts.
                String[] column=qualifiersStr[i].split(":");
                qualifier=Bytes.toByteArrays(column);
                qualifiers.add(qualifier);
            }
        }
        // The expression was rewritten by DeleteData.checkRowKey, so its substring calls target
        // the row key bound under the DeleteData name.
        String expression = conf.get(DeleteData.SCAN_ROW_VALUE);
        if (!ContentUtil.isEmptyOrNullString(expression)){
            expressionHandler = new El(expression);
            elContext = Lang.context();
        }
        context.getCounter(Counters.DELETED_ROWS).setValue(0);
    }

    public void map(ImmutableBytesWritable row, Result value, Mapper.Context context) throws IOException{
        try{
            if(null!=expressionHandler){
                // Binds a StringBuilder of the row key as DeleteData, so for row "middle" the
                // expression DeleteData.substring(0,3) == 'mid' is true and the row proceeds; a
                // false result skips the row.
                elContext.set(DeleteData.class.getSimpleName(), new StringBuilder(Bytes.toString(row.get())));
                boolean match = (Boolean) expressionHandler.eval(elContext);
                if(!match){
                    return;
                }
            }
            Delete delete = new Delete(row.get());
            for (byte[][] qualifier: qualifiers) { //对多种列检查
                switch(qualifier.length){
                    case 1:
                        // A one-part entry removes the whole family for cell versions up to the
                        // Delete's timestamp.
                        delete.addFamily(qualifier[0], delete.getTimeStamp());
                        break;
                    case 2:
                        // The column is deleted only if the scanned row holds a value there.
                        if(ContentUtil.checkTargetColumn(value,qualifier[0],qualifier[1])){
                            delete.addColumns(qualifier[0],qualifier[1]);
                        }
                        break;
                    case 3:
                        // The column is deleted only if its current value equals the given bytes
                        // exactly.
                        if(ContentUtil.checkTargetColumn(value,qualifier[0],qualifier[1],qualifier[2])){
                            delete.addColumns(qualifier[0],qualifier[1]);
                        }
                        break;
                    default:
                        throw new BulkloadRuntimeException("The columns format is incorrect.");
                }
            }
            // A row with no matching columns adds nothing to the Delete and is neither counted nor
            // written.
            if(!delete.isEmpty()){
                context.getCounter(Counters.DELETED_ROWS).increment(1);
                context.write(new ImmutableBytesWritable(delete.getRow()), delete);
            }

        }catch(InvokingException e){
            // An expression that fails at run time, or that yields a non-Boolean, is logged and
            // the row skipped without failing the task.
            LOG.error("Error : Invalid rowkey value expression. Correct format is like this -Ddelete.rowkey.value=\"substring(1,4) == 'abc' || substring(2,5) == 'bcd'\"");
            return;
        }catch (ClassCastException e){
            LOG.error("Error : Invalid rowkey value expression. Correct format is like this -Ddelete.rowkey.value=\"substring(1,4) == 'abc' || substring(2,5) == 'bcd'\"");
            return;
        }catch (InterruptedException e){
            LOG.error("context.write error. InterruptedException occured!");
            // Restores the interrupt flag before rethrowing as an InterruptedIOException, the only
            // checked type that map declares.
            Thread.currentThread().interrupt();
            InterruptedIOException ie = new InterruptedIOException("context.write was interrupted.");
            ie.initCause(e);
            throw ie;
        }
    }
}
