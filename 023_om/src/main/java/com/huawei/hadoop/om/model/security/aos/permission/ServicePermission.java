/*
 * JAXB bean for a service_permission element that pairs a service name with the resource set
 * permissions under it, read and written by field. The name defaults to empty text and the list
 * defaults to null.
 */
package com.huawei.hadoop.om.model.security.aos.permission;

import com.huawei.hadoop.om.model.security.aos.plugin.ResourceSetPermission;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "service_permission")
@XmlAccessorType(XmlAccessType.FIELD)
public class ServicePermission
{
    private String serviceName = "";
    
    /**
     * Each list entry is written as its own resource_set_permissions element, and a null list
     * writes none. The setter keeps the caller's list itself, not a copy.
     */
    @XmlElement(name = "resource_set_permissions")
    private List<ResourceSetPermission> resSetPerms = null;
    
    public String getServiceName()
    {
        return serviceName;
    }
    
    public void setServiceName(String serviceName)
    {
        this.serviceName = serviceName;
    }
    
    public List<ResourceSetPermission> getResSetPerms()
    {
        return resSetPerms;
    }
    
    public void setResSetPerms(List<ResourceSetPermission> resSetPerms)
    {
        this.resSetPerms = resSetPerms;
    }
    
}
