/*
 * Loads one properties file from the classpath once, at class initialization, into a static
 * Properties shared by every instance. Typed getters trim each value and fall back to defaults. A
 * second static map links a stack to a configurer class name and is filled only through
 * setConfigurer.
 */
package com.huawei.hadoop.om.common.conf;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

@Component
public class Configuration {
  private static final Log LOG = LogFactory.getLog(Configuration.class);
  private static final String controllerPropertyFileName = "controller.properties";
  private static final String nodePropertyFileName = "nodeagent.properties";
  private static Properties prop = new Properties();
  private static Properties configurerProps = new Properties();
  static {
    // The context class loader is tried first, falling back to this class's loader when none is
    // set.
    ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
    if (classLoader == null) {
      classLoader = Configuration.class.getClassLoader();
    }
    URL controllerProperties = classLoader.getResource(controllerPropertyFileName);
    URL nodeAgentProperties = classLoader.getResource(nodePropertyFileName);
    // Only one of controller.properties and nodeagent.properties may be present; if both are
    // present, class initialization fails, and if neither is, the properties stay empty, so every
    // getter returns its default or null.
    if (controllerProperties != null && nodeAgentProperties != null) {
      throw new IllegalArgumentException("Both property files, " + controllerPropertyFileName + " and "
          + nodeAgentProperties + " files are present in the classpath.");
    }
    try {
      if (controllerProperties != null) {
        LOG.info("Loading file : " + controllerPropertyFileName);
        LoadPropsFromResource(classLoader, controllerPropertyFileName);
      } else if (nodeAgentProperties != null) {
        LOG.info("Loading file : " + nodePropertyFileName);
        LoadPropsFromResource(classLoader, nodePropertyFileName);
      }
    } catch (IOException e) {
      // An I/O error is rethrown unchecked, which also makes class initialization fail.
      throw new RuntimeException("Loading of property file failed.", e);
    }
  }

  private static void LoadPropsFromResource(ClassLoader cl, String resName) throws IOException {
    InputStream is = cl.getResourceAsStream(resName);
    try {
      load(is);
    } finally {
      IOUtils.closeQuietly(is);
    }
  }

  private static void load(InputStream inputStream) throws IOException {
    prop.load(inputStream);
  }

  public void setConfigurer(String stack, String configurerClass) {
    configurerProps.put(stack, configurerClass);
  }

  public String getString(String key, String defaultValue) {
    // The default is trimmed too, so getString("k", " x ") returns "x" when k is absent.
    return getTrimmed(prop.getProperty(key, defaultValue));
  }

  public void setProperty(String key, String value) {
    prop.put(key, value);
  }

  public int getInt(String key, int defaultValue) {

    // A missing key yields null, which parseInt rejects with NumberFormatException, so absent and
    // malformed values both return defaultValue; " 42 " parses to 42.
    String property = getTrimmed(prop.getProperty(key));
    int value;
    try {
      value = Integer.parseInt(property);
    } catch (NumberFormatException nfe) {
      value = defaultValue;
    }
    return value;
  }

  /**
   * Returns a boxed Double, so a null defaultValue is returned as is for missing or malformed
   * values.
   */
  public Double getDouble(String key, Double defaultValue) {

    String property = getTrimmed(prop.getProperty(key));
    if (property == null) {
      return defaultValue;
    }
    Double value;
    try {
      value = Double.parseDouble(property);
    } catch (NumberFormatException nfe) {
      value = defaultValue;
    }
    return value;
  }

  public String getString(String key) {
    return getTrimmed(prop.getProperty(key));
  }


  public String getConfigurer(String stack) {
    return configurerProps.getProperty(stack);
  }

  public boolean containsProperty(String key) {
    // Checks the raw key only, so a key present with an empty value still counts.
    return prop.containsKey(key);
  }

  public boolean getBoolean(String key, boolean defaultValue) {
    String valueString = this.getTrimmed(prop.getProperty(key));
    if (null == valueString || "".equals(valueString)) {
      return defaultValue;
    } else {
      // The match ignores case: "TRUE " gives true, while any text other than true or false, such
      // as "yes", gives defaultValue.
      valueString = valueString.toLowerCase(Locale.US);
      if ("true".equals(valueString)) {
        return true;
      } else if ("false".equals(valueString)) {
        return false;
      }
    }
    return defaultValue;

  }

  public String getTrimmed(String value) {
    if (null == value) {
      return null;
    } else {
      return value.trim();
    }
  }


}
