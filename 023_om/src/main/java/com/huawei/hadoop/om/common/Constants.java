/*
 * Shared constants: map keys, status and state strings, numeric error and return codes, time and
 * text formats, Kerberos property names and a rack-path pattern. The ERR_ codes are longs from 0
 * down to -12, and MAPERRORINFO turns each one into a user-facing message. The web-controller and
 * health-check codes are separate int series in which 0 means success. As an interface, every
 * field is implicitly public static final, so an implementing class can use the names unqualified.
 */
package com.huawei.hadoop.om.common;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public interface Constants {
  /**
   * Date-pattern letters for a 24-hour clock with minutes, so nine past five in the afternoon
   * formats as "17:09" and never carries seconds or an AM/PM marker.
   */
  public static final String TIME_FORMAT = "HH:mm";
  public static final String INSTALLATION_FILE = "InstallationFile";
  public static final String INSTALLATION_FILE_NAME = "InstallationFileName";
  public static final String INSTALLATION_PROCESS_SCRIPT="InstallProcessScript";
  public static final String ACTION_FAILURE_MESSAGE = "ActionFailureMessage";
  public static final String SCRIPT_ENVIRONMENT_VALUES="ScriptEnvironmentValues";
  public static final String SCRIPT_EXECUTION_RESULT="ScriptExecutionResult";
  public static final String ENV="env";
  public static final String DOWNLOAD_PROTOCOL = "DownloadProtocol";
  public static final String FTP_SERVER_URL = "FtpServerURL";
  public static final String SFTP_SERVER_URL = "SftpServerURL";
  public static final String SFTP_SERVER_PORT = "SftpServerPort";
  public static final String COMMAND_OPTION_TYPE = "CommandOptionType";
  public static final int SMALL_SIZE = 5;
  public static final int MEDIUM_SIZE = 30;
  public static final int LARGE_SIZE = 100;
  public static final String PROCESS_NAME_DELIMITER = "_";
  public static final String PROCESS_INFO = "ProcessInfo";
  public static final String ALARM_SOURCE_NAME_SEPARATOR = "-";
  /**
   * Appended to a directory name, so "conf" becomes "conf_UPDATED".
   */
  public static final String CONFIG_UPDATE_DIR_SUFFIX = "_UPDATED";
  public static final String NULL_VAL = "_NULL_";
  public static final String COMMISSION_NODE_IP_KEY = "nodeIP";
  public static final String COMMISSION_NODE_STATE_KEY = "adminState";
  /**
   * Holds the same text as DECOMMISSION_STATE, so a value compared against either constant gives
   * the same result.
   */
  public static final String CAN_BE_DECOMMISSIONED_YES = "Decommissioned";
  public static final String CAN_BE_DECOMMISSIONED_NO = "NO";
  public static final String COMMISSION_NODE_UNDERBLOCKS_KEY = "underReplicatedBlocks";
  public static final String COMMISSION_NODE_NUMBLOCKS_KEY = "numBlocks";
  public static final String DECOMMISSION_STATE = "Decommissioned";
  /**
   * Contains a space, so it must be matched whole and cannot be taken from a split on whitespace.
   */
  public static final String RECOMMISSION_STATE = "In Service";
  public static final String DECOMMISSION_PROGRESS_STATE = "Decommission In Progress";
  public static final String CONTROLLER_IP = "ControllerIP";
  /**
   * An absolute path fixed at build time rather than read from configuration.
   */
  public static final String CONTROLLER_CONFIG_UPLOADPATH = "/opt/huawei/Bigdata/configs";	
  public static final String DASHBOARD_SERVICE_GROUP_ID = "dashboard_service_list_group";
  /**
   * unknown exception, e.g. system exception
   */
  public static final long ERR_UNKNOWN = 0;
  /**
   * task queue is full, can not accept command.
   */
  public static final long ERR_PROCESSOR_BUSY = -1;
  /**
   * cluster is not installed
   */
  public static final long ERR_CLUSTER_NOTINSTALLED = -2;
  /**
   * cluster in illegal state
   */
  public static final long ERR_ILLEGAL_STATE = -3;
  /**
   * controller exception
   */
  public static final long ERR_CONTROLLER_EXCEPTION = -4;
  /**
   * cluster name is illegal
   */
  public static final long ERR_CLUSTERNAME_ILLEGAL = -5;
  /**
   * node does not exist
   */
  public static final long ERR_NODE_NOTEXIST = -6;
  /**
   * cluster already exists
   */
  public static final long ERR_EXIST_CLUSTER = -7;
  /**
   * The command (Upgrade, Roll Back, or Confirm) executed before the restart is not complete.
   */
  public static final long ERR_PROCESSOR_LIMIT = -8;
  /**
   * The patch name error.
   */
  public static final long ERR_PATCHNAME_ILLEGAL = -9;

  /**
   * The password error.
   */
  public static final long ERR_PASSWORD_ILLEGAL = -10;

  /**
    * The rack error.
    */
  public static final long ERR_RACK_FORMAT = -11;
  /*
  Error hostname or Ip
  */
 public static final long ERR_NODEIP_HOSTNAME_MISMATCH = -12;

  /*
   * To identify user's patch selection on Install page
   */
  
  
  public static final String PATCH_LIST = "patchList";
  /**
   * A message string, not a key, unlike most strings above it.
   */
  public static final String PATCH_PACKAGE_NOT_EXISTS = "Patch package directory does not exist";

  /**
   * Built by an anonymous HashMap subclass whose instance initializer adds the entries. The keys
   * are boxed Long values, so a lookup must pass a long: get(-1) with an int literal boxes to
   * Integer and returns null. Any code without an entry also returns null. The final modifier
   * fixes only the reference, not the map's contents.
   */
  public static final Map<Long, String> MAPERRORINFO = new HashMap<Long, String>() {
    {
      // Zero is an error code here, not success, which differs from the int series further down,
      // where 0 means OK.
      put(ERR_UNKNOWN, "Unknown exception.");
      // The message for -1 is split across two lines and joined at compile time.
      put(ERR_PROCESSOR_BUSY,
        "Task queue is full, cannot execute the command, please wait until the last command is finished.");
      put(ERR_CLUSTER_NOTINSTALLED, "Can't find cluster, please install a cluster first.");
      put(ERR_ILLEGAL_STATE,
          "Operate state error, please wait for a moment and then retry.");
      put(ERR_CONTROLLER_EXCEPTION,
          "Controller error, please restart controller and then retry.");
      put(ERR_CLUSTERNAME_ILLEGAL,
          "Cluster name format error, please take corrective measures and then retry.");
      put(ERR_NODE_NOTEXIST, "Node you want to operate doesn't exist.");
      put(ERR_EXIST_CLUSTER, "Cluster already exists, please uninstall the current cluster first.");
      put(ERR_PROCESSOR_LIMIT, "The command (Upgrade, Roll Back, or Confirm) executed before the restart is not complete. " +
          "Please run the command again.");
      put(ERR_PATCHNAME_ILLEGAL, "Patch name error, please take corrective measures and then retry.");
      put(ERR_PASSWORD_ILLEGAL,"The username or password does not match");
      put(ERR_RACK_FORMAT,"The rack format error.");
      put(ERR_NODEIP_HOSTNAME_MISMATCH,"IP addresses and hostnames do not match.");
    }
  };

  /**
   * String equality is case-sensitive, so only the exact casing shown matches, for example
   * "UnInstalling" and not "Uninstalling".
   */
  public static final String CLUSTER_STATUS_UNINSTALLING = "UnInstalling";
  public static final String CLUSTER_STATUS_INSTALLING = "Installing";
  public static final String CLUSTER_STATUS_RUNNING = "Running";
  public static final String CLUSTER_STATUS_UPGRADING = "Upgrading";
  public static final String CLUSTER_STATUS_OBSERVATING = "Observating";
  public static final String CLUSTER_STATUS_COMMITTING = "Committing";
  public static final String CLUSTER_STATUS_ROLLBACKING = "Rollbacking";
  public static final String CLUSTER_STATUS_PATCH_INSTALLING = "PatchInstalling";
  public static final String CLUSTER_STATUS_PATCH_UNINSTALLING = "PatchUninstalling";

  /**
   * Four HA role values. "Unknown" and "None" are different strings and do not compare equal.
   */
  public static final String HA_ACTIVE = "Active";
  public static final String HA_STANDBY = "Standby";
  public static final String HA_UNKNOWN = "Unknown";
  public static final String HA_NONE = "None";
  public static final String CHILD_METRIC_SEPARATE_FLAG = "@m@";
  /**
   * With String.format, "%s@m@%s" joins a parent and a child name. For example, "cpu" and "core0"
   * become "cpu@m@core0", and splitting on CHILD_METRIC_SEPARATE_FLAG gives the two parts back.
   */
  public static final String CHILD_METRIC_SEPARATE_FORMAT = "%s" + CHILD_METRIC_SEPARATE_FLAG + "%s";
  public static final String DEIVE_SERVICE_NAME_HOST = "Host";
  public static final String SUB_METRIC_USEMETRICID = "useMetricID";
  /**
   * Bare file names with no directory, so they are resolved against whatever base the caller
   * supplies.
   */
  public static final String METRIC_CONFIG_FILE_PATH = "monitor-param.xml";
  public static final String HEALTHCHECK_CONFIG_FILE_PATH = "healthcheck-param.xml";
  public static final String FUSIONINSIGHT_HADOOP_NAME = "FusionInsight";

 /**
  * The three delimiters are a comma, a semicolon and a bare "\n", not the platform line separator,
  * so the output is the same on every OS.
  */
 public static final String MONITOR_DATA_COMMA = ",";
 public static final String MONITOR_DATA_SPAN = ";";
 public static final String MONITOR_DATA_NEWLINE = "\n";
 
 /**
  * Inclusive upper bounds of the clock fields: hours 0 to 23, minutes and seconds 0 to 59,
  * milliseconds 0 to 999.
  */
 public static final int MAX_HOUR_VALUE = 23;
 public static final int MAX_MINUTE_SECOND_VALUE = 59;
 public static final int MAX_MILLISECOND_VALUE = 999;

 /**
  * -1 is the starting value before any check, 0 means the parameters passed, and the positive
  * values 1 to 4 name the kind of failure.
  */
 public static final int WEB_CONTROLLER_PARAM_INIT = -1;
 public static final int WEB_CONTROLLER_PARAM_OK = 0;
 public static final int WEB_CONTROLLER_PARAM_INVALID = 1;
 public static final int WEB_CONTROLLER_DBACCESS_ERROR = 2;
 public static final int WEB_CONTROLLER_DBSYNC_ERROR = 3;
 public static final int WEB_CONTROLLER_CONFIGSYNC_ERROR = 4;

 /**
   * These are used to communicate installPatch data to node agents
   */
 public static final String CURRENT_OPERATOR_PATCH = "CURRENT_OPERATOR_PATCH";
  /**
   * Plain key names. Unlike most keys above, they are upper case with underscores, so the spelling
   * must match exactly on both sides.
   */
  public static final String CURRENT_OPERATOR_PATCH_DIR = "CURRENT_OPERATOR_PATCH_DIR";
  public static final String PATCH_UNINSTALL_SCRIPT = "PATCH_UNINSTALL_SCRIPT";
  public static final String PATCH_UNINSTALL_SCRIPT_ARGS = "PATCH_UNINSTALL_SCRIPT_ARGS";
  public static final String PATCH_INSTALL_SCRIPT = "PATCH_INSTALL_SCRIPT";
  public static final String PATCH_INSTALL_SCRIPT_ARGS = "PATCH_INSTALL_SCRIPT_ARGS";
  public static final String COMPONENTS = "components";
  public static final String COMPONENT_NAME = "COMPONENT_NAME";
  public static final String ROLE_NAME = "ROLE_NAME";
  public static final String CURRENT_OPERATOR_PATCH_BACKUP_DIR = "CURRENT_OPERATOR_PATCH_BACKUP_DIR";
  /**
   * File names only, with no path.
   */
  public static final String PATCH_INSTALL_SCRIPT_NAME = "installComponentPatch.sh";
  public static final String PATCH_UNINSTALL_SCRIPT_NAME = "uninstallComponentPatch.sh";
  /**
   * Operation names in upper case, while the decommission operations further down use mixed case.
   */
  public static final String STOP_OPERATION = "STOP";
  public static final String START_OPERATION = "START";
  public static final String RESTART_OPERATION = "RESTART";

  /**
   * Two attribute names, "value" and "extend", for a configuration item.
   */
  public static final String CONFIG_ITEM_VALUE_CONTENT = "value";
  public static final String CONFIG_ITEM_VALUE_EXTEND = "extend";
  public static final String RECOMMISSION_OPERATION = "Recommission";
    public static final String DECOMMISSION_OPERATION = "Decommission";


    /**
     * The two value-type tags that are grouped as sensitive just below.
     */
    public static final String CONFIG_ITEM_VALUE_TYPE_PASSWORD="pwd";
    public static final String CONFIG_ITEM_VALUE_TYPE_SECURITYSTRING="secString";
    /**
     * Holds exactly the two tags above, so a membership test over this array covers both the "pwd"
     * and "secString" types.
     */
    public static final String[] SENSITIVE_CONFIG_ITEM_VALUE_TYPES = {CONFIG_ITEM_VALUE_TYPE_PASSWORD,CONFIG_ITEM_VALUE_TYPE_SECURITYSTRING};

    /**
     * Anchored at both ends, so the whole string must be exactly two segments, each a slash
     * followed by one or more word characters. "/dc1/rack01" matches. "/dc1", "/dc1/rack01/x" and
     * "/dc1/rack-01" do not, because a hyphen is not a word character.
     */
    public static final String rack_validate_regex = "^\\/\\w+\\/\\w+$";
    /**
     * The pattern is compiled once at class initialization. A compiled Pattern can be shared
     * across threads, and each match call creates its own Matcher.
     */
    public static final Pattern rackPatten = Pattern.compile(rack_validate_regex);
    /**
     * The regex has no length bound of its own, so any limit on length is a separate check.
     */
    public static final int RACK_LENGTH = 200;
    public static final String USER_OPERTION_TYPE = "SYS_ENV_USER_OPERTION_TYPE";

    /*
     * Health Check Plugin Constants
     */
    public static final String JAR_FILE_NAME = "monitorHealthChecker.jar";
    /**
     * The key template below differs from this file name.
     */
    public static final String pluginFileName = "healthCheck.properties";
    /**
     * A format template: String.format(INSTANCE_CLASS_KEY, "hdfs") yields "hdfs_check".
     */
    public static final String INSTANCE_CLASS_KEY = "%s_check";

    /**
     * These are property names to look up, not principal or keytab values.
     */
    public static final String CONTROLLER_HEARTBEAT_PRINCIPAL = "heartbeat.controller.security.principal";
    public static final String NODEAGENT_HEARTBEAT_PRINCIPAL = "heartbeat.nodeagent.security.principal";
    public static final String CONTROLLER_HEARTBEAT_KEYTAB = "heartbeat.controller.security.keytab";
    public static final String NODEAGENT_HEARTBEAT_KEYTAB = "heartbeat.nodeagent.security.keytab";
    public static final String CONTROLLER_MAINTENANCE_PRINCIPAL = "maintenance.controller.security.principal";
    public static final String NODEAGENT_MAINTENANCE_PRINCIPAL = "maintenance.nodeagent.security.principal";
    public static final String CONTROLLER_MAINTENANCE_KEYTAB = "maintenance.controller.security.keytab";
    public static final String NODEAGENT_MAINTENANCE_KEYTAB = "maintenance.nodeagent.security.keytab";
    /**
     * Same text as the serverPrincipal in the KerberosInfo annotation on the agent-controller
     * protocol, so both point at one property.
     */
    public static final String OMS_SECURITY_PRINCIPAL = "oms.security.principal";
    public static final String OMS_SECURITY_KEYTAB = "oms.security.keytab";

    /**
     * Switch values "ON" and "OFF" in upper case, whereas the period names below use capitalized
     * words.
     */
    public static final String HEALTH_CHECK_TIMING_TASK_SWITCH_ON = "ON";
    public static final String HEALTH_CHECK_TIMING_TASK_SWITCH_OFF = "OFF";
    public static final String HEALTH_CHECK_BY_DAY = "Daily";
    public static final String HEALTH_CHECK_BY_WEEK = "Weekly";
    public static final String HEALTH_CHECK__BY_MONTH = "Monthly";

    public static final String ENV_NOT_FOUND = "This env is not found in omm env maps.";
    public static final String ENV_MAP_IS_NULL = "Can not get omm env maps";

    /**
     * Uses only digits and hyphens, with no spaces or colons, so the formatted stamp can go in a
     * file name. The display pattern below adds a space and colons for reading.
     */
    public static final String HEALTH_CHECK_REPORT_FILE_TIME_FORMAT="yyyy-MM-dd-HH-mm-ss";
    public static final String HEALTH_CHECK_REPORT_SHOW_TIME_FORMAT="yyyy-MM-dd HH:mm:ss";
    /**
     * Five scope names. The two compound ones join the simple names with an underscore.
     */
    public static final String HEALTH_CHECK_TYPE_FOR_CLUSTER="cluster";
    public static final String HEALTH_CHECK_TYPE_FOR_SERVICE="service";
    public static final String HEALTH_CHECK_TYPE_FOR_HOST="host";
    public static final String HEALTH_CHECK_TYPE_CLUSTER_SERVICE="cluster_service";
    public static final String HEALTH_CHECK_TYPE_CLUSTER_HOST="cluster_host";
    /**
     * 0 is success and -1 to -11 are failures. These ints overlap in number with the long ERR_
     * codes but mean different things, so they must not be looked up in MAPERRORINFO.
     */
    public static final int HEALTH_CHECK_RET_OK = 0;
    public static final int HEALTH_CHECK_RET_INVALID_PARAMETER = -1;
    public static final int HEALTH_CHECK_RET_REPORT_CREATE_REPORT_FAILED = -2;
    public static final int HEALTH_CHECK_RET_REPORT_GET_RESULT_DATGA_FAILED = -3;
    public static final int HEALTH_CHECK_RET_REPORT_FILE_RESOURCE_FAILED = -4;
    public static final int HEALTH_CHECK_RET_REPORT_DELETE_REPORT_FAILED= -5;
    public static final int HEALTH_CHECK_RET_REPORT_DELETE_FILE_NOT_EXISTS= -6;
    public static final int HEALTH_CHECK_RET_PEPORT_DELETE_FILE_RESOURCE_FAILED= -7;
    public static final int HEALTH_CHECK_RET_REPORT_CONF_FILE_NOT_EXIST= -8;
    public static final int HEALTH_CHECK_RET_REPORT_CONF_PROPERTY_INVALID= -9;
    public static final int HEALTH_CHECK_RET_REPORT_UPDATE_REPORT_FILE_CNT_FAILED= -10;
    public static final int HEALTH_CHECK_RET_OMS_CHECK_EXEC_OMS_SCRIPT_FAILED= -11;


    /**
     * Same value as MONITOR_DATA_COMMA.
     */
    public final static String COMMA = ",";
}
