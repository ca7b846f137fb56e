/*
 * Describes one monitoring data query: which group and host, whether top information is wanted, a
 * period, a start and end time, a data type, and the series to fetch as MonitorData items. JAXB
 * binds each field by its explicit element name under a MonitorQueryRequestBean root. hostName and
 * monitorDataType start as empty strings while groupName and seriesArray start as null, so an
 * unset host and an unset group must be detected in different ways. No field is checked against
 * another; nothing keeps endTime at or after startTime, and period may stay zero.
 */
package com.huawei.hadoop.om.common.monitor.bean;

import com.huawei.hadoop.om.extern.monitor.model.line.MonitorData;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * summary：the query object
 */
@XmlRootElement(name = "MonitorQueryRequestBean")
@XmlAccessorType(XmlAccessType.FIELD)
public class MonitorQueryRequestBean {

    /**
     * summary：group name
     * description：group name
     */
    @XmlElement(name = "groupName")
    private String groupName;

    /**
     * summary：hostName
     * description：hostName
     */
    @XmlElement(name = "hostName")
    private String hostName = "";

    /**
     * summary：top info
     * description：top info
     */
    @XmlElement(name = "topInfo")
    private boolean topInfo;

    /**
     * summary：period
     * description：period
     */
    @XmlElement(name = "period")
    private int period;

    /**
     * summary：start time
     * description：start time
     */
    @XmlElement(name = "startTime")
    private long startTime;
    
    /**
     * summary：end time
     * description：end time
     */
    @XmlElement(name = "endTime")
    private long endTime;

    /**
     * summary：monitorDataType
     * description：monitorDataType
     */
    @XmlElement(name = "monitorDataType")
    private String monitorDataType = "";

    /**
     * summary：sub object
     * value
     */
    @XmlElement(name = "seriesArray")
    private List<MonitorData> seriesArray;

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupName() {
        return groupName;
    }

    /**
     * Any int, including zero or a negative number, is stored.
     */
    public void setPeriod(int period) {
        this.period = period;
    }

    public int getPeriod() {
        return period;
    }

    /**
     * A null argument replaces the empty-string default, after which getHostName returns null.
     */
    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getHostName() {
        return hostName;
    }

    public void setSeriesArray(List<MonitorData> seriesArray) {
        this.seriesArray = seriesArray;
    }

    public List<MonitorData> getSeriesArray() {
        return seriesArray;
    }

    public void setTopInfo(boolean topInfo) {
        this.topInfo = topInfo;
    }

    public boolean isTopInfo() {
        return topInfo;
    }

    /**
     * The times are plain longs; their unit and any bounds are not fixed by this class.
     */
    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getStartTime() {
        return startTime;
    }
    
    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
    
    public long getEndTime() {
        return endTime;
    }

    public void setMonitorDataType(String monitorDataType) {
        this.monitorDataType = monitorDataType;
    }

    public String getMonitorDataType() {
        return monitorDataType;
    }

    @Override
    public String toString() {
        // seriesArray is printed through the list's own toString, which includes each MonitorData
        // item's text.
        return "MonitorQueryRequestBean [groupName=" + groupName + ", hostName=" + hostName + ", topInfo="
                + topInfo + ", period=" + period + ", startTime=" + startTime + ", endTime="
                + endTime + ", monitorDataType=" + monitorDataType + ", seriesArray=" + seriesArray + "]";
    }
}
