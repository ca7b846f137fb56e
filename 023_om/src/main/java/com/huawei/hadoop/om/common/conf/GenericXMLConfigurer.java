/*
 * Writes a config group's map as an XML file in confDir, named after the group, by passing it to
 * XMLUtils.writeMapToXML. update is unsupported.
 */
package com.huawei.hadoop.om.common.conf;

import com.huawei.hadoop.om.common.utils.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.hadoop.io.Writable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class converts the received data in the form of map to corresponding XML configuration files.
 *
 */

public class GenericXMLConfigurer implements Configurer
{
    private static Logger LOG = LoggerFactory.getLogger(GenericJaasConfigurer.class);
    protected String FILE_EXTENSION = ".xml";

    @Override
    public void update(ConfigGroup config) throws IOException {
        throw new UnsupportedOperationException("Update operation not suppoerted yet.");
    }

    /**
     * Convert Map to XML file.
     */
    @Override
    public void create(ConfigGroup config, File confDir) throws IOException {
        // A null config only logs, and no file is written.
        if (null == config) {
            LOG.error("config is null.");
            return;
        }
        String fileName = config.getName();
        // The name must be non-null. It is trimmed, then reduced below to its last path component,
        // so "conf/../core-site.xml" becomes "core-site.xml".
        fileName = fileName.trim();

        Map<String, Map<String, String>> configMap = config.getConfig();

        fileName = new File(fileName).getName();
        XMLUtils.writeMapToXML(configMap, new File(confDir + File.separator + fileName));
    }

    /**
     * Arguments are ignored.
     */
    @Override
    public void setArgs(Map<String, Writable> args) {
    }
}
