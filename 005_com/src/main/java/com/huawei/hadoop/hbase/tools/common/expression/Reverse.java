/*
 * Expression plugin named "reverse" that takes exactly one argument, turns it into text with
 * String.valueOf and returns its characters in reverse order, e.g. "abc" gives "cba".
 */
package com.huawei.hadoop.hbase.tools.common.expression;

import java.util.List;

import javax.el.ELException;

/**
 * 字符串反转插件实现类
 *
 * 样例: reverse(data)
 *
 */
public class Reverse extends PluginMethodBase
{
    private static final String NAME = "reverse";
    
    private static final int PARAM_NUM = 1;

    private static StringBuilder stringBuilder = new StringBuilder();
    
    public Reverse()
    {
        super(NAME);
    }
    
    @Override
    public Object actualRun(List<Object> fetchParam)
    {
        // Any other argument count throws ELException, showing the expected call form.
        if (PARAM_NUM != fetchParam.size()) {
            throw new ELException("Wrong params number : "+fetchParam.size()+"! Must like this : "+NAME+"(data)");
        }
        // A fresh builder per call keeps calls independent; a null argument becomes "null",
        // reversed to "llun".
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.delete(0, stringBuilder.length());
        stringBuilder.append(String.valueOf(fetchParam.get(0)));
        return stringBuilder.reverse().toString();
    }

}
