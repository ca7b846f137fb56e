/*
 * Sets out what a hotspot calculator provides: per-table and per-server region hotspots, a
 * combined HotspotResult, and two helpers that regroup reported metrics by region server and then
 * sum them per server. Every method has a default that does no work and returns an empty value. An
 * implementation therefore overrides only the steps it supports, and any step it leaves out reads
 * as no hotspot.
 */
package com.huawei.hadoop.hbase.metric.analysis;

import com.huawei.hadoop.hbase.metric.model.ReportMetricModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 热点接口定义，所有算法必须实现本接口，对热点模块提供约定，方便热点模块管理
 */
public interface IHotspotCalculator {

    /**
     * 计算表级别的region热点信息
     * @param metricsMap 表对应的实例上报指标
     * @return Map列表，外层Map的key为表名，内层Map的key为region名，Map的值为Region周期性请求信息
     */
    default Map<String, Map<String, RegionPeriodReqInfo>> calcRegionHotspotByTable(
        Map<String, List<ReportMetricModel>> metricsMap) {
        // A new ConcurrentHashMap is returned on each call, so callers may add to it.
        return new ConcurrentHashMap<>();
    }

    /**
     * 计算region server级别的region热点信息
     * @param metricsMap 表对应的实例上报指标
     * @return Map列表，外层Map的key为regionServer名，内层Map的key为region名，
     *      Map的值为Region周期性请求信息
     */
    default Map<String, Map<String, RegionPeriodReqInfo>> calcRegionServerHotspot(
        Map<String, List<ReportMetricModel>> metricsMap) {
        return new ConcurrentHashMap<>();
    }

    /**
     * 计算热点信息
     * @param metricsMap 表对应的实例上报指标
     * @return 热点结果
     */
    default HotspotResult calcHotspot(Map<String, List<ReportMetricModel>> metricsMap) {
        // Both maps are empty, so isExistHotspot on this result is false.
        return new HotspotResult(new HashMap<>(), new HashMap<>());
    }

    /**
     * 将从指标库获取到的表下所有上报的region请求按regionserver拆分
     * @param metricsMap 指标库的记录
     * @return Map列表，外层Map的key为regionServer，内层Map的key为region名，Map的值为region总请求的情况
     */
    default Map<String, Map<String, RegionPeriodReqInfo>>
        transRequestInfoByServer(Map<String, List<ReportMetricModel>> metricsMap) {
        return new ConcurrentHashMap<>();
    }

    /**
     * 将按regionserver按region进行拆分的Map转换为按regionserver拆分
     * @param serverRegionReqInfoMap Map列表，外层Map的key为regionServer，内层Map的key为region名，
     *                               Map的值为region总请求的情况
     * @return Map列表，外层Map的key为regionServer，Map的值为regionserver总请求的情况
     */
    default Map<String, PeriodRequestInfo> transServerRequestMap(
        Map<String, Map<String, RegionPeriodReqInfo>> serverRegionReqInfoMap) {
        return new ConcurrentHashMap<>();
    }
}
