package com.huawei.hadoop.om.model.tenant.ssp;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Body of the REST interface TenantService; no member of it is used (placeholder).
 */
@XmlRootElement(name = "tenantSspQueryResult")
@XmlAccessorType(XmlAccessType.FIELD)
public class TenantSspQueryResult implements Serializable {
    private static final long serialVersionUID = 1L;
}
