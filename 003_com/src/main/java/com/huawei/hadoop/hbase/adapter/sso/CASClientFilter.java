/*
 * Registers the CAS single sign-on chain on the HBase HTTP server as global filters. initFilter
 * adds four filters in this order: a single-sign-out filter, an authentication filter, a ticket
 * validation filter and a request wrapper filter. Each filter's init parameters are read from the
 * Hadoop Configuration. The cas.proxy.switch flag (default true) chooses between the .on and .off
 * variants of the server name and URL prefix. The authentication and validation filters read that
 * same switch, so both always receive the same serverName.
 */
package com.huawei.hadoop.hbase.adapter.sso;

import com.huawei.hadoop.adapter.sso.Cas20AuthenticationFilterWrapper;
import com.huawei.hadoop.adapter.sso.Cas20ProxyReceivingTicketValidationFilterWrapper;
import com.huawei.hadoop.adapter.sso.HadoopSingleSignOutFilter;
import com.huawei.hadoop.adapter.sso.HttpServletRequestWrapperFilterWrapper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.http.FilterContainer;
import org.apache.hadoop.hbase.http.FilterInitializer;

public class CASClientFilter extends FilterInitializer
{

    private static final Log LOG = LogFactory.getLog(CASClientFilter.class.getName());
    
    /**
     * Init-parameter key for the audit service name; LogoutFilterInitializer passes the same
     * audit.service.name value under the same literal key.
     */
    public static final String SERVICE_NAME_FOR_AUDIT = "serviceName";

    
    @Override
    public void initFilter(FilterContainer container, Configuration conf)
    {
        addSingleSignOutFilter(container);
        addAuthenticationFilter(container, conf);
        addTicketValidationFilter(container, conf);
        addHttpServletRequestWrapperFilter(container, conf);
    }
    
    private void addSingleSignOutFilter(FilterContainer container)
    {
    	// The sign-out filter gets no parameters, so it is given an immutable empty map.
    	container.addGlobalFilter("CASSingleSignOutFilter", HadoopSingleSignOutFilter.class.getName(),
                Collections.<String, String> emptyMap());
        LOG.info("config CASSingleSignOutFilter ok");
    }
    
    private void addAuthenticationFilter(FilterContainer container, Configuration conf)
    {
        // create the parameters for authenticationFilter
        Map<String, String> filterConfig = new HashMap<String, String>(2);
        filterConfig.put("casServerLoginUrl", conf.get("cas.conf.casServerLoginUrl", ""));
        // If cas.proxy.switch is unset or true, the .on server name is used, otherwise the .off
        // one; a missing key yields an empty string, not null.
        if (conf.getBoolean("cas.proxy.switch", true))
        {
            filterConfig.put("serverName", conf.get("cas.conf.serverName.on", ""));
        }
        else
        {
            filterConfig.put("serverName", conf.get("cas.conf.serverName.off", ""));
        }
        container.addGlobalFilter("CASAuthenticationFilter",
                Cas20AuthenticationFilterWrapper.class.getName(),
                filterConfig);
        
        LOG.info("config CASAuthenticationFilter ok");
    }
    
    private void addTicketValidationFilter(FilterContainer container, Configuration conf)
    {
        // create the parameters for ticketValidationFilter
        Map<String, String> filterConfig = new HashMap<String, String>(10);

        // Proxy mode selects the .on pair of URL prefix and server name, and normal mode the .off
        // pair, each defaulting to an empty string.
        if (conf.getBoolean("cas.proxy.switch", true))
        {
            filterConfig.put("casServerUrlPrefix", conf.get("cas.conf.casServerUrlPrefix.on", ""));
            filterConfig.put("serverName", conf.get("cas.conf.serverName.on", ""));
        }
        else
        {
            filterConfig.put("casServerUrlPrefix", conf.get("cas.conf.casServerUrlPrefix.off", ""));
            filterConfig.put("serverName", conf.get("cas.conf.serverName.off", ""));
        }

        // these are same configurations for different scenes
        filterConfig.put("encodeServiceUrl", "false");
        filterConfig.put("redirectAfterValidation", "true");
        filterConfig.put("useSession", "true");
        // Unlike the keys above, hadoop.http.tolerance.time has no default, so an unset key puts
        // null into the map.
        filterConfig.put("tolerance", conf.get("hadoop.http.tolerance.time"));
        container.addGlobalFilter("CASTicketValidationFilter",
                Cas20ProxyReceivingTicketValidationFilterWrapper.class.getName(),
                filterConfig);
        
        LOG.info("config CASTicketValidationFilter ok");
    }
    
    public void addHttpServletRequestWrapperFilter(FilterContainer container, Configuration conf)
    {
    	Map<String, String> filterConfig = new HashMap<String, String>();
    	// An unset audit.service.name puts a null value into the map.
    	filterConfig.put(SERVICE_NAME_FOR_AUDIT,conf.get("audit.service.name"));
    	container.addGlobalFilter("CASHttpServletRequestWrapperFilter",
    			HttpServletRequestWrapperFilterWrapper.class.getName(),filterConfig);
    	LOG.info("config CASHttpServletRequestWrapperFilter ok");
    }

}
