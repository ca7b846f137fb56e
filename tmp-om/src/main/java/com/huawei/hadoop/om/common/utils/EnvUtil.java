package com.huawei.hadoop.om.common.utils;

import java.util.Map;

/**
 * TEMPORARY, backup branch only: the members of 023_om's EnvUtil that 002 calls, until the om
 * branch (which owns 023_om) is merged with them. On merge, drop tmp-om/ and its pom line.
 */
public class EnvUtil {
    private static final Map<String, String> OMMENV = System.getenv();

    public static String getAosCompoWatchDir() {
        return OMMENV.get("AOS_COMPONENT_WATCH_DIR");
    }

    public static String getOMAgentHome() {
        return OMMENV.get("OM_AGENT_HOME");
    }

    public static String getBigdataTmp() {
        return OMMENV.get("BIGDATA_TMP_DIR");
    }
}
