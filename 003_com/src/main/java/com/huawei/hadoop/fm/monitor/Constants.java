/*
 * Shared string keys and defaults for the HBase monitoring adapter. The CMD_ values are the same
 * keys that InitProper copies from CommandHBase.properties into its host-command map.
 * CMD_FOR_PID_HM and CMD_FOR_PID_RS are the keys each collector hands to CollectMetrics along with
 * its connector. LOCAL_IP_ADDRESS is the host both collectors use when rmi.host is absent.
 */
package com.huawei.hadoop.fm.monitor;

/**
 * This class is for JMX,cmd file.
 */
public class Constants {
    public static final String CMD_FOR_NUMBER_OF_CPUS = "cmdForNumberOfCpus";

    public static final String CMD_PROCESS_MEM = "cmdProcessMem";

    public static final String CMD_PROCESS_CPU = "cmdProcessCPU";

    public static final String CMD_TOTAL_MEMORY = "cmdForTotalMemory";

    public static final String CMD_FOR_PID_RS = "cmdForPid_RegionSer";

    public static final String CMD_FOR_PID_HM = "cmdForPid_HMaster";

    public static final String CMD_FOR_IO_WRITE = "cmdForIOWrite";
    
    public static final String CMD_FOR_IO_READ = "cmdForIORead";
    
    public static final String CMD_FOR_DIR_MEM_MAX = "cmdForDirectMemMax";
    
    public static final String HM_FAILOVER = "hm_failover";
    
    public static final int NUM_2 = 2;
    
    public static final String HM = "hm";
    
    public static final int NUM_3 = 3;
    
    public static final String CPU_USAGE = "cpu_used";
    
    public static final String CPU_USAGE_FOR_STATIC_POOL = "static_cpu_used";
    
    public static final String CPU_CORE_NUM = "cpu_core_num";
    
    public static final String MEM_USAGE = "mem_usage";
    
    public static final String IO_WRITE = "io_write";
    
    public static final String IO_READ = "io_read";
    
    public static final String LOCAL_IP_ADDRESS = "127.0.0.1";
    
    /**
     * Format pattern with one %s slot, so String.format(HMASTER_DIR_NAME_SUFFIX, x) gives HMaster
     * followed by x.
     */
    public static final String HMASTER_DIR_NAME_SUFFIX = "HMaster%s";
    
    public static final String DIR_MEM_MAX = "directmemMax";
    
    public static final String CMD_FOR_TAGRAM_CHECK = "cmdForTagramCheck";
    
    public static final String TAGRAM_TAGZONE_SUFFIX = "_TAGZONE";
    
    public static final String HBASE_SERVICE_PREFIX = "HBase-";
    
    public static final String DEFAULT_HBASE_SERVICE = "HBase";
}
