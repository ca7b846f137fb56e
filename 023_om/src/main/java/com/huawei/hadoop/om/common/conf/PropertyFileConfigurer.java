/*
 * Writes a ConfigGroup's settings as a Java properties file through commons-configuration. create
 * strips the group name to its last path element, validates and trims each key and value, adds
 * them to a PropertiesConfiguration, and saves it to that name inside confDir. update always
 * throws, and setArgs ignores its input.
 */
package com.huawei.hadoop.om.common.conf;

import com.google.common.base.Preconditions;
import com.huawei.hadoop.om.common.utils.SyncIOUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.Writable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generate any file with key-value properties details.
 * 
 */
public class PropertyFileConfigurer implements Configurer {

  private static final Logger LOG = LoggerFactory.getLogger(
            PropertyFileConfigurer.class);

    /**
     * Key of the inner map that holds each setting's value.
     */
    private static final String FIELD_VALUE = "value";

    protected String fileExtension;

    public PropertyFileConfigurer() {
        this.fileExtension = ".properties";
    }

    public PropertyFileConfigurer(final String extension) {
        this.fileExtension = extension;
    }

    @Override
    public void update(final ConfigGroup config) throws IOException {
        throw new UnsupportedOperationException(
            "Update operation not suppoerted yet.");
    }

    @Override
    public void create(final ConfigGroup config, final File confDir)
        throws IOException {
        // A null group is logged and skipped without an exception.
        if (null == config) {
          LOG.error("config is null.");
            return;
        }
        FileOutputStream fos = null;
        try {
            String fileName = config.getName();
            // A null group name throws NullPointerException here, before any file is opened.
            fileName = fileName.trim();
            // Test input filename is valid. The action is to remove any
            // processing symbol such as /,../,./
            fileName = new File(fileName).getName();

            PropertiesConfiguration props = new PropertiesConfiguration();
            // With delimiter parsing disabled, a value such as "a,b" is stored as one string
            // rather than split into a list of two values.
            props.setDelimiterParsingDisabled(true);
            Map<String, Map<String, String>> configMap = config.getConfig();
            Set<Map.Entry<String, Map<String, String>>> entrySet = configMap.entrySet();
            for (Map.Entry<String, Map<String, String>> property : entrySet) {
                String key = property.getKey();
                String value = property.getValue().get(FIELD_VALUE);
                // A null key or value throws IllegalArgumentException; since the stream is opened
                // only after the loop, a failed check leaves any existing file unchanged.
                Preconditions.checkArgument(key != null,
                    "Key is null for the config group " + config.getName());
                Preconditions.checkArgument(value != null,
                    "Value is null for the config group " + config.getName());
                props.addProperty(key.trim(), value.trim());
            }
            // The existing file is truncated only after every entry has passed validation.
            fos = new FileOutputStream(confDir + File.separator + fileName);
            props.save(fos);
        } catch (ConfigurationException e) {
          LOG.error("PropertyFileConfigurer error.", e);
            // A ConfigurationException from save is logged and rethrown as IOException, so callers
            // see a single exception type.
            throw new IOException(e);
        } finally {
            // Runs on both the success and failure paths, including when validation failed before
            // the stream was opened.
            SyncIOUtil.sync(fos);
            IOUtils.closeStream(fos);
        }
    }

    @Override
    public void setArgs(final Map<String, Writable> args) {
        // Do nothing
    }
}
