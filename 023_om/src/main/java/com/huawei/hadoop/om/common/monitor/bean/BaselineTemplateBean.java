/*
 * Serializable JAXB type for a monitor baseline template; with no instance fields, it marshals to
 * an empty baselineTemplateBean element.
 */
package com.huawei.hadoop.om.common.monitor.bean;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A monitor baseline template.
 */
@XmlRootElement(name = "baselineTemplateBean")
@XmlAccessorType(XmlAccessType.FIELD)
public class BaselineTemplateBean implements Serializable {
    private static final long serialVersionUID = 1L;
}
