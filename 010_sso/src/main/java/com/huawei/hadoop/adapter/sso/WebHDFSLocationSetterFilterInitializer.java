/*
 * Registers WebHDFSLocationSetterFilter as a global filter named LocationSetterFilter on Hadoop's
 * HTTP server, with an empty parameter map because the filter reads its prefix from the
 * environment.
 */
package com.huawei.hadoop.adapter.sso;

import java.util.Collections;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.http.FilterContainer;
import org.apache.hadoop.http.FilterInitializer;

/**
 * WebHDFSLocationSetterFilter初始化器
 */
public class WebHDFSLocationSetterFilterInitializer extends FilterInitializer {

    @Override
    public void initFilter(FilterContainer container, Configuration conf){
        Map<String, String> filterConfig = Collections.emptyMap();
        container.addGlobalFilter("LocationSetterFilter",
                WebHDFSLocationSetterFilter.class.getName(), filterConfig);
    }
}
