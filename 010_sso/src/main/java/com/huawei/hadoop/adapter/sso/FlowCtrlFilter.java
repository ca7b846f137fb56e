/*
 * Registers MaxRequestsFilter with a limit taken from hadoop.http.server.MaxRequests, defaulting
 * to 2000. When hadoop.replace.jhs.info is true, it also registers AppLocationReplaceFilter with
 * no parameters.
 */
package com.huawei.hadoop.adapter.sso;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.http.FilterContainer;
import org.apache.hadoop.http.FilterInitializer;

public class FlowCtrlFilter extends FilterInitializer {

    private static final Log LOG = LogFactory.getLog(FlowCtrlFilter.class.getName());
    private static final int DEFAULT_MAX_REQUESTS = 2000;

    public void initFilter(FilterContainer container, Configuration conf) {
        int maxRequests = conf.getInt("hadoop.http.server.MaxRequests", DEFAULT_MAX_REQUESTS);
        LOG.info("init FlowCtrlFilter: MaxRequests=" + maxRequests);

        Map<String, String> filterConfig = new HashMap<>(1);
        // Filter init parameters are strings, so an unset key gives "2000".
        filterConfig.put("MaxRequests", String.valueOf(maxRequests));

        container.addGlobalFilter("MaxRequestsFilter", MaxRequestsFilter.class.getName(),
                filterConfig);

        // Defaults to false, so Location rewriting is off unless enabled.
        if (conf.getBoolean("hadoop.replace.jhs.info", false)) {
            container.addGlobalFilter("AppLocationReplaceFilter", AppLocationReplaceFilter.class.getName(),
                    Collections.<String, String>emptyMap());
        }

        LOG.info("config FlowCtrlFilter ok");
    }
}
