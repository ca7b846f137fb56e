package com.huawei.hadoop.hbase.backup;

import java.util.List;

import org.apache.hadoop.hbase.HTableDescriptor;

/**
 * Pairs a table descriptor with its split row keys. Both are stored as given, with no copy and no
 * null check.
 */
public class HTableInfo {
    private HTableDescriptor htd;
    private List<String> splitRowKeys;
    
    public HTableInfo(HTableDescriptor htd, List<String> splitRowKeys) {
        this.htd = htd;
        this.splitRowKeys = splitRowKeys;
    }
    
    public HTableDescriptor getHTD() {
        return htd;
    }
    
    public List<String> getSplitRowKeys() {
        return splitRowKeys;
    }
}
