/*
 * Declares only its serialVersionUID, so JAXB field access writes an empty "componentService"
 * element and reads one into a dataless instance.
 */
package com.huawei.hadoop.om.model.security.aos.permission.service;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A component service of the permission view.
 */
@XmlRootElement(name = "componentService")
@XmlAccessorType(XmlAccessType.FIELD)
public class ComponentService implements Serializable {
    private static final long serialVersionUID = 1L;
}
