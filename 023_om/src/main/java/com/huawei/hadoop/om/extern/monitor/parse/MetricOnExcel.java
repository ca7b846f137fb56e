/*
 * Mutable holder for one metric definition: its name, group, display control and pages, collection
 * period, calculation type, and the service and role that collect it. All values stay strings
 * exactly as they were set, with no parsing or validation. Every field starts out null.
 */
package com.huawei.hadoop.om.extern.monitor.parse;

public class MetricOnExcel {
    private String metricName;

    private String group;

    private String showControl;

    private String showPages;

    /**
     * Kept as text; turning the period into a number is left to the code that reads it.
     */
    private String period;

    private String calculateType;

    private String collectService;

    private String collectRole;

    public String getMetricName() {
        return metricName;
    }

    public void setMetricName(String metricName) {
        this.metricName = metricName;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getShowControl() {
        return showControl;
    }

    public void setShowControl(String showControl) {
        this.showControl = showControl;
    }

    public String getShowPages() {
        return showPages;
    }

    public void setShowPages(String showPages) {
        this.showPages = showPages;
    }

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public String getCalculateType() {
        return calculateType;
    }

    public void setCalculateType(String calculateType) {
        this.calculateType = calculateType;
    }

    public String getCollectService() {
        return collectService;
    }

    public void setCollectService(String collectService) {
        this.collectService = collectService;
    }

    public String getCollectRole() {
        return collectRole;
    }

    public void setCollectRole(String collectRole) {
        this.collectRole = collectRole;
    }
}
