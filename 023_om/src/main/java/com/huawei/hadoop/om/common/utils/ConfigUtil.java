/*
 * Loads a properties resource from the classpath through this class's loader. It returns null when
 * the resource is missing or unreadable and closes the stream either way.
 */
package com.huawei.hadoop.om.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigUtil {

    private static final Logger LOG = LoggerFactory.getLogger(ConfigUtil.class);

    /**
     * load properties
     * @param resName
     * @return Properties
     */
    public static Properties loadProperties(String resName) {
        InputStream in = null;
        try {
            in = ConfigUtil.class.getClassLoader().getResourceAsStream(
                    resName);
            // getResourceAsStream gives null for a missing resource; the name is logged and the
            // method returns before any Properties is built.
            if (null == in) {
                LOG.error("Failed to read {}.", resName);
                return null;
            }
            Properties prop = new Properties();
            prop.load(in);
            return prop;
        } catch (IOException e) {
            LOG.error("Failed to read properties.", e);
            return null;
        } finally {
            // Runs after every return path; a close failure is only logged and does not change the
            // returned value.
            if (null != in) {
                try {
                    in.close();
                } catch (IOException ex) {
                    LOG.error("close properties fail:",ex);
                }
            }
        }
    }

}
