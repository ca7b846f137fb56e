package com.huawei.hadoop.hbase.tools;

/**
 * 分布式任务类型
 *
 */
public enum TaskType
{
    /**数据拷贝 */
    DISTCP,
    
    /**备份 */
    BACKUP,
    
    /**数据恢复 */
    RESTORE;
}
