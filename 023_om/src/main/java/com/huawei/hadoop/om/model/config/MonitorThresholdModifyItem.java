/*
 * Declares only its serialVersionUID, so JAXB field access writes an empty
 * "monitorThresholdModifyItem" element and reads one into a dataless instance.
 */
package com.huawei.hadoop.om.model.config;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One item of a monitor threshold modification.
 */
@XmlRootElement(name = "monitorThresholdModifyItem")
@XmlAccessorType(XmlAccessType.FIELD)
public class MonitorThresholdModifyItem implements Serializable {
    private static final long serialVersionUID = 1L;
}
