/*
 * Serializable JAXB type for a cluster topology; with no instance fields, it marshals to an empty
 * clusterTopology element.
 */
package com.huawei.hadoop.om.model;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Topology of a cluster.
 */
@XmlRootElement(name = "clusterTopology")
@XmlAccessorType(XmlAccessType.FIELD)
public class ClusterTopology implements Serializable {
    private static final long serialVersionUID = 1L;
}
