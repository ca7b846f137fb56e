/*
 * Holds one monitoring result: a start and end time, a status string and the list of GraphBean
 * charts. Each is set through a constructor or a setter and returned unchanged by its getter.
 */
package com.huawei.hadoop.om.extern.monitor.model.base;

import java.util.List;

public class MonitorBean {
    private long startTime;
    private long endTime;
    private String status = null;
    private List<GraphBean> charts;

    /**
     * Times default to 0, while status and charts stay null.
     */
    public MonitorBean() {
    }

    /**
     * Sets only the charts; the times stay 0 and status null.
     */
    public MonitorBean(List<GraphBean> charts) {
        this.charts = charts;
    }

    /**
     * Stores all four values as given, with no check that startTime comes before endTime.
     */
    public MonitorBean(long startTime, long endTime, String status, List<GraphBean> charts) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.status = status;
        this.charts = charts;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public List<GraphBean> getCharts() {
        return charts;
    }

    public void setCharts(List<GraphBean> charts) {
        this.charts = charts;
    }
    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

}
