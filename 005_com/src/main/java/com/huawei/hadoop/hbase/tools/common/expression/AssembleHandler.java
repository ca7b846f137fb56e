package com.huawei.hadoop.hbase.tools.common.expression;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.nutz.el.El;

/**
 * Turns a rowkey/badlines expression of the import XML into an EL expression: each column name
 * used as a variable becomes the variable "col_N" (N = the column's XML index). The columns read
 * are listed in the output lists: type, 0-based index and variable name, one entry per column.
 */
public class AssembleHandler {
    private static final Log LOG = LogFactory.getLog(AssembleHandler.class);

    private static final String PREFIX = "col_";

    /**
     * @return the rewritten expression, or null if it is not a valid expression.
     */
    public String assemble(String expression, List<String> allColumn, List<String> allType, List<String> allIndex,
            List<String> types, List<Integer> indexs, List<String> replacers) {
        StringBuilder result = new StringBuilder();
        int length = expression.length();
        int pos = 0;
        try {
            while (pos < length) {
                char c = expression.charAt(pos);
                if (c == '\'' || c == '"') {
                    // string literals are copied as they are
                    int end = expression.indexOf(c, pos + 1);
                    end = (end < 0) ? length : end + 1;
                    result.append(expression, pos, end);
                    pos = end;
                } else if (Character.isJavaIdentifierStart(c)) {
                    int end = pos + 1;
                    while (end < length && Character.isJavaIdentifierPart(expression.charAt(end))) {
                        end++;
                    }
                    String word = expression.substring(pos, end);
                    int column = allColumn.indexOf(word);
                    // a name after '.' is a member, one before '(' is a function: both stay
                    boolean member = pos > 0 && expression.charAt(pos - 1) == '.';
                    boolean function = expression.substring(end).trim().startsWith("(");
                    if (column >= 0 && !member && !function) {
                        String replacer = PREFIX + allIndex.get(column).trim();
                        if (!replacers.contains(replacer)) {
                            replacers.add(replacer);
                            types.add(allType.get(column));
                            indexs.add(Integer.parseInt(allIndex.get(column).trim()) - 1);
                        }
                        result.append(replacer);
                    } else {
                        result.append(word);
                    }
                    pos = end;
                } else {
                    result.append(c);
                    pos++;
                }
            }
            String assembled = result.toString();
            new El(assembled);
            return assembled;
        } catch (RuntimeException e) {
            LOG.error("Invalid expression : " + expression, e);
            return null;
        }
    }
}
