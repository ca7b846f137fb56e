/*
 * Loads a health-checker plug-in from a jar at run time. getIHealthCheckerInstance builds the jar
 * path, getURLClassLoader wraps that jar in a class loader, and getPluginProperties reads the
 * healthCheck.properties entry from the same jar. getPluginInstance then looks up the key
 * "<processName>_check" there and instantiates the class it names as an IHealthChecker. The class
 * loader is closed on every failure path but left open when an instance is returned, since that
 * instance's class was loaded through it.
 */
package com.huawei.hadoop.om.common.utils;

import com.huawei.hadoop.om.extern.monitor.interfaces.IHealthChecker;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Load and execute plug-in.
 *
 */
public class PluginLoadUtil {
    private final static Logger LOG = LoggerFactory.getLogger(PluginLoadUtil.class);

    /**
     * Get IHealthCheckerInstance from plugin.
     *
     * @param filePath plugin file path
     * @param confDir conf file path
     * @param processName process Name
     * @return IHealthChecker instance
     */
    public IHealthChecker getIHealthCheckerInstance(String filePath, String confDir, String processName) {
        // Both the plug-in directory and the process name are required; confDir is not checked
        // here.
        if (ValidateUtil.isEmpty(filePath, processName)) {
            LOG.error("getIHealthCheckerInstance fail for parameter is null.");
            return null;
        }
        // The jar name is appended directly, so filePath must end with a separator: "dir/" gives
        // "dir/monitorHealthChecker.jar", while "dir" would give "dirmonitorHealthChecker.jar".
        String fileName = String.format("%s%s", filePath, "monitorHealthChecker.jar");
        if (StringUtils.isEmpty(fileName)) {
            LOG.error("getIHealthCheckerInstance pluginFile name is empty.");
            return null;
        }
        LOG.info("_hc_ start get IHealthCheckerInstanc: " + processName + " pluginFile is " + fileName);
        return getPluginInstance(processName, fileName, confDir);
    }

    private IHealthChecker getPluginInstance(String instanceType, String fileName, String confDir) {
        URLClassLoader loader = getURLClassLoader(fileName);
        if (loader == null) {
            LOG.error("getURLClassLoader() fail from " + fileName + " for loader is null.");
            return null;
        }
        LOG.info("get URLClassLoader ok, fileName={}, roleName={}", fileName, instanceType);
        Properties prop = getPluginProperties(fileName, "healthCheck.properties");
        if (prop == null) {
            LOG.error("Get plugin properity is empty. file {}", fileName);
            IOUtils.closeStream(loader);
            return null;
        }
        LOG.info("get Properties ok, fileName={}, roleName={}", fileName, instanceType);
        // Each key is compared with "<instanceType>_check"; for instanceType "hdfs" only the key
        // "hdfs_check" is used, and its value must be a fully qualified class name inside the jar.
        Object[] keys = prop.keySet().toArray();
        for (Object propKeyObejct : keys) {
            String key = (String) propKeyObejct;
            String classPath = (String) prop.get(key);
            if (!key.equals(String.format("%s_check", instanceType))) {
                LOG.info("key {} is not equals to {}.", key, String.format("%s_check", instanceType));
                continue;
            }
            try {
                // The plug-in loader becomes the current thread's context class loader and stays
                // so after return, so code run later on this thread resolves resources through the
                // jar.
                Thread.currentThread().setContextClassLoader(loader);
                Class<?> pluginClass = loader.loadClass(classPath);
                // The class needs a public no-argument constructor and must implement
                // IHealthChecker; a failure here is logged and the loop goes on, so with no other
                // matching key the method ends with null.
                IHealthChecker pluginObj = (IHealthChecker) pluginClass.newInstance();
                LOG.info("get IHealthChecker ok, fileName={}, roleName={}", fileName, instanceType);
                return pluginObj;
            } catch (Exception e) {
                LOG.error(e.getMessage(), e);
            }
        }
        // Reached when no key matched or loading the matched class failed; the loader is closed
        // because no instance will use it.
        LOG.error("Get porcess classLoader fail.");
        IOUtils.closeStream(loader);
        return null;
    }

    private URLClassLoader getURLClassLoader(String file) {
        if (StringUtils.isEmpty(file)) {
            LOG.error("getURLClassLoader() fail for parameter is null");
            return null;
        }
        URLClassLoader loader = null;
        File jarFile = new File(file);
        try {
            // The loader is parented to this class's loader, so types such as IHealthChecker
            // resolve through the parent and the cast to it succeeds. The file is not checked for
            // existence here; getPluginProperties does that next.
            loader = new URLClassLoader(new URL[]{jarFile.toURI().toURL()}, getClass().getClassLoader());
        } catch (MalformedURLException e) {
            LOG.error(e.getMessage(), e);
        } catch (SecurityException e) {
            LOG.error(e.getMessage(), e);
        }
        return loader;
    }

    private Properties getPluginProperties(String fileName, String keyFilter) {
        File fileJar = new File(fileName);
        if (!fileJar.exists()) {
            LOG.error("File : " + fileName + " isn't existed.");
            return null;
        }
        JarFile file = null;
        try {
            file = new JarFile(fileJar);
        } catch (IOException e) {
            LOG.error(e.getMessage(), e);
            return null;
        }
        // keyFilter is the name of an entry inside the jar, not a pattern; the jar is closed
        // before every return below.
        JarEntry entry = file.getJarEntry(keyFilter);
        if (null == entry) {
            LOG.error("Failed to generate JarEntry, jar file is  " + FileUtil.getCanonicalPath(fileJar));
            IOUtils.closeStream(file);
            return null;
        }
        Properties prop = new Properties();
        InputStream inStream = null;
        try {
            inStream = file.getInputStream(entry);
            if (inStream == null) {
                LOG.error("Method:getPluginMonitorInstance() gets InputStream is null.");
                return null;
            }
            prop.load(inStream);
        } catch (IOException e) {
            LOG.error(e.getMessage(), e);
            return null;
        } finally {
            // Both the entry stream and the jar are closed here, including on the early null
            // returns inside the try; the Properties object stays usable because load has already
            // copied the values.
            IOUtils.closeStream(inStream);
            IOUtils.closeStream(file);
        }
        return prop;
    }
}
