package com.huawei.hadoop.om.extern.monitor;

import com.huawei.hadoop.om.common.patch.PatchPackageUtil;
import com.huawei.hadoop.om.common.utils.FileUtil;
import com.huawei.hadoop.om.common.utils.ValidateUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers for the monitor collector. Most failures are logged and returned as null, "" or
 * -1 rather than thrown; loadPropertiesFromFile is the exception and lets read errors propagate.
 */
public class CommonUtil {
	private static final Logger LOG = LoggerFactory.getLogger(CommonUtil.class);
	public static final String PROCESS_CONFIG_FILE_NAME = "properties.properties";

	public static final String METRICS_URL_KEY = "om.pm.metrics.url";
	
	public static final String METRICS_IP= "om.pm.metrics.ip";
	public static final String METRICS_PORT = "om.pm.metrics.port";

	/**
	 * minSize is divided by this before diskSpaceEnough is called, e.g. 5242880 becomes 5120.
	 * Integer division drops the remainder, so any minSize from 1 to 1023 becomes 0.
	 */
	private static final long SPACE_UNIT = 1024L;

	/**
	 * Returned for empty or non-numeric input. A real difference can have the same value, e.g.
	 * last "5", current "4".
	 */
	public static final long INVALID_LONG_VALUE = -1L;
	
	public static final double INVALID_DOUBLE_VALUE = -1.0;

	/** 获取HostName的命令 */
	public static final String HOSTNAME_SHELL_CMD = "hostname";

	/** 监控采集jar包后缀 */
	private static final String JAR_SUFFIX = ".jar";
	/** 监控采集jar包名称*/
	private static final String JAR_FILE_NAME = "monitorCollecter.jar";
	/**
	 * @return name of jar file.
	 */
	public static String getJarFileName() {
	    return JAR_FILE_NAME;
	}

	/**
	 * 列出路径jarPath下的所有jar包
	 * 
	 * @param jarPath
	 *            special path
	 * @return List<File>
	 */
	public static List<File> listJarFile(String jarPath) {
	    // The result is never null. It is empty both when the path cannot be listed and when it
	    // holds no jars.
	    List<File> fileList = new ArrayList<File>();
	    File dir = new File(jarPath);
	    // listFiles gives null when the path is not a directory or cannot be read.
	    File[] fileArray = dir.listFiles();
	    if (null == fileArray) {
	        LOG.error("listJarFile: The path is error. Path = " + FileUtil.getCanonicalPath(dir));
	        return fileList;
	    }
	    for (File file : fileArray) {
	        // Only regular files directly in the directory are taken, and the suffix match is
	        // case-sensitive, so "a.JAR" is skipped.
	        if (file.isFile() && file.getName().endsWith(JAR_SUFFIX)) {
	            fileList.add(file);
	        }
	    }
	    if (fileList.isEmpty()) {
	        LOG.error("listJarFile: The path hasn't .jar file. Path = " + FileUtil.getCanonicalPath(dir));
	        return fileList;
	    }
	    return fileList;
	}
	/**
	 * Load the infos of process will be monitored from properties file
	 * 
	 * @param confDir
	 *            directory of properties file
	 * @param fileName
	 *            name of properties file
	 * @return the loaded properties, or null if the parameters are empty or the file doesn't exist
	 * @throws IOException
	 *            when reading the file fails
	 */
	public static Properties loadPropertiesFromFile(String confDir, String fileName) throws IOException {
		// Empty arguments and a missing file give null, not an empty Properties. Read errors are
		// thrown as IOException.
		if (ValidateUtil.isEmpty(confDir, fileName)) {
			LOG.error("Load properities from file failed for parameters is empty.");
			return null;
		}
		Properties props = new Properties();
		String processInfo = confDir + File.separator + fileName;
		File processInfoFile = new File(processInfo);
		if (!processInfoFile.exists()) {
			LOG.warn(fileName + " doesn't exist.");
			return null;
		}
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(processInfoFile);
			props.load(fis);
		} finally {
			// Runs even when load throws; closeStream accepts a null stream.
			IOUtils.closeStream(fis);
		}
		return props;
	}

	/**
	 * get the name of the local host.
	 * 
	 * @return the name of the local host.
	 */
	public static String getLocalHostName() {
	    String hostName = ShellUtil.getResult(HOSTNAME_SHELL_CMD);
		// Output of the hostname command normally ends with a line break, which must not become
		// part of the name.
		return replaceNewLine(hostName);
	}

	/**
	 * 去除标准化的换行符替换
	 * @param oldStr
	 * @return
	 */
	public static String replaceNewLine(String oldStr) {
		String replaceStr = "";
		if (StringUtils.isNotEmpty(oldStr)) {
			// NFKC runs first, so compatibility forms such as full-width letters fold to plain
			// ones before line breaks are removed.
			oldStr = Normalizer.normalize(oldStr, Normalizer.Form.NFKC);
			Pattern pattern = Pattern.compile("\r|\n");
			Matcher matcher = pattern.matcher(oldStr);
			// Every CR and LF is removed, including ones in the middle, and trim then strips
			// surrounding blanks. Null or empty input gives "".
			replaceStr = matcher.replaceAll("");
		}
		LOG.info("Local hostName is {}", replaceStr);	
		return StringUtils.trim(replaceStr);
	}
	
	/**
	 * get the IP address of the local host.
	 * 
	 * @return the IP address of the local host, or "" if it can't be resolved
	 */
	public static String getLocalHostIP() {
	    try {
	        InetAddress addr = InetAddress.getLocalHost();
	        return addr.getHostAddress();
	    } catch (Exception e) {
	        LOG.error(e.getMessage(), e);
	        // Callers get "" rather than null when the local address cannot be resolved.
	        return "";
	    }
	}

	/**
	 * get properties informations.
	 * 
	 * @param fileName
	 *            name of properities file
	 * @return - probattes instance
	 */
	public static Properties getProperitiesInfos(String fileName) {
		// Null is returned for an empty name, for a missing context class loader, and for read or
		// close errors. A resource that is not on the classpath gives an empty Properties instead.
		if (StringUtils.isEmpty(fileName)) {
			LOG.error("Get properities informations failed for parameter is empty.");
			return null;
		}
		Properties prop = new Properties();
		// file in CLASSPATH
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		if (classLoader == null) {
			LOG.error("Get classLoader fail for classLoader == null");
			return null;
		}
		// fileName is a classpath resource path, resolved by the context class loader, not a file
		// system path.
		InputStream fileInputStream = classLoader.getResourceAsStream(fileName);
		try {
			if (fileInputStream != null) {
				prop.load(fileInputStream);
			}
		} catch (IOException e) {
			LOG.error(e.getMessage(), e);
			return null;
		} finally {
			if (fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (IOException e) {
					LOG.error(e.getMessage(), e);
					// A close failure discards properties that were already loaded.
					return null;
				}
			}
		}
		return prop;
	}

	/**
	 * get properties informations by parametered key.
	 * 
	 * @param key
	 *            the key will be used in properties file
	 * @param fileName
	 *            :the name of properties will be loaded
	 * @return the value of the key
	 */
	public static String getProperties(String key, String fileName) {
		if (ValidateUtil.isEmpty(key, fileName)) {
			LOG.error("Get properities failed for parameter is empty.");
			return null;
		}
		Properties prop = getProperitiesInfos(fileName);		
		String value = prop.getProperty(key);
		if (value == null) {
			// A missing key and a blank value both come back as "".
			value = "";
		}
		return value.trim();
	}

	/**
	 * get the value of subtration between lastValue and currentValue
	 * around long type value
	 *
	 * @param lastValue the desc value
	 * @param currentValue the current value
	 * @return currentValue minus lastValue, if parameters it's invalid,
	 *         return -1;
	 */
	public static long getSubtractValueForLong(String lastValue, String currentValue) {
		// 参数为空
		if (ValidateUtil.isEmpty(lastValue, currentValue)) {
			LOG.error("Caculate metric error for parameter is : lastValue = {}, currentValue = {}", lastValue,currentValue);
			return INVALID_LONG_VALUE;
		}
		long lastValueL = 0L;
		long currentValueL = 0L;
		try {
			// Both values must be whole numbers; "1.5" fails here and yields -1. Example: last
			// "100", current "250" gives 150.
			lastValueL = Long.valueOf(lastValue);
			currentValueL = Long.valueOf(currentValue);
		} catch (NumberFormatException e) {
			LOG.error(e.getMessage(), e);
			return INVALID_LONG_VALUE;
		}
		return currentValueL - lastValueL;
	}

	/**
	 * get the value of subtration between lastValue and currentValue
	 * around double type value
	 *
	 * @param lastValue the desc value
	 * @param currentValue the current value
	 * @return currentValue minus lastValue, if parameters it's invalid,
	 *         return -1;
	 */
	public static double getSubtractValueForDouble(String lastValue, String currentValue) {
		// 参数为空
		if (ValidateUtil.isEmpty(lastValue, currentValue)) {
			LOG.error("Caculate metric error for parameter is : lastValue = {}, currentValue = {}", lastValue,currentValue);
			return INVALID_DOUBLE_VALUE;
		}
		double lastValueD = 0.0;
		double currentValueD = 0.0;
		try {
			// Double.valueOf also accepts forms such as "1e3" and "NaN".
			lastValueD = Double.valueOf(lastValue);
			currentValueD = Double.valueOf(currentValue);
		} catch (NumberFormatException e) {
			LOG.error(e.getMessage(), e);
			return INVALID_DOUBLE_VALUE;
		}
		return currentValueD - lastValueD;
	}

    /**
     * to validate the special directory and threshold is priority, if the disk available size
     * large than the size parameter, will return ture, or return false
     * 
     * @param dir the directory will be validate
     * @param minSize disk available size
     * @return true if the disk available size large than the size parameter
     */
    public static boolean validateDirSpace(String dir, long minSize) {
        // Zero and negative sizes are rejected, not treated as always sufficient.
        if (minSize <= 0L) {
            LOG.error("Verify disk directory failed, for size={}", minSize);
            return false;
        }
        if (StringUtils.isEmpty(dir)) {
            LOG.error("Verify disk directory failed, for directory={}", dir);
            return false;
        }
        try {
            // 文件系统检测，所需空间是否足够．
            boolean isSufficientSpace = PatchPackageUtil.diskSpaceEnough(dir, minSize / SPACE_UNIT);
            if (isSufficientSpace) {
                return true;
            } else {
                LOG.error("space inSufficient, dir={}", dir);
                return false;
            }
        } catch (IOException e) {
            LOG.error("IO Exception", e);
            return false;
        }
    }

}
