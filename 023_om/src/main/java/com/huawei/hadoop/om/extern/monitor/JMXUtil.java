/*
 * Opens a JMX connection from a service URL string and closes it again. getJMXConnector returns
 * null and logs when the URL is empty, malformed or cannot be connected. closeJMXConnector accepts
 * null and logs, rather than throws, a failure while closing.
 */
package com.huawei.hadoop.om.extern.monitor;

import java.io.IOException;
import java.net.MalformedURLException;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JMXUtil {
	private static final Logger LOG = LoggerFactory.getLogger(JMXUtil.class);
	public static final String PROCESS_CONFIG_FILE_NAME = "properties.properties";
	
	/**
	 * get JMXConnector
	 * @return - JMXConnector when it's successful,or null
	 */
	public static JMXConnector getJMXConnector(String jmxURL){
		if (StringUtils.isEmpty(jmxURL)) {
			LOG.info("jmxURL is invalid.");
			return null;
		}
		JMXServiceURL url = null;
		JMXConnector jmxc = null;
		try {
			url = new JMXServiceURL(jmxURL);
			// connect opens the connection right away with no environment map, so a network
			// failure shows up here as the IOException caught below.
			jmxc = JMXConnectorFactory.connect(url);
			return jmxc;
		} catch (MalformedURLException e) {
			LOG.error("Construct JMXServiceURL by jmxURL failed,jmxURL is:" + jmxURL, e);
			return null;
		} catch (IOException e) {
			LOG.error("IOException when connect jmx.The url is:" + jmxURL, e);
			return null;
		}
	}
	
	public static void closeJMXConnector(JMXConnector jmxc) {
		if (jmxc == null) {
			return;
		}
		try {
			if(jmxc != null) {
				jmxc.close();
			}
		} catch (IOException e) {
			LOG.error("IOException when closing jmxconnector,exception:", e);
		}
		jmxc = null;
	}
}
