/*
 * Serializable JAXB carrier for one health-check history report file; it binds no fields, so it
 * marshals to an empty healthCheckHistoryReportFile element.
 */
package com.huawei.hadoop.om.common.data;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One health-check history report file.
 */
@XmlRootElement(name = "healthCheckHistoryReportFile")
@XmlAccessorType(XmlAccessType.FIELD)
public class HealthCheckHistoryReportFile implements Serializable {
    private static final long serialVersionUID = 1L;
}
