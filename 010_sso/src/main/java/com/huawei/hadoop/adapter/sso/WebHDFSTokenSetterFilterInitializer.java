/*
 * Registers WebHDFSTokenSetterFilter as a global filter named CasTokenFilter on Hadoop's HTTP
 * server, passing an empty parameter map because the filter takes its settings from the Hadoop
 * configuration and the login user.
 */
package com.huawei.hadoop.adapter.sso;

import java.util.Collections;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.http.FilterContainer;
import org.apache.hadoop.http.FilterInitializer;

public class WebHDFSTokenSetterFilterInitializer extends FilterInitializer {
    /**
     * initFilter
     *
     * @param container FilterContainer
     * @param conf Configuration
     */
    @Override
    public void initFilter(FilterContainer container, Configuration conf){
        Map<String, String> filterConfig = Collections.emptyMap();
        container.addGlobalFilter("CasTokenFilter",
                WebHDFSTokenSetterFilter.class.getName(), filterConfig);
    }
}
