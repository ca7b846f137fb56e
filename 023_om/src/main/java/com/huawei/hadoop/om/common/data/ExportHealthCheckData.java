/*
 * Holds a cluster status string and a list of string arrays as health check output. With field
 * access and no element annotations, JAXB binds both fields under their field names.
 */
package com.huawei.hadoop.om.common.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * health check result json, clusterStatus: service switch
 * info: check info
 */
@XmlRootElement(name = "ExportHealthCheckData")
@XmlAccessorType(XmlAccessType.FIELD)
public class ExportHealthCheckData {
    private String clusterStatus;
    private List<String[]> healthCheckInfo;

    /**
     * Starts with an empty status and an empty list, so callers can add rows without a null check.
     */
    public ExportHealthCheckData() {
        clusterStatus = new String();
        this.healthCheckInfo = new ArrayList<>();
    }

    public String getClusterStatus() {
        return clusterStatus;
    }

    public void setClusterStatus(String clusterStatus) {
        this.clusterStatus = clusterStatus;
    }

    public List<String[]> getHealthCheckInfo() {
        return healthCheckInfo;
    }

    public void setHealthCheckInfo(List<String[]> healthCheckInfo) {
        this.healthCheckInfo = healthCheckInfo;
    }

    @Override
    public String toString() {
        // Arrays.deepToString prints each String[] by its contents; for example, status OK with
        // one row {a, b} gives [clusterStatus=OK, info=[[a, b]]], and a null list prints
        // info=null.
        StringBuilder strData = new StringBuilder();
        strData.append("[clusterStatus=").append(this.clusterStatus).append(", info=")
                .append(this.healthCheckInfo == null ? null : Arrays.deepToString(this.healthCheckInfo.toArray()))
                .append("]");
        return strData.toString();
    }

}
