/*
 * A bar chart: the chart id from BaseGraph plus its list of BarBean buckets, stored as given.
 */
package com.huawei.hadoop.om.extern.monitor.model.bar;

import com.huawei.hadoop.om.extern.monitor.model.base.BaseGraph;

import java.util.List;

public class BarGraph extends BaseGraph {

    private List<BarBean> points;

    /**
     * Leaves points null until setPoints is called.
     */
    public BarGraph() {

    }

    public BarGraph(String chartId, List<BarBean> points) {
        super(chartId);
        this.points = points;
    }

    public List<BarBean> getPoints() {
        return points;
    }

    public void setPoints(List<BarBean> points) {
        this.points = points;
    }

}
