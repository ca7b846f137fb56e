/*
 * Lazily creates one shared single-thread scheduler for hotkey metrics work, hands it out, and
 * tears it down on stop.
 */
package org.apache.hadoop.hbase.regionserver.hotspot;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.apache.hadoop.hbase.util.Threads;
import org.apache.hbase.thirdparty.com.google.common.util.concurrent.ThreadFactoryBuilder;
import org.apache.yetus.audience.InterfaceAudience;

/**
 * Holds the single-thread executor of the hotkey-metrics collection task. It is created on first use.
 */
@InterfaceAudience.Private
public class HotKeyMetricsExecutorImpl implements HotspotMetricsExecutor {
  private volatile ScheduledExecutorService executor;

  @Override
  public synchronized ScheduledExecutorService getExecutor() {
    // The check runs under the lock, so callers that race on first use all get the same pool; its
    // daemon thread does not keep the JVM alive.
    if (executor == null) {
      executor = new ScheduledThreadPoolExecutor(1, new ThreadFactoryBuilder()
          .setNameFormat("hotkey-metrics-%d").setDaemon(true)
          .setUncaughtExceptionHandler(Threads.LOGGING_EXCEPTION_HANDLER).build());
    }
    return executor;
  }

  @Override
  public synchronized void stop() {
    if (executor != null) {
      executor.shutdown();
      // Clearing the field lets a later getExecutor build a new pool instead of returning the one
      // that was shut down.
      executor = null;
    }
  }
}
