/*
 * Serializable JAXB holder that pairs a role name with its configuration text, both plain strings.
 * With FIELD access JAXB reads and writes the two fields directly. Neither setter checks for null
 * or empty values.
 */
package com.huawei.hadoop.om.model.tenant.ssp;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Self-service configuration of one role of a component.
 */
@XmlRootElement(name = "sspRoleConfig")
@XmlAccessorType(XmlAccessType.FIELD)
public class SspRoleConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    private String roleName;

    private String config;

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }
}
