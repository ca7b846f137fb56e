/*
 * Declares only its serialVersionUID, so JAXB field access binds it to an empty "userGroup"
 * element with no data.
 */
package com.huawei.hadoop.om.model.security.acs.group;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A user group.
 */
@XmlRootElement(name = "userGroup")
@XmlAccessorType(XmlAccessType.FIELD)
public class UserGroup implements Serializable {
    private static final long serialVersionUID = 1L;
}
