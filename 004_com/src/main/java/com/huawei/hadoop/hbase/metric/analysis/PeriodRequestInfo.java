/*
 * Accumulates read, write and total request counts for one named server or region over a period.
 * An instance starts from a single metric report or as a copy of another instance. It then grows
 * or shrinks through further reports or other instances carrying the same name; input under a
 * different name, or null input, is ignored without error. Every change updates requestCount
 * together with read or write, so requestCount stays equal to their sum.
 */
package com.huawei.hadoop.hbase.metric.analysis;

import com.huawei.hadoop.hbase.metric.model.MetricName;
import com.huawei.hadoop.hbase.metric.model.ReportMetricModel;

import org.apache.hbase.thirdparty.com.google.common.base.Preconditions;

/**
 * 用于记录一定时间内的服务请求信息，serveName指区域名或服务名
 */
public class PeriodRequestInfo {
    /**
     * 名称，可能是服务器或区域
     */
    protected String serveName;

    /**
     * 读请求
     */
    protected long readRequestCount;

    /**
     * 写请求
     */
    protected long writeRequestCount;

    /**
     * 全部请求数
     */
    protected long requestCount;

    public PeriodRequestInfo(ReportMetricModel reportMetric, String serveName) {
        this.serveName = Preconditions.checkNotNull(serveName, "serveName is null");
        initRequestCount(Preconditions.checkNotNull(reportMetric, "reportMetric is null"));
    }

    public PeriodRequestInfo(PeriodRequestInfo requestInfo) {
        Preconditions.checkNotNull(requestInfo, "requestInfo is null");
        this.serveName = requestInfo.getServerName();
        this.readRequestCount = requestInfo.getReadRequestCount();
        this.writeRequestCount = requestInfo.getWriteRequestCount();
        this.requestCount = requestInfo.getRequestCount();
    }

    private void initRequestCount(ReportMetricModel reportMetric) {
        // Any metric name other than the read-request one counts as a write. For example, a read
        // report of 10 followed by any other report of 4 gives read 10, write 4 and request 14.
        // The metric name must not be null.
        if (reportMetric.getMetricName().equals(MetricName.READ_REQUEST_COUNT.getMetricname())) {
            this.readRequestCount = reportMetric.getMetricValue();
        } else {
            this.writeRequestCount = reportMetric.getMetricValue();
        }
        this.requestCount = reportMetric.getMetricValue();
    }

    public void addRequestCount(ReportMetricModel reportMetric, String serverName) {
        // A null serverName never equals serveName, so it is ignored like a mismatched one.
        if (reportMetric == null || !serveName.equals(serverName)) {
            return;
        }
        if (reportMetric.getMetricName().equals(MetricName.READ_REQUEST_COUNT.getMetricname())) {
            this.readRequestCount += reportMetric.getMetricValue();
        } else {
            this.writeRequestCount += reportMetric.getMetricValue();
        }
        this.requestCount += reportMetric.getMetricValue();
    }

    public void addRequestCount(PeriodRequestInfo requestInfo) {
        if (requestInfo == null || !serveName.equals(requestInfo.getServerName())) {
            return;
        }
        this.readRequestCount += requestInfo.getReadRequestCount();
        this.writeRequestCount += requestInfo.getWriteRequestCount();
        this.requestCount += requestInfo.getRequestCount();
    }

    /**
     * Subtraction has no floor, so removing more than was added leaves negative counts.
     */
    public void reduceRequestCount(PeriodRequestInfo requestInfo) {
        if (requestInfo == null || !serveName.equals(requestInfo.getServerName())) {
            return;
        }
        this.readRequestCount -= requestInfo.getReadRequestCount();
        this.writeRequestCount -= requestInfo.getWriteRequestCount();
        this.requestCount -= requestInfo.getRequestCount();
    }

    public String getServerName() {
        return serveName;
    }

    /**
     * Renaming changes which later add and reduce calls are accepted, since those calls match on
     * this name.
     */
    public void setServerName(String newServerName) {
        this.serveName = newServerName;
    }

    public long getReadRequestCount() {
        return readRequestCount;
    }

    public long getWriteRequestCount() {
        return writeRequestCount;
    }

    public long getRequestCount() {
        return requestCount;
    }

    @Override
    public String toString() {
        return "PeriodRequestInfo {serverName:" + serveName + ", read:"
            + readRequestCount + ", write:" + writeRequestCount
            + ", request:" + requestCount + '}';
    }
}
