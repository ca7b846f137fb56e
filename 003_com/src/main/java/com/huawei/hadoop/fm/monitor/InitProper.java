package com.huawei.hadoop.fm.monitor;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Loads the HBase monitoring configuration from classpath resources once and serves it through a
 * lazily created singleton. Five metric property files are merged, and each metric is sorted into
 * a JMX map or a command map by the suffix of its value. CommandHBase.properties becomes infos,
 * which the collectors fall back to, and ten of its command entries are copied into cmdHostMap.
 * The getters return the live maps and Properties, so every caller shares, and can alter, this
 * single copy.
 */
public final class InitProper {
    private static final Log LOG = LogFactory.getLog(InitProper.class);
    
    private static final String JMX_PREFIX = "@JMX";
    
    private static final String CMD_PREFIX = "@CMD";
    
    private Map<String, String> metricJMXMap = new HashMap<String, String>(16);

    private Map<String, String> metricCMDMap = new HashMap<String, String>(16);

    private Map<String, String> cmdHostMap = new HashMap<String, String>(16);

    private Properties infos;

    private static final Object LOCK = new Object();

    private static InitProper instance = null;

    private InitProper() {
        init();
    }

    /**
     * <p>
     * function: get an instance of this class
     * </p>
     * 
     * @return this object instance
     */
    public static InitProper getInstance() {
        // The null check and the creation share one lock, so concurrent first callers cannot run
        // init twice.
        synchronized (LOCK) {
            if (instance == null) {
                instance = new InitProper();
            }
            return instance;
        }
    }

    private void init() {

        Properties metricsInfos = getProperitiesInfos("MetricsHBase.properties");
        // putAll lets a later file overwrite an earlier file's value for the same key, so
        // MetricsHBase4 wins on duplicates.
        metricsInfos.putAll(getProperitiesInfos("MetricsHBase1.properties"));
        metricsInfos.putAll(getProperitiesInfos("MetricsHBase2.properties"));
        metricsInfos.putAll(getProperitiesInfos("MetricsHBase3.properties"));
        metricsInfos.putAll(getProperitiesInfos("MetricsHBase4.properties"));

        for (Map.Entry<Object, Object> info : metricsInfos.entrySet()) {
            String key = (String) info.getKey();
            String value = (String) info.getValue();
            // Length is checked before trimming, so a whitespace-only value still passes and is
            // stored as an empty string in the command map.
            if (value != null && value.length() > 0) {
                value = value.trim();
                // Only a trailing @JMX selects the JMX map, e.g. x@JMX becomes x. Any other value
                // goes to the command map with @CMD removed, even if it has no @CMD marker.
                if (value.endsWith(JMX_PREFIX)) {
                    metricJMXMap.put(key, value.replaceAll(JMX_PREFIX, ""));
                } else {
                    metricCMDMap.put(key, value.replaceAll(CMD_PREFIX, ""));
                }
            }
        }

        infos = getProperitiesInfos("CommandHBase.properties");
        // A key missing from CommandHBase.properties is stored with a null value rather than
        // skipped.
        cmdHostMap.put("cmdProcessMem", infos.getProperty("cmdProcessMem"));
        cmdHostMap.put("cmdForTotalMemory", infos.getProperty("cmdForTotalMemory"));
        cmdHostMap.put("cmdForNumberOfCpus", infos.getProperty("cmdForNumberOfCpus"));
        cmdHostMap.put("cmdForPid_HMaster", infos.getProperty("cmdForPid_HMaster"));
        cmdHostMap.put("cmdForPid_RegionSer", infos.getProperty("cmdForPid_RegionSer"));
        cmdHostMap.put("cmdProcessCPU", infos.getProperty("cmdProcessCPU"));
        cmdHostMap.put("cmdForIOWrite", infos.getProperty("cmdForIOWrite"));
        cmdHostMap.put("cmdForIORead", infos.getProperty("cmdForIORead"));
        cmdHostMap.put("cmdForDirectMemMax", infos.getProperty("cmdForDirectMemMax"));
        cmdHostMap.put("cmdForTagramCheck", infos.getProperty("cmdForTagramCheck"));
    }

    /**
     * <p>
     * function: get properties from some file
     * </p>
     * 
     * @return Properties info object
     */
    public Properties getInfos() {
        return this.infos;
    }

    /**
     * <p>
     * function: get metric jmx command list
     * </p>
     * 
     * @return Map<String, String> metric jmx command list
     */
    public Map<String, String> getMetricJMXMap() {
        return this.metricJMXMap;
    }

    /**
     * <p>
     * function: get all shell scripts
     * </p>
     * 
     * @return scripts
     */
    public Map<String, String> getCmdHostMap() {
        return this.cmdHostMap;
    }

    public Map<String, String> getMetricCMDMap() {
        return this.metricCMDMap;
    }

    /**
     * <p>
     * function: get the properties values from file
     * </p>
     * 
     * @param fileName
     *            the properties file name
     * @return Properties instance
     */
    private Properties getProperitiesInfos(String fileName) {
        Properties proper = new Properties();
        ClassLoader cl = InitProper.class.getClassLoader();
        if (null == cl) {
            throw new MonitorRuntimeException("A ClassLoader to load the file ["
                    + fileName + "] could not be determined");
        }
        // An IOException during load is logged and the Properties loaded so far are returned, so a
        // failed file contributes none or only part of its keys.
        try (InputStream inputStream = cl.getResourceAsStream(fileName);){
            proper.load(inputStream);
        } catch (IOException e) {
            IOException re = new IOException(e.getCause());
            re.setStackTrace(e.getStackTrace());
            LOG.error("Can not get properities Information from " + fileName, re);
        }
        return proper;
    }

}
