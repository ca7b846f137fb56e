package com.huawei.hadoop.hbase.backup.transfer;

import org.apache.hadoop.conf.Configuration;

/**
 * Data transfer
 */
public interface Transfer {

  /**
   * initialize the transfer
   *
   * @param conf
   */
  public void initialize(Configuration conf);

  /**
   * Transfer the backup data
   *
   * @return
   */
  public boolean transfer(String backupPath);
}
