/*
 * Serializable JAXB request for one chart: its id, the metric names it plots and their unit, each
 * bound as a child element through field access.
 */
package com.huawei.hadoop.om.extern.monitor.model.base;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A chart requested from the monitor: its id, the metrics it shows and their unit.
 */
@XmlRootElement(name = "graphBean")
@XmlAccessorType(XmlAccessType.FIELD)
public class GraphBean implements Serializable {
    private static final long serialVersionUID = 1L;

    private String chartId;

    /**
     * Starts as an empty list, so callers can add to getMetrics() at once; the getter hands out
     * this same list, and setMetrics may replace it with null.
     */
    private List<String> metrics = new ArrayList<String>();

    private String unit;

    public String getChartId() {
        return chartId;
    }

    public void setChartId(String chartId) {
        this.chartId = chartId;
    }

    public List<String> getMetrics() {
        return metrics;
    }

    public void setMetrics(List<String> metrics) {
        this.metrics = metrics;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }
}
