/*
 * Opens a jar from a file path and reads a properties resource stored inside it. getURLClassLoader
 * builds a class loader over that single jar, with JarClassLoad's own loader as parent.
 * getPropertiesRes uses that loader only as an existence check, then reads the entry through
 * JarFile and closes the jar on each exit path once it is opened.
 */
package com.huawei.hadoop.om.common.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JarClassLoad {
	private static final Logger LOG = LoggerFactory.getLogger(JarClassLoad.class);

	/**
	 * According to jar filePath, get URLClassLoader.
	 * 
	 * @param jarFilePath
	 *            jar filePath
	 * @return URLClassLoader
	 */
	public static URLClassLoader getURLClassLoader(String jarFilePath) {
		if (jarFilePath == null) {
			LOG.error("JarFile path is null.");
			return null;
		}
		File jarFile = new File(jarFilePath);
		// A null path or a missing file gives null instead of a loader.
		if (!jarFile.exists()) {
			LOG.error("JarFile is not exists.[jarFile={}]", jarFile);
			return null;
		}
		URLClassLoader loader = null;
		try {
			loader = new URLClassLoader(new URL[] { jarFile.toURI().toURL() }, JarClassLoad.class.getClassLoader());
		} catch (MalformedURLException e) {
			LOG.error("Get classloader error:" + e);
		}
		return loader;
	}

	public static Properties getPropertiesRes(String fileName, String resName) {
		URLClassLoader loader = getURLClassLoader(fileName);
		if (loader == null) {
			LOG.error("classloader is null.");
			return null;
		}
		JarFile file = null;
		try {
			file = new JarFile(fileName);
		} catch (IOException e) {
			LOG.error("Load jar file error.", e);
			return null;
		}
		// resName must be the entry's path inside the jar, such as config/app.properties; an
		// unknown name returns null.
		JarEntry entry = file.getJarEntry(resName);
		if (null == entry) {
			LOG.error("Failed to generate JarEntry, jar file is {}",fileName);
			closeJarFile(file);
			return null;
		}

		Properties prop = new Properties();
		InputStream inStream = null;
		try {
			inStream = file.getInputStream(entry);
			if (inStream == null) {
				LOG.error("InputStream is null.");
				return null;
			}
			// Properties.load(InputStream) reads the entry as ISO 8859-1.
			prop.load(inStream);
		} catch (IOException e) {
			LOG.error("", e);
			return null;
		} finally {
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
					LOG.error("", e);
				}
			}
			closeJarFile(file);
		}
		return prop;
	}

	private static void closeJarFile(JarFile file) {
		try {
			file.close();
		} catch (IOException e) {
			LOG.error("", e);
		}
	}

}
