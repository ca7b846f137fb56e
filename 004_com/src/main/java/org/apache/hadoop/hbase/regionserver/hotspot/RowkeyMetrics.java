package org.apache.hadoop.hbase.regionserver.hotspot;

import org.apache.yetus.audience.InterfaceAudience;

/**
 * Row key request statistics of a region server.
 */
@InterfaceAudience.Private
public interface RowkeyMetrics {

  boolean isRunning();

  void stop();
}
