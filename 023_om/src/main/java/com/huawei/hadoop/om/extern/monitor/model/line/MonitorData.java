/*
 * Holds one data series for a line chart as plain strings: its series and line ids, a title, the
 * series data and baseline data, and the device, top type and original metric it came from. Every
 * field except title starts out null. The four-argument constructor fills the identifying fields,
 * and the rest are set later through setters. toString renders most fields for logging.
 */
package com.huawei.hadoop.om.extern.monitor.model.line;

public class MonitorData {
    private String seriesId = null;

    private String title;

    private String lineId = null;

    /**
     * Series values are kept as one opaque string, so whoever builds it and whoever reads it must
     * agree on the format.
     */
    private String data = null;

    private String baselineData = null;

    private String deviceName = null;

    private String topType = null;

    private String originalMetric = null;

    private String description = null;

    public MonitorData()
    {
    }

    /**
     * Sets only the identifying fields; title, lineId, data, baselineData and description stay
     * null until their setters are called.
     */
    public MonitorData(String seriesId, String deviceName, String topType, String originalMetric)
    {
        this.seriesId = seriesId;

        this.deviceName = deviceName;

        this.topType = topType;

        this.originalMetric = originalMetric;
    }

    public String getTopType()
    {
        return topType;
    }

    public void setTopType(String topType)
    {
        this.topType = topType;
    }

    public String getOriginalMetric()
    {
        return originalMetric;
    }

    public void setOriginalMetric(String originalMetric)
    {
        this.originalMetric = originalMetric;
    }

    public String getDeviceName()
    {
        return deviceName;
    }

    public void setDeviceName(String deviceName)
    {
        this.deviceName = deviceName;
    }

    public String getSeriesId()
    {
        return seriesId;
    }

    public void setSeriesId(String seriesId)
    {
        this.seriesId = seriesId;
    }

    public String getData()
    {
        return data;
    }

    public void setData(String data)
    {
        this.data = data;
    }

    public String getBaselineData()
    {
        return baselineData;
    }

    public void setBaselineData(String baselineData)
    {
        this.baselineData = baselineData;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    /**
     * Builds a bracketed text of seriesId, title, data, baselineData, deviceName, topType and
     * originalMetric in that order. lineId and description are not included, and null fields print
     * as "null".
     */
    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("MonitorData [seriesId=");
        builder.append(seriesId);
        builder.append(", title=");
        builder.append(title);
        builder.append(", data=");
        builder.append(data);
        builder.append(", baselineData=");
        builder.append(baselineData);
        builder.append(", deviceName=");
        builder.append(deviceName);
        builder.append(", topType=");
        builder.append(topType);
        builder.append(", originalMetric=");
        builder.append(originalMetric);
        builder.append("]");
        return builder.toString();
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getTitle()
    {
        return title;
    }

    public void setLineId(String lineId)
    {
        this.lineId = lineId;
    }

    public String getLineId()
    {
        return lineId;
    }
}
