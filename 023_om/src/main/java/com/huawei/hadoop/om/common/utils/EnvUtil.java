/*
 * Looks up operating-system environment variables that locate the OM installation's homes and
 * paths. The map is read once, when the class loads, through System.getenv. Every named getter
 * returns the value from that snapshot, or null when the variable is unset, with no default or
 * validation. getEnvValue looks up any key in the same snapshot, while getValue asks System.getenv
 * on each call.
 */
package com.huawei.hadoop.om.common.utils;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnvUtil {
    private static final Logger LOG = LoggerFactory.getLogger(EnvUtil.class);
    /**
     * System.getenv returns an unmodifiable view of the process environment, shared by every
     * getter in this class.
     */
    private static final Map<String, String> OMMENV = System.getenv();

    public static String getBigdataTmp() {
        // Returns null when BIGDATA_TMP_DIR is unset; every getter below follows the same rule, so
        // callers must check for null before building paths from the result.
        return OMMENV.get("BIGDATA_TMP_DIR");
    }

    public static String getOMAgentHome() {
        return OMMENV.get("OM_AGENT_HOME");
    }

    public static String getOmaRunPath() {
        return OMMENV.get("OMA_RUN_PATH");
    }

    public static String getNodeAgentHome() {
        return OMMENV.get("NODE_AGENT_HOME");
    }

    public static String getOmsTempPath() {
        return OMMENV.get("OMS_TMP_PATH");
    }

    public static String getOmaTempPath() {
        return OMMENV.get("OMA_TMP_PATH");
    }

    public static String getAosCompoWatchDir() {
        return OMMENV.get("AOS_COMPONENT_WATCH_DIR");
    }

    public static String getBigdataDataHome() {
        return OMMENV.get("BIGDATA_DATA_HOME");
    }

    public static String getOmsCurWorkspace() {
        return OMMENV.get("OMS_CUR_WORKSPACE");
    }

    public static String getOmTomcatHome() {
        return OMMENV.get("OM_TOMCAT_HOME");
    }

    public static String getBigdataHome() {
        return OMMENV.get("BIGDATA_HOME");
    }

    public static String getOmsDataPath() {
        return OMMENV.get("OMS_DATA_PATH");
    }

    public static String getJreHome() {
        return OMMENV.get("JRE_HOME");
    }

    public static String getDbseverHome() {
        return OMMENV.get("DBSERVER_HOME");
    }

    public static String getCertPwdPath() {
        return OMMENV.get("CERT_PWD_PATH");
    }

    public static String getOmaPluginPath() {
        return OMMENV.get("OMA_PLUGIN_PATH");
    }

    public static String getOmaDataPath() {
        return OMMENV.get("OMA_DATA_PATH");
    }

    public static String getKeytabSciptPath() {
        return OMMENV.get("KEYTAB_SCRIPT_PATH");
    }

    public static String getOmsIdleWorkspace() {
        return OMMENV.get("OMS_IDLE_WORKSPACE");
    }

    public static String getOmaConfPath() {
        return OMMENV.get("OMA_CONF_PATH");
    }

    public static String getBigdataLogHome() {
        return OMMENV.get("BIGDATA_LOG_HOME");
    }

    public static String getOmsRunPath() {
        return OMMENV.get("OMS_RUN_PATH");
    }

    public static String getJavaHome() {
        return OMMENV.get("JAVA_HOME");
    }

    public static String getOmsConfPath() {
        return OMMENV.get("OMS_CONF_PATH");
    }

    public static String getAgentKeyPath() {
        return OMMENV.get("AGENT_KEY_PATH");
    }

    public static String getOmaLogPath() {
        return OMMENV.get("OMA_LOG_PATH");
    }

    /**
     * This key is GAUSSHOME with no underscore, unlike most other keys here, and the environment
     * variable name must match it exactly.
     */
    public static String getGaussHome() {
        return OMMENV.get("GAUSSHOME");
    }

    public static String getBaseDir() {
        return OMMENV.get("BASE_DIR");
    }

    public static String getOmHttpdHome() {
        return OMMENV.get("OM_HTTPD_HOME");
    }

    public static String getControllerHome() {
        return OMMENV.get("CONTROLLER_HOME");
    }

    public static String getOmsKeyPath() {
        return OMMENV.get("OMS_KEY_PATH");
    }

    public static String getOmsBackupPath() {
        return OMMENV.get("OMS_BACKUP_PATH");
    }

    public static String getOmsPluginPath() {
        return OMMENV.get("OMS_PLUGIN_PATH");
    }

    public static String getOmaPath() {
        return OMMENV.get("OMA_PATH");
    }

    public static String getOmsLogPath() {
        return OMMENV.get("OMS_LOG_PATH");
    }

    /**
     * Like GAUSSHOME, GAUSSDATA has no underscore.
     */
    public static String getGaussData() {
        return OMMENV.get("GAUSSDATA");
    }

    /**
     * get env value from envMaps.
     * 
     * @param key
     * @return resultString the value of this env
     */
    public static String getEnvValue(String key) {
        // Stays null when the key is present in the call but absent from the environment, and that
        // null is returned unchanged.
        String result = null;
        // A null or empty key is logged and rejected before the lookup, so getEnvValue("") returns
        // null without reading OMMENV.
        if (StringUtils.isEmpty(key)) {
            LOG.error("This env is not found in omm env maps.");
            return null;
        }
        result = OMMENV.get(key);
        return result;
    }

    /**
     * get env value from system.
     * 
     * @param key
     * @return resultString
     */
    public static String getValue(String key) {
        // Same null or empty check as getEnvValue, but the lookup below goes to System.getenv on
        // every call instead of the cached snapshot.
        if (StringUtils.isEmpty(key)) {
            LOG.error("This env is not found in omm env maps.");
            return null;
        }
        // For a key such as JAVA_HOME this gives the same string as getJavaHome, since both read
        // the environment of the same running process.
        return System.getenv(key);
    }
}
