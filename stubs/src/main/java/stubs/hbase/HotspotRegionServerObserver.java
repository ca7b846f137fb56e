/*
 * Coprocessor loaded at both RegionServer and region level; the two kinds of instance share only
 * the static map keyed by server name. On a RegionServer environment, start creates and starts a
 * RowkeyMetricsImpl, registers it in that map, and schedules a daemon task that starts the hotspot
 * collector at once, then again 10 seconds after each check while it is not running. Region
 * instances return from start without setting the scheduler, so their stop does nothing. Their
 * get, scan, put and delete hooks look up the map by server name and feed row keys, skipping when
 * no entry exists. The RegionServer's stop halts the task, closes the collector and removes the
 * entry.
 */
package stubs.hbase;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CoprocessorEnvironment;
import org.apache.hadoop.hbase.ServerName;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.coprocessor.CoreCoprocessor;
import org.apache.hadoop.hbase.coprocessor.HasRegionServerServices;
import org.apache.hadoop.hbase.coprocessor.ObserverContext;
import org.apache.hadoop.hbase.coprocessor.RegionCoprocessor;
import org.apache.hadoop.hbase.coprocessor.RegionCoprocessorEnvironment;
import org.apache.hadoop.hbase.coprocessor.RegionObserver;
import org.apache.hadoop.hbase.coprocessor.RegionServerCoprocessor;
import org.apache.hadoop.hbase.coprocessor.RegionServerCoprocessorEnvironment;
import org.apache.hadoop.hbase.coprocessor.RegionServerObserver;
import org.apache.hadoop.hbase.regionserver.HRegion;
import org.apache.hadoop.hbase.regionserver.HRegionServer;
import org.apache.hadoop.hbase.regionserver.InternalScanner;
import org.apache.hadoop.hbase.regionserver.hotspot.HotspotMetricCollectorImpl;
import org.apache.hadoop.hbase.regionserver.hotspot.RowkeyMetrics;
import org.apache.hadoop.hbase.regionserver.hotspot.RowkeyMetricsImpl;
import org.apache.hadoop.hbase.wal.WALEdit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the hooks of a vendor-patched HRegionServer, which Apache HBase lacks: the patched
 * server starts the hotspot collector, feeds every read and write row key to its
 * RowkeyMetricsImpl and hands that out through {@code HRegionServer.getRowkeyMetrics()}.
 * Load this class under both {@code hbase.coprocessor.regionserver.classes} (starts and stops the
 * RowkeyMetricsImpl and the collector with the RegionServer; the collector is started again every
 * {@value #START_RETRY_SECONDS} s while it is not running, e.g. before the controller is up) and
 * {@code hbase.coprocessor.region.classes} (feeds gets, scanned rows, puts and deletes).
 * {@link #getRowkeyMetrics(HRegionServer)} takes the place of {@code getRowkeyMetrics()}.
 */
@CoreCoprocessor
public class HotspotRegionServerObserver implements RegionServerCoprocessor, RegionServerObserver,
    RegionCoprocessor, RegionObserver {
  private static final Logger LOG = LoggerFactory.getLogger(HotspotRegionServerObserver.class);
  static final int START_RETRY_SECONDS = 10;
  private static final Map<ServerName, RowkeyMetricsImpl> ROWKEY_METRICS = new ConcurrentHashMap<>();

  private HotspotMetricCollectorImpl collector;
  private ScheduledExecutorService starter;
  private ServerName serverName;

  public static RowkeyMetrics getRowkeyMetrics(HRegionServer regionServer) {
    return ROWKEY_METRICS.get(regionServer.getServerName());
  }

  @Override
  public Optional<RegionServerObserver> getRegionServerObserver() {
    return Optional.of(this);
  }

  @Override
  public Optional<RegionObserver> getRegionObserver() {
    return Optional.of(this);
  }

  @Override
  public void start(CoprocessorEnvironment env) throws IOException {
    if (!(env instanceof RegionServerCoprocessorEnvironment)) {
      return;
    }
    HRegionServer regionServer =
        (HRegionServer) ((HasRegionServerServices) env).getRegionServerServices();
    serverName = regionServer.getServerName();
    RowkeyMetricsImpl rowkeyMetrics = new RowkeyMetricsImpl();
    rowkeyMetrics.start();
    ROWKEY_METRICS.put(serverName, rowkeyMetrics);
    collector = new HotspotMetricCollectorImpl();
    starter = Executors.newSingleThreadScheduledExecutor(r -> {
      Thread t = new Thread(r, "hotspot-collector-starter");
      t.setDaemon(true);
      return t;
    });
    starter.scheduleWithFixedDelay(() -> {
      if (!collector.isRunning()) {
        LOG.info("Starting hotspot collector of {}", serverName);
        collector.startHotspotCollect(regionServer, env.getConfiguration());
      }
    }, 0, START_RETRY_SECONDS, TimeUnit.SECONDS);
  }

  @Override
  public void stop(CoprocessorEnvironment env) throws IOException {
    if (starter == null) {
      return;
    }
    starter.shutdownNow();
    collector.close(true);
    RowkeyMetricsImpl rowkeyMetrics = ROWKEY_METRICS.remove(serverName);
    if (rowkeyMetrics != null) {
      rowkeyMetrics.stop();
    }
  }

  private static RowkeyMetricsImpl metrics(ObserverContext<RegionCoprocessorEnvironment> c) {
    return ROWKEY_METRICS.get(c.getEnvironment().getServerName());
  }

  private static HRegion region(ObserverContext<RegionCoprocessorEnvironment> c) {
    return (HRegion) c.getEnvironment().getRegion();
  }

  @Override
  public void preGetOp(ObserverContext<RegionCoprocessorEnvironment> c, Get get,
      List<Cell> result) {
    RowkeyMetricsImpl metrics = metrics(c);
    if (metrics != null) {
      metrics.addRequest(get.getRow(), region(c));
    }
  }

  @Override
  public boolean postScannerNext(ObserverContext<RegionCoprocessorEnvironment> c,
      InternalScanner s, List<Result> result, int limit, boolean hasNext) {
    RowkeyMetricsImpl metrics = metrics(c);
    if (metrics != null) {
      for (Result r : result) {
        metrics.addRequest(r.getRow(), region(c));
      }
    }
    return hasNext;
  }

  @Override
  public void prePut(ObserverContext<RegionCoprocessorEnvironment> c, Put put, WALEdit edit) {
    RowkeyMetricsImpl metrics = metrics(c);
    if (metrics != null) {
      metrics.addWriteRequest(put, region(c));
    }
  }

  @Override
  public void preDelete(ObserverContext<RegionCoprocessorEnvironment> c, Delete delete,
      WALEdit edit) {
    RowkeyMetricsImpl metrics = metrics(c);
    if (metrics != null) {
      metrics.addWriteRequest(delete, region(c));
    }
  }
}
