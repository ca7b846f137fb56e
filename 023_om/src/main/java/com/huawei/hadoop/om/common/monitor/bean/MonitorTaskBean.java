/*
 * Serializable JAXB holder of one monitor task's metric name. Field access marshals it as a metric
 * child element, which is left out while the field is still null.
 */
package com.huawei.hadoop.om.common.monitor.bean;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A metric of a monitor maintenance task.
 */
@XmlRootElement(name = "monitorTaskBean")
@XmlAccessorType(XmlAccessType.FIELD)
public class MonitorTaskBean implements Serializable {
    private static final long serialVersionUID = 1L;

    private String metric;

    public String getMetric() {
        return metric;
    }

    public void setMetric(String metric) {
        this.metric = metric;
    }
}
