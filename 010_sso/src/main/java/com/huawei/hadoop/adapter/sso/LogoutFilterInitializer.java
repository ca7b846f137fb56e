/*
 * Registers LogoutFilter globally. It passes audit.service.name as serviceName and
 * hadoop.http.authentication.logout as logout.url, and unset keys arrive as null. LogoutFilter
 * turns a null service name into an empty string.
 */
package com.huawei.hadoop.adapter.sso;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.http.FilterContainer;
import org.apache.hadoop.http.FilterInitializer;

public class LogoutFilterInitializer extends FilterInitializer {
    private static final Log LOG = LogFactory.getLog(LogoutFilter.class.getName());
    @Override
    public void initFilter(FilterContainer container, Configuration conf) {
        Map<String, String> filterConfig = new HashMap<String, String>(2);
        filterConfig.put("serviceName", conf.get("audit.service.name"));
        // The redirect target, which LogoutFilter re-encodes only when it contains a bracketed
        // host.
        filterConfig.put("logout.url", conf.get("hadoop.http.authentication.logout"));
        container.addGlobalFilter("LogoutFilter", LogoutFilter.class.getName(),
                filterConfig);
        LOG.info("init LogoutFilter ok");
    }
}
