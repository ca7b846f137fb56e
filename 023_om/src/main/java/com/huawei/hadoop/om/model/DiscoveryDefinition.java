package com.huawei.hadoop.om.model;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Body of the REST interface NodeService; no member of it is used (placeholder).
 */
@XmlRootElement(name = "discoveryDefinition")
@XmlAccessorType(XmlAccessType.FIELD)
public class DiscoveryDefinition implements Serializable {
    private static final long serialVersionUID = 1L;
}
