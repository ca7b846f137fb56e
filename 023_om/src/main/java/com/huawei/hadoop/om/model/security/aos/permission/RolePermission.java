/*
 * Declares only its serialVersionUID, so JAXB field access writes an empty "rolePermission"
 * element and reads one into a dataless instance.
 */
package com.huawei.hadoop.om.model.security.aos.permission;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Permissions of a role.
 */
@XmlRootElement(name = "rolePermission")
@XmlAccessorType(XmlAccessType.FIELD)
public class RolePermission implements Serializable {
    private static final long serialVersionUID = 1L;
}
