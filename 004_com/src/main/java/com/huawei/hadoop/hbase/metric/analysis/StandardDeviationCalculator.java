/*
 * Flags hot regions within each table and hot region servers by comparing a per-second request
 * rate against two bars: a fixed threshold from the base class and THRESHOLD_RATIO times a
 * deviation computed over the peers. calcRegionHotspotByTable regroups its reported metrics by
 * table and judges each region only against the other regions of its own table.
 * calcRegionServerHotspot uses its argument only as an emptiness check and reads server totals and
 * per-server region maps from the HotspotAnalyzer singleton. Both return a new ConcurrentHashMap,
 * which is empty on null or empty input.
 */
package com.huawei.hadoop.hbase.metric.analysis;

import com.huawei.hadoop.hbase.metric.model.ReportMetricModel;

import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 标准差 计算类
 *
 */
public class StandardDeviationCalculator extends BaseHotspotCalculator {

  private static final Logger LOG = LoggerFactory.getLogger(StandardDeviationCalculator.class);

  /**
   * 阈值判断因子，标准差的多少倍
   */
  private static final int THRESHOLD_RATIO = 4;

  /**
   * Logs the server and region thresholds that the base class reports at construction time.
   */
  public StandardDeviationCalculator() {
    LOG.info("Standard deviation calculator threshold server:{}, region:{}",
        getServerThreshold(), getRegionThreshold());
  }

  /**
   * Returns table name to (region name to request info) for hot regions only; a table with no hot
   * region gets no key at all.
   */
  @Override
  public Map<String, Map<String, RegionPeriodReqInfo>> calcRegionHotspotByTable(
      Map<String, List<ReportMetricModel>> metricsMap) {
    Map<String, Map<String, RegionPeriodReqInfo>> hotspotResult = new ConcurrentHashMap<>();
    if(metricsMap == null || metricsMap.isEmpty()) {
      LOG.error("calculate region hotspot metric map empty");
      return hotspotResult;
    }
    //对每个上报的region请求进行分表，后续按表算标准差
    Map<String, Map<String, RegionPeriodReqInfo>> tablleReqInfoMap =
        transRequestInfoByTable(metricsMap);
    for(Entry<String, Map<String, RegionPeriodReqInfo>> tableMapEntry :
        tablleReqInfoMap.entrySet()) {
      //region的请求信息，每个发上来的regionName做为key, 计算同一region在某周期内的请求数
      Map<String, RegionPeriodReqInfo> tableReqMap = tableMapEntry.getValue();
      if(tableReqMap.isEmpty()) {
        continue;
      }

      //table:每个表的热点region
      String tableName = tableMapEntry.getKey();
      // Each table appears once in the grouped map and hotspotResult starts empty, so this always
      // yields a fresh map; it is stored below only if some region qualifies.
      Map<String, RegionPeriodReqInfo> tableHotspotResult = hotspotResult.getOrDefault(tableName,
          new ConcurrentHashMap<>());

      //表内region请求数的标准差计算
      long tableRegionStandardDeviationPerSecond = new CalculationResult(
          new CopyOnWriteArrayList<>(tableReqMap.values())).getStdDevPerSecond();

      // Example: with a deviation of 100 per second, a region needs more than 400 per second and
      // more than the region threshold.
      for(Entry<String, RegionPeriodReqInfo> regionMapEntry: tableReqMap.entrySet()) {
        // When the deviation is 0, the second bar is just any rate above 0, so the region
        // threshold alone decides.
        if (isRegionHotspotByTable(regionMapEntry.getValue(), tableRegionStandardDeviationPerSecond)) {
          tableHotspotResult.put(regionMapEntry.getKey(), regionMapEntry.getValue());
        }
      }

      if(!tableHotspotResult.isEmpty()) {
        hotspotResult.put(tableName, tableHotspotResult);
      }
    }
    LOG.debug("Region hotspot size {}", hotspotResult.size());
    return hotspotResult;
  }

  /**
   * Maps each hot server name to that server's full region map, not just its hottest regions; the
   * contents of metricsMap are never read.
   */
  @Override
  public Map<String, Map<String, RegionPeriodReqInfo>> calcRegionServerHotspot(
      Map<String, List<ReportMetricModel>> metricsMap) {
    Map<String, Map<String, RegionPeriodReqInfo>> hotspotResult = new ConcurrentHashMap<>();
    if(metricsMap == null || metricsMap.isEmpty()) {
      LOG.error("calculate region hotspot metric map empty");
      return hotspotResult;
    }
    //上报的region信息，按region server分组
    Map<String, Map<String, RegionPeriodReqInfo>> serverRegionReqInfoMap =
        HotspotAnalyzer.getInstance().getServerRegionReqInfoMap();

    //region server级别的热点，以rs级别算标准差
    Map<String, PeriodRequestInfo> serverReqMap = HotspotAnalyzer.getInstance().getServerReqMap();
    // With no server totals there is nothing to compute a deviation over, so the empty result is
    // returned here.
    if (serverReqMap.isEmpty()) {
      LOG.warn("calculate region hotspot no server data");
      return hotspotResult;
    }
    long serverStandardDeviationPerSecond = new CalculationResult(
        new CopyOnWriteArrayList<>(serverReqMap.values())).getStdDevPerSecond();
    for(Entry<String, PeriodRequestInfo> serverReqInfo: serverReqMap.entrySet()) {
      String serverName = serverReqInfo.getKey();
      PeriodRequestInfo requestInfo = serverReqInfo.getValue();
      if (isServerHotspot(requestInfo, serverStandardDeviationPerSecond)) {
        hotspotResult.put(serverName, serverRegionReqInfoMap.get(serverName));
      }
    }
    LOG.debug("Region server hotspot size {}", hotspotResult.size());
    return hotspotResult;
  }


  /**
   * 数据表内region热点判断
   */
  private boolean isRegionHotspotByTable(RegionPeriodReqInfo regionRequest,
      long standardDeviationPerSecond) {
    // Both bars are strict and must hold together; with a region threshold of 1000 and a deviation
    // of 300, a region at 1100 per second passes the first bar but fails the second (needs more
    // than 1200), so it is not hot.
    long perSecondReq = calcPerSecondReq(regionRequest);
    return perSecondReq > getRegionThreshold()
        && perSecondReq > (THRESHOLD_RATIO * standardDeviationPerSecond);
  }

  /**
   * region server 级别热点判断
   */
  private boolean isServerHotspot(PeriodRequestInfo requestInfo, long standardDeviationPerSecond) {
    // Same rule as for regions but against the server threshold; the int ratio times the long
    // deviation is computed in long arithmetic.
    long perSecondReq = calcPerSecondReq(requestInfo);
    return perSecondReq > getServerThreshold()
        && perSecondReq > (THRESHOLD_RATIO * standardDeviationPerSecond);
  }

}
