/*
 * Pairs a service name with an association type, both as plain strings, bound to the
 * "tenantService" element. IAuthomPluginUtil.getTenantServicesByServiceName hands plug-ins a list
 * of these. Neither field is checked, so any string or null is accepted as the type.
 */
package com.huawei.hadoop.om.model.security.aos.plugin;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A service associated with a tenant, and how (share or exclusive).
 */
@XmlRootElement(name = "tenantService")
@XmlAccessorType(XmlAccessType.FIELD)
public class TenantService implements Serializable {
    private static final long serialVersionUID = 1L;

    private String serviceName;

    private String associateType;

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getAssociateType() {
        return associateType;
    }

    public void setAssociateType(String associateType) {
        this.associateType = associateType;
    }
}
