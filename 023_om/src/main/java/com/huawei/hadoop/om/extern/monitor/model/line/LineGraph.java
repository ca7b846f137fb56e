/*
 * Extends BaseGraph with a map from string keys to lists of string values, bound through field
 * access; the constructor sends chartId up to BaseGraph.
 */
package com.huawei.hadoop.om.extern.monitor.model.line;

import com.huawei.hadoop.om.extern.monitor.model.base.BaseGraph;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Line chart model: chartId goes to the BaseGraph constructor; one value series per metric.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class LineGraph extends BaseGraph {
    private Map<String, List<String>> series;

    /**
     * Leaves series null until the setter or unmarshalling fills it.
     */
    public LineGraph() {
    }

    /**
     * Stores the caller's map itself, so later changes to that map show in this graph.
     */
    public LineGraph(String chartId, Map<String, List<String>> series) {
        super(chartId);
        this.series = series;
    }

    public Map<String, List<String>> getSeries() {
        return series;
    }

    public void setSeries(Map<String, List<String>> series) {
        this.series = series;
    }
}
