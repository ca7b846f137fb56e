/*
 * Registers XSSFilter as a global filter on Hadoop's HTTP container, giving it no initialization
 * parameters.
 */
package com.huawei.hadoop.adapter.sso;

import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.http.FilterContainer;
import org.apache.hadoop.http.FilterInitializer;

public class XSSFilterInitializer extends FilterInitializer {
  @Override
  public void initFilter(FilterContainer container, Configuration conf) {
    Map<String, String> filterConfig = new HashMap<String, String>(0);
    // Global registration under the name "XSSFilter" means the filter is not limited to chosen URL
    // paths.
    container.addGlobalFilter("XSSFilter", XSSFilter.class.getName(), filterConfig);
  }
}
