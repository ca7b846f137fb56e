/*
 * JAXB model of one DEVICE element: its sn attribute and its own PARAM list.
 */
package com.huawei.hadoop.om.common.conf.generated;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A DEVICE element (serial number and its PARAMs) of the MPPDB cluster file.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ElkMppDevice {
    @XmlAttribute
    protected String sn;

    /**
     * Unlike CLUSTER, these PARAM elements have no wrapper and sit directly inside DEVICE.
     */
    @XmlElement(name = "PARAM")
    protected List<ElkMppParam> deviceParaList;

    public void setSn(String sn) {
        this.sn = sn;
    }

    public void setDeviceParaList(List<ElkMppParam> deviceParaList) {
        this.deviceParaList = deviceParaList;
    }
}
