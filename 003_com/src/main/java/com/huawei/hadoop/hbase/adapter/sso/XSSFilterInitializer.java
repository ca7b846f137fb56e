/*
 * Registers a global XSSFilter on the HBase HTTP server with an empty parameter map.
 */
package com.huawei.hadoop.hbase.adapter.sso;

import com.huawei.hadoop.adapter.sso.XSSFilter;

import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.http.FilterContainer;
import org.apache.hadoop.hbase.http.FilterInitializer;

public class XSSFilterInitializer extends FilterInitializer
{
    public void initFilter(FilterContainer container, Configuration conf)
    {
        // XSSFilter takes no parameters
        Map<String, String> filterConfig = new HashMap<String, String>(0);
        // The map is a fresh mutable HashMap, unlike the immutable empty map given to the sign-out
        // filter in CASClientFilter.
        container.addGlobalFilter("XSSFilter", XSSFilter.class.getName(),
                filterConfig);
    }
}
