/*
 * Returns the outcome of a monitoring query as one success flag plus a list of
 * MonitorQueryResultBean entries, bound by JAXB under a monitorQueryResult root. The flag starts
 * false until setSuccess or updateQueryResult sets it.
 */
package com.huawei.hadoop.om.common.monitor.bean;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "monitorQueryResult")
@XmlAccessorType(XmlAccessType.FIELD)
public class MonitorQueryResult {

    @XmlElement(name = "isSuccess")
    private boolean isSuccess = false;

    @XmlElement(name = "object")
    private List<MonitorQueryResultBean> resultList;

    public void setSuccess(boolean isSuccess) {
        this.isSuccess = isSuccess;
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public MonitorQueryResult() {

    }
    
    /**
     * Leaves isSuccess false, so a result built this way reads as failed until the flag is set.
     */
    public MonitorQueryResult(final List<MonitorQueryResultBean> resultList)
    {
        this.resultList = resultList;
    }
    
    /**
     * Sets the flag and then the list; both are plain assignments, so callers get both updated in
     * one call.
     */
    public void updateQueryResult(final boolean isSuccess,
            final List<MonitorQueryResultBean> monitorDataList)
    {
    	setSuccess(isSuccess);
    	setRequestMonitorDataList(monitorDataList);
    }
    
    /**
     * The accessors say RequestMonitorDataList but read and write resultList, which JAXB emits as
     * the element object.
     */
    public void setRequestMonitorDataList(
            final List<MonitorQueryResultBean> monitorDataList)
    {
        resultList = monitorDataList;
    }
    
    public List<MonitorQueryResultBean> getRequestMonitorDataList()
    {
        return resultList;
    }

    @Override
    public String toString() {
        return "MonitorQueryResult [isSuccess=" + isSuccess + ", resultList=" + resultList + "]";
    }

}
