/*
 * Declares only its serialVersionUID, so JAXB field access writes an empty "roleDeleteResponse"
 * element and reads one into a dataless instance.
 */
package com.huawei.hadoop.om.model.security.aos.role.response;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Response to a role delete.
 */
@XmlRootElement(name = "roleDeleteResponse")
@XmlAccessorType(XmlAccessType.FIELD)
public class RoleDeleteResponse implements Serializable {
    private static final long serialVersionUID = 1L;
}
