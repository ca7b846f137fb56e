package com.huawei.hadoop.om.model.security.acs.group;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Body of the REST interface IUserGroupService; no member of it is used (placeholder).
 */
@XmlRootElement(name = "userGroupRequest")
@XmlAccessorType(XmlAccessType.FIELD)
public class UserGroupRequest implements Serializable {
    private static final long serialVersionUID = 1L;
}
