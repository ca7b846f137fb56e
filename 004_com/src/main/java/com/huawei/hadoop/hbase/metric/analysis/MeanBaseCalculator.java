/*
 * Flags hotspots by comparing each object's per-second request rate first with an absolute
 * threshold and then with statistics over its peers. At region level, the reported metrics are
 * regrouped by table and every region is judged against the other regions of its table. At server
 * level, the per-server totals already held by the HotspotAnalyzer singleton are judged against
 * one another, and the metrics argument only has to be non-empty. The peer test in isHotspot
 * depends on how many objects were compared.
 */
package com.huawei.hadoop.hbase.metric.analysis;

import com.huawei.hadoop.hbase.metric.model.ReportMetricModel;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 基于平均值的热点计算方法
 */
public class MeanBaseCalculator extends BaseHotspotCalculator {
    /**
     * log
     */
    private static final Logger LOG = LoggerFactory.getLogger(MeanBaseCalculator.class);

    /** 热点倍数参数，默认为3.0 */
    private static final String HOT_THRESHOLD_RATIO = "hbase.metric.hot.threshold.ratio";
    private static final double DEFAULT_HOT_THRESHOLD_RATIO = 3.0;
    /**
     * Static, so every instance and the static isHotspot share one ratio; each constructor call
     * overwrites it with the value from its own configuration.
     */
    private static double thresholdRatio;

    public MeanBaseCalculator() {
        // Falls back to 3.0 when the key is unset or no configuration is loaded.
        thresholdRatio = conf == null ? DEFAULT_HOT_THRESHOLD_RATIO
            : conf.getDouble(HOT_THRESHOLD_RATIO, DEFAULT_HOT_THRESHOLD_RATIO);
        LOG.info("Average base calculator threshold server:{}, region:{}, ratio: {}",
            getServerThreshold(), getRegionThreshold(), thresholdRatio);
    }

    /**
     * 获取region热点，按表统计各region的请求情况，再逐个判断region是否为热点
     * @param metricsMap 本系统对应实例的上报的指标
     * @return 本系统对应的region的热点列表，按表名-region信息返回（外层Map的key为表名，内层Map的key
     * 为region名称，value为region的热点信息）
     */
    @Override
    public Map<String, Map<String, RegionPeriodReqInfo>> calcRegionHotspotByTable(
                                Map<String, List<ReportMetricModel>> metricsMap) {
        Map<String, Map<String, RegionPeriodReqInfo>> hotspotResult = new ConcurrentHashMap<>();
        if (metricsMap == null || metricsMap.isEmpty()) {
            LOG.error("calculate region hotspot metric map empty");
            return hotspotResult;
        }

        Map<String, Map<String, RegionPeriodReqInfo>> tableReqInfoMap = transRequestInfoByTable(metricsMap);
        LOG.info("TableReqInfoMap size:{}", tableReqInfoMap.size());

        for (Map.Entry<String, Map<String, RegionPeriodReqInfo>> tableMapEntry : tableReqInfoMap.entrySet()) {
            Map<String, RegionPeriodReqInfo> tableReqMap = tableMapEntry.getValue();
            if (tableReqMap.isEmpty()) {
                continue;
            }
            String tableName = tableMapEntry.getKey();
            // Each table key is visited once and is only stored below after its loop, so this
            // always yields a new empty map.
            Map<String, RegionPeriodReqInfo> tableHotspotResult = hotspotResult.getOrDefault(tableName,
                new ConcurrentHashMap<>());
            // Statistics are computed over all regions of this table, including the region that is
            // later tested against them.
            CalculationResult calResult = new CalculationResult(new CopyOnWriteArrayList<>(tableReqMap.values()));
            LOG.debug("Table: {}, CalculationResult: {}", tableName, calResult);

            for (Map.Entry<String, RegionPeriodReqInfo> regionMapEntry : tableReqMap.entrySet()) {
                if (isHotspot(regionMapEntry.getValue(), calResult, true)) {
                    tableHotspotResult.put(regionMapEntry.getKey(), regionMapEntry.getValue());
                }
            }

            // Tables with no hot region are left out, so an empty result means no region hotspot.
            if (!tableHotspotResult.isEmpty()) {
                hotspotResult.put(tableName, tableHotspotResult);
            }
        }
        LOG.info("Region hotspot size: {}",hotspotResult.size());
        return hotspotResult;
    }

    /**
     * 获取server热点，按server统计请求情况，再逐个判断server是否为热点
     * @param metricsMap 节点实例上报的指标集合
     * @return 本集群的server热点列表
     */
    @Override
    public Map<String, Map<String, RegionPeriodReqInfo>>
                calcRegionServerHotspot(Map<String, List<ReportMetricModel>> metricsMap) {
        Map<String, Map<String, RegionPeriodReqInfo>> hotspotResult = new ConcurrentHashMap<>();
        if (metricsMap == null || metricsMap.isEmpty()) {
            LOG.error("calculate region hotspot metric map empty");
            return hotspotResult;
        }

        // These maps come from HotspotAnalyzer rather than from metricsMap, so the analyzer's
        // server maps must be filled before this call; an empty server map gives an empty result.
        Map<String, Map<String, RegionPeriodReqInfo>> serverRegionReqInfoMap =
            HotspotAnalyzer.getInstance().getServerRegionReqInfoMap();
        Map<String, PeriodRequestInfo> serverReqMap =
            HotspotAnalyzer.getInstance().getServerReqMap();
        if (serverReqMap.isEmpty()) {
            LOG.warn("calculate region hotspot no server data");
            return hotspotResult;
        }

        CalculationResult calResult = new CalculationResult(new CopyOnWriteArrayList<>(
            serverReqMap.values()));
        LOG.debug("Server level CalculationResult: {}", calResult);

        for (Map.Entry<String, PeriodRequestInfo> serverReqInfo : serverReqMap.entrySet()) {
            String serverName = serverReqInfo.getKey();
            PeriodRequestInfo requestInfo = serverReqInfo.getValue();
            if (isHotspot(requestInfo, calResult, false)) {
                // ConcurrentHashMap rejects null values, so serverRegionReqInfoMap must hold an
                // entry for every server in serverReqMap that turns out hot.
                hotspotResult.put(serverName, serverRegionReqInfoMap.get(serverName));
            }
        }
        LOG.info("Region server hotspot size: {}", hotspotResult.size());
        return hotspotResult;
    }

    /**
     * 判断是否满足平均或平均倍数热点条件
     * @param regionRequest 待判断对象
     * @param calResult 计算参数
     * @param isRegionLevel 是否region级别热点计算
     * @return true--达到热点要求，false--不满足热点条件
     */
    public static boolean isHotspot(PeriodRequestInfo regionRequest, CalculationResult calResult,
                                    boolean isRegionLevel) {
        long perSecondReq = calcPerSecondReq(regionRequest);
        // The absolute floor is checked first: below it, an object is never hot, whatever its
        // peers look like.
        long threshold = isRegionLevel ? getRegionThreshold() : getServerThreshold();
        if (perSecondReq < threshold) {
            return false;
        }
        // With one object there are no peers, so passing the floor is enough. With exactly two,
        // the object must also reach the mean and the pair must be reported as highly dispersed.
        // With three or more, it must reach the threshold computed from the current
        // thresholdRatio.
        if (calResult.getObjectNums() == 1) {
            return true;
        } else if (calResult.getObjectNums() == 2) {
            return perSecondReq >= calResult.getMeanValuePerSecond()
                && calResult.isHighDisPersion();
        } else {
            return perSecondReq >= calResult.getThresholdPersecondByRatioWithoutHighest(thresholdRatio);
        }
    }
}
