/*
 * Registers SpnegoFilter as a global filter named InternalSpnegoFilter, set up for Kerberos
 * authentication. The filter settings are built into a map on each initFilter call and handed to
 * the container. The type and token validity are fixed here. The keytab, principal and allowed-IP
 * list are read from the Hadoop configuration.
 */
package com.huawei.hadoop.datasight;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.http.FilterContainer;
import org.apache.hadoop.http.FilterInitializer;

public class InternalSpnegoFilter extends FilterInitializer
{
    private static final Log LOG = LogFactory.getLog(InternalSpnegoFilter.class.getName());
    
    @Override
    public void initFilter(FilterContainer container, Configuration conf)
    {
        Map<String, String> filterConfig = new HashMap<String, String>(5);
        filterConfig.put("type", "kerberos");
        filterConfig.put("token.validity", "3600000");
        // The keytab and principal come from the internal.spnego keys. An unset key leaves a null
        // value in the map rather than dropping the entry.
        filterConfig.put("kerberos.keytab", conf.get("hadoop.http.kerberos.internal.spnego.keytab"));
        filterConfig.put("kerberos.principal", conf.get("hadoop.http.kerberos.internal.spnego.principal"));
        filterConfig.put("hadoop.spnego.allowed.ips", conf.get("hadoop.spnego.allowed.ips"));
        container.addGlobalFilter("InternalSpnegoFilter", SpnegoFilter.class.getName(), filterConfig);
        LOG.info("config SpnegoFilter ok");
    }
    
}
