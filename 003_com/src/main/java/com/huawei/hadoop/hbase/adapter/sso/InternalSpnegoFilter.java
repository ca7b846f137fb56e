/*
 * Sets up Kerberos SPNEGO authentication on the HBase HTTP server, optionally alongside an
 * admin-only filter. initFilter registers HadoopRequireAdminFilter only when instrumentation
 * requires admin and a static user is set. It then always registers the SPNEGO filter, with
 * keytab, principal and allowed IPs read from the configuration.
 */
package com.huawei.hadoop.hbase.adapter.sso;

import com.huawei.hadoop.adapter.sso.HadoopRequireAdminFilter;
import com.huawei.hadoop.adapter.sso.SpnegoFilter;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.http.FilterContainer;
import org.apache.hadoop.hbase.http.FilterInitializer;

public class InternalSpnegoFilter extends FilterInitializer
{
    
    private static final Log LOG = LogFactory.getLog(InternalSpnegoFilter.class);
    
    public InternalSpnegoFilter()
    {
        
    }
    
    @Override
    public void initFilter(FilterContainer container, Configuration conf)
    {
        boolean isRequiresAdmin =
                conf.getBoolean("hadoop.security.instrumentation.requires.admin",
                    false);
        String staticuser = conf.get("hadoop.http.staticuser.user", null);
        // Both conditions are needed: requires.admin defaults to false, and a null, empty or
        // whitespace-only static user also skips the admin filter.
        if (isRequiresAdmin && StringUtils.isNotBlank(staticuser))
        {
            Map<String, String> adminFilterConfig = new HashMap<String, String>(1);
            adminFilterConfig.put("staticuser", staticuser);
            container.addGlobalFilter("HadoopRequireAdminFilter",
                    HadoopRequireAdminFilter.class.getName(),
                    adminFilterConfig);
            LOG.info("config HadoopRequireAdminFilter ok");
        }

        // Keys with no configured value are stored as null, since conf.get without a default
        // returns null.
        Map<String, String> spnegoFilterConfig = new HashMap<String, String>(5);
        spnegoFilterConfig.put("type", "kerberos");
        // 1 hour
        spnegoFilterConfig.put("token.validity", "3600000");
        spnegoFilterConfig.put("kerberos.keytab",
                conf.get("hadoop.http.kerberos.internal.spnego.keytab"));
        spnegoFilterConfig.put("kerberos.principal",
                conf.get("hadoop.http.kerberos.internal.spnego.principal"));
        // Passed under the same key name the configuration uses.
        spnegoFilterConfig.put("hadoop.spnego.allowed.ips",
                conf.get("hadoop.spnego.allowed.ips"));
        container.addGlobalFilter("InternalSpnegoFilter",
                SpnegoFilter.class.getName(),
                spnegoFilterConfig);
        LOG.info("init InternalSpnegoFilter ok");
    }
}
