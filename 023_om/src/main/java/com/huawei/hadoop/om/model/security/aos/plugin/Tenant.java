/*
 * Identifies a tenant by its name alone, bound to the "tenant" element. The plug-in contract
 * passes it to resource creation and to tenant association and disassociation.
 */
package com.huawei.hadoop.om.model.security.aos.plugin;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A tenant of the cluster.
 */
@XmlRootElement(name = "tenant")
@XmlAccessorType(XmlAccessType.FIELD)
public class Tenant implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
