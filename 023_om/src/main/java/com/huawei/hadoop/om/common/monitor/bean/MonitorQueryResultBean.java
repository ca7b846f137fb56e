/*
 * Holds one group's query outcome: a success flag, the group name and its MonitorData series,
 * bound by field under a MonitorQueryResultBean root. It is built empty for JAXB or filled in one
 * step by the three-argument constructor, and setters can change any field afterwards. The flag
 * starts false, and the list reference is stored as passed, so changes to that list show through
 * this bean.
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
 * description：the query object
 */
@XmlRootElement(name = "MonitorQueryResultBean")
@XmlAccessorType(XmlAccessType.FIELD)
public class MonitorQueryResultBean {

    /**
     * summary：is success
     * description：is success
     */
    @XmlElement(name = "isSuccess")
    private boolean isSuccess = false;

    /**
     * summary：group name
     * description：group name
     */
    @XmlElement(name = "groupName")
    private String groupName;

    /**
     * summary：sub object
     * description：sub object
     */
    @XmlElement(name = "monitorDataList")
    private List<MonitorData> monitorDataList;

    /**
     * JAXB uses this no-argument constructor when unmarshalling; it leaves isSuccess false and the
     * other fields null.
     */
    public MonitorQueryResultBean() {

    }

    public MonitorQueryResultBean(final boolean isSuccess, final String groupName,
            final List<MonitorData> monitorDataList)
    {
        this.isSuccess = isSuccess;
        this.groupName = groupName;
        this.monitorDataList = monitorDataList;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setMonitorDataList(List<MonitorData> monitorDataList) {
        this.monitorDataList = monitorDataList;
    }

    public List<MonitorData> getMonitorDataList() {
        return monitorDataList;
    }

    /**
     * JAXB writes the element as isSuccess, matching the field, although the accessors are
     * setSuccess and isSuccess.
     */
    public void setSuccess(boolean isSuccess) {
        this.isSuccess = isSuccess;
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    @Override
    public String toString() {
        return "MonitorQueryResultBean [isSuccess=" + isSuccess + ", groupName=" + groupName + ", monitorDataList="
                + monitorDataList + "]";
    }
}
