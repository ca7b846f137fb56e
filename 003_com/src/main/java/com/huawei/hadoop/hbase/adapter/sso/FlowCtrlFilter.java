/*
 * Registers one global MaxRequestsFilter whose single MaxRequests parameter comes from
 * hadoop.http.server.MaxRequests.
 */
package com.huawei.hadoop.hbase.adapter.sso;

import com.huawei.hadoop.adapter.sso.MaxRequestsFilter;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.http.FilterContainer;
import org.apache.hadoop.hbase.http.FilterInitializer;

public class FlowCtrlFilter extends FilterInitializer
{
    
    private static final Log LOG = LogFactory.getLog(FlowCtrlFilter.class.getName());
    
    /**
     * Limit used when hadoop.http.server.MaxRequests is not configured.
     */
    private static final int DEFAULT_MAX_REQUESTS = 2000;
 
    public void initFilter(FilterContainer container, Configuration conf)
    {
        // If the key is unset, the limit falls back to 2000 and reaches the filter as the string
        // "2000"; a non-integer value makes getInt throw NumberFormatException before anything is
        // registered.
        int maxRequests = conf.getInt("hadoop.http.server.MaxRequests", DEFAULT_MAX_REQUESTS);
        LOG.info("init FlowCtrlFilter: MaxRequests=" + maxRequests);
       
        // create the parameters for maxRequestsFilter
        Map<String, String> filterConfig = new HashMap<String, String>(1);
        
        filterConfig.put("MaxRequests", String.valueOf(maxRequests));

        container.addGlobalFilter("MaxRequestsFilter",
                MaxRequestsFilter.class.getName(),
                filterConfig);
        
        LOG.info("config FlowCtrlFilter ok");
    }
}
