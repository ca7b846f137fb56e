package com.huawei.hadoop.om.extern.monitor.bean;

import java.util.Properties;

/**
 * What the monitor agent hands a report plug-in with a collection: the component's properties.
 */
public class CollectContext {
    private Properties componentProperties;

    public CollectContext() {
    }

    public CollectContext(Properties componentProperties) {
        this.componentProperties = componentProperties;
    }

    public Properties getComponentProperties() {
        return componentProperties;
    }

    public void setComponentProperties(Properties componentProperties) {
        this.componentProperties = componentProperties;
    }
}
