package com.huawei.hadoop.om.extern.monitor.model.base;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * One data point of a chart, named by its subclass.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DataBean implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
