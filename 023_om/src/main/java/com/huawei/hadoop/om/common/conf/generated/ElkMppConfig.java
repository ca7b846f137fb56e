/*
 * JAXB model of the ROOT element of an MPPDB cluster file. By propOrder, the CLUSTER parameters
 * are written before the DEVICELIST.
 */
package com.huawei.hadoop.om.common.conf.generated;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The MPPDB cluster file: ROOT with the CLUSTER parameters and the DEVICELIST.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"clusterParaList", "deviceList"})
@XmlRootElement(name = "ROOT")
public class ElkMppConfig {
    // Params sit inside a CLUSTER wrapper, one PARAM each. A null list leaves the wrapper out, and
    // an empty list writes an empty CLUSTER.
    @XmlElementWrapper(name = "CLUSTER")
    @XmlElement(name = "PARAM")
    protected List<ElkMppParam> clusterParaList;

    @XmlElementWrapper(name = "DEVICELIST")
    @XmlElement(name = "DEVICE")
    protected List<ElkMppDevice> deviceList;

    // The list is kept as given, so later changes to it show up when the object is written.
    public void setClusterParaList(List<ElkMppParam> clusterParaList) {
        this.clusterParaList = clusterParaList;
    }

    public void setDeviceList(List<ElkMppDevice> deviceList) {
        this.deviceList = deviceList;
    }
}
