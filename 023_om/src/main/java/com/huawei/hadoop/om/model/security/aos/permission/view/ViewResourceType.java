/*
 * Declares only its serialVersionUID, so JAXB field access writes an empty "viewResourceType"
 * element and reads one into a dataless instance.
 */
package com.huawei.hadoop.om.model.security.aos.permission.view;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A resource type of the permission view.
 */
@XmlRootElement(name = "viewResourceType")
@XmlAccessorType(XmlAccessType.FIELD)
public class ViewResourceType implements Serializable {
    private static final long serialVersionUID = 1L;
}
