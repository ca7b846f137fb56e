/*
 * Pie chart model: a BaseGraph identified by a chart id, plus the list of PieBean points that make
 * up its slices.
 */
package com.huawei.hadoop.om.extern.monitor.model.pie;

import com.huawei.hadoop.om.extern.monitor.model.base.BaseGraph;

import java.util.List;

public class PieGraph extends BaseGraph
{
    private List<PieBean> points;

    public PieGraph()
    {
    }

    public PieGraph(String chartId, List<PieBean> points)
    {
        super(chartId);
        // Stores the caller's list reference, so later changes to that list show in the graph.
        this.points = points;
    }

    public List<PieBean> getPoints()
    {
        return points;
    }

    public void setPoints(List<PieBean> points)
    {
        this.points = points;
    }

}
