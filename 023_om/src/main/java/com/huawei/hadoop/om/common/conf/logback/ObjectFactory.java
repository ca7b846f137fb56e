package com.huawei.hadoop.om.common.conf.logback;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Factory of the logback configuration classes.
 */
@XmlRegistry
public class ObjectFactory {
    public Configuration createConfiguration() {
        return new Configuration();
    }
}
