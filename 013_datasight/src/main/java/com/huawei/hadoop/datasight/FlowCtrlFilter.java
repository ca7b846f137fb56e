/*
 * Registers MaxRequestsFilter as a global filter on the Hadoop HTTP server, so every request
 * passes through its concurrency cap. The cap is copied from hadoop.http.server.MaxRequests into
 * the filter's MaxRequests init parameter.
 */
package com.huawei.hadoop.datasight;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.http.FilterContainer;
import org.apache.hadoop.http.FilterInitializer;

public class FlowCtrlFilter extends FilterInitializer
{
    private static final Log LOG = LogFactory.getLog(FlowCtrlFilter.class.getName());
    
    @Override
    public void initFilter(FilterContainer container, Configuration conf)
    {
        Map<String, String> filterConfig = new HashMap<String, String>(1);
        // When the key is unset, conf.get yields null, and MaxRequestsFilter.init then cannot
        // parse a number from it.
        filterConfig.put("MaxRequests", conf.get("hadoop.http.server.MaxRequests"));
        container.addGlobalFilter("MaxRequestsFilter", MaxRequestsFilter.class.getName(), filterConfig);
        LOG.info("config FlowCtrlFilter ok");
    }
    
}
