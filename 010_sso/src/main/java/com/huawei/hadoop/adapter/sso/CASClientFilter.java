/*
 * Registers the CAS single sign-on filters as global filters on a Hadoop HTTP server, in the order
 * single sign-out, authentication, ticket validation, request wrapper and referer check. All
 * settings come from the Configuration passed to initFilter. cas.proxy.switch (default true) picks
 * between the ".on" and ".off" variants of the server name and URL prefix. The same switch also
 * decides whether the referer check is registered at all.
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

public class CASClientFilter extends FilterInitializer {
    
    private static final Log LOG = LogFactory.getLog(CASClientFilter.class.getName());

    /**
     * Init-parameter name under which audit.service.name is handed to the request-wrapper filter.
     */
    public static final String SERVICE_NAME_FOR_AUDIT = "serviceName";

    public CASClientFilter() {
    }

    /**
     * Called with the server's filter container and configuration, and performs the five
     * registrations in a fixed order.
     */
    public void initFilter(FilterContainer container, Configuration conf) {
        addSingleSignOutFilter(container);
        addAuthenticationFilter(container, conf);
        addTicketValidationFilter(container, conf);
        addHttpServletRequestWrapperFilter(container, conf);
        addRefererCheckFilter(container, conf);
    }

    private void addSingleSignOutFilter(FilterContainer container) {
        // The sign-out filter takes no init parameters.
        container.addGlobalFilter("CASSingleSignOutFilter", HadoopSingleSignOutFilter.class.getName(),
                Collections.<String, String>emptyMap());
        LOG.info("config CASSingleSignOutFilter ok");
    }

    private void addAuthenticationFilter(FilterContainer container, Configuration conf) {
        Map<String, String> filterConfig = new HashMap<>(2);
        // An unset login URL is passed on as an empty string rather than left out.
        filterConfig.put("casServerLoginUrl", conf.get("cas.conf.casServerLoginUrl", ""));
        // With the default of true, the ".on" server name is used unless the switch is set to
        // false explicitly.
        if (conf.getBoolean("cas.proxy.switch", true)) {
            filterConfig.put("serverName", conf.get("cas.conf.serverName.on", ""));
        } else {
            filterConfig.put("serverName", conf.get("cas.conf.serverName.off", ""));
        }
        container.addGlobalFilter("CASAuthenticationFilter", Cas20AuthenticationFilterWrapper.class.getName(),
                filterConfig);
        LOG.info("config CASAuthenticationFilter ok");
    }

    private void addTicketValidationFilter(FilterContainer container, Configuration conf) {
        // The capacity is only a sizing hint, and eight entries are put.
        Map<String, String> filterConfig = new HashMap<>(10);
        if (conf.getBoolean("cas.proxy.switch", true)) {
            filterConfig.put("casServerUrlPrefix", conf.get("cas.conf.casServerUrlPrefix.on", ""));
            filterConfig.put("serverName", conf.get("cas.conf.serverName.on", ""));
        } else {
            filterConfig.put("casServerUrlPrefix", conf.get("cas.conf.casServerUrlPrefix.off", ""));
            filterConfig.put("serverName", conf.get("cas.conf.serverName.off", ""));
        }
        // These three values are fixed: the service URL is not encoded, a successful validation
        // redirects once more, and the result is kept in the session.
        filterConfig.put("encodeServiceUrl", "false");
        filterConfig.put("redirectAfterValidation", "true");
        filterConfig.put("useSession", "true");
        // This key has no default here.
        filterConfig.put("tolerance", conf.get("hadoop.http.tolerance.time"));
        container.addGlobalFilter("CASTicketValidationFilter",
                Cas20ProxyReceivingTicketValidationFilterWrapper.class.getName(),
                filterConfig);
        LOG.info("config CASTicketValidationFilter ok");
    }

    private void addHttpServletRequestWrapperFilter(FilterContainer container, Configuration conf) {
        Map<String, String> filterConfig = new HashMap<>();
        // The audit service name is read without a default.
        filterConfig.put(SERVICE_NAME_FOR_AUDIT, conf.get("audit.service.name"));
        container.addGlobalFilter("CASHttpServletRequestWrapperFilter",
                HttpServletRequestWrapperFilterWrapper.class.getName(),
                filterConfig);
        LOG.info("config CASHttpServletRequestWrapperFilter ok");
    }

    private void addRefererCheckFilter(FilterContainer container, Configuration conf) {
        // The referer check needs both flags, and both default to true, so setting either to false
        // skips it.
        if (!conf.getBoolean("cas.proxy.switch", true)) {
            return;
        }
        if (!conf.getBoolean("cas.enable.referer.check", true)) {
            return;
        }
        Map<String, String> filterConfig = new HashMap<>();
        // Always uses the ".on" server name, which matches the fact that the filter is only added
        // when the proxy switch is on.
        filterConfig.put("serverName", conf.get("cas.conf.serverName.on", ""));
        container.addGlobalFilter("RefererCheckFilter",
                RefererCheckFilter.class.getName(),
                filterConfig);
        LOG.info("config RefererCheckFilter ok");
    }
}
