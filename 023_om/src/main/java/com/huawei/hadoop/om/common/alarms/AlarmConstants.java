/*
 * Shared numeric and string codes for alarms: severity levels, categories, cause codes, alarm ids
 * in the 3000 range, file locations for alarm configuration and the sheet layout of the alarm
 * workbook.
 */
package com.huawei.hadoop.om.common.alarms;

public class AlarmConstants
{
  /**
   * Severity levels run from 1 for critical to 5 for not applicable.
   */
  public static final int ALARM_LEVEL_CRITICAL = 1;
  public static final int ALARM_LEVEL_MAJOR = 2;
  public static final int ALARM_LEVEL_MINOR = 3;
  public static final int ALARM_LEVEL_NORMAL = 4;
  public static final int ALARM_LEVEL_NA = 5;
  /**
   * Category codes; STR_ALARM_CATEGORY_EVENT is the string form of ALARM_CATEGORY_EVENT.
   */
  public static final int ALARM_CATEGORY_FAULT = 0;
  public static final int ALARM_CATEGORY_RESTORE = 1;
  public static final int ALARM_CATEGORY_EVENT = 2;
  public static final String STR_ALARM_CATEGORY_EVENT = "2";
  public static final int ALARM_CAUSE_COMMUICATION = 1;
  public static final int ALARM_CAUSE_EQUIPMENT = 2;
  public static final int ALARM_CAUSE_PROCESS = 3;
  public static final int ALARM_CAUSE_ENVIRONMENT = 4;
  public static final int ALARM_CAUSE_SERVICE = 5;
  /**
   * Alarm ids; some are declared long and some int, so comparisons between them rely on widening.
   */
  public static final long CPU_USAGE_ALARM = 3000L;

  // Storage detected Alarm ID
  public static final long DISK_CAPACITY_ALARM = 3001;
  public static final long MEMORY_USAGE_ALARM = 3002;

  public static final long ALARM_NODE_DOWN = 3003L;
  public static final long ALARM_PROCESS_DOWN = 3004L;
  public static final long ALARM_PROCESS_CONCERNING = 3007L;
  
  //disk error
  public static final int DISK_ERROR_ALARM = 3005;
  
  public static final long ALARM_ID_BOOKIE_UNHEALTHY = 3023L;
  public static final long ALARM_ID_NM_BLACKLIST = 3013L;
  public static final long ALARM_ID_DATANODE_CAPACITY = 3015L;
  public static final long ALARM_ID_HDFS_CAPACITY = 3016L;
  public static final long ALARM_ID_NAMENDOE_SAFEMODE = 3017L;
  public static final long ALARM_ID_ACTIVE_STANTBY= 3018L;
  public static final int ALARM_ID_HMASTER_FAILOVER_ALARMER = 3019;
  
  /** Service unavailable alarm IDs */
  public static final int HDFS_UNAVAILABLE_ALARM_ID = 3059;
  public static final int HBASE_UNAVAILABLE_ALARM_ID = 3061;
  public static final int HIVE_UNAVAILABLE_ALARM_ID = 3062;
  public static final int MAPREDUCE_UNAVAILABLE_ALARM_ID = 3064;

  public static final int ALARM_CAUSE_CPU_USAGE_EXCEEDS = 1;
  public static final int ALARM_CAUSE_NETWORK_FAULT = 2;
  
  public static final int ALARM_CAUSE_AGENT_TIME_BACK = 17;
  public static final int ALARM_CAUSE_MEMORY_USAGE_EXCEEDS = 3;
  
  /**
   * Same number as ALARM_ID_NM_BLACKLIST, but declared as an int cause code.
   */
  public static final int	ALARM_CAUSE_ID_NM_BLACKLIST = 3013;
  
  public static final int	ALARM_CAUSE_ID_ROLE_START_FAILED = 256;
  public static final int	ALARM_CAUSE_ID_ALLROLES_CONCERNING = 257;
  public static final int	ALARM_CAUSE_ID_NOACTIVE_INSTANCE = 258;
  
  public static final int SENDALARM_SUCCESS = 0;
  
  /**
   * Equals Integer.MAX_VALUE.
   */
  public static final int	NO_ALARM_CAUSE = 2147483647;
  /**
   * Each serial type pairs a string name with an int code: date is 2, string is 0.
   */
  public static final String DATE_SERIAL_STRING = "date";
  public static final int DATE_SERIAL_INT = 2;
  public static final String STR_SERIAL_STRING = "string";
  public static final int STR_SERIAL_INT = 0;
  /**
   * Read from the CONTROLLER_HOME environment variable once, when the class is loaded. If the
   * variable is unset, System.getenv returns null and the path becomes "null/etc/om/". The paths
   * below all build on it.
   */
  public static final String ALARM_PROPERIES_PATH = System.getenv("CONTROLLER_HOME") + "/etc/om/";

  /**
   * The alarm workbook lives in the same directory as the properties files.
   */
  public static final String ALARM_OM_XLS_FILE_PATH = ALARM_PROPERIES_PATH;
  public static final String ALARM_CONFIG_FILE_NAME = "alarmConfigInfomation.xlsx";
  public static final String ALARM_INFO_PROPERTIES = ALARM_PROPERIES_PATH + "alarmInfo.properties";
  
  public static final String SERVICE_INFO_PROPERTIES = ALARM_PROPERIES_PATH + "outofservices.properties";

  public static final int ALARM_CONFIG_CONTENT_HEAD = 4;
  /**
   * Zero-based sheet positions within the alarm configuration workbook.
   */
  public static final int ALARM_DEFINITION_SHEET_INDEX = 0;
  public static final int ALARM_LOCATION_SHEET_INDEX = 1;
  public static final int ALARM_ADDITION_SHEET_INDEX = 2;
  public static final int ALARM_REASON_SHEET_INDEX = 3;
  /**
   * Same value as the pushback buffer size XlsParseBase uses when checking workbook headers.
   */
  public static final int ALARM_XLS_READ_BYTE = 8;
  /**
   * Flag values stored as 1 for yes and 0 for no.
   */
  public static final int ALARM_AUTO_CLEAR_YES = 1;
  public static final int ALARM_AUTO_CLEAR_NO = 0;
  public static final int ALARM_SAME_SOURCE = 1;
  public static final int ALARM_DIFF_SOURCE = 0;
}
