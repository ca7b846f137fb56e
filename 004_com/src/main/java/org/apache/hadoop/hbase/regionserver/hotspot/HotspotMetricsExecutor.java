package org.apache.hadoop.hbase.regionserver.hotspot;

import java.util.concurrent.ScheduledExecutorService;

import org.apache.yetus.audience.InterfaceAudience;

/**
 * Holder of the ScheduledExecutorService used to do hotspot metric update.
 */
@InterfaceAudience.Private
public interface HotspotMetricsExecutor {

  /**
   * Returns the ScheduledExecutorService used by the hotspot metrics.
   *
   * @return ScheduledExecutorService used
   */

  ScheduledExecutorService getExecutor();

  /**
   * Stop the threadpool executor.
   */
  void stop();

}
