/*
 * Holds a health check query result (a cluster status, a status string and a list of Step entries)
 * that JAXB binds field by field under the field names.
 */
package com.huawei.hadoop.om.common.data;

import com.huawei.hadoop.om.model.progress.Step;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * QueryHealthCheck result,status: failed indicate failed
 */
@XmlRootElement(name = "QueryHealthCheckData")
@XmlAccessorType(XmlAccessType.FIELD)
public class QueryHealthCheckData {
    /**
     * All three fields start as null, so their elements are left out of the XML until set, and
     * getters may return null.
     */
    private String clusterStatus;
    private String status;
    private ArrayList<Step> serviceSteps;

    public String getClusterStatus() {
        return clusterStatus;
    }

    public void setClusterStatus(String clusterStatus) {
        this.clusterStatus = clusterStatus;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public ArrayList<Step> getServiceSteps() {
        return serviceSteps;
    }

    public void setServiceSteps(ArrayList<Step> serviceSteps) {
        this.serviceSteps = serviceSteps;
    }

}
