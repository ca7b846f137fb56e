/*
 * Registers TimelineAuthAdapterFilter as a global filter on the Hadoop HTTP server under the name
 * "TimelineAuthAdapter Filter", with no init parameters, because that filter reads none.
 */
package com.huawei.hadoop.adapter.sso;

import java.util.Collections;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.http.FilterContainer;
import org.apache.hadoop.http.FilterInitializer;

public class TimelineAuthAdapterFilterInitializer extends FilterInitializer {
    @Override
    public void initFilter(FilterContainer container, Configuration conf) {
        container.addGlobalFilter("TimelineAuthAdapter Filter",TimelineAuthAdapterFilter.class.getName(), Collections.<String, String>emptyMap());
    }
  }
