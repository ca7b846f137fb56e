/*
 * Serializable JAXB type for one monitor board item; it binds no instance fields and is written as
 * an empty boardDisplayBean element.
 */
package com.huawei.hadoop.om.common.monitor.bean;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One monitor board item.
 */
@XmlRootElement(name = "boardDisplayBean")
@XmlAccessorType(XmlAccessType.FIELD)
public class BoardDisplayBean implements Serializable {
    private static final long serialVersionUID = 1L;
}
