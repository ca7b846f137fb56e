/*
 * Holds the names, keys, limits and separators shared by the RegionServer report collectors.
 */
package com.huawei.hadoop.fm.reporter;

/**
 * Common constants
 */

public class ReportConstants {
    
    public static final String LOCAL_IP_ADDRESS = "127.0.0.1";
    
    public static final String TABLES_OPERATION_INFO_TABLE_LEVEL = "monitor.tables.operation.info.table.level";

    public static final String OBJECTNAME_REGSIONSERVER_SERVER = "Hadoop:service=HBase,name=RegionServer,sub=Server";
    public static final String OBJECTNAME_REGSIONSERVER_REGIONS = "Hadoop:service=HBase,name=RegionServer,sub=Regions";
    
    public static final String NAMESPACE_TABLE_SEPERATOR = ":";
    
    /**
     * The order fixes both the per-operation indexes and the report column order; each entry plus
     * "Count" must equal the last part of a region metric name, e.g. "put" matches "putCount".
     */
    public static final String[] HBASE_OPERATIONS = {
        "put",
        "delete",
        "get",
        "scan",
        "increment",
        "append",
    };
    
    public static final String ATTR_SUFFIX_OPERATIONS_SERVERLEVEL = "_num_ops";
    
    public static final String ATTR_STROREFILECOUNT_RS_LEVEL = "storeFileCount";

    public static final String TOP_TABLES_FILE_SUB_PATH = "hbase_monitor_reporter";
    public static final String TOP_TABLES_FILE_NAME = "topTables";
    
    /**
     * Number of tables kept per operation, not in total.
     */
    public static final int TOP = 10;
    
    // Separator used to split multiple keys
    public static final String MULTI_KEYS_SEPARATOR = ";;";
    
    public static final String PARAM_SEPARATOR = ",";
}
