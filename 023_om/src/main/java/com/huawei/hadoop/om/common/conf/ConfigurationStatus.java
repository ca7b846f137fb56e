package com.huawei.hadoop.om.common.conf;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Configuration state of a component, role or role instance.
 */
@XmlRootElement(name = "configurationStatus")
@XmlAccessorType(XmlAccessType.FIELD)
public class ConfigurationStatus implements Serializable {
    private static final long serialVersionUID = 1L;
}
