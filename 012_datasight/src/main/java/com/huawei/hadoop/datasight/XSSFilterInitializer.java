/*
 * Registers XSSFilter on the Hadoop HTTP server as a global filter with an empty init-parameter
 * map.
 */
package com.huawei.hadoop.datasight;

import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.http.FilterContainer;
import org.apache.hadoop.http.FilterInitializer;

public class XSSFilterInitializer extends FilterInitializer {

  public void initFilter(FilterContainer container, Configuration conf) {
    Map<String, String> filterConfig = new HashMap<String, String>(1);
    container.addGlobalFilter("XSSFilter", XSSFilter.class.getName(), filterConfig);
  }
}
