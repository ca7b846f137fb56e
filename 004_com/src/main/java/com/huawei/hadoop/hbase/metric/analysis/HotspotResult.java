/*
 * Carries the outcome of one hotspot calculation: hot regions grouped by table, and hot regions
 * grouped by region server, both keyed by region name in the inner map. The constructor rejects
 * null maps and records in a HotspotDescription whether each map was non-empty. The isExist
 * methods recheck the maps on every call. The getters hand out the maps themselves, so a caller
 * that changes them afterwards makes the description and the isExist methods disagree. toString
 * joins both maps for logging.
 */
package com.huawei.hadoop.hbase.metric.analysis;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.hbase.thirdparty.com.google.common.base.Preconditions;

/**
 * 热点结果
 */
public class HotspotResult {
    /**
     * 表下region热点 Map【tableName, Map【regionName, regionReqInfo】】
     */
    private final Map<String, Map<String, RegionPeriodReqInfo>> regionHotspotByTable;
    /**
     * server热点 Map【serverName, Map【regionName, regionReqInfo】】
     */
    private final Map<String, Map<String, RegionPeriodReqInfo>> regionServerHotspot;
    /**
     * 热点信息描述
     */
    private final HotspotDescription hotspotDescription;

    public HotspotResult(Map<String, Map<String, RegionPeriodReqInfo>> regionHotspotByTable,
        Map<String, Map<String, RegionPeriodReqInfo>> regionServerHotspot) {
        this.regionHotspotByTable =
            Preconditions.checkNotNull(regionHotspotByTable, "tableRegionHotspot is null");
        this.regionServerHotspot =
            Preconditions.checkNotNull(regionServerHotspot, "regionServerHotspot is null");
        // The description is a snapshot taken here. For example, an empty table map and a server
        // map with one entry give isExistRegionHotspotByTable false and isExistServerHotspot true
        // for the lifetime of this object.
        this.hotspotDescription =
            new HotspotDescription(!regionHotspotByTable.isEmpty(), !regionServerHotspot.isEmpty());
    }

    public Map<String, Map<String, RegionPeriodReqInfo>> getRegionHotspotByTable() {
        return regionHotspotByTable;
    }

    public Map<String, Map<String, RegionPeriodReqInfo>> getRegionServerHotspot() {
        return regionServerHotspot;
    }

    public HotspotDescription getHotspotDescription() {
        return hotspotDescription;
    }

    /**
     * 热点描述
     */
    public static class HotspotDescription {
        /**
         * 区域表热点是否存在
         */
        @JsonProperty("isExistRegionHotspotByTable")
        private boolean isExistRegionHotspotByTable;
        /**
         * 服务热点是否存在
         */
        @JsonProperty("isExistServerHotspot")
        private boolean isExistServerHotspot;
        /**
         *当前定义表信息热点是否存在，当前用不到
         */
        @JsonProperty("isExistServerHotspotByTable")
        private boolean isExistServerHotspotByTable;

        public HotspotDescription(boolean isExistRegionHotspotByTable, boolean isExistServerHotspot) {
            this.isExistRegionHotspotByTable = isExistRegionHotspotByTable;
            this.isExistServerHotspot = isExistServerHotspot;
        }

        @Override
        public String toString() {
            return "isExistRegionHotspotByTable:" + isExistRegionHotspotByTable
                + ", isExistServerHotspot:" + isExistServerHotspot;
        }
    }

    /**
     * Reads the live map, unlike HotspotDescription, which was fixed at construction.
     */
    public boolean isExistRegionHotspotByTable() {
        return !regionHotspotByTable.isEmpty();
    }

    /**
     * 仅region表热点存在
     * @return 如果server热点存在返回false，否则为表region热点是否存在
     */
    public boolean isOnlyHotspotByTableExist() {
        return !isExistServerHotspot() && isExistRegionHotspotByTable();
    }

    /**
     * 获取表热点下的所有region的Map
     * @return region的Map，包含tableRegionsHotSpotMap下所有region的Map
     */
    public Map<String, RegionPeriodReqInfo> getAllRegionsFromTableHotSpotMap() {
        // A new map is built on each call, so adding or removing entries in it leaves this result
        // unchanged, though the RegionPeriodReqInfo values are shared.
        Map<String, RegionPeriodReqInfo> allHotRegions = new HashMap<>();
        for (Map.Entry<String, Map<String, RegionPeriodReqInfo>> tableRegions :
                regionHotspotByTable.entrySet()) {
            // Region names from different tables go into one key space. If two tables hold the
            // same region name, the table visited later overwrites the earlier entry, and the
            // outer map's iteration order decides which one that is.
            allHotRegions.putAll(tableRegions.getValue());
        }
        return allHotRegions;
    }

    public boolean isExistServerHotspot() {
        return !regionServerHotspot.isEmpty();
    }

    /**
     * 是否存在热点
     * @return true-存在热点，false-不存在热点
     */
    public boolean isExistHotspot() {
        // True when either map has at least one entry, checked against the current map contents
        // rather than the stored description.
        return isExistRegionHotspotByTable() || isExistServerHotspot();
    }

    @Override
    public String toString() {
        return "HotspotResult:" + hotspotToString("regionHotspotByTable", regionHotspotByTable)
            + "; " + hotspotToString("regionServerHotspot", regionServerHotspot);
    }

    private String hotspotToString(String hotspotStr,
        Map<String, Map<String, RegionPeriodReqInfo>> hotspotMap) {
        // Produces text such as name{t1[r1-info,r2-info,]t2[r3-info,]}, with a trailing comma
        // after each region and no separator between outer entries; an empty map gives name{}.
        StringBuilder builder = new StringBuilder();
        builder.append(hotspotStr).append("{");
        for (Map.Entry<String, Map<String, RegionPeriodReqInfo>> hotspotEntry : hotspotMap.entrySet()) {
            builder.append(hotspotEntry.getKey()).append("[");
            for (Map.Entry<String, RegionPeriodReqInfo> regionEntry : hotspotEntry.getValue().entrySet()) {
                builder.append(regionEntry.getKey())
                    .append("-")
                    .append(regionEntry.getValue())
                    .append(",");
            }
            builder.append("]");
        }
        builder.append("}");
        return builder.toString();
    }

    private String serverHotspotToString(String hotspotStr,
                                   Map<String, Map<String, Set<RegionPeriodReqInfo>>> hotspotMap) {
        StringBuilder builder = new StringBuilder();
        builder.append(hotspotStr).append("{");
        for (Map.Entry<String, Map<String, Set<RegionPeriodReqInfo>>> hotspotEntry : hotspotMap.entrySet()) {
            builder.append(hotspotEntry.getKey()).append("[");
            for (Map.Entry<String, Set<RegionPeriodReqInfo>> regionEntry : hotspotEntry.getValue().entrySet()) {
                builder.append(regionEntry.getKey()).append("(");
                for (RegionPeriodReqInfo requestInfo : regionEntry.getValue()) {
                    builder.append(requestInfo);
                }
                builder.append(")");
            }
            builder.append("]");
        }
        builder.append("}");
        return builder.toString();
    }
}
