/*
 * Declares only its serialVersionUID, so JAXB field access writes an empty
 * "configurationDefinition" element and reads such an element into a dataless instance.
 */
package com.huawei.hadoop.om.model.config;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A configuration item definition.
 */
@XmlRootElement(name = "configurationDefinition")
@XmlAccessorType(XmlAccessType.FIELD)
public class ConfigurationDefinition implements Serializable {
    private static final long serialVersionUID = 1L;
}
