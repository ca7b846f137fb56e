package com.huawei.hadoop.adapter.sso;

import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.http.FilterContainer;
import org.apache.hadoop.http.FilterInitializer;

/**
 * Initializes the {@link NoSecJmxAuthFilter}.
 */
public class NoSecJmxAuthFilterInitializer extends FilterInitializer {
    /**
     * <p>
     * Initializes {@link NoSecJmxAuthFilter}.
     * </p>
     *
     * @param container  The filter container
     * @param conf Configuration for run-time parameters
     */
    public void initFilter(FilterContainer container, Configuration conf) {
      Map<String, String> filterConfig = new HashMap<String, String>(1);
      filterConfig.put(NoSecJmxAuthFilter.STATIC_USER,
              conf.get("hadoop.http.staticuser.user"));
      container.addGlobalFilter("NoSecJmxAuthFilter", NoSecJmxAuthFilter.class.getName(),
              filterConfig);
    }
  }
