/*
 * Serializable JAXB type for the shared part of licence responses; it holds no instance fields and
 * marshals to an empty response element.
 */
package com.huawei.hadoop.om.common.license;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Common part of the licence service responses.
 */
@XmlRootElement(name = "response")
@XmlAccessorType(XmlAccessType.FIELD)
public class Response implements Serializable {
    private static final long serialVersionUID = 1L;
}
