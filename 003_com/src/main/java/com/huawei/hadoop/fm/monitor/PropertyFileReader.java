/*
 * Loads a properties file from a filesystem path. It returns null when the path is empty or the
 * file cannot be opened, so the collectors fall back to InitProper's settings.
 */
package com.huawei.hadoop.fm.monitor;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>class: PropertyFileReader</p>
 * <p>description: reads property file</p>
 */
public class PropertyFileReader {

	private static final Logger LOG = LoggerFactory
			.getLogger(PropertyFileReader.class);

	/**
	 * <p>function: reads property file</p>
	 *
	 * @param propertyFilePath - prop file path
	 * @return Properties
	 */
	public static Properties readProcessConf(String propertyFilePath) {
		Properties prop = null;
		if (StringUtils.isNotEmpty(propertyFilePath)) {

			LOG.debug("Property file .. " + propertyFilePath);

			// prop is created only after the stream opens; a failure inside load instead returns
			// the partly filled Properties, not null.
			try (FileInputStream input = new FileInputStream(propertyFilePath.trim());){
				prop = new Properties();
				prop.load(input);
			} catch (IOException e) {
				IOException re = new IOException(e.getCause());
				re.setStackTrace(e.getStackTrace());
				LOG.warn("Failed to read monitoring configuration file for hbase adapter", re);
			}
		} else {
			LOG.warn("Could not load properity 'common.properties.path' from file 'monitorExternal.properties'.");
		}
		return prop;
	}
}
