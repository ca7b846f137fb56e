/*
 * Serializable JAXB type for one licence feature item; it declares no instance fields, so its
 * licItem element is always written empty.
 */
package com.huawei.hadoop.om.common.license;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One item of a licence feature.
 */
@XmlRootElement(name = "licItem")
@XmlAccessorType(XmlAccessType.FIELD)
public class LicItem implements Serializable {
    private static final long serialVersionUID = 1L;
}
