/*
 * Serializable JAXB type for one log-gathering error; with field access and no instance fields, it
 * marshals as an empty logError element.
 */
package com.huawei.hadoop.om.common.data;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One error of a log gathering.
 */
@XmlRootElement(name = "logError")
@XmlAccessorType(XmlAccessType.FIELD)
public class LogError implements Serializable {
    private static final long serialVersionUID = 1L;
}
