/*
 * Builds an ElkMppConfig from a ConfigGroup and writes it as an XML file into the given directory.
 * Each config entry whose field map is not null becomes one PARAM. Its value is taken from the
 * FIELD_VALUE field of that map. update and setArgs do nothing.
 */
package com.huawei.hadoop.om.common.conf;

import com.huawei.hadoop.om.common.conf.generated.ElkMppConfig;
import com.huawei.hadoop.om.common.conf.generated.ElkMppParam;
import com.huawei.hadoop.om.common.utils.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.io.Writable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes a configuration group as an ELK cluster XML file: one CLUSTER PARAM (name, value) per
 * entry.
 */
public class ElkXmlConfigurer implements Configurer {
    private static final Logger LOG = LoggerFactory.getLogger(ElkXmlConfigurer.class);

    @Override
    public void update(ConfigGroup config) throws IOException {
    }

    @Override
    public void create(ConfigGroup config, File confDir) throws IOException {
        // Bad arguments are only logged and the method returns without writing anything, so the
        // caller gets no exception.
        if (null == config || null == confDir) {
            LOG.error("Error : parameter error, config = {}, confDir = {}.", config, confDir);
            return;
        }
        List<ElkMppParam> params = new ArrayList<ElkMppParam>();
        for (Map.Entry<String, Map<String, String>> item : config.getConfig().entrySet()) {
            // Entries without a field map are skipped; reading FIELD_VALUE from them would throw.
            if (null == item.getValue()) {
                continue;
            }
            ElkMppParam param = new ElkMppParam();
            param.setName(item.getKey());
            // A null value here leaves the value attribute out of this PARAM.
            param.setValue(item.getValue().get(ConfigGroup.FIELD_VALUE));
            params.add(param);
        }
        ElkMppConfig elkConfig = new ElkMppConfig();
        // The device list is never set here, so no DEVICELIST is written.
        elkConfig.setClusterParaList(params);
        // Only the last name part of the trimmed group name is kept, so " conf/elk.xml " is
        // written as elk.xml directly inside confDir.
        String fileName = new File(config.getName().trim()).getName();
        XMLUtils.objectToXml(elkConfig, confDir + File.separator + fileName);
    }

    @Override
    public void setArgs(Map<String, Writable> args) {
    }
}
