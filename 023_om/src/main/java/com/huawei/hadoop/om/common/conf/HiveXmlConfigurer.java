/*
 * Writes a config group as a BoneCP XML file. Each entry's name and "value" field become a
 * Property appended to the default-config property list of a new BonecpConfig, which XMLUtils then
 * serializes into confDir. update and setArgs have empty bodies.
 */
package com.huawei.hadoop.om.common.conf;

import com.huawei.hadoop.om.common.conf.generated.BonecpConfig;
import com.huawei.hadoop.om.common.conf.generated.Property;
import com.huawei.hadoop.om.common.utils.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.io.Writable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes a configuration group as a BoneCP XML file.
 *
 */
public class HiveXmlConfigurer extends GenericXMLConfigurer implements Configurer {

    private static final Logger LOG = LoggerFactory
            .getLogger(HiveXmlConfigurer.class);

    @Override
    public void update(ConfigGroup config) throws IOException {

    }

    @Override
    public void create(ConfigGroup config, File confDir) throws IOException {
        LOG.info("HiveXmlConfigurer start: {}", new Date());
        BonecpConfig bonecpConfig = new BonecpConfig();
        List<Property> props = bonecpConfig.getDefaultConfig().getProperty();
        Map<String, Map<String, String>> configMap = config.getConfig();
        for (Map.Entry<String, Map<String, String>> item : configMap.entrySet()) {
            Property property = new Property();
            property.setName(item.getKey());
            // An entry whose value map is null is skipped, so it never reaches the XML.
            if (null == item.getValue()) {
                continue;
            }
            property.setValue(item.getValue().get("value"));
            props.add(property);
        }

        //Trim name
        String fileName = config.getName();
        fileName = fileName.trim();
        // Only the last path component of the trimmed name is kept, so the file is written
        // directly inside confDir.
        fileName = new File(fileName).getName();

        XMLUtils.objectToXml(bonecpConfig, confDir + File.separator + fileName);
        LOG.info("HiveXmlConfigurer end");
    }

    @Override
    public void setArgs(Map<String, Writable> args) {

    }
}
