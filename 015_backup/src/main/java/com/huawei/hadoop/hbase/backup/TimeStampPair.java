/*
 * Pairs a start timestamp with an EndTimeStampPair, and rejects a negative start or a start later
 * than either end.
 */
package com.huawei.hadoop.hbase.backup;

import java.io.IOException;

public class TimeStampPair {
    // 备份/恢复的开始时间戳
    private long startTimsStamp;
    private EndTimeStampPair endTimeStampPair;
    
    public TimeStampPair(long start, EndTimeStampPair endTimeStampPair) throws IOException {
        if(start < 0) {
            throw new IOException("The start time stamp for scan must be greater than 0.");
        }
        
        // EndTimeStampPair already ensures scan ≥ record, so the record end is the real limit. For
        // example, start 50 with scan 100 and record 40 throws.
        if(start > endTimeStampPair.getEndTimeStampForScan() || start > endTimeStampPair.getEndTimeStampForRecord()) {
            throw new IOException("The end time stamp is less than the start time stamp.");
        }
        
        startTimsStamp = start;
        this.endTimeStampPair = endTimeStampPair;
        
    }
    
    public long getStartTimsStamp() {
        return startTimsStamp;
    }
    
    public EndTimeStampPair getEndTimeStampPair() {
        return endTimeStampPair;
    }
}
