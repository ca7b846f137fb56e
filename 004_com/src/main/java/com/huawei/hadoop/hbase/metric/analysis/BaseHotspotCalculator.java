/*
 * Turns per-server metric reports into per-region request records, grouped either by table or by
 * server, and folds each server's region records into one server total. Input maps are keyed by
 * server identity with a list of report models as the value. Every output is a ConcurrentHashMap
 * keyed by table or server name, then by region name. calcHotspot runs calcRegionHotspotByTable
 * and calcRegionServerHotspot on the same input and wraps both results in a HotspotResult. The two
 * thresholds are static, so constructing any instance rewrites the values that every caller reads
 * through the static getters.
 */
package com.huawei.hadoop.hbase.metric.analysis;

import com.huawei.hadoop.hbase.metric.HMetricController;
import com.huawei.hadoop.hbase.metric.model.ReportMetricModel;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.TableName;

public class BaseHotspotCalculator implements IHotspotCalculator {
    public static final String REGION_SERVER_HOTSPOT_THRESHOLD = "hbase.metric.regionserver.hotspot.threshold";

    public static final String REGION_HOTSPOT_THRESHOLD = "hbase.metric.region.hotspot.threshold";

    public static final long DEFAULT_SERVER_HOTSPOT_THRESHOLD = 20000L;

    public static final long DEFAULT_REGION_HOTSPOT_THRESHOLD = 10000L;

    /**
     * Shared by all instances and holds the value from the most recently constructed calculator;
     * it stays 0 until one is constructed.
     */
    private static long serverThreshold;

    private static long regionThreshold;

    protected Configuration conf = HMetricController.getConf();

    /**
     * With no configuration the defaults apply (20000 per server, 10000 per region); otherwise
     * each key is read with the same default as its fallback.
     */
    public BaseHotspotCalculator() {
        if (conf == null) {
            serverThreshold = DEFAULT_SERVER_HOTSPOT_THRESHOLD;
            regionThreshold = DEFAULT_REGION_HOTSPOT_THRESHOLD;
        } else {
            serverThreshold = conf.getLong(REGION_SERVER_HOTSPOT_THRESHOLD, DEFAULT_SERVER_HOTSPOT_THRESHOLD);
            regionThreshold = conf.getLong(REGION_HOTSPOT_THRESHOLD, DEFAULT_REGION_HOTSPOT_THRESHOLD);
        }
    }

    public static long getServerThreshold() {
        return serverThreshold;
    }

    public static long getRegionThreshold() {
        return regionThreshold;
    }

    @Override
    public HotspotResult calcHotspot(Map<String, List<ReportMetricModel>> metricsMap) {
        Map<String, Map<String, RegionPeriodReqInfo>> regionHotspotByTable = calcRegionHotspotByTable(metricsMap);
        Map<String, Map<String, RegionPeriodReqInfo>> regionServerHotspot = calcRegionServerHotspot(metricsMap);
        return new HotspotResult(regionHotspotByTable, regionServerHotspot);
    }

    /**
     * Builds table name to region name to request record. A region reported more than once under
     * one table, by one or several servers, ends up as one record merged through
     * addReportMetricToRegionReport. Null or empty input yields an empty map.
     */
    protected Map<String, Map<String, RegionPeriodReqInfo>> transRequestInfoByTable(
            Map<String, List<ReportMetricModel>> metricsMap) {
        Map<String, Map<String, RegionPeriodReqInfo>> tableReqInfoMap = new ConcurrentHashMap<>();
        if (metricsMap == null || metricsMap.isEmpty()) {
            return tableReqInfoMap;
        }

        for (Map.Entry<String, List<ReportMetricModel>> mapEntry : metricsMap.entrySet()) {
            String server = mapEntry.getKey();
            List<ReportMetricModel> reportMetricModels = mapEntry.getValue();
            for (ReportMetricModel reportMetric : reportMetricModels) {
                // 跳过空数据
                if (null == reportMetric) {
                    continue;
                }
                String tableName = reportMetric.getTableName();
                // 过滤掉hbase自带表格
                if (TableName.valueOf(tableName).isSystemTable()) {
                    continue;
                }
                // getOrDefault gives a fresh map for a new table and the put below stores it; for
                // a known table the put re-stores the same map.
                Map<String, RegionPeriodReqInfo> reqInfoMap = tableReqInfoMap.
                        getOrDefault(tableName, new ConcurrentHashMap<>());
                addReportMetricToRegionReport(server, reportMetric, reqInfoMap);
                tableReqInfoMap.put(tableName, reqInfoMap);
            }
        }
        return tableReqInfoMap;
    }

    /**
     * Builds server key to region name to request record. Unlike the per-table grouping,
     * system-table regions are kept here, so server totals include them.
     */
    @Override
    public Map<String, Map<String, RegionPeriodReqInfo>> transRequestInfoByServer(
            Map<String, List<ReportMetricModel>> metricsMap) {
        Map<String, Map<String, RegionPeriodReqInfo>> serverReqInfoMap = new ConcurrentHashMap<>();
        if (metricsMap == null || metricsMap.isEmpty()) {
            return serverReqInfoMap;
        }

        for (Map.Entry<String, List<ReportMetricModel>> mapEntry : metricsMap.entrySet()) {
            String server = mapEntry.getKey();
            List<ReportMetricModel> reportMetricModels = mapEntry.getValue();
            // One region map per server key, filled from every non-null model in that server's
            // list and stored after the loop.
            Map<String, RegionPeriodReqInfo> reqInfoMap = serverReqInfoMap.
                    getOrDefault(server, new ConcurrentHashMap<>());
            for (ReportMetricModel reportMetric : reportMetricModels) {
                // 跳过空数据
                if (null == reportMetric) {
                    continue;
                }
                addReportMetricToRegionReport(server, reportMetric, reqInfoMap);
            }
            serverReqInfoMap.put(server, reqInfoMap);
        }

        return serverReqInfoMap;
    }

    /**
     * Reduces each server's region records to one PeriodRequestInfo: the first region record seeds
     * it and each remaining record is folded in through addRequestCount. Servers whose region map
     * is empty get no entry in the result.
     */
    @Override
    public Map<String, PeriodRequestInfo> transServerRequestMap(
            Map<String, Map<String, RegionPeriodReqInfo>> serverRegionReqInfoMap) {
        Map<String, PeriodRequestInfo> serverReqMap = new ConcurrentHashMap<>();
        for (Map.Entry<String, Map<String, RegionPeriodReqInfo>> mapEntry : serverRegionReqInfoMap.entrySet()) {
            // The values are copied into a new list so that remove(0) below leaves the caller's
            // region map untouched.
            List<RegionPeriodReqInfo> serverRegionReqs = new CopyOnWriteArrayList<>(mapEntry.getValue().values());
            if (serverRegionReqs.isEmpty()) {
                // 无Region
                continue;
            }
            PeriodRequestInfo requestInfo = new PeriodRequestInfo(serverRegionReqs.remove(0));
            serverRegionReqs.forEach(requestInfo::addRequestCount);
            String serverName = mapEntry.getKey();
            serverReqMap.put(serverName, requestInfo);
        }
        return serverReqMap;
    }

    public static long calcPerSecondReq(PeriodRequestInfo requestInfo) {
        return calcPerSecondReq(requestInfo.getRequestCount());
    }

    /**
     * Integer division by the analysis period in seconds, e.g. 1250 requests over a 60-second
     * period gives 20 per second, with the remainder dropped.
     */
    public static long calcPerSecondReq(long requestCount) {
        return requestCount / HotspotAnalyzer.getInstance().getAnalysisPeriod();
    }

    /**
     * Adds the record to the set under serverName only when the record belongs to that server; the
     * set is created on first use and put back each time.
     */
    private void addTableServerRequestMap(Map<String, Set<RegionPeriodReqInfo>> tableServerRequestMap,
                                          RegionPeriodReqInfo requestInfo, String serverName) {
        if (!serverName.equals(requestInfo.getServerName())) {
            // 只统计当前RegionServer中的该表
            return;
        }
        Set<RegionPeriodReqInfo> serverReqSet = tableServerRequestMap.getOrDefault(serverName, new CopyOnWriteArraySet<>());
        serverReqSet.add(requestInfo);
        tableServerRequestMap.put(serverName, serverReqSet);
    }

    /**
     * Keyed by region name: an existing record absorbs the new model through addRequestCount
     * together with the reporting server, otherwise a new record is built from the model. The put
     * is needed only for a new record but runs in both cases.
     */
    private void addReportMetricToRegionReport(String server, ReportMetricModel reportMetric,
                                               Map<String, RegionPeriodReqInfo> reqInfoMap) {
        RegionPeriodReqInfo requestInfo;
        if (reqInfoMap.containsKey(reportMetric.getRegionName())) {
            requestInfo = reqInfoMap.get(reportMetric.getRegionName());
            requestInfo.addRequestCount(reportMetric, server);
        } else {
            requestInfo = new RegionPeriodReqInfo(reportMetric, server);
        }
        reqInfoMap.put(reportMetric.getRegionName(), requestInfo);
    }
}
