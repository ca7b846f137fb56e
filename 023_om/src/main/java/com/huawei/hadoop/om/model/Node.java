/*
 * Holds a cluster host's name, host name and IP address. JAXB field access binds them to the
 * "node" element. The host's role instances are kept in a list that XML binding skips, so the list
 * lives only in memory and in Java serialization.
 */
package com.huawei.hadoop.om.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A host of the cluster and the role instances placed on it.
 */
@XmlRootElement(name = "node")
@XmlAccessorType(XmlAccessType.FIELD)
public class Node implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;

    private String hostName;

    private String ip;

    /**
     * Not written: each role instance refers back to its node.
     */
    @XmlTransient
    private List<RoleInstance> instances = new ArrayList<RoleInstance>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    /**
     * Returns the live list, not a copy, and there is no setter, so callers add instances through
     * this list. After XML unmarshalling it is the empty list created by the field initializer,
     * because the field is never bound.
     */
    public List<RoleInstance> getInstances() {
        return instances;
    }
}
