/*
 * Turns one split input line into an HBase row key, a bad-line verdict and a serialized column
 * payload, driven by a RegulationDomain that supplies column indices, types, placeholder names and
 * El expressions. The row-key and bad-line checks parse each referenced column to its configured
 * type, bind it into one El context under its placeholder name, and then evaluate the rule's
 * expression against that context. The context is created once per handler, so bindings from
 * earlier calls remain until they are overwritten. Column values are packed into a
 * ColumnValues.MRInfoBean protobuf whose first entry is the rule id.
 */
package com.huawei.hadoop.hbase.tools.bulkload;

import com.google.protobuf.ByteString;
import com.huawei.hadoop.hbase.tools.common.protobuf.ColumnValues;

import org.apache.hadoop.hbase.util.Bytes;
import org.nutz.conf.NutConf;
import org.nutz.lang.Lang;
import org.nutz.lang.util.Context;

public class DefaultHandler implements RowkeyHandlerInterface{
    private Context context;

    public DefaultHandler(){
        // Loads the bundled plugin_method.js configuration through NutConf before the El context
        // is created.
        NutConf.load("com/huawei/hadoop/hbase/tools/bulkload/plugin_method.js");
        context = Lang.context();
    }

    @Override
    public byte[] getRowkeyBytes(String[] colValues, RegulationDomain regulation) throws BadlinesException {
        ColumnTypeEnum[] types = regulation.getRowkeyType();
        Integer[] index = regulation.getRowkeyIndex();
        String[] replacer = regulation.getRowkeyReplacer();
        // types, replacer and index are parallel arrays: entry i binds column index[i], parsed as
        // types[i], under the name replacer[i]; e.g. index {0}, replacer {"a"} and types {INT} on
        // the line ["7", "x"] bind a to the int 7.
        for(int i=0;i<index.length;i++){
            setRowkeyWithType(types[i], replacer[i],colValues[index[i]],"rowkey");
        }
        // Whatever the expression yields is turned into text with String.valueOf and encoded by
        // Bytes.toBytes as UTF-8.
        String rowkey=String.valueOf(regulation.getRowkey().eval(context));
        return Bytes.toBytes(rowkey);
    }

    public boolean isBadlines(String[] colValues, RegulationDomain regulation) {
        Integer[] index = regulation.getBadlinesIndex();
        String[] replacer = regulation.getBadlinesReplacer();
        ColumnTypeEnum[] types = regulation.getBadlinesType();
        String value;
        for(int i = 0;i<index.length;i++){
            value=colValues[index[i]];
            setRowkeyWithType(types[i], replacer[i], value,"badline");
        }
        // The cast requires the bad-line expression to yield a Boolean.
        return (Boolean) regulation.getBadlines().eval(context);
    }

    public byte[] getColumnsBytes(String[] colsValues, RegulationDomain regulation, CompositeHandlerInterface compositeHandler) throws BadlinesException {
        ColumnValues.MRInfoBean.Builder builder = ColumnValues.MRInfoBean.newBuilder();
        builder.addColumnValue(ByteString.copyFrom(Bytes.toBytes(regulation.getId())));
        Integer[] indexs=regulation.getColumnIndex();
        ColumnTypeEnum[] types=regulation.getColumnType();
        int size=types.length;
        byte[] value = null;
        String valueString = null;
        // Only the column count comes from types; each value is stored as the raw bytes of its
        // string and is not parsed.
        for(int i=0;i<size;i++){
            valueString=colsValues[indexs[i]];
            value=Bytes.toBytes(valueString);
            builder.addColumnValue(ByteString.copyFrom(value));
        }

        Integer[][] compositeColIndex = regulation.getCompositeColumnIndex();
        // Without an override, each composite column uses its own handler from the regulation;
        // otherwise the given handler builds every composite column.
        if(null==compositeHandler){
            CompositeHandlerInterface[] handlers = regulation.getCompositeColumnHandler(); ;

            for(int i=0;i<compositeColIndex.length;i++){
                builder.addColumnValue(ByteString.copyFrom(handlers[i].getCompositeColsBytes(colsValues, compositeColIndex[i])));
            }
        }else{
            for(int i=0;i<compositeColIndex.length;i++){
                builder.addColumnValue(ByteString.copyFrom(compositeHandler.getCompositeColsBytes(colsValues, compositeColIndex[i])));
            }
        }
        //第一个值是ID字段,其后为各列的值
        return builder.build().toByteArray();

    }

    /**
     * format is only a label ("rowkey" or "badline") used in the error message.
     */
    private void setRowkeyWithType(ColumnTypeEnum type, String replacer, String valueString,String format) throws BadlinesException{
        try{
            switch(type){
                case SHORT:
                    context.set(replacer, Short.parseShort(valueString));
                    break;
                case INT:
                    context.set(replacer, Integer.parseInt(valueString));
                    break;
                case LONG:
                    context.set(replacer, Long.parseLong(valueString));
                    break;
                case FLOAT:
                    context.set(replacer, Float.parseFloat(valueString));
                    break;
                case DOUBLE:
                    context.set(replacer, Double.parseDouble(valueString));
                    break;
                case BOOLEAN:
                    // Boolean.parseBoolean never throws: any text other than a case-insensitive
                    // "true" binds false.
                    context.set(replacer, Boolean.parseBoolean(valueString));
                    break;
                // Types not listed above bind the raw string unchanged.
                default:
                    context.set(replacer, valueString);
                    break;
            }
        }catch(NumberFormatException e){
            throw new BadlinesException("NumberFormatException : Fail to parse "+format+" value. ["+valueString+"] is not a number.");

        }
    }

}
