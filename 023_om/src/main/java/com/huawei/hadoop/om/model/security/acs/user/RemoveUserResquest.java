package com.huawei.hadoop.om.model.security.acs.user;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Body of the REST interface IUserService; no member of it is used (placeholder).
 */
@XmlRootElement(name = "removeUserResquest")
@XmlAccessorType(XmlAccessType.FIELD)
public class RemoveUserResquest implements Serializable {
    private static final long serialVersionUID = 1L;
}
