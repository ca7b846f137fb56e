package com.huawei.hadoop.om.model;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Body of the REST interface PMUIService; no member of it is used (placeholder).
 */
@XmlRootElement(name = "ssoInfoEntity")
@XmlAccessorType(XmlAccessType.FIELD)
public class SsoInfoEntity implements Serializable {
    private static final long serialVersionUID = 1L;
}
