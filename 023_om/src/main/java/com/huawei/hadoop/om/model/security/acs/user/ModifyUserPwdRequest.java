/*
 * Declares only its serialVersionUID, so JAXB field access writes an empty "modifyUserPwdRequest"
 * element and reads one into a dataless instance.
 */
package com.huawei.hadoop.om.model.security.acs.user;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Request to change a user password.
 */
@XmlRootElement(name = "modifyUserPwdRequest")
@XmlAccessorType(XmlAccessType.FIELD)
public class ModifyUserPwdRequest implements Serializable {
    private static final long serialVersionUID = 1L;
}
