/*
 * Registers a global LogoutFilter with two parameters: the audit service name and the logout URL
 * from hadoop.http.authentication.logout.
 */
package com.huawei.hadoop.hbase.adapter.sso;

import com.huawei.hadoop.adapter.sso.LogoutFilter;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.http.FilterContainer;
import org.apache.hadoop.hbase.http.FilterInitializer;

public class LogoutFilterInitializer extends FilterInitializer
{
    
    private static final Log LOG = LogFactory.getLog(LogoutFilter.class.getName());
 
    public void initFilter(FilterContainer container, Configuration conf)
    {
       
        // create the parameters for logoutFilter
        Map<String, String> filterConfig = new HashMap<String, String>(2);
        
        // Same audit.service.name value and serviceName key as the CAS request wrapper filter;
        // unset keys put null values into the map.
        filterConfig.put("serviceName", conf.get("audit.service.name"));
        filterConfig.put("logout.url",conf.get("hadoop.http.authentication.logout"));

        container.addGlobalFilter("LogoutFilter", LogoutFilter.class.getName(),
                filterConfig);
        LOG.info("init LogoutFilter ok");
    }
}
