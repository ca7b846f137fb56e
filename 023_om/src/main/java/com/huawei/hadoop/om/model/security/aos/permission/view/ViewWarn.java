/*
 * Declares only its serialVersionUID, so JAXB field access writes an empty "viewWarn" element and
 * reads one into a dataless instance.
 */
package com.huawei.hadoop.om.model.security.aos.permission.view;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A warning of the permission view.
 */
@XmlRootElement(name = "viewWarn")
@XmlAccessorType(XmlAccessType.FIELD)
public class ViewWarn implements Serializable {
    private static final long serialVersionUID = 1L;
}
