/*
 * Wraps a list of MonitorQueryRequestBean queries in a monitorQueryRequest root element so several
 * queries travel in one JAXB document. The list is null until set, and the setter and getter pass
 * the same list reference through without copying it.
 */
package com.huawei.hadoop.om.common.monitor.bean;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "monitorQueryRequest")
@XmlAccessorType(XmlAccessType.FIELD)
public class MonitorQueryRequest {

    /**
     * summary：the query request list
     * description：the query request list
     */
    @XmlElement(name = "requestList")
    private List<MonitorQueryRequestBean> requestList;

    public void setRequestList(List<MonitorQueryRequestBean> requestList) {
        this.requestList = requestList;
    }

    public List<MonitorQueryRequestBean> getRequestList() {
        return requestList;
    }

    @Override
    public String toString() {
        return "MonitorQueryRequest [requestList=" + requestList + "]";
    }

}
