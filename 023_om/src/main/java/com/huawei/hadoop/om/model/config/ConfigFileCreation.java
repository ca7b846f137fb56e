package com.huawei.hadoop.om.model.config;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Body of the REST interface ConfigurationService; no member of it is used (placeholder).
 */
@XmlRootElement(name = "configFileCreation")
@XmlAccessorType(XmlAccessType.FIELD)
public class ConfigFileCreation implements Serializable {
    private static final long serialVersionUID = 1L;
}
