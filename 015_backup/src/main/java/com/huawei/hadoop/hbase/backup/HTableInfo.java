/*
 * Pairs a table descriptor with the split row keys for the table. Both are stored as given,
 * without checks or copies.
 */
package com.huawei.hadoop.hbase.backup;

import java.util.List;

import org.apache.hadoop.hbase.client.TableDescriptor;

public class HTableInfo {
    private TableDescriptor htd;
    private List<byte[]> splitRowKeys;
    
    public HTableInfo(TableDescriptor htd, List<byte[]> splitRowKeys) {
        this.htd = htd;
        this.splitRowKeys = splitRowKeys;
    }
    
    public TableDescriptor getHTD() {
        return htd;
    }
    
    public List<byte[]> getSplitRowKeys() {
        return splitRowKeys;
    }
}
