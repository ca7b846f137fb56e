/*
 * Collects the row keys touched by reads and writes and tallies them per encoded region name in
 * two in-memory maps: one for writes only and one for all requests. Producer calls enqueue onto
 * unbounded queues only while running, and start launches one daemon consumer thread per queue to
 * fold requests into the matching map. Every write goes onto both queues, so the all-request map
 * counts writes too. A consumer that exits while still registered calls stop, which clears the
 * threads, maps and queues under a shared lock.
 */
package org.apache.hadoop.hbase.regionserver.hotspot;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.hadoop.hbase.client.Mutation;
import org.apache.hadoop.hbase.regionserver.HRegion;
import org.apache.yetus.audience.InterfaceAudience;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The collector is used to accept row key requests from the normal read/write path and
 * aggregate them per region, which can reflect access frequency of row keys,
 * please refer {@link RowkeyRequest} and {@link RegionRowkeyMetric}, they are stored in memory.
 */
@InterfaceAudience.Private
public class RowkeyMetricsImpl implements RowkeyMetrics {
  private static final Logger LOG = LoggerFactory.getLogger(RowkeyMetricsImpl.class);
  private final List<Thread> threads = new ArrayList<>();
  private volatile boolean running = false;
  /**
   * Static, so every instance of this class shares this lock over its thread list and its start
   * and stop.
   */
  private final static Object LOCK = new Object();

  private final ConcurrentMap<String, RegionRowkeyMetric> regionAllReqMap = new
      ConcurrentHashMap<>();
  private final ConcurrentMap<String, RegionRowkeyMetric> regionWriteReqMap = new
      ConcurrentHashMap<>();
  private final BlockingQueue<RowkeyRequest> allReqQueue;
  private final BlockingQueue<RowkeyRequest> writeReqQueue;

  public RowkeyMetricsImpl() {
    allReqQueue = new LinkedBlockingQueue<>();
    writeReqQueue = new LinkedBlockingQueue<>();
  }

  public void addRequest(byte[] row, HRegion region) {
    if (!isRunning()) {
      return;
    }
    // Requests that arrive before start or after stop are dropped.
    allReqQueue.add(new RowkeyRequest(row, region.getRegionInfo().getEncodedName()));
  }

  private void addWriteRequest(byte[] row, String regionName) {
    writeReqQueue.add(new RowkeyRequest(row, regionName));
    allReqQueue.add(new RowkeyRequest(row, regionName));
  }

  public void addWriteRequest(Mutation mutation, HRegion region) {
    if (!isRunning()) {
      return;
    }
    addWriteRequest(mutation.getRow(), region.getRegionInfo().getEncodedName());
  }

  public void addWriteRequest(List<Mutation> mutations, HRegion region) {
    if (!isRunning()) {
      return;
    }
    for (Mutation mutation : mutations) {
      // Each mutation becomes its own pair of requests, so a batch of 3 mutations adds 3 entries
      // to each queue.
      addWriteRequest(mutation.getRow(), region.getRegionInfo().getEncodedName());
    }
  }

  public ConcurrentMap<String, RegionRowkeyMetric> getRegionAllReqMap() {
    return regionAllReqMap;
  }

  public ConcurrentMap<String, RegionRowkeyMetric> getRegionWriteMap() {
    return regionWriteReqMap;
  }

  private void consume(BlockingQueue<RowkeyRequest> queue,
      ConcurrentMap<String, RegionRowkeyMetric> regionMap, RowkeyRequest.Type rowkeyRequestType) {
    RowkeyRequest row;
    RegionRowkeyMetric metric;
    String regionName;
    try {
      while (running) {
        // Blocks until a request arrives; the interrupt sent by stop breaks it with an exception
        // that is caught below.
        row = queue.take();
        regionName = row.getRegionName();
        // On a region's first request, putIfAbsent stores a metric built from that request and
        // returns null. Later requests find the stored metric and add their row to it.
        metric = regionMap.putIfAbsent(regionName, new RegionRowkeyMetricImpl(row,
            rowkeyRequestType));
        if (metric != null) {
          metric.addRowKeyRequest(row.getRow());
        }
      }
    } catch (Exception e) {
      LOG.error("Consume queue failed.", e);
    } finally {
      // If an error ends this thread, stop shuts down the whole collector. When stop caused the
      // exit, the list is already cleared, so stop is not run twice.
      synchronized (LOCK) {
        if (threads.contains(Thread.currentThread())) {
          this.stop();
        }
      }
    }
  }

  public void clearRegionAllReqMap() {
    if (!regionAllReqMap.isEmpty()) {
      regionAllReqMap.clear();
    }
  }

  public void clearRegionWriteMap() {
    if (!regionWriteReqMap.isEmpty()) {
      regionWriteReqMap.clear();
    }
  }

  public void start() {
    synchronized (LOCK) {
      LOG.info("Start rowkey metrics collector threads.");
      // Set before the threads start so that their loops do not exit at once.
      running = true;
      startThread(this.writeReqQueue, this.regionWriteReqMap, RowkeyRequest.Type.WRITE);
      startThread(this.allReqQueue, this.regionAllReqMap, RowkeyRequest.Type.ALL);
    }
  }

  private void startThread(BlockingQueue<RowkeyRequest> queue,
      ConcurrentMap<String, RegionRowkeyMetric> regionMap, RowkeyRequest.Type type) {
    Thread thread = new Thread(() -> {
      consume(queue, regionMap, type);
    });
    thread.setDaemon(true);
    thread.setName(type.getType() + "-rowkey-metrics-" + System.currentTimeMillis());
    thread.start();
    threads.add(thread);
  }

  @Override public boolean isRunning() {
    return running;
  }

  @Override public void stop() {
    synchronized (LOCK) {
      this.running = false;
      LOG.info("Stopping rowkey metrics collector threads.");
      for (Thread thread : this.threads) {
        thread.interrupt();
      }
      // Counts gathered so far are discarded, so a later start begins from empty maps.
      this.threads.clear();
      this.regionAllReqMap.clear();
      this.regionWriteReqMap.clear();
      this.allReqQueue.clear();
      this.writeReqQueue.clear();
    }
  }
}
