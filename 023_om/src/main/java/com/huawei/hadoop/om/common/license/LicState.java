/*
 * Serializable JAXB type for the licence state; with no instance fields to bind, marshalling
 * produces an empty licState element.
 */
package com.huawei.hadoop.om.common.license;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * State of the licence.
 */
@XmlRootElement(name = "licState")
@XmlAccessorType(XmlAccessType.FIELD)
public class LicState implements Serializable {
    private static final long serialVersionUID = 1L;
}
