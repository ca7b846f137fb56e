/*
 * Holds one region server's request counts within a single table, starting as a copy of an
 * existing PeriodRequestInfo. Further counts are merged only when both the table name and the
 * server name match; other input is ignored.
 */
package com.huawei.hadoop.hbase.metric.analysis;

import org.apache.hbase.thirdparty.com.google.common.base.Preconditions;

/**
 * 记录一定时间内的表级别RegionServer下的请求情况
 */
public class ServerByTablePeriodReqInfo extends PeriodRequestInfo {
    /**
     * 表名
     */
    private final String tableName;

    public ServerByTablePeriodReqInfo(PeriodRequestInfo requestInfo, String tableName) {
        super(requestInfo);
        this.tableName = Preconditions.checkNotNull(tableName, "tableName is null");
    }

    public void addRequestCount(PeriodRequestInfo requestInfo, String tableName) {
        // A null tableName never matches, so it is ignored.
        if (!this.tableName.equals(tableName)) {
            return;
        }
        super.addRequestCount(requestInfo);
    }

    public String getTableName() {
        return tableName;
    }

    @Override
    public String toString() {
        return "ServerByTablePeriodRequestInfo {tableName:" + tableName
            + ", serverName:" + serveName
            + ", read:" + readRequestCount
            + ", write:" + writeRequestCount
            + ", request:" + requestCount + '}';
    }
}
