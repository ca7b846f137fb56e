package com.huawei.hadoop.hbase.backup.client;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.tool.LoadIncrementalHFiles;

/**
 * Bulk loads the HFiles a restore job wrote; HBase's LoadIncrementalHFiles does the work.
 */
public class LoadHFiles extends LoadIncrementalHFiles {
    /**
     * @param conf client configuration
     * @param useSecure unused: HBase 2 picks the secure bulk load by itself
     */
    public LoadHFiles(Configuration conf, Boolean useSecure) {
        super(conf);
    }
}
