/*
 * Serializable JAXB type for one role count entry; it binds no instance fields and is written as
 * an empty countEntry element.
 */
package com.huawei.hadoop.om.model;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A count entry of a role.
 */
@XmlRootElement(name = "countEntry")
@XmlAccessorType(XmlAccessType.FIELD)
public class CountEntry implements Serializable {
    private static final long serialVersionUID = 1L;
}
