/*
 * Extends the per-period counts with the identity of one region, taken from the first metric
 * report: table, region name, start and end keys, and two file sizes. Those fields are final, so
 * later reports only add to the counts. A report is merged only when both its region name and the
 * given server name match. Row keys arrive in the printable binary form of HBase Bytes; they are
 * decoded here and re-encoded in toString.
 */
package com.huawei.hadoop.hbase.metric.analysis;

import com.huawei.hadoop.hbase.metric.model.ReportMetricModel;

import org.apache.hadoop.hbase.util.Bytes;

/**
 * 用于记录一定时间内的region请求统计信息，包括读请求、写请求和region信息
 */
public class RegionPeriodReqInfo extends PeriodRequestInfo {
    /**
     * 表名
     */
    private final String tableName;

    /**
     * 区域名
     */
    private final String regionName;

    /**
     * 起始行键
     */
    private final byte[] regionStartKey;
    private final byte[] regionEndKey;

    /**
     * 最大存储文件
     */
    private final long maxFileSize;
    private final long storeFileSize;


    public RegionPeriodReqInfo(ReportMetricModel reportMetric, String serveName) {
        // The parent constructor rejects a null report before its fields are read below.
        super(reportMetric, serveName);
        this.tableName = reportMetric.getTableName();
        this.regionName = reportMetric.getRegionName();
        // A missing key stays null instead of being decoded.
        this.regionStartKey = reportMetric.getRegionStartKey() == null ? null :
            Bytes.toBytesBinary(reportMetric.getRegionStartKey());
        this.regionEndKey = reportMetric.getRegionEndKey() == null ? null :
            Bytes.toBytesBinary(reportMetric.getRegionEndKey());
        this.maxFileSize = reportMetric.getMaxFileSize();
        this.storeFileSize = reportMetric.getStoreFileSize();
    }

    /**
     * Only this report-based overload checks the region; the inherited overload that takes a
     * PeriodRequestInfo matches on server name alone.
     */
    @Override
    public void addRequestCount(ReportMetricModel reportMetric, String serverName) {
        // A null report, or one for another region, stops here; the parent then checks the server
        // name.
        if (!isSameRegion(reportMetric)) {
            return;
        }
        super.addRequestCount(reportMetric, serverName);
    }

    private boolean isSameRegion(ReportMetricModel reportMetric) {
        if (reportMetric == null) {
            return false;
        }
        return regionName.equals(reportMetric.getRegionName());
    }

    public String getRegionName() {
        return regionName;
    }

    public String getTableName() {
        return tableName;
    }

    public byte[] getRegionStartKey() {
        return regionStartKey;
    }

    public byte[] getRegionEndKey() {
        return regionEndKey;
    }

    public long getMaxFileSize() {
        return maxFileSize;
    }

    public long getStoreFileSize() {
        return storeFileSize;
    }

    @Override
    public String toString() {
        return "RegionPeriodReqInfo{tableName='" + tableName + '\''
            + ", regionName='" + regionName + '\''
            + ", regionStartKey=" + Bytes.toStringBinary(regionStartKey)
            + ", regionEndKey=" + Bytes.toStringBinary(regionEndKey)
            + ", maxFileSize=" + maxFileSize
            + ", storeFileSize=" + storeFileSize
            + ", serveName='" + serveName + '\''
            + ", readRequestCount=" + readRequestCount
            + ", writeRequestCount=" + writeRequestCount
            + ", requestCount=" + requestCount + '}';
    }
}
