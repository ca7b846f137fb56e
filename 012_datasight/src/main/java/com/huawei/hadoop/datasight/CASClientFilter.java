/*
 * Registers three servlet filters on the web container for single sign-on against a central
 * authentication server. initFilter adds them in a fixed order: the SAML 1.1 authentication
 * filter, then the ticket validation filter, then the request wrapper filter. Each one is added as
 * a global filter under its own name, with init parameters read from the Hadoop Configuration. The
 * authentication and validation filters both take their server address from the same key,
 * "hadoop.http.authentication.center", and their service name from "hadoop.http.server.name", so
 * the two always point at the same server.
 */
package com.huawei.hadoop.datasight;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.http.FilterContainer;
import org.apache.hadoop.http.FilterInitializer;

import com.huawei.hadoop.adapter.sso.HttpServletRequestWrapperFilterWrapper;
import com.huawei.hadoop.adapter.sso.Saml11AuthenticationFilterWrapper;
import com.huawei.hadoop.adapter.sso.Saml11TicketValidationFilterWrapper;

public class CASClientFilter extends FilterInitializer {
    private static final Log LOG = LogFactory.getLog(CASClientFilter.class.getName());

    public void initFilter(FilterContainer container, Configuration conf) {
        addAuthenticationFilter(container, conf);

        addTicketValidationFilter(container, conf);

        addHttpServletRequestWrapperFilter(container, conf);
    }

    private void addAuthenticationFilter(FilterContainer container, Configuration conf) {
        Map<String, String> filterConfig = new HashMap<>(2);
        // The login URL is the center value with "login" appended directly, with no separator
        // added, so the configured value must end in a slash: a center ending in "/cas/" yields
        // ".../cas/login".
        filterConfig.put("casServerLoginUrl", conf
                .get("hadoop.http.authentication.center") + "login");
        filterConfig.put("serverName", conf
                .get("hadoop.http.server.name"));

        container.addGlobalFilter("CASAuthenticationFilter",
                Saml11AuthenticationFilterWrapper.class.getName(), filterConfig);
        LOG.info("config CASAuthenticationFilter ok");
    }

    private void addTicketValidationFilter(FilterContainer container, Configuration conf) {
        Map<String, String> filterConfig = new HashMap<>(10);
        // The validation prefix is the raw center value, unlike the login URL above, which appends
        // "login" to it.
        filterConfig.put("casServerUrlPrefix", conf
                .get("hadoop.http.authentication.center"));
        filterConfig.put("serverName", conf
                .get("hadoop.http.server.name"));
        filterConfig.put("encodeServiceUrl", "false");
        filterConfig.put("redirectAfterValidation", "true");

        filterConfig.put("useSession", "true");
        // The tolerance is passed through as the configured string; if the key is unset, conf.get
        // returns null and that null goes into the map.
        filterConfig.put("tolerance", conf
                .get("hadoop.http.tolerance.time"));

        container.addGlobalFilter("CASTicketValidationFilter",
                Saml11TicketValidationFilterWrapper.class.getName(), filterConfig);
        LOG.info("config CASTicketValidationFilter ok");
    }

    private void addHttpServletRequestWrapperFilter(FilterContainer container, Configuration conf) {
        // The map stays empty, so the wrapper filter is added with no init parameters.
        Map<String, String> filterConfig = new HashMap<>(1);
        container.addGlobalFilter("CASHttpServletRequestWrapperFilter",
                HttpServletRequestWrapperFilterWrapper.class.getName(), filterConfig);
        LOG.info("config CASHttpServletRequestWrapperFilter ok");
    }

}
