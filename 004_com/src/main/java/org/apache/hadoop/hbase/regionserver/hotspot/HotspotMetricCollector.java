package org.apache.hadoop.hbase.regionserver.hotspot;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.regionserver.HRegionServer;
import org.apache.yetus.audience.InterfaceAudience;

/**
 * Collects region request metrics and hot row keys of a region server and reports them to the
 * metric controller.
 */
@InterfaceAudience.Private
public interface HotspotMetricCollector {

  /**
   * Registers with the controller and schedules the collection tasks.
   *
   * @param regionServer the region server whose regions are collected
   * @param hotspotMetricCollectorConf configuration of the collector
   */
  void startHotspotCollect(HRegionServer regionServer, Configuration hotspotMetricCollectorConf);

  /**
   * Cancels the collection tasks.
   *
   * @param regionServerClose true when the region server itself stops
   */
  void close(boolean regionServerClose);

  boolean isRunning();

  /**
   * Points the collector at the current master after a failover.
   */
  void refreshMasterAddress();
}
