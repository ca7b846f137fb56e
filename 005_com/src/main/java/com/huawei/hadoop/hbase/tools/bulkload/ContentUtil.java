/*
 * Static helpers for null and empty checks on strings, arrays and lists, for string splitting,
 * Java class-name checks, HBase cell matching and exception wrapping. The methods keep no state. A
 * few build on others: isEmptyOrNullString defers to isLength0OrNullString once null is ruled out,
 * and the three-argument checkTargetColumn delegates to the four-argument form with no expected
 * value.
 */
package com.huawei.hadoop.hbase.tools.bulkload;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Bytes;

public class ContentUtil {

    //对List<String>处理
    public static boolean isNullList(List paramsList)
    {
        // True for a null reference as well as an empty list.
        return  ((null==paramsList)||(paramsList.isEmpty()));
    }
    //对String[]处理
    public static boolean hasEmptyString(String [] paramsArray)
    {
        // A null or zero-length array also counts as having an empty string, so callers treat "no
        // values" and "a blank value" alike.
        if((null==paramsArray)||(paramsArray.length==0))
        {
            return true;
        }

        // Stops at the first null or "" element, e.g. {"a", "", "b"} returns true at index 1.
        for (int i = 0; i < paramsArray.length; i++)
        {
            if(isEmptyString(paramsArray[i]))
            {
                return true;
            }
        }
        return false;

    }
    //对String处理
    public static boolean isEmptyString(String str)
    {
        return  ((null==str)||(str.length()==0));

    }
    /**
     * Besides null and "", the literal text "null" counts as empty, so a configuration value
     * written as null is ignored.
     */
    public static boolean isEmptyOrNullString(String str){
        if (null == str){
            return true;
        }
        return isLength0OrNullString(str);
    }

    /**
     * Dereferences str directly, so callers must rule out null first, as isEmptyOrNullString does.
     */
    public static boolean isLength0OrNullString(String str){
        if (str.length() == 0){
            return true;
        }
        if ("null".equals(str)){
            return true;
        }
        return false;
    }

    //对String处理equal 返回true false
    public static boolean isEqual(String param1, String param2)
    {
        // param2 is the receiver, so it must be non-null; a null param1 simply gives false.
        return param2.equals(param1) ;

    }
    /**
     * eg.
     * ContentUtil.devideString("a|c|b", "|");
     * 切割后的字符串集合为 ['a','c','b']
     * @param str 待切割的字符串
     * @param separator String 分隔符 如果尾部有分隔符:则最后一个子串是空串""
     * @return 存放着子串的链表
     */
    public static List<String> devideString(String str, String separator){
        List<String> strList = new ArrayList<String>(16);
        int end = -1;
        // Each pass looks for the next separator from fromIndex and then jumps past it; e.g.
        // "a||b" with "|" gives "a" (end 1), then "" (fromIndex 2 equals end 2), then "b" once no
        // separator remains. A trailing separator leaves fromIndex at str.length(), where indexOf
        // fails and substring adds a final "".
        for(int fromIndex=0;(fromIndex<=str.length())&&(end<=str.length());fromIndex=end+separator.length()){
           end = str.indexOf(separator, fromIndex);
           if(end<0){
               strList.add(str.substring(fromIndex));
               break;
           }else if(fromIndex == end){
               strList.add("");
           }else{
               strList.add(str.substring(fromIndex, end));
           }
        }
        return strList;
    }
    private static boolean isValidJavaIdentifier(String className){
        // An empty segment, or one whose first character cannot start a Java identifier, is
        // rejected; the remaining characters are then checked one by one.
        if((0==className.length())||(!Character.isJavaIdentifierStart(className.charAt(0)))){
            return false;
        }
        String subString=className.substring(1);
        for(int i=0;i<subString.length();i++){
            if(!Character.isJavaIdentifierPart(subString.charAt(i))){
                return false;
            }
        }

        return true;
    }

    public static boolean isValidJavaClassName(String fullClassName){
        if(isEqual("", fullClassName)){
            return false;
        }
        int length=fullClassName.length();
        // split drops trailing empty strings, so a trailing dot as in "com.Foo." must be caught
        // here rather than by the segment loop.
        if((length>0)&&(fullClassName.charAt(length-1)=='.')){
            return false;
        }
        // A name without any package, such as "Foo", is rejected.
        int idx = fullClassName.indexOf(".");
        if(-1 == idx){
            return false;
        }
        String[] str = fullClassName.split("\\.");
        String className = str[str.length-1];
        // The simple class name must start uppercase, so "com.foo" fails while "com.foo.Bar"
        // passes.
        if(!Character.isUpperCase(className.charAt(0))){
            return false;
        }
        for(String s:str){
            // Catches empty inner segments, such as the middle one in "com..Bar", and segments
            // that are not identifiers.
            if(isEqual("", s)||(!isValidJavaIdentifier(s))){
                return false;
            }
        }
        return true;
    }
    /**
     * 检查输入的目标列中是否有数据
     * @param value  HBase Get数据结果
     * @param targetFam  比较列 : 列簇
     * @param targetQua  比较列 : 列名称
     * @return  true : 表示该列已有数据,false:表示该列没有数据
     */
    public static boolean checkTargetColumn(Result value,byte []targetFam,byte []targetQua  ){
        // A null expected value means only the cell's presence is checked.
        return checkTargetColumn(value, targetFam, targetQua, null);
    }
    /**
     *
     * @param value HBase Get数据结果
     * @param targetFam 比较列 : 列簇
     * @param targetQua 比较列 : 列名称
     * @param targetValue  比较列 值
     * @return true表示该列有数据且与比较值相同; false 表示该列没有数据或值不同
     */
    public static boolean checkTargetColumn(Result value,byte []targetFam,byte []targetQua ,byte [] targetValue){
        if((null==value)||(null==targetFam)||(null==targetQua)){
            return false;
        }else{
            // getValue returns null when the Result holds no cell for that family and qualifier,
            // which counts as no data.
            byte[] oldValue = value.getValue(targetFam, targetQua);
            if(null==oldValue){
               return false;
            }
            if(null!=targetValue){
                // Bytes.compareTo compares byte by byte, so only an exact byte match returns true.
                int ret = Bytes.compareTo(targetValue, oldValue);
                if(0 != ret){
                    return false;
                }
            }
            return true;
        }
    }

    public static String replaceBlank(String str) {
        // Removes tabs, carriage returns and line feeds; used on names before they are written to
        // the log.
        return str.replaceAll("\t|\r|\n", "");
    }

    public static IOException fixExceptionToIOE(Throwable t, String... msg) {
        if(null == t){
            return null;
        }
        // Each message is followed by a comma, e.g. ("a", "b") gives "a,b,"; with no messages the
        // throwable's own message is used.
        StringBuilder msgBuilder = new StringBuilder();
        for (final String m : msg) {
            msgBuilder.append(m).append(",");
        }
        IOException ioe = new IOException((msgBuilder.length()==0)?t.getMessage():msgBuilder.toString());
        // The new exception takes t's stack trace, and its cause is t's cause rather than t
        // itself.
        ioe.setStackTrace(t.getStackTrace());
        ioe.initCause(t.getCause());
        return ioe;
    }
}
