/*
 * Holds two end timestamps, one for the backup scan and one for the copy a restore uses, and
 * checks when built that neither is negative and that the scan end is not earlier than the record
 * end. A value of zero passes the check.
 */
package com.huawei.hadoop.hbase.backup;

import java.io.IOException;

public class EndTimeStampPair {
    // 备份扫描截至的时间戳
    private long scanTimeStamp;
    // 恢复时需要使用的备份副本截至时间戳
    private long recordTimeStamp;
    
    public EndTimeStampPair(long scanTS, long recordTS) throws IOException {
        if(scanTS < 0) {
            throw new IOException("The end time stamp for scan must be greater than 0.");
        }
        
        if(recordTS < 0) {
            throw new IOException("The end time stamp for record must be greater than 0.");
        }
        
        // For example, (100, 90) is accepted and (90, 100) throws.
        if(scanTS < recordTS) {
            throw new IOException("The end time stamp for scan is less than the end time stamp for record.");
        }
        
        scanTimeStamp = scanTS;
        recordTimeStamp = recordTS;
    }
    
    public long getEndTimeStampForRecord() {
        return recordTimeStamp;
    }
    
    public long getEndTimeStampForScan() {
        return scanTimeStamp;
    }
}
