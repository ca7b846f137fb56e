package com.huawei.hadoop.om.common.conf;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Body of the REST interface ClusterService; no member of it is used (placeholder).
 */
@XmlRootElement(name = "oMSConfigs")
@XmlAccessorType(XmlAccessType.FIELD)
public class OMSConfigs implements Serializable {
    private static final long serialVersionUID = 1L;
}
