/*
 * Serializable JAXB type for one invalid configuration definition; having no instance fields, it
 * is written as an empty invalidConfigDef element.
 */
package com.huawei.hadoop.om.common.data;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One invalid configuration definition.
 */
@XmlRootElement(name = "invalidConfigDef")
@XmlAccessorType(XmlAccessType.FIELD)
public class InvalidConfigDef implements Serializable {
    private static final long serialVersionUID = 1L;
}
