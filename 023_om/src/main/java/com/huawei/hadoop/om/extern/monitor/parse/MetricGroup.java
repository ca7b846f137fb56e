/*
 * Pairs a chart id with the list of series ids shown on that chart. The fields are
 * package-private, so code in this package can reach them without the getters.
 */
package com.huawei.hadoop.om.extern.monitor.parse;

import java.util.List;

public class MetricGroup {
    String chartID;

    List<String> seriesID;

    public String getChartID()
    {
        return chartID;
    }

    public void setChartID(String chartID)
    {
        this.chartID = chartID;
    }

    public List<String> getSeriesID()
    {
        return seriesID;
    }

    public void setSeriesID(List<String> seriesID)
    {
        this.seriesID = seriesID;
    }
}
