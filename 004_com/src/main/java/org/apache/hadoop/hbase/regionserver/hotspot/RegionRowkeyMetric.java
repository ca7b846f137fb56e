package org.apache.hadoop.hbase.regionserver.hotspot;

import org.apache.yetus.audience.InterfaceAudience;

/**
 * Row key request statistics of one region.
 */
@InterfaceAudience.Private
public interface RegionRowkeyMetric {

  void addRowKeyRequest(byte[] row);

  boolean isSequentialWrite();
}
