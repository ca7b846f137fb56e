/*
 * Maps each report metric name to the single collector that produces it; each instance is built
 * once with the enum and reused on every collection.
 */
package com.huawei.hadoop.fm.reporter;

public enum RegionServerReportCollectorFactory {
    
    REPORT_OPERATIONS_INFO_TABLE_LEVEL(new OperationInfoTableLevelCollector()),
    REPORT_OPERATIONS_INFO_RS_LEVEL(new OperationInfoRSLevelCollector()),
    REPORT_OPERATIONS_INFO_SERVICE_LEVEL(new OperationInfoServiceLevelCollector()),
    REPORT_HFILE_INFO_RS_LEVEL(new HFileInfoRSLevelInfoCollector());
    
    private Collector collector;
    
    // Private constructor
    private RegionServerReportCollectorFactory(Collector collector) {
        this.collector = collector;
    }
    
    // Collector for this report type
    public Collector getCollector() {
        return collector;
    }
    
    /**
     * Matching ignores case, so "report_hfile_info_rs_level" is accepted; callers then look the
     * constant up with the name upper-cased.
     */
    public static boolean contains(String metricName) {
        RegionServerReportCollectorFactory[] reportTypes = RegionServerReportCollectorFactory.values();
        for (RegionServerReportCollectorFactory reportType : reportTypes) {
            if (reportType.name().equalsIgnoreCase(metricName)) {
                return true;
            }
        }
        return false;
    }
}
