package com.huawei.hadoop.om.common.monitor;

import com.huawei.hadoop.om.model.EntityHealthState;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Shared constants for the monitor, health-check and PMS query code; every field is static final,
 * so this class holds no state.
 */
public class MonitorResource
{
    /**
     * Wrapped unmodifiable, so add or remove on this list throws UnsupportedOperationException;
     * order is kept as listed.
     */
    public static final List<String> MONITOR_HOST_PROCESS_ARRAY =    Collections
        .unmodifiableList(Arrays.asList( "Host Status",  "CPU", "Memory", "Disk", "Network Connections", "Network Reading", "Network Writing"));
    /**
     * Format with one name, e.g. "x" gives "x_pmplugin.jar".
     */
    public static final String pluginFileName_format = "%s_pmplugin.jar";
    
    public static final String ORIGNAL_APPEND_MARK = "_rt";
    
    /**
     * monitor.properties is a jar configuration file name.
     */
    public static final String jarConfigName = "monitor.properties";
    
    /**
     * Head of the metric setting task command.
     */
    public static final String TASK_COMMAND_HEAD = "SET_METRIC:";

    /**
     * Multi-character markers, so a single "@" inside a name does not split it.
     */
    public static final String CONVERT_METRICGROUP_SPLIT = "@m@";
    public static final String TASK_OPERATE_METRIC_SPLIT = "@o@";
    public static final String UNDERLINE_SEPARATOR = "_";
    public static final String METRIC_GROUP_APPEND = "_group";
    public static final String PM_HEARTBEAT_KEY = "pm_heartbeat";
    
    /**
     * linux monitor plugin side configure filename.
     * his values: monitor.properties.
     */
    public static final String pluginFileName = "monitor.properties";
    public static final int MAX_THREAD_NUM = 50;
    
    /**
     * operation time for the metricGroup, 0--valid, 1-- invalid
     */
    public static final int TIME_ARRAY_LEN = 2;

    /**
     * The name of configured file when metric collect time is changed.
     */
    public static final String metricCollectPeriodFile = "metricCollectPeriod.properties";
    public static final String deviceServiceName = "Host";
    /**
     * Read once at class load from the JVM property: "/" on Unix-like systems, "\" on Windows.
     */
    public static final String fileSeperator = System.getProperty("file.separator");
    public static final String monitorAttributeFile = "monitorattribute.properties";
    public static final String NODEAGENT_HOME = "nodeagentHome";

    /**
     * key of the switch which define if to forcibly stop the monitor thread.
     */
    public static final String FORCE_STOP_MONITOR_THREAD_SWITCH = "forceStopMonitorThreadSwith";
    /**
     * ON--turn on the switch.
     */
    public static final String SWITCH_OPEN = "ON";
    /**
     * for thread allocate and task transform, max value.
     */
    public static final int TASK_MAX_METRICS = 1000; 
    /**
     * Takes one argument, e.g. "x" gives "Monitor_Thread_For_x".
     */
    public static final String moitorThreadName = "Monitor_Thread_For_%s";

    public static final String STANDBY_DATA = "_standby";
    public static final String ACTIVE_DATA = "_active";
    public static final String ALL_HOST_DATA = "_allhost";

    /**
     * 1 means 1 muinte.
     */
    public static final String SCOPE_FOR_ONE_MIN = "_1";
    public static final String CACULATE_MARK = "_calculate";
    public static final String STATISTICS = "_statistics";

    /**
     * The XML type codes are strings "0" to "4", compared as text, not numbers.
     */
    public static final String XML_FOR_ALL = "0";
    public static final String XML_FOR_PMS = "1";
    public static final String XML_FOR_CEP = "2";
    public static final String XML_FOR_MONITOR_PARAM = "3";
    public static final String XML_FOR_CEP_PMS = "4";
    public static final String DB_OPERATION_CREATE = "add";
    public static final String DB_OPERATION_MODIFY = "modify";
    
    
    public static final String PLUGIN_LIB_PATH = "relativeLibPath";
    public static final String PLUGIN_CONFIG_PATH = "relativeConfigPath";

    // health check related statics

    public static final String HEALTH_CHECK_TASK_HEAD = "HEALTH_CHECK:";

    /**
     * this is the time threhold of getting response from NodeAgent plugin.
     */
    public static final int HC_GET_RSP_TIME = 3000;

    /**
     * this is the time threhold of getting metric & its value from NodeAgent plugin
     * it should be more than HC_GET_RSP_TIME
     */
    public static final int HC_GET_METRIC_TIME = 30000;
    public static final String STR_MON_IP = "monitor_ip";
    public static final String STR_ALARM_IP = "alarm_ip";
    public static final String STR_MON_PORT = "monitor_port";
    public static final String STR_ALARM_PORT = "alarm_port";
    /**
     * Compared with Result.getErrorCode(); the query methods also test against a literal 0, so
     * both must stay equal.
     */
    public static final int RES_CODE_SUCCESS = 0;

    /**
     * if and only if the metric needs to run calculate job, add this config.
     */
    public static final String METRIC_WITH_CALCULATE = "calculate";

    /**
     * the positive results of the check condition in metric XML.
     */
    public static final String HC_COLLECT_AND_SHOW = "1";
    public static final String HC_COLLECT_NOT_SHOW = "2";
    public static final String HC_SHOW_NOT_COLLECT = "3";

    /**
     * Compare type.
     */
    public static final String  HC_COMPARE_GREATER = "0";
    public static final String  HC_COMPARE_LESS = "1";
    public static final String  HC_COMPARE_NOTEQ = "2";
    public static final String HC_COMPARE_CONTAIN = "3";
    /**
     * Starts with a newline so it lands on its own line when appended to other text.
     */
    public static final String HC_ALARM_CHECK_OK = "\nNo alarm.";

    /**
     * Compare value type.
     */
    public static final String HC_VALUE_TYPE_INT = "int";
    public static final String HC_VALUE_TYPE_FLOAT = "float";
    public static final String HC_VALUE_TYPE_DOUBLE = "double";
    public static final String HC_VALUE_TYPE_LONG = "long";
    public static final String HC_VALUE_TYPE_STRING = "string";
    /**
     * Up to 500 command threads, with 50 kept as core.
     */
    public static final int COMMAND_MAX_POOL_SIZE = 500;
    public static final int COMMAND_MAX_CORE_SIZE = 50;

    /**
     * 300000 ms is 5 minutes.
     */
    public static final long HC_DEFAULT_MAX_TIME = 300000;
    /**
     * 1 * 60 * 1000 = 60000 ms.
     */
    public static final long HC_ONE_MINITE_MILLS = 1 * 60 * 1000;
    public static final int MILLISECOND = 1000;

    public static final String DEFAULT_VALUE = "0";

    /**
     * Regular time getting data.
     */
    public static final long HC_REGULAR_GET_TIME = 10000;

    /**
     * Exception cause.
     */
    public static final String HC_OVER_TIME_CAUSE = "Health check failed because of over time.";
    public static final String HC_COMMOND_FAILED_CAUSE = "Health check failed because commond issued to NodeAgent failed.";
    public static final String HC_INTERRUPT_ERROR = "Health check failed because of being interrupted.";
    public static final String HC_SYSTEM_FAILURE_CAUSE = "Health check failed because of system failure.";

    /**
     * Alarm information.
     */
    public static final String HC_ALARMS_KEY = "alarms_info";
    public static final String HC_ALARMS_DESCRIPTION = "Alarm information";
    public static final String HC_CONNECT_FMS_ERR = "Get alarms failed.";

    public static final String HC_ERROR_KEY = "error_info";
    public static final String HC_ERROR_DESCRIPTION = "Error information";
    public static final String HC_HEALTH_STATUS_KEY = "health_status";
    public static final String HC_HEALTH_STATUS_DESCRIPTION = "The health status of service";
    /**
     * Holds the toString() text of GOOD, so comparisons are by string, not by enum identity.
     */
    public static final String HC_HEALTH_STATUS_THRESHOLD = EntityHealthState.GOOD.toString();
    /**
     * Progress percentages ascend: start 10, step 10, cap 85, end 90, finish 100.
     */
    public static final float HC_PERCENT_MONITOR_START = 10;
    public static final float HC_PERCENT_MONITOR_STEP = 10;
    public static final float HC_PERCENT_MONITOR_MAX = 85;
    public static final float HC_PERCENT_MONITOR_END = 90; 
    public static final float HC_PERCENT_CHECK_FINISH = 100;
}
