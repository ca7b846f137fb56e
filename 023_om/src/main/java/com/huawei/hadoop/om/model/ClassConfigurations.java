package com.huawei.hadoop.om.model;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Configurations of one class of a service, role or instance.
 */
@XmlRootElement(name = "classConfigurations")
@XmlAccessorType(XmlAccessType.FIELD)
public class ClassConfigurations implements Serializable {
    private static final long serialVersionUID = 1L;
}
