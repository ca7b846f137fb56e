/*
 * Holds a role and an association type as plain strings, bound to the "tenantSynResource" element.
 * Both start null, and the setters accept any value, including null, without checks.
 */
package com.huawei.hadoop.om.model.security.aos.plugin;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A tenant resource to synchronise: its role and association type.
 */
@XmlRootElement(name = "tenantSynResource")
@XmlAccessorType(XmlAccessType.FIELD)
public class TenantSynResource implements Serializable {
    private static final long serialVersionUID = 1L;

    private String role;

    private String associateType;

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getAssociateType() {
        return associateType;
    }

    public void setAssociateType(String associateType) {
        this.associateType = associateType;
    }
}
