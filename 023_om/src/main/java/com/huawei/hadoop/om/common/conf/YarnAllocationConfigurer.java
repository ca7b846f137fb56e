/*
 * Adds nothing of its own to file creation: create delegates straight to GenericXMLConfigurer,
 * while update and setArgs are overridden to do nothing.
 */
package com.huawei.hadoop.om.common.conf;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.hadoop.io.Writable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YarnAllocationConfigurer extends GenericXMLConfigurer implements Configurer {

    private static Logger LOG = LoggerFactory.getLogger(YarnAllocationConfigurer.class);

    @Override
    public void update(ConfigGroup config) throws IOException {

    }

    @Override
    public void create(ConfigGroup config, File confDir) throws IOException {
        // Inherited behaviour only; no extra processing happens before or after the call.
        super.create(config, confDir);
    }

    @Override
    public void setArgs(Map<String, Writable> args) {

    }

}
