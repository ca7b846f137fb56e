/*
 * Registers JmxAuthFilter as a global filter on a Hadoop HTTP server and passes it the JMX auth
 * URL, principal and keytab from the configuration as init parameters.
 */
package com.huawei.hadoop.adapter.sso;

import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.http.FilterContainer;
import org.apache.hadoop.http.FilterInitializer;

public class JmxAuthFilterInitializer extends FilterInitializer {
  @Override
  public void initFilter(FilterContainer container, Configuration conf) {
    Map<String, String> filterConfig = new HashMap<String, String>(3);
    // Configuration.get returns null for an unset key, so any of these three entries may hold
    // null.
    filterConfig.put(JmxAuthFilter.JMX_AUTH_URL, conf.get("hadoop.jmx.auth.url"));
    filterConfig.put(JmxAuthFilter.JMX_AUTH_PRINCIPAL, conf.get("hadoop.jmx.auth.principal"));
    filterConfig.put(JmxAuthFilter.JMX_AUTH_KEYTAB, conf.get("hadoop.jmx.auth.keytab"));
    container.addGlobalFilter("JmxAuthFilter", JmxAuthFilter.class.getName(),
            filterConfig);
  }
}
