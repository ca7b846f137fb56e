package com.huawei.hadoop.om.model.security.acs.securitypolicy;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Body of the REST interface ISecurityPolicyService; no member of it is used (placeholder).
 */
@XmlRootElement(name = "genKeytabRequest")
@XmlAccessorType(XmlAccessType.FIELD)
public class GenKeytabRequest implements Serializable {
    private static final long serialVersionUID = 1L;
}
