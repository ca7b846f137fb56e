/*
 * Fields shared by the chart types: an id, a flag for showing the item on the first page that
 * starts false, and a unit string.
 */
package com.huawei.hadoop.om.extern.monitor.model.base;

public class BaseGraph {
    private String chartId;

    /**是否在第一页显示的监控项*/
    private boolean topInfo = false;

    public BaseGraph() {

    }

    public BaseGraph(String chartId) {
        this.chartId = chartId;
    }

    public String getChartId() {
        return chartId;
    }

    public void setChartId(String chartId) {
        this.chartId = chartId;
    }

    public boolean isTopInfo() {
        return topInfo;
    }

    public void setTopInfo(boolean topInfo) {
        this.topInfo = topInfo;
    }

    /**
     * The unit field is declared at the end of the class and stays null until setUnit is called.
     */
    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    /** 单位*/
    private String unit;

}
