/*
 * Declares only its serialVersionUID, so JAXB field access writes an empty "viewResourceOperation"
 * element and reads one into a dataless instance with no fields.
 */
package com.huawei.hadoop.om.model.security.aos.permission.view;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * An operation on a resource of the permission view.
 */
@XmlRootElement(name = "viewResourceOperation")
@XmlAccessorType(XmlAccessType.FIELD)
public class ViewResourceOperation implements Serializable {
    private static final long serialVersionUID = 1L;
}
