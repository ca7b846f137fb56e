/*
 * Registers global filters for a YARN HTTP server, following the same pattern as the generic
 * SPNEGO initializer. HadoopRequireAdminFilter is added only under a config condition.
 * SpnegoFilterForYARN is always added, with the Kerberos settings plus a sas.plugin.enable
 * parameter.
 */
package com.huawei.hadoop.adapter.sso;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.http.FilterContainer;
import org.apache.hadoop.http.FilterInitializer;

public class InternalSpnegoFilterForYARN extends FilterInitializer{
  private static final Log LOG = LogFactory.getLog(InternalSpnegoFilterForYARN.class);
  public void initFilter(FilterContainer container, Configuration conf){
    boolean isRequiresAdmin =
            conf.getBoolean("hadoop.security.instrumentation.requires.admin",
                    false);

    // Bypass the HadoopRequireAdminFilter when hadoop.http.staticuser.user is blank
    String staticUser = conf.get("hadoop.http.staticuser.user", null);
    // Requires both admin-only instrumentation and a non-blank static user; otherwise only the
    // SPNEGO filter is registered.
    if (isRequiresAdmin && StringUtils.isNotBlank(staticUser)) {
      Map<String, String> hadoopAdminFilterParams = new HashMap<String, String>(1);
      hadoopAdminFilterParams.put("staticuser", staticUser);
      container.addGlobalFilter("HadoopRequireAdminFilter",
              HadoopRequireAdminFilter.class.getName(), hadoopAdminFilterParams);
      LOG.info("config HadoopRequireAdminFilter ok");
    }
    // The map holds five entries, one more than the generic initializer because of
    // sas.plugin.enable.
    Map<String, String> spnegoFilterParams = new HashMap<String, String>(5);
    spnegoFilterParams.put("type", "kerberos");
    spnegoFilterParams.put("token.validity", "3600000");
    // Values are copied unchanged from conf; unset keys become null map values.
    spnegoFilterParams.put("kerberos.keytab", conf.get("hadoop.http.kerberos.internal.spnego.keytab"));
    spnegoFilterParams.put("kerberos.principal", conf.get("hadoop.http.kerberos.internal.spnego.principal"));
    spnegoFilterParams.put("hadoop.spnego.allowed.ips", conf.get("hadoop.spnego.allowed.ips"));
    // Passed through as a raw string, or null when unset; SpnegoFilterForYARN decides what it
    // means.
    spnegoFilterParams.put("sas.plugin.enable", conf.get("sas.plugin.enable"));
    container.addGlobalFilter("InternalSpnegoFilterForYARN", SpnegoFilterForYARN.class.getName(),
            spnegoFilterParams);
    LOG.info("init InternalSpnegoFilterForYARN ok");      
  }
}
